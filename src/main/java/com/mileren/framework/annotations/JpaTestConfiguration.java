/*
 * Class-level runtime annotation that requires the entity classes and the persistence unit name,
 * with localCache false unless set.
 */
package com.mileren.framework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME)
public @interface JpaTestConfiguration {
	Class[] entities();
	String persistenceUnitName();
	boolean localCache() default false;
}
