/*
 * Reads benchmark settings from a permutation's test arguments, which are held in one Parameters
 * object. Each setting is parsed when its getter is called, and a default is returned when the key
 * is absent. Build the object with a Permutation before calling any getter, because the no-arg
 * constructor leaves the parameters unset. The numeric getters use Integer.valueOf, so "10" gives
 * 10 and "ten" throws NumberFormatException.
 */
package com.mileren.framework.tgrid.exec.benchmark;

import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.util.Parameters;
import com.mileren.tgrid.client.launcher.benchmark.IBenchmarkConfig;

public class BenchmarkConfig implements IBenchmarkConfig {
	private static final long    serialVersionUID = 1L;
	public static final String WARMUPS        = "warmups";
	public static final String REPEATS        = "repeats";
	public static final String THREADS        = "threads";
	public static final String EXECUTIONS     = "executions";
	public static final String CHUNKS         = "chunks";
	public static final String PAYLOAD        = "payload";
	public static final String TXN_TYPE        = "txn-type";

	/**
	 * getTransactionType matches the name exactly: "XA" gives XA, while "xa" or an unknown name
	 * throws IllegalArgumentException, and an absent key gives NONE.
	 */
	public enum TxnType{NONE, JINI, LOCAL, XA};
	
	private Parameters _parameters;
	
	public BenchmarkConfig() {
	}

	public BenchmarkConfig(Permutation permutation) {
		_parameters = new Parameters(permutation.getTestArgs());
	}
	
	public Integer getChunks(){
		return Integer.valueOf(_parameters.getProperty(CHUNKS, "1"));
	}
	
	public Integer getRepeats(){
		return Integer.valueOf(_parameters.getProperty(REPEATS, "1"));
	}
	
	public Integer getExecutions(){
		return Integer.valueOf(_parameters.getProperty(EXECUTIONS, "0"));
	}
	
	public TxnType getTransactionType(){
		return TxnType.valueOf(_parameters.getProperty(TXN_TYPE, TxnType.NONE.name()));
	}
	
	public Integer getPayLoad(){
		return Integer.valueOf(_parameters.getProperty(PAYLOAD, "0"));
	}
	
	public Integer getWarmups(){
		return Integer.valueOf(_parameters.getProperty(WARMUPS, "0"));
	}
	
	public Integer getThreads(){
		return Integer.valueOf(_parameters.getProperty(THREADS, "1"));
	}
	
	public Parameters getParameters(){
		return _parameters;
	}
	
}
