package com.mileren.framework.change.comparator;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A log file of a test run: its name and the URL it can be read at.
 */
@XStreamAlias("log")
public class TestLog
{
    private String name;
    /**
     * Kept as given; it is not checked to be a well-formed URL.
     */
    private String url;

    public TestLog(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
}
