package com.google.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Naming policy that keeps the Java field name unchanged.
 */
final class JavaFieldNamingPolicy extends RecursiveFieldNamingPolicy {
	@Override protected String translateName(String target, Type fieldType,
			Collection<Annotation> annotations) {
		// Field type and annotations are ignored; the Java name passes through unchanged.
		return target;
	}
}
