package com.calvilia.inject;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectResource;
import com.calvilia.inject.annotation.InjectSystemService;
import com.calvilia.inject.annotation.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds the annotated fields and methods of an object: those its class declares, private ones
 * included, and those of its superclasses up to the framework's.
 */
public final class Inject {
	private static final String TAG = "Inject";

	private Inject() {
	}

	/**
	 * Binds @InjectView fields, @InjectClick and @InjectItemClick methods to the views under root,
	 * and fills @InjectResource and @InjectSystemService fields from root's context.
	 */
	public static void init(Object target, View root) {
		init(target, root, root.getContext());
	}

	/**
	 * As init(target, root), with resources and system services taken from context.
	 */
	public static void init(Object target, View root, Context context) {
		for (Class<?> c = target.getClass(); isOwn(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView view = field.getAnnotation(InjectView.class);
				if (view != null) {
					View v = root.findViewById(view.id());
					if (v == null) {
						Log.w(TAG, "no view for " + c.getName() + "." + field.getName());
						continue;
					}
					if (view.visibility() != -1) {
						v.setVisibility(view.visibility());
					}
					set(field, target, v);
				} else if (field.isAnnotationPresent(InjectResource.class)) {
					set(field, target, resource(context.getResources(), field));
				} else if (field.isAnnotationPresent(InjectSystemService.class)) {
					set(field, target, systemService(context, field));
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				InjectClick click = method.getAnnotation(InjectClick.class);
				InjectItemClick itemClick = method.getAnnotation(InjectItemClick.class);
				if (click != null) {
					bindClick(target, method, root.findViewById(click.id()));
				}
				if (itemClick != null) {
					bindItemClick(target, method, root.findViewById(itemClick.id()));
				}
			}
		}
	}

	/**
	 * What an InjectActivity or InjectFragmentActivity does before its subclass's onCreate body:
	 * shows the @InjectContentView layout, then binds the views, resources, services and extras.
	 */
	public static void initActivity(Activity activity) {
		int layout = contentLayout(activity.getClass());
		if (layout != 0) {
			activity.setContentView(layout);
		}
		init(activity, activity.getWindow().getDecorView(), activity);
		Bundle extras = activity.getIntent().getExtras();
		if (extras != null) {
			extras.setClassLoader(activity.getClassLoader());
			injectExtras(activity, extras);
		}
	}

	/**
	 * Sets each @InjectExtra field whose key the bundle holds; the others keep their value.
	 */
	public static void injectExtras(Object target, Bundle extras) {
		for (Class<?> c = target.getClass(); isOwn(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectExtra extra = field.getAnnotation(InjectExtra.class);
				if (extra == null) {
					continue;
				}
				String key = extra.value().length() == 0 ? field.getName() : extra.value();
				if (extras.containsKey(key)) {
					set(field, target, extras.get(key));
				}
			}
		}
	}

	/**
	 * The layout of the nearest @InjectContentView on the class or its superclasses, or 0.
	 */
	public static int contentLayout(Class<?> c) {
		for (; c != null; c = c.getSuperclass()) {
			InjectContentView content = c.getAnnotation(InjectContentView.class);
			if (content != null) {
				return content.layout();
			}
		}
		return 0;
	}

	private static boolean isOwn(Class<?> c) {
		if (c == null || c == Object.class) {
			return false;
		}
		String name = c.getName();
		return !name.startsWith("android.") && !name.startsWith("java.");
	}

	private static void set(Field field, Object target, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object resource(Resources res, Field field) {
		int id = field.getAnnotation(InjectResource.class).value();
		if (field.getType() == int[].class) {
			return res.getIntArray(id);
		} else if (field.getType() == String[].class) {
			return res.getStringArray(id);
		}
		throw new IllegalArgumentException("@InjectResource on " + field + ": int[] or String[] expected");
	}

	private static Object systemService(Context context, Field field) {
		Object service = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			service = context.getSystemService(field.getType());
		}
		if (service == null) {
			// inputMethodManager -> input_method, layoutInflater -> layout_inflater
			String name = field.getName().replaceFirst("(Manager|Service)$", "");
			service = context.getSystemService(name.replaceAll("([A-Z])", "_$1").toLowerCase());
		}
		return service;
	}

	private static void bindClick(final Object target, final Method method, View view) {
		if (view == null) {
			Log.w(TAG, "no view for " + method);
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invoke(target, method, v, v, -1, -1);
			}
		});
	}

	private static void bindItemClick(final Object target, final Method method, View view) {
		if (!(view instanceof AdapterView)) {
			Log.w(TAG, "no AdapterView for " + method);
			return;
		}
		((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				invoke(target, method, parent, view, position, id);
			}
		});
	}

	/**
	 * Calls method with its parameters filled by type: an AdapterView gets parent, another View
	 * gets view, an int position and a long id.
	 */
	private static void invoke(Object target, Method method, View parent, View view, int position, long id) {
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (types[i] == int.class) {
				args[i] = position;
			} else if (types[i] == long.class) {
				args[i] = id;
			} else if (types[i].isInstance(parent) && AdapterView.class.isAssignableFrom(types[i])) {
				args[i] = parent;
			} else {
				args[i] = view;
			}
		}
		try {
			method.setAccessible(true);
			method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
