/* Stand-in for the space (data grid) host (not served): points the JVM at a security policy from the class path. */
package com.j_spaces.kernel;

import java.net.URL;
import java.security.Policy;

public class SecurityPolicyLoader
{
    /**
     * When no policy is given by the "java.security.policy" system property, sets it to the named
     * policy file found on the class path and reloads the policy. Does nothing when the file is
     * not found.
     */
    public static void loadPolicy(String policyName)
    {
        if (System.getProperty("java.security.policy") != null)
        {
            return;
        }
        URL policyUrl = ResourceLoader.getResourceURL(policyName);
        if (policyUrl == null)
        {
            return;
        }
        System.setProperty("java.security.policy", policyUrl.toExternalForm());
        Policy.getPolicy().refresh();
    }
}
