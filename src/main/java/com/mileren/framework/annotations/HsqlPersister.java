/*
 * Runtime-visible marker whose dbName defaults to the one-element array holding the defaultDbName
 * constant.
 */
package com.mileren.framework.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HsqlPersister {
	public static final String defaultDbName = "dbName";
	String[] dbName() default {defaultDbName};
}
