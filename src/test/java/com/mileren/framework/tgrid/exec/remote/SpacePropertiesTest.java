/*
 * Checks that SpaceProperties keeps values with leading spaces, inner spaces and empty values
 * across serialize and deserialize.
 */
package com.mileren.framework.tgrid.exec.remote;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class SpacePropertiesTest
{
    @Test
    public void testSerializedPropertiesComeBackWithEmptyValues()
    {
        Properties properties = new Properties();
        properties.setProperty("1", " 1.1");
        properties.setProperty("2", "");
        properties.setProperty("3", "3 3");
        // Round trip example: ' 1.1', '' and '3 3' must all come back equal to the originals.
        String serialized = new SpaceProperties(properties).serialize();
        assertEquals(properties, SpaceProperties.deserialize(serialized));

        // an empty value before another entry, and one at the very end
        SpaceProperties read = SpaceProperties.deserialize("'a=,b=2,c='");
        // Three entries means no empty value is dropped, including the last one just before the
        // closing quote.
        assertEquals(3, read.size());
        assertEquals("", read.getProperty("a"));
        assertEquals("2", read.getProperty("b"));
        assertEquals("", read.getProperty("c"));
    }
}
