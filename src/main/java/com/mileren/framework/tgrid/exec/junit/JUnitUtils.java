package com.mileren.framework.tgrid.exec.junit;

import java.lang.reflect.Method;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.notification.Failure;

public class JUnitUtils {
	
	/**
	 * Display names have the form "method(Class)"; a class-level failure (a failing class setup)
	 * has just the class name, which is returned whole.
	 */
	public static String stripTestSimpleName(Failure failure) {
		String displayName = failure.getDescription().getDisplayName();
		int index = displayName.indexOf("(");
		return index == -1 ? displayName : displayName.substring(0,index);
	}
	
	/**
	 * Returns the text between the first "(" and the first ")", e.g. "Class" from "method(Class)",
	 * or the whole display name when it has no "(".
	 */
	public static String stripTestClassName(Failure failure) {
		String displayName = failure.getDescription().getDisplayName();
		int start = displayName.indexOf("(");
		int end = displayName.indexOf(")");
		return start == -1 ? displayName : displayName.substring(start+1,end);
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
