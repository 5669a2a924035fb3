/*
 * Builds a test suite from permutation lines, each turned into a Permutation, then a cloned
 * configuration, then a PermutationTestUnit whose class comes from the suite classpath.
 * newSuiteInstance must run first because it sets the classpath and breakdown that parsing uses.
 * Lines come from one external file, or else from every permutations.txt entry in the suite jar
 * and in an optional neighbouring jar. Each line passes an exclude-and-include package filter, an
 * exact-line exclude filter and a platform capability filter, and the breakdown records every
 * inclusion, exclusion and comment. Load failures become warnings kept in a buffer.
 */
package com.mileren.framework.tgrid.exec;

import com.mileren.framework.tgrid.report.SuiteBreakdown;
import com.mileren.tgrid.client.PlatformCapability;
import com.mileren.tgrid.client.executor.ClassPath;
import com.mileren.tgrid.client.launcher.ITestUnit;
import com.mileren.tgrid.client.launcher.TestUnitConfiguration;
import com.mileren.tgrid.client.suite.TestSuite;
import com.mileren.tgrid.client.suite.TestSuiteConfigurationException;
import com.mileren.tgrid.client.suite.TestSuiteFactory;
import com.mileren.tgrid.tools.Scanner;
import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.rmi.RMISecurityManager;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PermutationSuiteFactory<T extends PermutationTestUnit> extends TestSuiteFactory implements
    ISuiteFactory<T>
{

    final static private Logger _logger = Logger.getLogger("com.mileren.framework.tgrid.client");

    /*
     * Report on executed suite
     */
    private SuiteBreakdown _suiteBreakdown;

    private ClassPath _classpath = new ClassPath();

    // accumulates warnings
    private StringBuilder _warningBuffer = new StringBuilder();

    /**
     * Filters the permutations
     */
    private static final class PermutationFilter
    {
        /**
         * Stays null when no exclude string was given, and then every line is accepted.
         */
        private String[] excludePermutationsArray;

        PermutationFilter(String excludePackages)
        {
            if (excludePackages != null)
            {
                excludePermutationsArray = excludePackages.split(";");
            }
        }

        public boolean isPermutationAcceptable(String permutationLine)
        {
            if (excludePermutationsArray == null)
                return true;

            for (String excludes : excludePermutationsArray)
            {
                // Both tests hold only when the line equals an entry exactly, so entry "a.B#t"
                // rejects the line "a.B#t" but not "a.B#t /./qaSpace embedded".
                if (permutationLine.equals(excludes) && permutationLine.contains(excludes))
                {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Filters the package to include or exclude from execution flow
     * 
     */
    private static final class PackageConditionFilter
    {

        private String[] includePackageArray;
        private String[] excludePackagesArray;

        private enum RuleType
        {
            INCLUDE, EXCLUDE
        }

        PackageConditionFilter(String includePackages, String excludePackages)
        {
            if (includePackages != null)
            {
                includePackageArray = includePackages.split(";");
            }
            if (excludePackages != null)
            {
                excludePackagesArray = excludePackages.split(";");
            }
        }

        public boolean isAcceptable(String testClassName)
        {
            if (includePackageArray == null && excludePackagesArray == null)
            {
                return true;
            }

            // Exclude rules are checked first, so a class matching both an exclude and an include
            // rule is rejected; when only exclude rules exist the include check returns true.
            if (!isAcceptableRule(testClassName, RuleType.EXCLUDE))
                return false;

            return isAcceptableRule(testClassName, RuleType.INCLUDE);
        }

        private boolean isAcceptableRule(String testClassName, RuleType ruleType)
        {
            String[] rules = ruleType == RuleType.INCLUDE ? includePackageArray : excludePackagesArray;
            // no rules of this type: nothing to filter
            if (rules == null)
                return true;
            // Include lists start by rejecting and exclude lists by accepting; the first matching
            // rule flips the result and ends the loop.
            boolean isAcceptable = ruleType == RuleType.INCLUDE ? false : true;
            for (String rulePackage : rules)
            {
                if (rulePackage.endsWith("*"))
                {
                    // Text before the first '*' is a prefix, so "com.x.*" gives "com.x." and
                    // matches "com.x.T" and also "com.x.y.T".
                    String pn = rulePackage.substring(0, rulePackage.indexOf("*"));
                    if (testClassName.startsWith(pn))
                    {
                        isAcceptable = ruleType == RuleType.INCLUDE ? true : false;
                        break;
                    }
                }
                else
                {
                    // Without a wildcard the rule must equal the value stripPackageName returns
                    // for the class name, or the full class name itself.
                    String clazPackage = TGridHelper.stripPackageName(testClassName);
                    if (clazPackage.equals(rulePackage) || testClassName.equals(rulePackage))
                    {
                        isAcceptable = ruleType == RuleType.INCLUDE ? true : false;
                        break;
                    }

                }
            }
            return isAcceptable;
        }

    }

    /**
     * Filters the permutation by PlatformCapability
     * 
     */
    private static final class PlatformCapabilityFilter
    {

        final PlatformCapability suiteCapability;

        public PlatformCapabilityFilter(PlatformCapability defaultPlatformCapability)
        {
            // setAsTemplate is applied to a clone, so the default configuration's own capability
            // object is not marked.
            suiteCapability = defaultPlatformCapability.clone();
            suiteCapability.setAsTemplate();
        }

        public boolean isAcceptable(PlatformCapability testCapability)
        {
            return suiteCapability.equals(testCapability);
        }
    }

    protected void newSuiteInstance(final TestSuite testSuite) throws TestSuiteConfigurationException
    {
    	// The security manager is installed for the whole JVM, before any test class is loaded.
    	System.setSecurityManager(new RMISecurityManager());
        // Replaced per suite from the descriptor; loadTestClass resolves every test class through
        // it.
        this._classpath = new ClassPath(getSuiteDescriptor().getClientClasspath());
        this._suiteBreakdown = new SuiteBreakdown(this);

        try
        {
            SuiteParameters suiteParams = new SuiteParameters(getSuiteDescriptor()
                    .getSuiteFactoryArgs());

            String externalPermutationFile = suiteParams.getExternalPermutationFile();
            // When an external file is named, only that file is read and neither jar is scanned.
            if (externalPermutationFile != null)
            {
                if (_logger.isLoggable(Level.INFO))
                    _logger.info("\nSuite Factory:\n\tUsing external file: " + externalPermutationFile);

                // The FileReader is closed when scanReadable closes the BufferedReader that wraps
                // it.
                parsePermutationFile(externalPermutationFile, testSuite, new FileReader(externalPermutationFile));
            }
            else
            {
                Scanner.IJarAction jarScannerAction = new Scanner.IJarAction()
                {
                    public void onAction(Manifest manifest) throws IOException
                    {
                    }

                    public void onAction(JarEntry jarEntry) throws IOException
                    {
                        String jarEntryName = jarEntry.getName();

                        // Any entry whose name ends with permutations.txt, in any directory, is
                        // parsed, in the order the scanner visits entries.
                        if (jarEntryName.endsWith("permutations.txt"))
                        {
                            InputStream input = getSuiteJar().getInputStream(jarEntry);
                            InputStreamReader isr = new InputStreamReader(input);
                            parsePermutationFile(jarEntryName, testSuite, isr);
                        }else
                        if (jarEntryName.endsWith(".class")){
                        	
                        	if ( jarEntryName.contains( "$" ) ) return;//skip inner classes
                        	
                            String className = jarEntryName.replace('/', '.');
                            // Drops the six characters of ".class", so "a/b/C.class" becomes
                            // "a.b.C"; coverTestClass records the class even when no permutation
                            // names it.
                            className = className.substring(0, className.length() - 6);
                            _suiteBreakdown.coverTestClass( className );
                        }

                    }
                };

                Scanner.scanJar( getSuiteJar(), jarScannerAction );

                JarFile openSpaceTestsJar = getOpenSpaceTestsJar();
                    _logger.info("**** openSpaceTestsJar is " + openSpaceTestsJar);
                // Null when the extra jar is missing or cannot be opened, and then only the suite
                // jar contributes.
                if(openSpaceTestsJar != null)
                {
                    try
                    {
                        _logger.info("Scanning jar " + openSpaceTestsJar + " for more permutations");
                        Scanner.IJarAction permutationCollector = new PermutationCollector(openSpaceTestsJar, testSuite);
                        Scanner.scanJar( openSpaceTestsJar , permutationCollector );
                    }
                    finally
                    {
                        // Closed in finally, so the jar is released even when parsing one of its
                        // entries throws.
                        openSpaceTestsJar.close();
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new TestSuiteConfigurationException("Failed to configure test-suite.", e);
        }
    }

    /**
     * Handles entries the same way as the suite jar's anonymous action, but reads their streams
     * from the jar it was given.
     */
    private class PermutationCollector implements Scanner.IJarAction
    {
        private JarFile jar;
        private TestSuite testSuite;

        public PermutationCollector(JarFile jar, TestSuite testSuite)
        {

            this.jar = jar;
            this.testSuite = testSuite;
        }

        @Override
        public void onAction(JarEntry jarEntry) throws IOException
        {
            String jarEntryName = jarEntry.getName();

            if (jarEntryName.endsWith("permutations.txt"))
            {
                InputStream input = jar.getInputStream(jarEntry);
                InputStreamReader isr = new InputStreamReader(input);
                parsePermutationFile(jarEntryName, testSuite, isr);
            } else if (jarEntryName.endsWith(".class"))
            {
                if ( jarEntryName.contains( "$" ) ) return; //skip inner classes

                String className = jarEntryName.replace('/', '.');
                className = className.substring(0, className.length() - 6);
                _suiteBreakdown.coverTestClass(className );
            }
        }

        @Override
        public void onAction(Manifest manifest) throws IOException
        {
        }
    }

    private JarFile getOpenSpaceTestsJar()
    {
        File openSpaceTests;
        try
        {
            // Resolves the location this class was loaded from and looks for a fixed jar name in
            // the same directory; any exception on the way, including a missing file, is swallowed
            // and yields null.
            File tfJar = new File(PermutationSuiteFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            openSpaceTests = new File(tfJar.getParent(), "gs-openspaces-tests.jar");
            _logger.info("openspace jar " + openSpaceTests.getAbsolutePath() + ", exits : " + openSpaceTests.exists());
            return new JarFile(openSpaceTests);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    private void parsePermutationFile(final String file, final TestSuite testSuite, final Reader in)
            throws IOException
    {
        try
        {
            _logger.info("parsePermutationFile "  + file);
            PermutationParser.IPermutationAction permutationAction = new PermutationParser.IPermutationAction(){

                // These fields are set once per parsed file, when the action is created; the
                // exclude property feeds both the package filter and the exact-line filter.
                String includePackage = getSuiteDescriptor().getProperty( "tgrid-suite-include-package" );
                String excludePackage = getSuiteDescriptor().getProperty( "tgrid-suite-exclude-package" );
                PackageConditionFilter packageConditionFilter = new PackageConditionFilter(
                        includePackage, excludePackage);
                PermutationFilter permutationFilter = new PermutationFilter( excludePackage );
                TestUnitConfiguration defaultTestCfg = testSuite.getDefaultTestConfig();
                PlatformCapabilityFilter platformCapabilityFilter = new PlatformCapabilityFilter(
                        defaultTestCfg.getPlatformCapability() );

                @Override
                public void onLine( String line )
                {
                    if ( _logger.isLoggable( Level.FINER ) )
                    {
                        _logger.finer( line );
                    }
                }

                @Override
                public void onComment(String comment)
                {
                    _suiteBreakdown.commentTest( comment );
                }

                @Override
                public void onTest(String permutationLine)
                {
                    _logger.info("onTest "  + permutationLine);
                    Permutation permutation = new Permutation( permutationLine );
                    // The class name without the method, so for "a.B#t" the package filter and the
                    // report see "a.B".
                    String className = permutation.getTestClassName();
                    _logger.info(" packageConditionFilter.isAcceptable( className ) "  + packageConditionFilter.isAcceptable( className ) );
                    _logger.info("permutationFilter.isPermutationAcceptable(permutationLine)) "  + permutationFilter.isPermutationAcceptable(permutationLine));
                    // Both name-based filters run before any class is loaded, so a rejected line
                    // never touches the classpath.
                    if ( packageConditionFilter.isAcceptable( className ) && permutationFilter.isPermutationAcceptable(permutationLine))
                    {
                        try{
                            _logger.info("test permutationLine" + permutationLine + " here 1");
                            // The configuration is built first because the unit is constructed
                            // with it; loading the class here throws ClassNotFoundException for
                            // names missing from the classpath.
                            TestUnitConfiguration testConfig = buildTestUnitConfiguration( permutation, defaultTestCfg );
                            ITestUnit testUnit = buildTestUnit( permutation, testConfig );
                            _logger.info("platformCapabilityFilter.isAcceptable( testUnit.getConfig().getPlatformCapability()) "  + platformCapabilityFilter.isAcceptable( testUnit.getConfig().getPlatformCapability() ));
                            // The capability compared is the one read back from the unit's
                            // configuration, which starts as a clone of the suite default.
                            if (platformCapabilityFilter
                                    .isAcceptable(testUnit.getConfig().getPlatformCapability()))
                            {
                                _suiteBreakdown.includeTest(className);
                                _logger.info("addTest "  + testUnit);
                                testSuite.addTest( testUnit );

                            }
                            else
                            {
                                // Braces are removed from the properties text, so the exclusion
                                // reason reads like "requires: key=value".
                                String requires = "requires: " + testUnit.getConfig().getPlatformCapability().toProperties();
                                requires = requires.replace( "{", "" ).replace( "}", "" );
                                _suiteBreakdown.excludeTest(className, requires);
                            }
                        }catch( ClassNotFoundException cnfe )
                        {
                            _logger.log( Level.INFO, cnfe.toString(), cnfe );

                            _suiteBreakdown.excludeTest( className, cnfe.toString() );
                            warning( cnfe.toString(), null );
                        }
                        catch( Exception e )
                        {
                            // Any other failure is marked excluded and kept as a warning as well.
                            _logger.log( Level.INFO, e.toString(), e );

                            _suiteBreakdown.excludeTest( className, e.toString() );
                            warning( e.toString(), e );
                        }
                    }
                    else
                    {
                        /*
                         * Exclude test permutationLine by package or permutation exclusion rule
                         */
                        _suiteBreakdown.excludeTest( className );
                    }
                }};
            PermutationParser.scanReadable( in, permutationAction );

        }
        catch (RuntimeException re)
        {
            // Logged here with the file name, since the parser's message only names the failing
            // line.
            if (_logger.isLoggable(Level.WARNING))
                _logger.log(Level.WARNING, "Failed to parse permutation file: [" + file + "]", re);

            throw re;
        }
    }

    /**
     * Always builds a PermutationTestUnit from the loaded class and casts it to T without a check.
     */
    public T buildTestUnit( Permutation permutation, TestUnitConfiguration testConf ) throws ClassNotFoundException
    {
        Class testClass = loadTestClass( permutation.getTestClassName() );
        PermutationTestUnit testUnit = new PermutationTestUnit( testClass , testConf, permutation );
        return (T) testUnit;
    }

    public TestUnitConfiguration buildTestUnitConfiguration( Permutation permutation, TestUnitConfiguration defaultTestCfg ) 
    {
        
        // Cloned so each line's arguments go into its own copy, leaving the default configuration
        // shared by all lines unchanged.
        TestUnitConfiguration testUnitCfg = defaultTestCfg.clone();
        testUnitCfg.setArgs( permutation.getTestArgs() );
        return testUnitCfg;
        
    }
    
    public Class loadTestClass(String className) throws ClassNotFoundException
    {
        return this._classpath.loadClass(className);
    }

    public SuiteBreakdown getSuiteBreakdown()
    {
        return _suiteBreakdown;
    }

    /**
     * Accumulates warning info during suite creation/maintainence
     * 
     * @param msg
     *        warning desc
     * @param th
     *        warning cause
     */
    public void warning(String msg, Throwable th)
    {
        // Example: warning("x", null) appends "WARNING: x" followed by two newlines, with no stack
        // text between them.
        String exceptionStack = th != null ? TGridHelper.getStackTrace(th) : "";
        final String warning = "WARNING: " + msg + "\n" + exceptionStack + "\n";
        this._warningBuffer.append(warning);

        if (_logger.isLoggable(Level.FINE))
            _logger.fine(warning);
    }

    /**
     * Get warnings for generated suite
     * 
     * @return String
     */
    synchronized public String getWarning()
    {
        return this._warningBuffer.toString();
    }

    public static void main(String[] args) throws Exception
    {

        // Builds a suite from the first argument and prints it, then each unit, whose toString for
        // PermutationTestUnit is its permutation line.
        TestSuite suite = TestSuite.newInstance(args[0]);

        System.out.println(suite);

        for (ITestUnit tu : suite.getTests())
            System.out.println(tu);
    }

}
