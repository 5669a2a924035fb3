/*
 * Runtime-visible "key=level" strings that LoggingLevelsHelper folds into one server JVM flag.
 */
package com.mileren.framework.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServerLoggingLevels {
	String[] loggingLevels() default {};
}
