package com.google.gson.internal.bind;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class Reflection {

	/**
	 * Returns the runtime class of {@code value} if {@code type} is {@code Object}, a type variable
	 * or a class and {@code value} is not null; otherwise returns {@code type}.
	 */
	public static Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
		// Parameterized, wildcard and generic array types are kept, since the runtime class would
		// drop their type arguments.
		if (value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
			type = value.getClass();
		}
		return type;
	}
}
