/*
 * Null-tolerant static helpers: one copies a D2W context and drops its task, entity and
 * propertyKey local values, and the others do null-safe equality, counting and conversion of loose
 * values to Boolean.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.directtoweb.D2WContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

public abstract class D2WSAUtil {
	/**
	 * Returns a copy of the given context with the task, entity and
	 * propertyKey local values removed.
	 */
	public static D2WContext safeContext(D2WContext initialContext) {
		D2WContext safeContext = new D2WContext(initialContext);
		safeContext._localValues().remove("task");
		safeContext._localValues().remove("entity");
		safeContext._localValues().remove("propertyKey");
		return safeContext;
	}

	public static String className(Object o) {
		return (null == o) ? "null" : o.getClass().getName();
	}

	public static boolean equals(Object a, Object b) {
		// Two nulls are equal through the identity test, and equals is called only when both are
		// non-null.
		return (a == b) || (null != a && null != b && a.equals(b));
	}

	public static boolean stringEquals(Object a, Object b) {
		// String.valueOf turns null into "null", so null matches the string "null", and Integer 5
		// matches "5".
		return (a == b) || String.valueOf(a).equals(String.valueOf(b));
	}

	public static int count(NSArray a) {
		return (null == a) ? 0 : a.count();
	}

	public static int count(NSDictionary d) {
		return (null == d) ? 0 : d.count();
	}

	public static boolean isEmpty(String s) {
		return (null == s) || (0 == s.length());
	}

	public static Boolean booleanObject(Object o) {
		if (o instanceof Boolean)
			return (Boolean)o;
		// This is true only for "true" in any letter case, so "yes" or "1" gives false.
		if (o instanceof String)
			return new Boolean((String)o);
		if (null == o)
			return Boolean.FALSE;
		// Any other type, such as Integer 1, is rejected here.
		throw new IllegalArgumentException("Unsupported type " + o.getClass().getName());
	}

	public static boolean booleanValue(Boolean b) {
		return (null == b) ? false : b.booleanValue();
	}

	public static String string(Boolean b) {
		return (null != b && b.booleanValue()) ? "true" : "false";
	}
}
