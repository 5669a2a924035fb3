/*
 * Runs a native benchmark executable for one permutation and turns its XML output into a
 * BenchmarkResult. launch collects ten positional arguments from the space URL and the benchmark
 * parameters, and stores the product root and working directories in fields. It then writes a
 * shell or batch script that calls the executable and runs it under the unit's timeout.
 * toBenchmarkResult accepts output only if a file named with benchmarkResult changed after the
 * recorded start time, then reads the values from BenchmarkResults.xml and runs an Excel producer
 * over the metric results. The directory fields must be set before the script is written, and the
 * start time before the results are scanned.
 */
package com.mileren.framework.tgrid.exec.benchmark.cpp;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationLauncher;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkConfig;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkResult;
import com.mileren.framework.tgrid.exec.benchmark.BenchmarkUnit;
import com.mileren.framework.tgrid.util.Parameters;
import com.mileren.framework.tgrid.util.SpaceUrlUtils;
import com.mileren.framework.tgrid.util.SpaceUtils;
import com.mileren.framework.tgrid.util.xml.XMLParser;
import com.mileren.internal.lookup.LookupUtils;
import com.mileren.tgrid.client.executor.AsyncCommandResult;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.benchmark.BenchmarkException;
import com.mileren.tgrid.client.launcher.benchmark.IBenchmarkUnitResult;
import com.mileren.tgrid.tools.TGridHelper;
import com.mileren.tgrid.util.xml.XMLTag;
import com.mileren.tgrid.util.xml.XMLTagBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BenchmarkLauncher extends PermutationLauncher {

	/**
	 * Set just before the script runs, so ResultsFileFilter ignores result files left by earlier
	 * runs.
	 */
	private long testStartTime;
	private String workingDir;
	private String milerenRootDir;

	@Override
	protected void setupTopology(int reggiePort) throws Exception{
		// The lookup topology is only set up in remote mode; embedded and no-communication runs
		// skip the superclass setup.
		if (getTestUnit().getPermutation().getCommunicationMode().isRemote()){
			super.setupTopology(reggiePort);
		}
	}
	
	@Override
	protected Class loadTestClass(Permutation permutation) {
		return DummyAbstractTest.class;
	}

	public class ResultsFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// The modification time must be strictly later than the start: a file stamped in the
			// same millisecond as testStartTime is rejected. The name match is case-sensitive.
			if (pathname.lastModified() > testStartTime && pathname.getName().contains("benchmarkResult"))
				return true;
			else

				return false;
		}
	}

	private String getUrl() throws IOException{
		String spaceUrl = null;
		Permutation.CommunicationMode communicationMode = getTestUnit()
		.getPermutation().getCommunicationMode();
		
		// NONE gives an empty URL, EMBEDDED adds the lookup groups to the permutation's URL,
		// REMOTE asks the test instance's space for its lookup URL, and any other mode leaves the
		// URL null; the result becomes the executable's first argument.
		switch (communicationMode) {
		case NONE:
			spaceUrl = "";
			break;
		case EMBEDDED:
			spaceUrl = getTestUnit().getPermutation().getSpaceUrl();
			
			spaceUrl = SpaceUrlUtils.setPropertyInUrl(spaceUrl, "groups", LookupUtils.getGroups(), false);
			break;
		case REMOTE:
			spaceUrl = SpaceUtils.getJiniLookupURL(getTestInstance().getSpace()).getURL();			
			break;
		default:
			break;
		}
		return spaceUrl;
		
	}
	public ITestUnitResult launch() {
		BenchmarkUnit benchUnit = (BenchmarkUnit)getTestUnit();

		try {
			Parameters params = benchUnit.getBenchmarkConfig().getParameters();
			// The ten slots are positional, so their order must match what the executable reads;
			// four of the keys are read here directly rather than through BenchmarkConfig
			// constants.
			String[] stringArgsArray = new String[10];
			

			stringArgsArray[0] = getUrl();
			stringArgsArray[1] = params.getProperty("warmups");
			stringArgsArray[2] = params.getProperty("repeats");
			stringArgsArray[3] = params.getProperty("threads");
			stringArgsArray[4] = params.getProperty("objectCount");
			stringArgsArray[5] = params.getProperty("payload");
			stringArgsArray[6] = params.getProperty("batch");
			stringArgsArray[7] = params.getProperty("objectClass");
			stringArgsArray[8] = params.getProperty("txn-type");
			stringArgsArray[9] = params.getProperty("testName");
			
			milerenRootDir = getMilerenRootDir();
			workingDir = getWorkingDir();

			// The product's cpp directory is used only as the fallback running directory below.
			File f = new File(milerenRootDir + "/cpp/");

			String batchFileName = workingDir + "/runTGridTest";
			if(TGridHelper.isUnixOS()){
				batchFileName += ".sh";
			}else{
				batchFileName += ".bat";
			}
			
			// The script bakes in workingDir and milerenRootDir, so both must be resolved
			// before this call.
			CreateTestInputFile(batchFileName, stringArgsArray, "benchmark");

			// Taken after the script is written and before it starts, so only files written by
			// this run pass the result filter.
			testStartTime = System.currentTimeMillis();

			if ( workingDir == null )
				workingDir =  f.getCanonicalPath();

			File runningDir = new File(workingDir);

			// The script runs in the working directory and its output is echoed to standard
			// output; after the configured timeout, or an earlier exit, it is stopped and the
			// results are read.
			AsyncCommandResult cmdRes = Executor.executeAsync( batchFileName, runningDir);		
			cmdRes.redirectOutputStream( System.out );

			cmdRes.waitFor(getTestUnit().getConfig().getTimeout());
			cmdRes.stop(false);

			IBenchmarkUnitResult result = toBenchmarkResult();
			printTestResult(result);
			return (ITestUnitResult)result;

		} catch (Throwable ex) {
			// Any other failure, such as a parse error, surfaces as IllegalArgumentException with
			// the cause attached; a run without a fresh result file is a failed result instead.
			throw new IllegalArgumentException("Failed to launch benchmark: " + benchUnit.getClassName(), ex);
		}
	}

	private IBenchmarkUnitResult toBenchmarkResult() throws ParserConfigurationException, SAXException, IOException {

		File f = new File(workingDir + "/");
		String resultFileName = null;

		if ( f.exists() )
		{
			System.out.println("file exists: " + f);
			// A matching file only shows that this run produced output. The metrics come from the
			// fixed file BenchmarkResults.xml in the same directory.
			File fileList[] =f.listFiles( new ResultsFileFilter() );
			if ( fileList.length > 0 )
			{
				resultFileName = fileList[0].getName();

				XMLParser xmlParser = new XMLParser(  f.toString() + "/" + "BenchmarkResults.xml" );
				Element rootElem = xmlParser.getRootElement();

				BenchmarkResult<BenchmarkUnit> result = new BenchmarkResult<BenchmarkUnit>((BenchmarkUnit) getTestUnit());

				// An Exception element marks the run as failed and returns at once, skipping the
				// metrics and the Excel step.
				String exception = XMLParser.getNodeValueIfExists(rootElem,"Exception",null);
				if ( exception != null ){
					result.setException(new BenchmarkException(exception));
					return result;
				}else{
					result.setPassed();
				}
				
				result.setOperationDescription( XMLParser.getNodeValueIfExists(rootElem,"OperationDescription","unknown") );

				// Missing elements give -1. A non-numeric value throws NumberFormatException,
				// which launch rethrows as IllegalArgumentException.
				result.setAvgThroughput(Double.parseDouble(XMLParser.getNodeValueIfExists(rootElem,"AvgThroughput","-1")));
				result.setTotalThroughput(Double.parseDouble(XMLParser.getNodeValueIfExists(rootElem,"TotalThroughput","-1")));
				// Duration is read in seconds and stored in milliseconds: "2.5" becomes 2500, and
				// a missing value becomes -1000, which getDuration returns as is.
				Double durationInMili = Double.parseDouble(XMLParser.getNodeValueIfExists(rootElem,"Duration","-1")) * 1000;
				result.setDuration(durationInMili.longValue());

			/*
			 * Run the Excel producer over the metric results.
			 */
			String xmlType = "SAMPLER_RESULT";
			String inputfile = f.toString() + "/" + "BenchmarkMetricResults.xml";
			// The workbook goes to a summary-report directory next to the base build directory.
			String resultDir = getTestUnit().getConfig().getBaseBuildDir() + "/../summary-report";
			String outputfile = resultDir + "/BenchmarkMetricResults.xls";
			String baseline = "2352";

			String postfix;

			if( TGridHelper.isUnixOS() ){
				postfix = ".sh";
			}else{
				postfix = ".bat";
			}
			String dir = getTestUnit().getConfig().getQADir() + "/cpp/excelProducer/";
			String sep = " ";

			// The producer script is called with the metrics XML, the output workbook, the XML
			// type, the product root, 10, the baseline and the script directory, each separated by
			// one space.
			String command = dir + "excel_producer" + postfix +
			sep +
			inputfile +
			sep +
			outputfile +
			sep +
			xmlType +
			sep +
			getMilerenRootDir() +
			sep + 10 +
			sep +
			baseline +
			sep + dir ;

			Executor.execute(command, null);

			return result;		
			}else{
				// No fresh result file exists, for example after a timeout: the run failed.
				BenchmarkResult<BenchmarkUnit> result = new BenchmarkResult<BenchmarkUnit>((BenchmarkUnit) getTestUnit());
				result.setException(new BenchmarkException("No result file found under [" + workingDir + "]"));
				return result;
			}
		}else{
			// A missing working directory yields null rather than a result object.
			return null;
		}
	}

	/**
	 * Writes each parameter as a tag named by its key, with its value as text, under one benchmark
	 * element inside a benchmarks root, and saves the XML to xmlFile.
	 */
	private static void toInputXML(String xmlFile,BenchmarkConfig config) throws IOException{
		XMLTagBuilder xmlBuilder = new XMLTagBuilder("benchmarks")
		.addChild("benchmark");
		
		Parameters params = config.getParameters();
		
		for (Iterator<Map.Entry<Object, Object>> iter = params.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Object, Object> param = iter.next();
			xmlBuilder.addToParent("benchmark",new XMLTag(param.getKey().toString(),param.getValue().toString()));
		}
	
		TGridHelper.toFile(xmlBuilder.toXml(),xmlFile, false);
		return;
	}
	private void printTestResult(IBenchmarkUnitResult result) {
		// getException returns text here, so a passed result prints an empty line in its place.
		String exception = result.getException() != null ? result.getException() : "";
		StringBuilder out = new StringBuilder();
		out.append("\n").append("---\n").append(result).append("\n").append(exception);
		System.out.println(out.toString());
	}

	public class MileRenDirFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (pathname.getName().contains("mileren"))
				return true;
			else
				return false;
		}
	}

	/**
	 * Looks in the parent of the QA directory for an entry whose name contains "mileren". With QA
	 * at /x/QA, it scans /x/QA/.. and may return /x/QA/../mileren-home unnormalized. When nothing
	 * is found it returns the relative "..", which resolves against the process directory.
	 */
	private String getGigaDir() throws IOException{
		System.out.println("getting Mileren directory");
		String currentDir = getTestUnit().getConfig().getQADir();
		if (currentDir == null) System.out.println("getQADir() returned null");
		// A null QA directory, or this string when it was built from a null base, falls back to
		// "..", which avoids a relative scan of "null/..".
		if (currentDir == null || currentDir.equalsIgnoreCase("null/QA"))
			return  ".." ;

		currentDir += "/..";
		File f = new File(currentDir);

		if ( f.exists() )
			System.out.println("Found Mileren Directory: " + f);

		// listFiles returns null if the directory is missing, and that is checked below. The first
		// entry whose name contains "mileren" wins, and listing order is not defined.
		File fileList[] =f.listFiles( new MileRenDirFileFilter() );

		if ( fileList != null && fileList.length > 0 ){
			String result = fileList[0].getAbsolutePath();
			System.out.println("In " + result);
			return result;
		}else
			return "..";
	}

	/**
	 * The generated script records the working and product directories, loads the cpp environment
	 * script, returns to the working directory and runs exeName from bin/PLATFORM/COMPILER. Those
	 * two variables are not set in this script itself, so they must come from the environment or
	 * the sourced script.
	 */
	private void CreateTestInputFile(String file, String[] stringArgsArray, String exeName) throws IOException{

		FileWriter newFile = new FileWriter(file);	
		if(TGridHelper.isUnixOS()){
			newFile.write("#!/bin/bash\n");
			newFile.write("CURRENT_DIR="+workingDir+";\n");
			newFile.write("JSHOMEDIR="+milerenRootDir+"; export JSHOMEDIR\n");
			newFile.write("cd $JSHOMEDIR/cpp\n");
			newFile.write(". ./setenv.sh\n");
			newFile.write("cd $CURRENT_DIR\n");
			newFile.write("$JSHOMEDIR/cpp/bin/$PLATFORM/$COMPILER/"+exeName);
		}else{
			newFile.write("set CURRENT_DIR="+workingDir+"\n");
			newFile.write("set JSHOMEDIR="+milerenRootDir+"\n");
			newFile.write("cd %JSHOMEDIR%\\cpp\n");
			newFile.write("call env.cmd\n");
			newFile.write("cd %CURRENT_DIR%\n");
			newFile.write("%JSHOMEDIR%\\cpp\\bin\\%PLATFORM%\\%COMPILER%\\"+exeName);	
		}

		String command = "";
		// Each argument is wrapped in double quotes, so an empty URL still takes its slot: ""
		// followed by "5" for warmups.
		for (int i=0; i<stringArgsArray.length;  i++)
			if (stringArgsArray[i] != "null")
				command += " \"" + stringArgsArray[i] + "\"";

		newFile.write(command + "\n");
		// Closing the writer flushes the script to disk before it is made executable and run.
		newFile.close();

		if(TGridHelper.isUnixOS()){
			// Only the Unix script needs execute permission; a .bat file runs without it.
			String chmodCommandLine= "chmod 777 " + file;
			Executor.execute( chmodCommandLine, null );
		}


	}



	public String getMilerenRootDir() throws IOException{
		// When getGigaDir falls back to "..", the absolute path is relative to the JVM's current
		// directory.
		File f = new File( getGigaDir() );

		return	f.getAbsolutePath().toString();
	}

	public String getWorkingDir() throws IOException{
		// The unit's test directory becomes the folder where the script is written and the native
		// run looks for results.
		File f = new File( getTestUnit().getConfig().getTestDirPath() );

		return	f.getAbsolutePath().toString();
	}
}
