/* Stand-in for the space (data grid) host (not served): class helpers. */
package com.mileren.internal.utils;

public class ClassUtils
{
    /**
     * Loads the class through the thread's context class loader, or through the loader of this
     * class when the thread has none.
     */
    public static Class<?> forName(String className) throws ClassNotFoundException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
        {
            loader = ClassUtils.class.getClassLoader();
        }
        return Class.forName(className, true, loader);
    }

    /**
     * The class name without its package, e.g. "a.b.Outer$Inner" gives "Outer.Inner".
     */
    public static String getShortName(String className)
    {
        return className.substring(className.lastIndexOf('.') + 1).replace('$', '.');
    }
}
