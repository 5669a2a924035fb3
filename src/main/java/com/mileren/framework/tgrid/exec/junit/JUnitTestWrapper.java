package com.mileren.framework.tgrid.exec.junit;

import com.mileren.framework.AbstractTest;
import com.mileren.tgrid.tools.TGridHelper;
import com.j_spaces.core.IJSpace;

import java.util.HashMap;
import java.util.Map;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs a JUnit class, or a single method of it, as an AbstractTest and turns any JUnit failures
 * into one JUnitException.
 */
public class JUnitTestWrapper extends AbstractTest {

	private final Class junitTestClass;
	private final String methodName;
	
	public JUnitTestWrapper(Class junitTestClass, String methodName) {
		this.junitTestClass = junitTestClass;
		this.methodName = methodName;
	}

	@Override
	public void runTest() throws JUnitException {
		JUnitRunListener listener = new JUnitRunListener();
		JUnitCore junitControler = new JUnitCore();
		junitControler.addListener(listener);
		
		// If specific method was specified, run this method 
		// Otherwise run all methods
		Request request = methodName != null ? 
				Request.method(junitTestClass, methodName) :
					Request.aClass(junitTestClass);
		junitControler.run(request);
		listener.assertNoFailures();
	}

	@Override
	public IJSpace getSpace() {
		// These wrapped tests get no space; any call fails.
		throw new IllegalStateException();
	}
	
	private static class JUnitRunListener extends RunListener{
		
		/**
		 * Keyed by test method name (the class name for a class-level failure), so a second failure
		 * with the same name replaces the first.
		 */
		private final Map<String,Throwable> errors = new HashMap<String,Throwable>();
		
		@Override
		public void testFailure(Failure failure) {
			Throwable t = failure.getException();
			TGridHelper.stripStackTrace(t, JUnitUtils.stripTestClassName(failure), JUnitUtils.stripTestSimpleName(failure));
			errors.put(JUnitUtils.stripTestSimpleName(failure), t);
		}
		
		public void assertNoFailures() throws JUnitException {
			if (!errors.isEmpty())
				throw new JUnitException(errors);
		}
		
	}

}
