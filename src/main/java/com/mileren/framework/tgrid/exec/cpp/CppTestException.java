/*
 * Holds the failure text of a C++ test run as a NonTraceableException message.
 */
package com.mileren.framework.tgrid.exec.cpp;

import com.mileren.tgrid.exception.NonTraceableException;

public class CppTestException extends NonTraceableException {
	
	private final static long serialVersionUID = 1L;
	
	public CppTestException(String message) {
		super(message);
	}
}
