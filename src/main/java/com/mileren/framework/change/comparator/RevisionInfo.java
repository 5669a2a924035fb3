package com.mileren.framework.change.comparator;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * What a run was made on: platform (os, java version and vendor), revision (build number and
 * source revision, e.g. "12.1.0m1-b32481-abc") and suite type.
 */
@XStreamAlias("revisionInfo")
public class RevisionInfo
{
    private String os;
    /**
     * These aliases name the XML elements, so renaming them stops reports saved earlier from being
     * read back.
     */
    @XStreamAlias("java-version")
    private String javaVersion;
    @XStreamAlias("java-vendor")
    private String javaVendor;
    private String revision;
    private String type;

    public void setOs(String os)
    {
        this.os = os;
    }

    public void setJavaVersion(String javaVersion)
    {
        this.javaVersion = javaVersion;
    }

    public void setJavaVendor(String javaVendor)
    {
        this.javaVendor = javaVendor;
    }

    public String getRevision()
    {
        return revision;
    }

    public void setRevision(String revision)
    {
        this.revision = revision;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * True when the other run was made on the same platform (os, java version and vendor) with
     * the same suite type, so the two runs can be compared; the revisions are not compared.
     */
    public boolean matches(RevisionInfo other)
    {
        return other != null
                && same(os, other.os)
                && same(javaVersion, other.javaVersion)
                && same(javaVendor, other.javaVendor)
                && same(type, other.type);
    }

    private static boolean same(String a, String b)
    {
        // Two nulls count as the same, so two runs that both lack a field still match.
        return a == null ? b == null : a.equals(b);
    }
}
