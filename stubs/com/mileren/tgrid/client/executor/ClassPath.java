/* Stand-in for the grid test runner host (not served): a class path to load classes from or fork with. */
package com.mileren.tgrid.client.executor;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of class path entries (jars or folders).
 */
public class ClassPath
{
    private final List<String> entries = new ArrayList<String>();
    private ClassLoader classLoader;

    /**
     * An empty class path: classes load from the context class loader.
     */
    public ClassPath()
    {
    }

    /**
     * @param path entries separated by the platform path separator; null or empty for none
     */
    public ClassPath(String path)
    {
        entries.addAll(TGridHelper.tokenize(path, File.pathSeparator));
    }

    /**
     * Appends the class path of this JVM.
     */
    public void inherit()
    {
        entries.addAll(TGridHelper.tokenize(System.getProperty("java.class.path"), File.pathSeparator));
        classLoader = null;
    }

    /**
     * Loads (without initializing) a class from these entries; classes the context class loader
     * sees come from there first.
     */
    public Class loadClass(String className) throws ClassNotFoundException
    {
        return Class.forName(className, false, getClassLoader());
    }

    private synchronized ClassLoader getClassLoader()
    {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (entries.isEmpty())
            return parent;
        if (classLoader == null)
        {
            URL[] urls = new URL[entries.size()];
            for (int i = 0; i < urls.length; i++)
            {
                try
                {
                    urls[i] = new File(entries.get(i)).toURI().toURL();
                }
                catch (MalformedURLException e)
                {
                    throw new IllegalArgumentException("Bad class path entry: " + entries.get(i), e);
                }
            }
            classLoader = new URLClassLoader(urls, parent);
        }
        return classLoader;
    }

    @Override
    public String toString()
    {
        return String.join(File.pathSeparator, entries);
    }
}
