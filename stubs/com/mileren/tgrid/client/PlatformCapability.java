/* Stand-in for the grid test runner host (not served): what a test requires of, or found on, a machine. */
package com.mileren.tgrid.client;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Properties;

/**
 * A test's requirements on the machine it runs on: each field left unset means "any". The same
 * type describes a machine ({@link #getCurrent()}), which is how test results report where they ran.
 * <p>
 * A suite matches tests against a template: {@link #setAsTemplate()} fills the unset fields with the
 * values of this machine, and a template equals every capability whose set fields it satisfies.
 */
public class PlatformCapability implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public enum OS
    {
        WINDOWS, LINUX, MAC, SOLARIS, OTHER;

        /**
         * @return the operating system this JVM runs on
         */
        public static OS current()
        {
            String name = System.getProperty("os.name", "").toLowerCase();
            if (name.startsWith("windows"))
                return WINDOWS;
            if (name.startsWith("linux"))
                return LINUX;
            if (name.startsWith("mac"))
                return MAC;
            if (name.startsWith("sunos") || name.startsWith("solaris"))
                return SOLARIS;
            return OTHER;
        }
    }

    private static String localHostAddress;

    private OS os;
    private String javaVersion;
    private String javaVendor;
    private String hostAddress;
    private boolean template;

    /**
     * A capability with no requirement set.
     */
    public PlatformCapability()
    {
    }

    /**
     * @return the capability of the machine and JVM this runs in
     */
    public static PlatformCapability getCurrent()
    {
        PlatformCapability capability = new PlatformCapability();
        capability.fillUnsetWithCurrent();
        return capability;
    }

    private void fillUnsetWithCurrent()
    {
        if (os == null)
            os = OS.current();
        if (javaVersion == null)
            javaVersion = System.getProperty("java.version");
        if (javaVendor == null)
            javaVendor = System.getProperty("java.vendor");
        if (hostAddress == null)
            hostAddress = getLocalHostAddress();
    }

    /**
     * Looked up once: every result asks for it.
     */
    private static synchronized String getLocalHostAddress()
    {
        if (localHostAddress == null)
        {
            try
            {
                localHostAddress = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                localHostAddress = "127.0.0.1";
            }
        }
        return localHostAddress;
    }

    /**
     * Turns this capability into the template tests are matched against: unset fields take the
     * values of this machine.
     */
    public void setAsTemplate()
    {
        fillUnsetWithCurrent();
        template = true;
    }

    public OS getOS()
    {
        return os;
    }

    public void setOS(OS os)
    {
        this.os = os;
    }

    public String getJavaVersion()
    {
        return javaVersion;
    }

    public String getJavaVendor()
    {
        return javaVendor;
    }

    public String getHostAddress()
    {
        return hostAddress;
    }

    /**
     * @return the set fields only, e.g. {os=WINDOWS}
     */
    public Properties toProperties()
    {
        Properties props = new Properties();
        if (os != null)
            props.setProperty("os", os.name());
        if (javaVersion != null)
            props.setProperty("java-version", javaVersion);
        if (javaVendor != null)
            props.setProperty("java-vendor", javaVendor);
        if (hostAddress != null)
            props.setProperty("host-address", hostAddress);
        return props;
    }

    @Override
    public PlatformCapability clone()
    {
        try
        {
            return (PlatformCapability) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For a template: true when every field set on the other capability has the template's value.
     * Otherwise: true when all fields are the same.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PlatformCapability))
            return false;
        PlatformCapability other = (PlatformCapability) obj;
        if (template)
            return satisfies(other);
        return os == other.os && Objects.equals(javaVersion, other.javaVersion)
                && Objects.equals(javaVendor, other.javaVendor) && Objects.equals(hostAddress, other.hostAddress);
    }

    /**
     * Template matching makes field-based hashing impossible; all capabilities share one hash.
     */
    @Override
    public int hashCode()
    {
        return PlatformCapability.class.hashCode();
    }

    private boolean satisfies(PlatformCapability required)
    {
        return (required.os == null || required.os == os)
                && (required.javaVersion == null || required.javaVersion.equals(javaVersion))
                && (required.javaVendor == null || required.javaVendor.equals(javaVendor))
                && (required.hostAddress == null || required.hostAddress.equals(hostAddress));
    }
}
