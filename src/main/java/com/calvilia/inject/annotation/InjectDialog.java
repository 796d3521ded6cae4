/*
 * Declares a runtime annotation that gives a dialog class its layout and whether back presses or
 * outside touches cancel it.
 */
package com.calvilia.inject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout and cancel behaviour of an InjectDialog.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InjectDialog {
	int layout();

	boolean cancelable() default true;

	boolean canceledOnTouchOutside() default true;
}
