/*
 * Looks up a jar resource beside this class and prints the opened JarFile, or null when the
 * resource is absent or cannot be opened.
 */
package com.mileren.framework;

import java.io.File;
import java.net.URL;
import java.util.jar.JarFile;

public class Main
{
    public static void main(String[] args)
    {
        final Main main = new Main();
        final JarFile jar = main.getOpenSpaceTestsJar();
        System.out.println("jar is " + jar);
    }

    private JarFile getOpenSpaceTestsJar()
    {
        // Resolved relative to this class's package, since the name has no leading slash.
        final URL url = getClass().getResource("gs-openspaces-tests.jar");

        if (url != null)
        {
            try
            {
                // A resource that is not a plain file cannot become a File, and that failure is
                // caught, giving null.
                return new JarFile(new File(url.toURI()));
            }
            catch (Exception ex)
            {

            }
        }

        return null;
    }
}
