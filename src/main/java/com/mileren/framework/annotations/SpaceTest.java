/*
 * Class-level runtime annotation whose elements are all optional, defaulting to an empty issue
 * text, no permutations, and false for both embedded and remote.
 */
package com.mileren.framework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME)
public @interface SpaceTest { 
	String knownIssue() default "";
	String[] permutations() default {};

	boolean embedded() default false;
	boolean remote() default false;
}
