package com.calvilia.inject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls the method when an item of the AdapterView with this id is clicked. Its parameters are
 * filled by type from (AdapterView parent, View view, int position, long id).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InjectItemClick {
	int id();
}
