package com.mileren.framework.tgrid.util;

import java.util.Properties;

/**
 * A test's argument array as properties. A "key=value" token maps key to value (split at the
 * first '='), so "threads=4" gives threads -> "4". A token without '=' is a flag such as "-tx":
 * it is kept as a key with an empty value, so callers test it with containsKey.
 */
public class Parameters extends Properties
{
    private static final long serialVersionUID = 4178035128306614917L;

    public Parameters(String[] args)
    {
        for (String arg : args)
        {
            int pos = arg.indexOf('=');
            if (pos == -1)
            {
                setProperty(arg, "");
            }
            else
            {
                // Split at the first '=' only, so "url=a=b" gives url -> "a=b"; a later token with
                // the same key replaces the earlier one.
                setProperty(arg.substring(0, pos), arg.substring(pos + 1));
            }
        }
    }
}
