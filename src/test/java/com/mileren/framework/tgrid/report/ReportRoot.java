package com.mileren.framework.tgrid.report;

import com.mileren.tgrid.tools.TGridHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.rules.ExternalResource;

/**
 * Runs a test with the runner's root folder set to {@link #ROOT} and removes afterwards that folder
 * and what the test left in XMLReporter's folder.
 */
class ReportRoot extends ExternalResource
{
    /**
     * A random name per JVM keeps runs from sharing or deleting each other's folder.
     */
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "report-test-" + UUID.randomUUID());

    /**
     * XMLReporter fixes its folder when its class loads, from the root folder of that time: under
     * ROOT when this class loads it first, else where the code that loaded it had its root.
     */
    static final File CHANGE_DIR;

    static
    {
        // Reading the static field initializes XMLReporter if it is not loaded yet. Its FILE_DIR
        // is then fixed while the root points at ROOT.
        String saved = System.setProperty(TGridHelper.ROOT_DIR_PROP, ROOT.getPath());
        try
        {
            Field fileDir = XMLReporter.class.getDeclaredField("FILE_DIR");
            fileDir.setAccessible(true);
            CHANGE_DIR = new File((String) fileDir.get(null));
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
        finally
        {
            // The root goes back right away, and each test sets it again in before().
            restore(TGridHelper.ROOT_DIR_PROP, saved);
        }
    }

    private String savedRoot;
    private File missingDir;
    private List<String> changeDirFiles;

    @Override
    protected void before()
    {
        savedRoot = System.setProperty(TGridHelper.ROOT_DIR_PROP, ROOT.getPath());
        ROOT.mkdirs();
        // This walks up from CHANGE_DIR to the topmost folder that does not exist yet, so after()
        // removes only folders created during the test.
        for (File dir = CHANGE_DIR.getAbsoluteFile(); dir != null && !dir.exists(); dir = dir.getParentFile())
            missingDir = dir;
        String[] files = CHANGE_DIR.list();
        // These are the names present before the test. after() deletes only the files added beside
        // them.
        changeDirFiles = Arrays.asList(files != null ? files : new String[0]);
    }

    @Override
    protected void after()
    {
        restore(TGridHelper.ROOT_DIR_PROP, savedRoot);
        String[] files = CHANGE_DIR.list();
        if (files != null)
        {
            for (String file : files)
            {
                if (!changeDirFiles.contains(file))
                    delete(new File(CHANGE_DIR, file));
            }
        }
        if (missingDir != null)
            delete(missingDir);
        delete(ROOT);
    }

    /**
     * Properties is a Hashtable and rejects a null value, so an unset key is removed instead.
     */
    static void restore(String key, String saved)
    {
        Properties props = System.getProperties();
        if (saved == null)
            props.remove(key);
        else
            props.setProperty(key, saved);
    }

    /**
     * The file's lines, each ended by a newline.
     */
    static String read(File file) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (String line : TGridHelper.getFileLines(file.getPath()))
            sb.append(line).append('\n');
        return sb.toString();
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. Failed deletes
     * are ignored.
     */
    static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }
}
