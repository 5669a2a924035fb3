/*
 * Carries the failure message that the .NET runner wrote into its result file.
 */
package com.mileren.framework.tgrid.exec.dotnet;

import com.mileren.tgrid.exception.NonTraceableException;

public class DotNetTestException extends NonTraceableException{

	private static final long serialVersionUID = 1L;

	public DotNetTestException(String message) {
		super(message);
	}
}
