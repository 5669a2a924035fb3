package com.mileren.framework.tgrid.exec.junit;

import java.lang.reflect.Method;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.notification.Failure;

public class JUnitUtils {
	
	/**
	 * Display names have the form "method(Class)"; no "(" makes indexOf return -1 and substring
	 * throw.
	 */
	public static String stripTestSimpleName(Failure failure) {
		String displayName = failure.getDescription().getDisplayName();
		int index = displayName.indexOf("(");
		return displayName.substring(0,index);
	}
	
	/**
	 * Returns the text between the first "(" and the first ")", e.g. "Class" from "method(Class)".
	 */
	public static String stripTestClassName(Failure failure) {
		String displayName = failure.getDescription().getDisplayName();
		int start = displayName.indexOf("(");
		int end = displayName.indexOf(")");
		return displayName.substring(start+1,end);
	}

	public static boolean isJUnitTest(Class testClass) {
		if (TestCase.class.isAssignableFrom(testClass))
			return true;
		for (Method m : testClass.getMethods())
			if (m.getAnnotation(Test.class) != null)
				return true;
		return false;
	}
	
}
