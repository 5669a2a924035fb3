/*
 * Prints each successful result's full text to standard output after the console reporter's own
 * handling; for a BenchmarkResult that text includes the throughput values.
 */
package com.mileren.framework.tgrid.exec.benchmark;

import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.report.ConsoleReporter;

public class ConsoleBenchmarkReporter extends ConsoleReporter {
	
	@Override
	public void onTestFinished(int seqId,ITestUnitResult testResult) {
		super.onTestFinished(seqId,testResult);
		if (testResult.getException() == null) {
			System.out.println(testResult);
		}
	}
	
}
