/*
 * Builds the text of a permutations file by reflecting over each class handed to scanClass and
 * appending one line per permutation, each ended by the platform line separator; getData returns
 * the live buffer, so it keeps growing with every scan. A class carrying SpaceTest yields lines
 * from its settings, otherwise each JUnit test method yields "Class#method". Disabled tests are
 * written as "#reason#line", which PermutationParser reports as a comment because the line starts
 * with '#'.
 */
package com.mileren.framework.tgrid.exec;

import com.mileren.framework.annotations.SpaceTest;

import java.lang.reflect.Method;

import junit.framework.TestCase;

import org.junit.Ignore;
import org.junit.Test;

/*
 * Generate a <tt>permutations.txt</tt> file.
 */
public class PermutationGenerator
{
    private final StringBuilder data = new StringBuilder();
    private static final String NEW_LINE = System.getProperty("line.separator");

    public StringBuilder getData()
    {
        return data;
    }

    public void scanClass(Class c)
    {
        final SpaceTest spaceTest = (SpaceTest) c.getAnnotation(SpaceTest.class);

        // SpaceTest takes precedence; only without it are methods scanned, by the "test" name
        // prefix for TestCase subclasses or by the @Test annotation otherwise.
        if (spaceTest != null)
        {
            appendSpaceTest(spaceTest, c);
        }
        else if (TestCase.class.isAssignableFrom(c))
        {
            // getMethods also returns inherited public methods, and append names them by their
            // declaring class, so an inherited test is listed under the superclass.
            for (Method method : c.getMethods())
                if (method.getName().startsWith("test"))
                    append(method);
        }
        else
        {
            for (Method method : c.getMethods())
                if (method.getAnnotation(Test.class) != null)
                    append(method);
        }
    }

    private void appendSpaceTest(SpaceTest spaceTest, Class testClass)
    {
        // Append test class name.
        String prefix = testClass.getName() + " ";

        // Append comment if we have known issue.
        if (spaceTest.knownIssue().length() != 0)
            prefix = comment(prefix, spaceTest.knownIssue());

        // Append permutations.
        boolean custom = true;
        if (spaceTest.embedded())
        {
            append(prefix + "/./qaSpace embedded");
            custom = false;
        }
        if (spaceTest.remote())
        {
            append(prefix + "/./qaSpace remote");
            custom = false;
        }
        if (spaceTest.permutations().length != 0)
        {
            custom = false;
            for (String permutation : spaceTest.permutations())
                append(prefix + permutation);
        }
        // Reached only when none of embedded, remote or explicit permutations were set; the line
        // then holds just the class name, which Permutation reads with url and mode "none".
        if (custom)
            append(prefix);
    }

    private void append(Method method)
    {
        String permutation = method.getDeclaringClass().getName() + '#' + method.getName();
        Ignore ignore = method.getAnnotation(Ignore.class);
        if (ignore != null)
            permutation = comment(permutation, ignore.value());

        append(permutation);
    }

    private static String comment(String text, String comment)
    {
        // Example: comment("a.B#t", "flaky") gives "#flaky#a.B#t".
        return "#" + comment + "#" + text;
    }

    private void append(String permutation)
    {
        data.append(permutation);
        data.append(NEW_LINE);
    }
}
