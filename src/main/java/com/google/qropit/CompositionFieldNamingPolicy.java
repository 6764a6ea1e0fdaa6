package com.google.qropit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Applies the given policies one after the other, each to the result of the one before.
 */
abstract class CompositionFieldNamingPolicy extends RecursiveFieldNamingPolicy {
	private final RecursiveFieldNamingPolicy[] policies;

	CompositionFieldNamingPolicy(RecursiveFieldNamingPolicy... policies) {
		this.policies = policies;
	}

	@Override protected String translateName(String target, Type fieldType,
			Collection<Annotation> annotations) {
		for (RecursiveFieldNamingPolicy policy : policies) {
			target = policy.translateName(target, fieldType, annotations);
		}
		return target;
	}
}
