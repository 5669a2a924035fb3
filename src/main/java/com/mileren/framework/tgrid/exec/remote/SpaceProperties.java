package com.mileren.framework.tgrid.exec.remote;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class that extends the Properties, implementing interface Serializable.
 * Enables simple serialize/deserialize of properties object over channel like file.
 *
 */
public class SpaceProperties extends Properties
{
    private static final long serialVersionUID = 1L;

	//those constants must be clear of any use for properties values
    static final String APOSTROPHE = "\'";
    static final String COMMA = ",";
    static final String EMPTY_STRING = "";
    
    public SpaceProperties(){
        // Passing null means there are no defaults.
        super(null);
    }
    
    public SpaceProperties(Properties properties){
        super();
        for (Map.Entry<Object,Object> p : properties.entrySet()){
            // Keys and values must be Strings, otherwise the cast fails.
            setProperty((String)p.getKey(), (String)p.getValue());
        }
    }
    
    /**
     * Deserializer 
     * 
     */
    public static SpaceProperties deserialize(String serialized){
        
        // Strips the surrounding apostrophes written by serialize.
        serialized = serialized.substring(1, serialized.length() - 1);
        SpaceProperties sp = new SpaceProperties();
        // Delimiters are returned as tokens, so '=' and ',' are read explicitly to detect empty
        // values.
        StringTokenizer st = new StringTokenizer(serialized , "=,", true);
        String key;
        String value;
        while(st.hasMoreTokens()){
        //read key
            key = st.nextToken();
            //skip '='
            st.nextToken();
            //read value; an empty value at the end has no token
            value = st.hasMoreTokens() ? st.nextToken() : EMPTY_STRING;
            // Reading a comma where a value was expected means the value was empty, e.g. "2=,3=3
            // 3" gives "2" the value "".
            if (value.equals(COMMA)){
                value = EMPTY_STRING;
            }
            else{
                //skip next comma 
                if (st.hasMoreTokens())
                    st.nextToken();
            }    
            sp.setProperty(key, value);
        }
        return sp;
    }

    /**
     * Serializes the properties as 'key=value,key=value'.
     * The characters ',' and '=' are reserved, so keys and values
     * must not contain them for deserialize(serialize(p)).equals(p) to hold.
     * Values may contain spaces, for example '3 3'.
     */
    public String serialize(){
        StringBuilder serialized = new StringBuilder();
        serialized.append(APOSTROPHE);
        Iterator<Map.Entry<Object,Object>> iter = super.entrySet().iterator();
        Map.Entry<Object,Object> elm;
        String key;
        String value;
        while(iter.hasNext()){
            elm = iter.next();
            key = (String)elm.getKey();
            value = (String)elm.getValue();
            serialized.append(key);
            serialized.append('=');
            serialized.append(value);
            if (iter.hasNext())
                serialized.append(',');
        }
        serialized.append(APOSTROPHE);
        return serialized.toString();
    }
    
    /**
     * a simple test with properties to be traversed by algorithm and reconstructed after serialization.
     * Properties values must not be null.
     * Violation of constant values will cause the test to fail.
     * 
     */
    public static void main(String[] args) 
    {
        Properties p = new Properties();
        p.setProperty("1", " 1.1");
        p.setProperty("2", "");
        p.setProperty("3", "3 3");
        System.out.println("properties: " + p);
        SpaceProperties spOut = new SpaceProperties(p);
        String serialized = spOut.serialize();
        System.out.println("serialize: " + serialized);
        SpaceProperties spIn = SpaceProperties.deserialize(serialized);
        spIn.equals(p);
        // Only checked when assertions are enabled with -ea.
        assert(p.equals(spIn));
        System.out.println("\n[PASS]");
    }
    
}
