package com.mileren.framework.change.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named counts, kept in the order the names were first put.
 */
public class Statistics implements Cloneable
{
    private LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();

    public void put(String name, Integer count)
    {
        counts.put(name, count);
    }

    /**
     * Returns null for a name that was never put.
     */
    public Integer get(String name)
    {
        return counts.get(name);
    }

    /**
     * Adds the other's counts to this one's: a name known to both gets the sum, a name known
     * only to the other is added. The other is left unchanged.
     */
    public void merge(Statistics other)
    {
        for (Map.Entry<String, Integer> entry : other.counts.entrySet())
        {
            Integer count = counts.get(entry.getKey());
            // Counts must not be null, since the sum unboxes them. Passed 3 merged with Passed 2,
            // Failed 1 gives Passed 5, Failed 1.
            counts.put(entry.getKey(), count == null ? entry.getValue() : count + entry.getValue());
        }
    }

    /**
     * A copy with its own counts, so changing the copy leaves this one unchanged.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            Statistics copy = (Statistics) super.clone();
            // The map is copied rather than shared; its Integer values cannot change, so a shallow
            // copy is enough.
            copy.counts = (LinkedHashMap<String, Integer>) counts.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, as this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * The names and counts in order, for rendering.
     */
    Map<String, Integer> getCounts()
    {
        // The live map, not a copy; package-private, so only this package reaches it.
        return counts;
    }
}
