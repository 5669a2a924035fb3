package com.mileren.framework.tgrid.exec;

import com.j_spaces.kernel.JSpaceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class PermutationParser
{
    /*
     * Listen to permutation parser actions. The listener is called when parsing the permutation file's
     * read stream has reached a new line build from a permutation, a comment or invalid syntax.
     */
    public interface IPermutationAction
    {
        /*
         * Called on each new not-parsed Line
         */
        void onLine(String permutation);

        /*
         * Called on a line that has a comment with the reason to why this test is not included in
         * execution
         */
        void onComment(String comment);

        /*
         * Called for every line that has a valid permutation syntax
         */
        void onTest(String permutationLine);
    }

    /**
     * Closes the reader in every case, including the Reader passed in. A failure raised by a
     * callback is wrapped in a RuntimeException naming the line being handled.
     */
    public static void scanReadable(Reader ins, IPermutationAction permutationAction) throws IOException
    {
        String line = null;
        final BufferedReader reader = new BufferedReader(ins);

        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Skip empty-lines.
                if (line.length() <= 1)
                {

                    continue;
                }
                // Runs for every line not skipped, comments included.
                permutationAction.onLine(line);
                // show comments
                if (line.charAt(0) == '#')
                {
                    permutationAction.onComment(line);

                    continue;
                }

                // Replace unique id symbol
                line = JSpaceUtilities.replaceInString(line, "${UID}", "", true);

                // Process test
                permutationAction.onTest(line);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to parse permutation: [" + line + "]", e);
        }
        finally
        {
            reader.close();
        }
    }
}
