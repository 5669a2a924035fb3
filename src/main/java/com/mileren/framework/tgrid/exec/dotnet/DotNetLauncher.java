/*
 * Runs one permutation of a .NET test as an external process and turns the files it leaves behind
 * into a TestResult. launch() finds the single build folder under the base build directory and a
 * qa folder below it. It then builds the runner command line, runs it asynchronously in the
 * permutation directory within the configured timeout, and reads TestResult.xml from that
 * directory. Any failure along the way is stored on the result instead of being thrown, and the
 * finally block closes the command's output file.
 */
package com.mileren.framework.tgrid.exec.dotnet;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationLauncher;
import com.mileren.framework.tgrid.exec.PermutationTestUnit;
import com.mileren.framework.tgrid.util.SpaceUtils;
import com.mileren.framework.tgrid.util.xml.XMLParser;
import com.mileren.tgrid.client.executor.AsyncCommandResult;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.TestResult;
import com.mileren.tgrid.report.AbstractReporter;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DotNetLauncher extends PermutationLauncher {
	@Override
	protected void setupTopology(int reggiePort) throws Exception {
		// Only modes whose isRemote() is true get the parent's topology setup; the other modes
		// skip it.
		if (getTestUnit().getPermutation().getCommunicationMode().isRemote())
			super.setupTopology(reggiePort);
	}
	
	@Override
	protected Class loadTestClass(Permutation permutation) {
		// No Java test class is loaded: DummyAbstractTest is returned for every permutation.
		return DummyAbstractTest.class;
	}
	
	public ITestUnitResult launch() {
		PermutationTestUnit test = getTestUnit();
		
		TestResult<?> testResult = new TestResult(test);
		// Declared outside the try so the finally block can close its output file. It stays null
		// if setup fails before the command is built, and then nothing is closed.
		DotNetCommand command = null;
		
		try 
		{
			File xapNetBuildDir = getXapNetBuildDir(test);
			File xapNetQaDir = getXapNetQaDir(xapNetBuildDir);
			File xapNetPermutationDir = new File(test.getConfig().getTestDirPath());
			// The permutation directory is the process working directory, the place for
			// output.txt, and the place the result files are read from.
			String outputPath = buildPath(xapNetPermutationDir,"output.txt");
			
			command = createPermutationCommand(test, xapNetQaDir,outputPath);
			log("DotNetLauncher.launch: " + command);
			
			AsyncCommandResult commandResult = Executor.executeAsync(command, xapNetPermutationDir);
			// A timeout is only logged. The process is still stopped and the result files are
			// still read, so a timed-out run is judged by whatever files exist at that point.
			boolean isCompleted = commandResult.waitFor(test.getConfig().getTimeout());
			if (!isCompleted)
				log("Permutation timed out: " + test.getPermutation().getPermutationString());
			commandResult.stop(false);
			
			readPermutationResult(testResult, xapNetPermutationDir);
		} catch (Throwable e) {
			// Catching Throwable and recording it means launch() returns a result even when setup,
			// execution or parsing fails.
			TGridHelper.stripStackTrace(e,DotNetLauncher.class.getName(),"launch");
			testResult.setException(e);
		} finally {
			if (command != null){
				try {
					// Closes the output file. An IOException here is also reported on the result
					// through setException.
					command.flush();
				} 
				catch (IOException e) {
					TGridHelper.stripStackTrace(e,DotNetLauncher.class.getName(),"launch");
					testResult.setException(e);
				}
			}
			
		}
		
		printTestResult(testResult);
		
		return testResult;
	}
	
	private void readPermutationResult(TestResult<?> testResult, File xapNetPermutationDir) throws ParserConfigurationException, SAXException, IOException {
		// If TestTimeout.err is present, a dump is generated, but the result file is still read
		// afterwards.
		File timeoutFile = buildFile(xapNetPermutationDir, "TestTimeout.err");
		if (timeoutFile.isFile())
			generateDump();
		
		
		File resultFile = buildFile(xapNetPermutationDir, "TestResult.xml");
		// Without TestResult.xml the run fails through this exception, which launch() catches and
		// stores on the result.
		if (!resultFile.exists())
			throw new IllegalStateException("Permutation result file does not exist: " + resultFile);
		
		XMLParser xmlParser = new XMLParser(resultFile.toString());
		// The test passes only when the root element has no exception node. If it has one, that
		// node's text becomes the failure message.
		String error = XMLParser.getNodeValueIfExists(xmlParser.getRootElement(),"exception",null);
		if (error == null)
			testResult.setPassed();
		else
			testResult.setException(new DotNetTestException(error));
	}
	
	private DotNetCommand createPermutationCommand(PermutationTestUnit test, File xapNetQaDir,String outputPath) throws FileNotFoundException {
		File testRunnerFile = buildFile(xapNetQaDir, "bin", "XapNetQaConsole.exe");
		if (!testRunnerFile.exists())
			throw new IllegalStateException("Unable to find XAP.NET test runner: " + testRunnerFile);
		
		String[] permutationArgs = test.getPermutation().getTestArgs();
		// Five fixed arguments come before the permutation's own: runner path, RunTest, test name,
		// space URL and communication mode. For example, 2 test args give an array of length 7
		// with them at indexes 5 and 6.
		String[] commandArgs = new String[permutationArgs.length + 5];
		
		commandArgs[0] = testRunnerFile.toString();
		commandArgs[1] = "RunTest";
		commandArgs[2] = test.getPermutation().getTestName();
		commandArgs[3] = getSpaceUrl(test.getPermutation().getCommunicationMode());
		commandArgs[4] = test.getPermutation().getCommunicationMode().toString();
		
		for (int i = 0; i < permutationArgs.length; i += 1)
		{
			commandArgs[5 + i] = permutationArgs[i];
		}
		
			
		return new DotNetCommand(commandArgs,outputPath);
	}
	
	private String getSpaceUrl(Permutation.CommunicationMode permutationType) {
		
		// NONE gives the literal "none", EMBEDDED gives the permutation's own space URL, and
		// REMOTE gives the lookup URL of the test instance's space.
		switch (permutationType) {
		case NONE:
			return "none";
			
		case EMBEDDED:
			return getTestUnit().getPermutation().getSpaceUrl();
			
		case REMOTE:
			return SpaceUtils.getJiniLookupURL(getTestInstance().getSpace()).getURL();
			
		default:
			throw new IllegalArgumentException("Unsupported permutation type: " + permutationType);
		}
	}

	
	/**
	 * Logs the status line and the test unit between blank lines, then the exception, or an empty
	 * line when there is none.
	 */
	private static void printTestResult(ITestUnitResult<?> testResult) {
		log("");
		log(AbstractReporter.getStatusFormat(testResult) + " - " + testResult.getTestUnit());
		log("");
		//noinspection ThrowableResultOfMethodCallIgnored
		log(testResult.getException() != null ? testResult.getException() : "");
	}
	
	private static File getXapNetBuildDir(PermutationTestUnit test) {
		final String prefix = "MileRen-XAP.NET-Premium-";
		File rootFolder = new File(test.getConfig().getBaseBuildDir());
		File[] buildPaths = findChildrenByPrefix(rootFolder, prefix);
		// listFiles returns null when the root cannot be listed. Null and empty both lead to the
		// "could not find" error, and more than one match is rejected.
		if (buildPaths != null && buildPaths.length != 0) {
			if (buildPaths.length > 1) 
				throw new IllegalStateException("Path " + rootFolder.getAbsolutePath() + " contains multiple sub folders starting with '"+ prefix +"'");
			return buildPaths[0];
		} 
			
		throw new IllegalStateException("Could not find sub folders starting with '"+ prefix +"' under " + rootFolder.getAbsolutePath());
	}


	private static File getXapNetQaDir(File xapNetBuildDir) {
		File[] clrDirs = findChildrenByPrefix(xapNetBuildDir, "NET v");
		// Returns the first "NET v" folder, in listing order, that has a qa subfolder.
		for (File clrDir : clrDirs) {
			File result = buildFile(clrDir, "qa");
			if (result.exists())
				return result;
		}
		throw new IllegalStateException("Failed to find test runner under " + xapNetBuildDir);
	}
	
	private static File[] findChildrenByPrefix(final File folder,final String prefix) {
		return folder.listFiles(new FileFilter(){
			public boolean accept(File file) {
				// Matches directories only; a plain file whose name has the prefix is ignored.
				return file.getName().startsWith(prefix) && file.isDirectory();
			}});
	}

	/**
	 * Appends each part after the platform separator. For example, "C:\b" with "bin" and "x.exe"
	 * gives "C:\b\bin\x.exe" on Windows.
	 */
	private static String buildPath(String root, String... subs) {
		for (String sub : subs) {
			root += File.separator + sub;
		}
		return root;
	}
	
	/**
	 * Uses the absolute path, so relative roots are resolved against the working directory first.
	 */
	private static String buildPath(File root, String... subs) {
		return buildPath(root.getAbsolutePath(), subs);
	}
	
	private static File buildFile(String root, String... subs) {
		return new File(buildPath(root, subs));
	}
	
	private static File buildFile(File root, String... subs) {
		return new File(buildPath(root, subs));
	}
	
	private static void log(String message) {
		System.out.println(message);
	}
}
