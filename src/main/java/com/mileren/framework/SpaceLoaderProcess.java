package com.mileren.framework;

import com.j_spaces.core.client.FinderException;
import com.j_spaces.core.client.SpaceFinder;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

@Deprecated
public class SpaceLoaderProcess
{
	public static void main(String[] args) throws FinderException
	{
		// The first argument is required; a missing one throws ArrayIndexOutOfBoundsException.
		String url = args[0];
		Properties props = ((args.length > 1) ? propertiesFromString(args[1]) : null);
        System.out.println("Loading Space [ "+url+" ] with properties: ["+props+"]");
        SpaceFinder.find(url, props);
	}

    /**
     * Given Properties object convert it into a single string
     * of comma separated entries.
     * The format of each entry is "key=value".
     *
     * @param   propsObj Properties object
     * @return  the entries as a string, or an empty string for null.
     */
    public static String propertiesToString(Properties propsObj)
    {
        if (propsObj == null)
            return "";
        // The output starts with a space and ends with a trailing comma, for example " a=1,b=2,".
        // Non-String keys or values throw ClassCastException.
        StringBuilder sb = new StringBuilder(" ");
        Iterator<Map.Entry<Object, Object>> iter = propsObj.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> elm = iter.next();
            String key = (String) elm.getKey();
            String value = (String) elm.getValue();
            sb.append(key);
            sb.append('=');
            sb.append(value);
            sb.append(',');
        }//while

        return sb.toString();
    }


    /**
     * Given a string in format: "key1=value1,key2=value2,..."
     * create Properties object with key-value entries correspondingly.
     *
     * @param   propsStr string of pairs key=value delimated by comma.
     * @return  properties object with key-value pairs.
     */
    public static Properties propertiesFromString(String propsStr)
    {
        Properties props = new Properties();
        // Both '=' and ',' act as token separators, so tokens must alternate key, value. An odd
        // count throws NoSuchElementException, and values cannot contain either character.
        StringTokenizer st = new StringTokenizer(propsStr, "=,");
        while (st.hasMoreTokens()) {
            String key = st.nextToken();
            String value = st.nextToken();
            props.put(key, value);
        }//while
        return props;
    }
}
