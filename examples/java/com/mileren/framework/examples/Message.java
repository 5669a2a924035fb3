package com.mileren.framework.examples;

import java.io.Serializable;

/**
 * A space entry of the example suite: public fields, matched by the non-null ones.
 */
public class Message implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Integer rather than int, so an unset id stays null and takes no part in matching.
     */
    public Integer id;
    public String text;

    public Message()
    {
    }

    public Message(Integer id, String text)
    {
        this.id = id;
        this.text = text;
    }
}
