/*
 * Runtime annotation that requires a provider choice, NONE or MAHALO, from its nested enum.
 */
package com.mileren.framework.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TransactionManager {

	  public static enum TransactionProvider {
	        NONE, MAHALO
	    }

	  TransactionProvider provider();
}
