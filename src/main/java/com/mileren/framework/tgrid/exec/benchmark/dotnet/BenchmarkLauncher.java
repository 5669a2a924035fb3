/*
 * Runs a benchmark unit in an external .NET executable and turns the XML file it writes into a
 * benchmark result. launch resolves the space URL from the permutation and writes the unit's
 * parameters to an input XML file with toInputXML. startBenchmark then runs the executable with
 * the URL and both file names, and toBenchmarkResult reads the output file. The two file names are
 * fixed constants, so this class and the executable exchange data only through those names.
 */
package com.mileren.framework.tgrid.exec.benchmark.dotnet;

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
import com.mileren.tgrid.client.executor.SimpleCommand;
import com.mileren.tgrid.client.launcher.ITestUnitResult;
import com.mileren.tgrid.client.launcher.benchmark.BenchmarkException;
import com.mileren.tgrid.client.launcher.benchmark.IBenchmarkUnitResult;
import com.mileren.tgrid.tools.TGridHelper;
import com.mileren.tgrid.util.xml.XMLTag;
import com.mileren.tgrid.util.xml.XMLTagBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BenchmarkLauncher extends PermutationLauncher {
    /**
     * These are the element names that toBenchmarkResult looks up in the output XML. When the
     * exception element is present, the run is reported as failed.
     */
    static final String OPERS_DESCRIPTION_TAG = "operation-description";
    static final String AVG_THROUGHPUT_TAG = "avg-throughput";
    static final String TOTAL_THROUGHPUT_TAG = "total-throughput";
    static final String TOTAL_TIME_SECONDS_TAG = "duration";
    static final String EXCEPTION_TAG = "exception";
    static final String DOTNET_LAUNCHER = "/dotnet/MileRen.Core.Benchmarks.Launcher.exe";
    static final String INPUT_FILENAME = "input-benchmark.xml";
    static final String OUTPUT_FILENAME = "output-benchmark.xml";
    static final String BASIC_BENCHMARK_DLL_PATH_NAME = "..\\..\\..\\dotnet\\MileRen.Core.Benchmarks.Implementations.Basic.dll";
    static final String ADVANCE_BENCHMARK_DLL_PATH_NAME = "..\\..\\..\\dotnet\\MileRen.Core.Benchmarks.Implementations.Advanced.dll";

   /**
    * Embedded mode skips topology setup entirely. Only remote mode delegates to the parent with
    * reggiePort.
    */
   @Override
    protected void setupTopology(int reggiePort) throws Exception {
       //If we're in remote mode, setup a topology, else no topology is required
       if (getTestUnit().getPermutation().getCommunicationMode().isRemote())
           super.setupTopology(reggiePort);
    }

    /**
     * Returns DummyAbstractTest for every permutation, because the benchmark itself runs in the
     * executable started by startBenchmark.
     */
    @Override
    protected Class loadTestClass(Permutation permutation) {
        return DummyAbstractTest.class;
    }


    public ITestUnitResult launch() {
        BenchmarkUnit benchUnit = (BenchmarkUnit)getTestUnit();
        try {
            //1.extract parameters from the permutation

            Permutation permutation = getTestUnit().getPermutation();
            String spURL;
            // The permutation's space URL is used with its groups property set from
            // LookupUtils.getGroups().
            if (permutation.getCommunicationMode().isEmbedded()){
                spURL = permutation.getSpaceUrl();
                spURL = SpaceUrlUtils.setPropertyInUrl(spURL, "groups", LookupUtils.getGroups(), false);
            }
            else{
                //in remote mode, use the lookup url of the space instead of the space url in the permutation
                spURL = SpaceUtils.getJiniLookupURL( getTestInstance().getSpace() ).getURL();
            }


            //2.create input .xml for launcher
            toInputXML(INPUT_FILENAME, benchUnit.getBenchmarkConfig());
            //3.run the launcher with the input file and timeout
            ITestUnitResult result = startBenchmark(spURL, INPUT_FILENAME, OUTPUT_FILENAME);

            return result;
        }
        catch (Throwable ex) {
            // Any failure, such as an unreadable output file or a bad number in it, is rethrown as
            // IllegalArgumentException naming the unit's class. Failures reported inside the
            // output XML come back as a normal result instead.
            throw new IllegalArgumentException("Failed to launch benchmark: " + benchUnit.getClassName() , ex);

        }
    }

    /**
     * The executable receives launcherPath, the space URL, the input and output file names and the
     * literal "true" as its arguments. The call waits at most the configured timeout, then stops
     * the command whether or not it has finished, and only then parses the output file.
     */
    private ITestUnitResult startBenchmark(String url, String inputFile, String outputFile) throws ParserConfigurationException, SAXException, IOException, InterruptedException {
        String launcherPath = getTestUnit().getConfig().getQADir() + DOTNET_LAUNCHER;
        SimpleCommand cmd = new SimpleCommand("DotNetLauncher", new String[]{launcherPath, url, inputFile, outputFile, "true"});
        AsyncCommandResult cmdRes = Executor.executeAsync(cmd, null);
        cmdRes.waitFor(getTestUnit().getConfig().getTimeout());
        cmdRes.stop(false);

        return (ITestUnitResult) toBenchmarkResult();
    }


    /**
     * When the exception element is present, the result carries a BenchmarkException with its text
     * and no figures. Otherwise the result is marked passed and each missing element falls back to
     * a default. For example, no avg-throughput element gives -1.0, and non-numeric text throws
     * NumberFormatException.
     */
    private IBenchmarkUnitResult toBenchmarkResult() throws ParserConfigurationException, SAXException,
            IOException {
        XMLParser xmlParser = new XMLParser(OUTPUT_FILENAME);
        Element rootElem = xmlParser.getRootElement();
        BenchmarkResult<BenchmarkUnit> result = new BenchmarkResult<BenchmarkUnit>((BenchmarkUnit)getTestUnit());

        String exception = XMLParser.getNodeValueIfExists(rootElem, EXCEPTION_TAG, null);
        if (exception != null) {
            result.setException(new BenchmarkException(exception));
        }
        else {
            result.setPassed();
            result.setOperationDescription(XMLParser.getNodeValueIfExists(rootElem, OPERS_DESCRIPTION_TAG, "unknown"));
            result.setAvgThroughput(Double.parseDouble(XMLParser.getNodeValueIfExists(rootElem, AVG_THROUGHPUT_TAG, "-1")));
            result.setTotalThroughput(Double.parseDouble(XMLParser
                    .getNodeValueIfExists(rootElem, TOTAL_THROUGHPUT_TAG, "-1")));
            result.setDuration(Long.parseLong(XMLParser.getNodeValueIfExists(rootElem, TOTAL_TIME_SECONDS_TAG, "-1")));
        }
        return result;
    }

    /**
     * Each Parameters entry becomes a child of the benchmark element, named by the key's toString
     * and holding the value's toString. For example, threads=4 becomes a threads element with text
     * 4. The assembly element and its two paths go alongside benchmark.
     */
    private static void toInputXML(String xmlFile, BenchmarkConfig config) throws IOException {
        
        //prepare assembly path
        XMLTag assembly = new XMLTag("assembly");
        assembly.add(new XMLTag("path", BASIC_BENCHMARK_DLL_PATH_NAME));
        assembly.add(new XMLTag("path", ADVANCE_BENCHMARK_DLL_PATH_NAME));
        
        XMLTagBuilder xmlBuilder = new XMLTagBuilder("benchmarks").addChild("benchmark").addSibling(assembly);

        Parameters params = config.getParameters();

        //load xml with parameters
        Iterator<Map.Entry<Object, Object>> iter = params.entrySet().iterator();
        while( iter.hasNext()) {
            Map.Entry<Object, Object> param = iter.next();
            xmlBuilder.addToParent("benchmark", new XMLTag(param.getKey().toString(), param.getValue().toString()));
        }
        
        //write file
        TGridHelper.toFile(xmlBuilder.toXml(), xmlFile, false);
    }


}
