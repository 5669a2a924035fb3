/*
 * Holds the outcome of one benchmark run on top of the base test result: an operation description,
 * average and total throughput, and an optional duration that overrides the inherited one. A
 * launcher fills it through the setters after it parses the run's output. toString extends the
 * base text with the three benchmark values only when the run recorded no exception.
 */
package com.mileren.framework.tgrid.exec.benchmark;

import com.mileren.tgrid.client.launcher.TestResult;
import com.mileren.tgrid.client.launcher.benchmark.IBenchmarkUnitResult;

public class BenchmarkResult<T extends BenchmarkUnit> extends TestResult<T> implements IBenchmarkUnitResult{

	private static final long serialVersionUID = 1L;
	
	public static final String OPERS_DESCRIPTION = "operation-description"; 
	public static final String AVG_THROUGHPUT    = "avg-throughput"; 
	public static final String TOTAL_THROUGHPUT  = "total-throughput";  
	
	private String operationDescription;
	private Double avgThroughput;
	private Double totalThroughput;
	private Long   duration;
	private String permutation;
	
	public BenchmarkResult(T jSpaceTestUnit) {
		super(jSpaceTestUnit);
	}
	
	/**
	 * Unboxes the field, so calling this before the setter throws NullPointerException. The same
	 * applies to getTotalThroughput; toString reads the fields and prints an unset one as null.
	 */
	public double getAvgThroughput() {
		return avgThroughput;
	}
	
	public void setAvgThroughput(double avgThroughput) {
		this.avgThroughput = avgThroughput;
	}
	
	public double getTotalThroughput() {
		return totalThroughput;
	}

	public void setTotalThroughput(double totalThroughput) {
		this.totalThroughput = totalThroughput;
	}
	
	public String getOperationDescription() {
		return operationDescription;
	}
	
	public void setOperationDescription(String operationDescription) {
		this.operationDescription = operationDescription;
	}
	  
	/**
	 * A duration of null or 0 falls back to the inherited value, and any other value wins,
	 * including a negative one: a stored -1000 comes back as -1000.
	 */
	@Override
	public long getDuration()
	  {
	    return ((duration == null || duration.longValue() == 0L) ? super.getDuration() :  duration.longValue());
	  }
	
	@Override
	public String getPermutation()
	  {
	    // A null permutation string defers to the inherited value.
	    return (permutation == null ? super.getPermutation() :  permutation);
	  }
	
	public void setDuration(long duration)
	  {
		  this.duration = duration;
	  }
	  
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		// A failed result shows only the base text, so its throughput fields are not printed even
		// when they are unset.
		if (getException() == null) {
			appendKeyValue(sb,OPERS_DESCRIPTION,getOperationDescription());
			appendKeyValue(sb,AVG_THROUGHPUT,avgThroughput);
			appendKeyValue(sb,TOTAL_THROUGHPUT,totalThroughput);
		}
		return sb.toString();
	}
	
}
