/* Stand-in for the grid test runner host (not served): walks the entries of a jar. */
package com.mileren.tgrid.tools;

import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Scanner
{
    /**
     * Called back for the manifest of a scanned jar and for each of its entries.
     */
    public interface IJarAction
    {
        void onAction(Manifest manifest) throws IOException;

        void onAction(JarEntry jarEntry) throws IOException;
    }

    /**
     * Hands the manifest (when the jar has one) and then every entry, in jar order, to the action.
     */
    public static void scanJar(JarFile jar, IJarAction action) throws IOException
    {
        Manifest manifest = jar.getManifest();
        if (manifest != null)
            action.onAction(manifest);

        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements())
            action.onAction(entries.nextElement());
    }
}
