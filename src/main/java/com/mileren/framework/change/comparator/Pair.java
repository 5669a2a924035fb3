package com.mileren.framework.change.comparator;

/**
 * Two values of the same type, for example the old and the new report of one test.
 */
public class Pair<T>
{
    /**
     * Neither value is checked; either may be null.
     */
    private final T first;
    private final T second;

    public Pair(T first, T second)
    {
        this.first = first;
        this.second = second;
    }

    public T getFirst()
    {
        return first;
    }

    public T getSecond()
    {
        return second;
    }
}
