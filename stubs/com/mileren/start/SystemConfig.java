/* Stand-in for the space platform's system configuration (not served): names the lookup service class. */
package com.mileren.start;

/**
 * System-wide settings of the platform.
 */
public class SystemConfig
{
    /**
     * @return the class of the lookup service that is started in-process
     */
    public static String getReggieClassName()
    {
        return "com.sun.jini.reggie.TransientRegistrarImpl";
    }
}
