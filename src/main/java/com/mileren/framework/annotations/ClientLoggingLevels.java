/*
 * Runtime-visible list of "key=level" strings that LoggingLevelsHelper turns into client
 * properties.
 */
package com.mileren.framework.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClientLoggingLevels {
	String[] loggingLevels() default {};
}
