package com.mileren.framework.tgrid.exec;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * One parsed line of a permutation file, keeping the raw text alongside the fields taken from it.
 */
public class Permutation implements Serializable
{
    private static final long serialVersionUID = 1L;

    //data read from the test enumeration
    private final String permutation;
    private final String testName;
    private final String testClassName;
    private final String testMethodName;
    private final String spaceUrl;
    private final CommunicationMode communicationMode;
    private final String[] testArgs;

    public enum CommunicationMode
    {
        NONE, EMBEDDED, REMOTE, HYBRID;

        public boolean isNone()
        {
            return NONE.equals(this);
        }

        public boolean isEmbedded()
        {
            return EMBEDDED.equals(this);
        }

        public boolean isHybrid()
        {
            return HYBRID.equals(this);
        }

        public boolean isRemote()
        {
            return REMOTE.equals(this);
        }
    }

    /**
     * Needs at least three space-separated tokens unless only a test name is given; two tokens
     * make the third remove throw. The mode must name a constant in any case, so "none" or
     * "Embedded" work and "local" throws IllegalArgumentException.
     */
    public Permutation(String permutation)
    {
        this.permutation = permutation;

        // Tokenize the permutation string. String has format:
        // <test name> <Locator> <Communication Mode> [test args]
        final List<String> tokens = TGridHelper.tokenize(permutation, " ");

        // Only a test name given: default space url and communication mode to "none"
        if (tokens.size() == 1)
        {
            tokens.add("none");
            tokens.add("none");
        }

        // Read test data (name, space url and test arguments)
        this.testName = tokens.remove(0);
        this.spaceUrl = tokens.remove(0);
        final String mode = tokens.remove(0);
        // A line with only a test name gets mode "none", which becomes NONE.
        this.communicationMode = CommunicationMode.valueOf(mode.toUpperCase(Locale.ENGLISH));
        // Whatever is left after the first three tokens becomes the arguments, so an array of
        // length zero rather than null when none are given.
        this.testArgs = tokens.toArray(new String[tokens.size()]);

        // Extract test class name and test method name from test name.
        int pos = testName.indexOf('#');
        // For "a.B#testX" the class is "a.B" and the method "testX"; without '#' the whole name is
        // the class and the method is null.
        this.testClassName = pos == -1 ? testName : testName.substring(0, pos);
        this.testMethodName = pos == -1 ? null : testName.substring(pos + 1);
    }

    public String getPermutationString()
    {
        return permutation;
    }

    public String getTestName()
    {
        return this.testName;
    }

    public String getTestClassName()
    {
        return this.testClassName;
    }

    public String getTestMethodName()
    {
        return this.testMethodName;
    }

    public String getSpaceUrl()
    {
        return this.spaceUrl;
    }

    public CommunicationMode getCommunicationMode()
    {
        return this.communicationMode;
    }

    public String[] getTestArgs()
    {
        return this.testArgs;
    }

    public String toString()
    {
        return getPermutationString();
    }

}
