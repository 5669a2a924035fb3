package com.mileren.framework.examples;

import com.mileren.framework.IGigaSpace;
import com.mileren.framework.SimplicityAbstractTest;
import com.mileren.framework.TFAssert;

import org.openspaces.core.GigaSpace;

/**
 * Example test: with a space it writes a message per argument and reads each back by id; with
 * none (mode "none") it only checks that it was given arguments.
 */
public class MessageTest extends SimplicityAbstractTest implements IGigaSpace
{
    public void run(GigaSpace space, String[] args) throws Exception
    {
        TFAssert.assertTrue("no arguments given", args.length > 0);
        // The argument check comes before this, so mode "none" still fails on an empty argument
        // list.
        if (space == null)
            return;

        for (int i = 0; i < args.length; i++)
            space.write(new Message(i, args[i]));
        for (int i = 0; i < args.length; i++)
        {
            // The text is left null so the template matches by id alone.
            Message read = space.read(new Message(i, null));
            TFAssert.assertTrue("message " + i + " not read back", read != null && args[i].equals(read.text));
        }
        TFAssert.assertTrue("wrong count", space.count(new Message()) == args.length);
    }
}
