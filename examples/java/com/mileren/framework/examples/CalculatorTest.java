package com.mileren.framework.examples;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Example JUnit 4 class, run by the launcher as a whole or one method at a time (Class#method).
 */
public class CalculatorTest
{
    @Test
    public void adds()
    {
        assertEquals(5, 2 + 3);
    }

    @Test
    public void divides()
    {
        // 12 / 3 is int division; it is exact here, so no remainder is dropped.
        assertEquals(4, 12 / 3);
    }
}
