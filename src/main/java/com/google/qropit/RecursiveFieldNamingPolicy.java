package com.google.qropit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Base of the naming policies: translates a Java field name into its Json name.
 */
abstract class RecursiveFieldNamingPolicy {
	protected abstract String translateName(String target, Type fieldType,
			Collection<Annotation> annotations);
}
