/*
 * Reads logging levels from the ServerLoggingLevels and ClientLoggingLevels annotations on a test
 * class and from one system property. The server annotation becomes a -D flag for that property,
 * and getLoggingLevelsFromSystemProperty parses the value back into Properties once the flag is
 * set on a JVM. The client annotation goes straight into Properties. All three methods take
 * entries as "key=level", skip entries without "=", and trim keys and values.
 */
package com.mileren.framework.annotations;

import com.mileren.tgrid.annotations.AnnotationProvider;

import java.util.Properties;

/**
 * A helper class for retrieving the logging levels from annotations and the
 * JVM arguments.
 */
public class LoggingLevelsHelper
{
    
    private static final String SYSTEM_PROP    = "com.mileren.framework.server.logging.levels";
    private static final String PAIR_SEPARATOR = ",";
    private static final String KEYVALUE_SEPARATOR = "=";
    
    public static String getServerLoggingLevelsSystemPropertyFromAnnotation(Class testClass) {
        final ServerLoggingLevels serverLoggingLevelsAnn = AnnotationProvider.getAnnotation(testClass, ServerLoggingLevels.class);
        String[] serverLoggingLevels = null;
        // The result is one JVM flag such as
        // "-Dcom.mileren.framework.server.logging.levels=a=INFO,b=FINE," with a trailing comma.
        StringBuilder loggingLevelProps = new StringBuilder("-D");
        loggingLevelProps.append(SYSTEM_PROP).append(KEYVALUE_SEPARATOR);
        boolean foundProperties = false;
        if (serverLoggingLevelsAnn != null && serverLoggingLevelsAnn.loggingLevels() != null) {
            serverLoggingLevels = serverLoggingLevelsAnn.loggingLevels();
            for (int i = 0; i < serverLoggingLevels.length; i++) {
                // Only the first two parts of the split are used, so "a=b=c" gives key a and level
                // b. The -D prefix is checked before trimming, so " -Da=FINE" keeps "-Da" as its
                // key.
                String[] keyValue =  serverLoggingLevels[i].split(KEYVALUE_SEPARATOR);
                if (keyValue.length >=2) {
                    if (keyValue[0].startsWith("-D"))
                        keyValue[0] = keyValue[0].substring(2);
                    loggingLevelProps.append(keyValue[0].trim()).append(KEYVALUE_SEPARATOR).append(keyValue[1].trim()).append(PAIR_SEPARATOR);
                    foundProperties = true;
                }
            }
        }
        // Returns null, rather than a bare "-D...=" flag, when no entry was usable.
        if (foundProperties)
            return loggingLevelProps.toString();
        return null;
    }
    
    public static Properties getClientLoggingLevelsFromAnnotation(Class testClass) {
        final ClientLoggingLevels clientLoggingLevelsAnn = AnnotationProvider.getAnnotation(testClass, ClientLoggingLevels.class);
        String[] clientLoggingLevels = null;
        Properties props = new Properties();
        if (clientLoggingLevelsAnn != null && clientLoggingLevelsAnn.loggingLevels() != null) {
            clientLoggingLevels = clientLoggingLevelsAnn.loggingLevels();
            for (int i = 0; i < clientLoggingLevels.length; i++) {
                String[] keyValue =  clientLoggingLevels[i].split(KEYVALUE_SEPARATOR);
                if (keyValue.length >=2) {
                    if (keyValue[0].startsWith("-D"))
                        keyValue[0] = keyValue[0].substring(2);
                    props.setProperty(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        // Empty, never null, when the annotation is absent or has no usable entries.
        return props;
    }
    
    /**
     * Returns all the logging levels defined as system property.
     */
    public static Properties getLoggingLevelsFromSystemProperty() {
        
        Properties loggingProps = new Properties();
        String loggingLevels = System.getProperty(SYSTEM_PROP);

        if (loggingLevels != null) {
            // String.split drops trailing empty strings, so the trailing comma written by the
            // server method adds no entry: "a=INFO,b=FINE," gives two pairs.
            String[] rawKeyValues = loggingLevels.split(PAIR_SEPARATOR);
            for (String rawKeyValue : rawKeyValues) {
                String[] keyValue =  rawKeyValue.split(KEYVALUE_SEPARATOR);
                if (keyValue.length >=2) {
                    loggingProps.setProperty(keyValue[0].trim(), keyValue[1].trim());
                }
                
            }
        }
        
        return loggingProps;
    }
}
