/*
 * Runs a C++ test executable for one permutation and turns the XML file it writes into a test
 * result. launch calls execute, which gathers a lookup URL plus suite and test names, writes a
 * shell or batch script into the test directory that prepares the installation's cpp environment
 * and runs the executable, and then waits up to the configured timeout. convertOutputXMLToResult
 * then finds a result file written since the run began, parses a rewritten copy of it and collects
 * the failure text. An empty text means passed. execute must run first, since it sets
 * testStartTime, workingDir and milerenRootDir, which the result filter and the conversion read.
 */
package com.mileren.framework.tgrid.exec.cpp;

import com.mileren.framework.DummyAbstractTest;
import com.mileren.framework.tgrid.exec.Permutation;
import com.mileren.framework.tgrid.exec.PermutationLauncher;
import com.mileren.framework.tgrid.util.Parameters;
import com.mileren.framework.tgrid.util.SpaceUrlUtils;
import com.mileren.framework.tgrid.util.SpaceUtils;
import com.mileren.internal.lookup.LookupUtils;
import com.mileren.tgrid.client.executor.AsyncCommandResult;
import com.mileren.tgrid.client.executor.Executor;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.TestResult;
import com.mileren.tgrid.report.AbstractReporter;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CppLauncher extends PermutationLauncher
{
    private final static String NEW_LINE = System.getProperty("line.separator");

    final static String CPP_EXECUTABLE_PATH = File.separator + "cpp" + File.separator;

    /**
     * Created anew in each launch call; the conversion or a caught Throwable fills it before it is
     * printed and returned.
     */
    private TestResult<CppTestUnit> _testResult;

    /**
     * Taken just before the script starts; ResultsFileFilter compares file modification times
     * against it.
     */
    private long testStartTime;
	/**
	 * Both directories are set by execute before the script is written, and are then read by
	 * CreateTestInputFile and convertOutputXMLToResult.
	 */
	private String workingDir;
	private String milerenRootDir;
	final static String DEBUG_SYSPROP = "exec.cpp.debug";

    
    @Override
    /**
     * Overrides SetupTopology because for none remote does not set up a remote topology since it will
     * be dealt in C++
     */
    protected void setupTopology(int reggiePort) throws Exception
    {
    	if(!getTestUnit().getPermutation().getCommunicationMode().isRemote())
    		return;
    	
    	super.setupTopology(reggiePort);
    }
    
    @Override
    /**
     * Overrides the load Test class as of there's no test class to be loaded since everything is happening
     * in C++
     */
    protected Class loadTestClass(Permutation permutation) {
        return DummyAbstractTest.class;
    }
    

    /**
     * Any Throwable from running or converting is trimmed with stripStackTrace and stored in the
     * result, so a result is printed and returned in every case.
     */
    public ITestUnitResult launch() {
        CppTestUnit testUnit = (CppTestUnit)getTestUnit();
        _testResult = new TestResult<CppTestUnit>(testUnit);
        try {
            execute();
            convertOutputXMLToResult();
        } catch (Throwable th) {
            TGridHelper.stripStackTrace(th, CppLauncher.class.getName(), "launch");
            _testResult.setException(th);
        }

        printTestResult();

        return _testResult;
    }

    /**
     * Builds the first argument given to the executable. NONE yields an empty string, which the
     * script still passes as "". EMBEDDED takes the permutation's space URL with its "groups"
     * property set from LookupUtils.getGroups(). REMOTE asks the test instance's space for its
     * Jini lookup URL. Any other value leaves null, which CreateTestInputFile drops.
     */
    private String getUrl() throws IOException {
    	String spaceUrl = null;
    	Permutation.CommunicationMode communicationMode = getTestUnit().getPermutation().getCommunicationMode();
    	
    	switch (communicationMode)
    	{ 
			case NONE:
				spaceUrl = "";
				break;
			case EMBEDDED:
				spaceUrl = getTestUnit().getPermutation().getSpaceUrl();
				spaceUrl = SpaceUrlUtils.setPropertyInUrl(spaceUrl,"groups",LookupUtils.getGroups(),false);
				break;
			case REMOTE: 
				spaceUrl = SpaceUtils.getJiniLookupURL(getTestInstance().getSpace()).getURL();
				break;
			default:
				break;
    	}
    	
		return spaceUrl;
	}
    
    /**
     * Matching uses the case-sensitive String.contains and accepts files as well as directories.
     */
    public class MileRenDirFileFilter implements FileFilter{
    	@Override
    	public boolean accept(File pathname) {
    		if (pathname.getName().contains("mileren"))
    			return true;
			return false;
    	}
    }
    
    /**
     * Looks for the installation next to the QA directory. A null QA dir, or "null/QA" in any
     * case, gives the relative "../mileren". Otherwise, for example, "/work/QA" becomes
     * "/work/QA/..", which is listed for entries named with "mileren". The first match's absolute
     * path is returned, and ".." is returned when there is no match or the listing is null.
     */
    private String getGigaDir() throws IOException {
    	System.out.println("getting Mileren directory");
    	String currentDir = getTestUnit().getConfig().getQADir();
    	
    	if(currentDir == null)
    	{
    		System.out.println("getQADir() returned null");
    		return "../mileren";
    	}
    	if(currentDir.equalsIgnoreCase("null/QA"))
    		return "../mileren";
    	currentDir += "/..";
    	File f = new File(currentDir);
    	
    	if (f.exists())
    	{
    		System.out.println("Found Mileren Directory: " +f);
    	}	
    	// Takes the first sibling entry whose name contains "mileren"; the listing order is
    	// unspecified, so with several matches the choice is not fixed.
    	File[] fileList = f.listFiles(new MileRenDirFileFilter());
    	if (null != fileList && fileList.length > 0) {
    		String result = fileList[0].getAbsolutePath();
    		System.out.println("In " +result);
    		return result;
    	}
    	return "..";
	} 	
    

	/**
	 * Writes the launch script. The Unix variant saves the current directory, exports JSHOMEDIR,
	 * sources cpp/setenv.sh, returns to that directory and runs the executable under
	 * bin/$PLATFORM/$COMPILER, which the shell resolves at run time. The Windows variant sets
	 * CURRENT_DIR to workingDir and calls env.cmd instead.
	 */
	private void CreateTestInputFile(String file, String[] stringArgsArray, String exeName) throws Exception {		
		FileWriter newFile =  new FileWriter(file);
		if (TGridHelper.isUnixOS()) {
			newFile.write("#!/bin/bash\n");
			newFile.write("CURRENT_DIR=`pwd`;");
			newFile.write("JSHOMEDIR="+ milerenRootDir + "; export JSHOMEDIR\n");
			newFile.write("cd $JSHOMEDIR/cpp\n");
			newFile.write(". ./setenv.sh\n");
			newFile.write("cd $CURRENT_DIR\n");
			// No newline is written here, so the quoted arguments end up on the same line as the
			// executable.
			newFile.write("$JSHOMEDIR/cpp/bin/$PLATFORM/$COMPILER/"+ exeName); 
		}
		else
		{
			newFile.write("set CURRENT_DIR=" + workingDir + "\n");
			newFile.write("set JSHOMEDIR=" + milerenRootDir + "\n");
			newFile.write("cd %JSHOMEDIR%\\cpp\n");
			newFile.write("call env.cmd\n");
			newFile.write("cd %CURRENT_DIR%\n");
			newFile.write("%JSHOMEDIR%\\cpp\\bin\\%PLATFORM%\\%COMPILER%\\" + exeName);
		}
		// Each non-null argument is appended with a leading space and quotes, so {"", "s1", "t1"}
		// gives  "" "s1" "t1".
		String command = "";
		for (int i = 0; i < stringArgsArray.length; i++)
		{
			// Null elements (an unlisted mode's URL, slots past the third) are left out.
			if (stringArgsArray[i] != null )
				command = command + " \"" + stringArgsArray[i] + "\"";
			
		}		
		
		newFile.write(command + "\n");
		newFile.close();
		// The script is made executable so that Executor can run it directly by its path.
		if (TGridHelper.isUnixOS())
		{
  	        String chmodCommandLine = "chmod 777 " + file;
			Executor.execute(chmodCommandLine, null);
		}
	}
	
	/**
	 * File.getAbsolutePath resolves the relative fallbacks "../mileren" and ".." against the JVM's
	 * current directory.
	 */
	public String getMilerenRootDir() throws IOException {
	    File f = new File(getGigaDir());
	    
	    return f.getAbsolutePath().toString(); 	
	}
	
	public String getWorkingDir() throws IOException {
	    File f = new File(getTestUnit().getConfig().getTestDirPath());
	    
	    return f.getAbsolutePath().toString(); 	
	}
	
	/**
	 * The array is sized to params.size(), but only its first three slots are filled; later slots
	 * stay null and are skipped when the script is written. The root and working directories must
	 * be computed before the script is created, because the script embeds them.
	 */
	@Override
	public void execute() throws Exception {
		
		Parameters params = ((CppTestUnit)getTestUnit()).getParameters();
		String[] stringArgsArray = new String[params.size()];
		stringArgsArray[0] = getUrl();  // Look up URL
		stringArgsArray[1] = params.getProperty("suite");   // suite name
		stringArgsArray[2] = params.getProperty("testName"); // test name
		
		milerenRootDir = getMilerenRootDir();
		workingDir = getWorkingDir();
		File f = new File(milerenRootDir + "/cpp/");

		String batchFileName = workingDir + "/runTGridTest";
		if (TGridHelper.isUnixOS())
			batchFileName += ".sh";
		else
			batchFileName += ".bat";
		
		CreateTestInputFile(batchFileName, stringArgsArray, params.getProperty("exe"));
		// The start time is taken after the script is written and before it runs, so only files
		// produced by this run pass ResultsFileFilter.
		testStartTime = System.currentTimeMillis();
		
		if (workingDir == null) 
		{
			workingDir = f.getCanonicalPath();
		}
		
		
		File runningDir = new File(workingDir);
		
		// The script runs in workingDir, so the result file is looked for there. stop(false) is
		// called once waitFor returns, whether or not the process has finished.
		AsyncCommandResult cmdRes = Executor.executeAsync(batchFileName, runningDir);
		cmdRes.waitFor(getTestUnit().getConfig().getTimeout());
		cmdRes.stop(false);			
	}
	
	

	/**
	 * This is an inner class, so it reads the enclosing launcher's testStartTime.
	 */
	public class ResultsFileFilter implements FileFilter{
	@Override
	public boolean accept(File pathname) {
		// Only files written since this run started count, so an earlier run's result or its "X"
		// copy is not taken.
		if (pathname.lastModified() >= testStartTime && pathname.getName().contains("testResult"))
			return true;
		return false;
    	}
    }

	/**
	 * Reads the whole result file with the platform charset and rewrites every CUnit-Run
	 * reference. For example, root "C:\inst" becomes "C:/inst", so each "CUnit-Run" turns into
	 * "C:/inst//cpp//CUnit-Run". The rewritten text is saved as an "X"-prefixed copy next to the
	 * original, and that copy is parsed. A missing result file sets a CppTestException and skips
	 * parsing.
	 */
	private void convertOutputXMLToResult() throws ParserConfigurationException, SAXException, IOException{
		
		File f = new File(workingDir);
		
		String resultFileName = null;
		if (f.exists())
		{
			System.out.println("file exists: " +f);
			// Takes the first file of this run whose name contains "testResult".
			File[] fileList = f.listFiles(new ResultsFileFilter());
			if (fileList.length > 0)
			{
				resultFileName = fileList[0].getName();
			}
		}
		if (resultFileName == null)
		{
			_testResult.setException(new CppTestException("No result file found under [" + workingDir + "]"));
			return;
		}

		FileInputStream resultFile = new FileInputStream(workingDir+ "/" + resultFileName);
		
		int bytesNumber = resultFile.available();
        byte [] b = new byte[bytesNumber];
		resultFile.read(b);
		resultFile.close();
		String content = new String(b);
		
		String gigaRootForXml = milerenRootDir.replace("\\", "/");
		
		// point the CUnit-Run references (DTD/stylesheet) at the cpp directory of the installation
		String resultFileText = content.replaceAll("CUnit-Run", gigaRootForXml + "//cpp//CUnit-Run");
		
		FileOutputStream resFile = new FileOutputStream(workingDir + "/X" + resultFileName);
		
		resFile.write(resultFileText.getBytes());
		resFile.close();
		
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so the parser does not
			// load entity content from outside files.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(workingDir + "/X" + resultFileName);
	
			StringBuilder sb = new StringBuilder();
			// Initialization failure text is collected first and then the per-test failures, all
			// in one builder; any collected text fails the test.
			parseInitializationFailures(doc, sb);
			parseTestRecords(doc, sb);
	
			if (sb.length() == 0)
				_testResult.setPassed();
			else
				_testResult.setException(new CppTestException(sb.toString()));
		}
		catch (Exception e) {
	    	// Any parsing or processing error becomes a CppTestException carrying its message,
	    	// cause and stack trace.
	    	String exception = e.getMessage() + NEW_LINE +
	    					   "Error: " + e.getCause() + NEW_LINE +
	    					   "Cause: " + TGridHelper.getStackTrace(e);
	    	_testResult.setException(new CppTestException(exception));
		}
	}
	
	/**
	 * Only the text of the first FAILURE_REASON element is used.
	 */
	private static void parseInitializationFailures(Document doc, StringBuilder sb) {
		NodeList resultsList = doc.getElementsByTagName("FAILURE_REASON");
		
		if (resultsList.getLength() > 0) {
			sb.append(resultsList.item(0).getTextContent());
		}
	}

	/**
	 * Appends four lines for each record that has at least one CUNIT_RUN_TEST_FAILURE. The fields
	 * come from that record's first failure only, and a missing child tag shows as "N/A".
	 */
	private static void parseTestRecords(Document doc, StringBuilder sb) {
		NodeList resultsList = doc.getElementsByTagName("CUNIT_RUN_TEST_RECORD");
		
		for (int i = 0; i < resultsList.getLength(); ++i) {
			Element element = (Element) resultsList.item(i);
			NodeList failedList = element.getElementsByTagName("CUNIT_RUN_TEST_FAILURE");
			
			// In case the test has failed
			if (failedList.getLength() > 0) {
				sb.append("Test name: " + getNodeText(failedList, "TEST_NAME", "N/A") + NEW_LINE);
				sb.append("File name: " + getNodeText(failedList, "FILE_NAME", "N/A") + NEW_LINE);
				sb.append("Line Number: " + getNodeText(failedList, "LINE_NUMBER", "N/A") + NEW_LINE);
				sb.append("Exception: " + getNodeText(failedList, "CONDITION", "N/A") + NEW_LINE);
			}
		}
	}
		
	/**
	 * Searches every descendant of the list's first element and returns the first element with the
	 * given tag, or null.
	 */
	private static Node getNode(NodeList nodeList, String tagName) {
		NodeList subNodes = ((Element) nodeList.item(0)).getElementsByTagName(tagName);
		return subNodes.getLength() > 0 ? subNodes.item(0) : null;
	}
	
	private static String getNodeText(NodeList nodeList, String tagName, String defaultValue) {
		Node node = getNode(nodeList, tagName);
		return node != null ? node.getTextContent() : defaultValue;
	}
	
    /**
     * Prints the reporter's status text and the test unit, followed by the exception, or an empty
     * string when none was set.
     */
    private void printTestResult()
    {
    	String exception = (_testResult.getException() != null ? _testResult.getException() : "");
        StringBuilder out = new StringBuilder();
        out.append("\n").append(AbstractReporter.getStatusFormat(_testResult))
                        .append(" - ").append(_testResult.getTestUnit())
                        .append("\n").append(exception);
        
        System.out.println(out.toString());
    }
    
}
