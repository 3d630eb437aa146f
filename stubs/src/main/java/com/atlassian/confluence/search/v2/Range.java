// Stand-in for the host: a range of values with a bound open at either end when it is null.
package com.atlassian.confluence.search.v2;

import java.util.Objects;

public class Range<T> {
    private final T from;
    private final T to;
    private final boolean includeFrom;
    private final boolean includeTo;

    public Range(T from, T to, boolean includeFrom, boolean includeTo) {
        this.from = from;
        this.to = to;
        this.includeFrom = includeFrom;
        this.includeTo = includeTo;
    }

    public static <T> Range<T> range(T from, T to, boolean includeFrom, boolean includeTo) {
        return new Range<>(from, to, includeFrom, includeTo);
    }

    public T getFrom() { return from; }

    public T getTo() { return to; }

    public boolean isIncludeFrom() { return includeFrom; }

    public boolean isIncludeTo() { return includeTo; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Range)) return false;
        Range<?> other = (Range<?>) o;
        return includeFrom == other.includeFrom && includeTo == other.includeTo
                && Objects.equals(from, other.from) && Objects.equals(to, other.to);
    }

    @Override
    public int hashCode() { return Objects.hash(from, to, includeFrom, includeTo); }

    @Override
    public String toString() { return (includeFrom ? "[" : "{") + from + " TO " + to + (includeTo ? "]" : "}"); }
}
