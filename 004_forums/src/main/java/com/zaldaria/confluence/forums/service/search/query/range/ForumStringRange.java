package com.zaldaria.confluence.forums.service.search.query.range;

import java.util.Objects;

/**
 * A range of filter values kept as text; the range queries convert the bounds to their own type.
 * A null bound leaves that end open. It is a query parameter, so equal ranges are equal objects.
 */
public class ForumStringRange {

    private static final ForumStringRange EMPTY_RANGE = new ForumStringRange(null, null);

    private final String start;

    private final String end;

    private ForumStringRange(String start, String end) {
        this.start = start;
        this.end = end;
    }

    /**
     * A range of a single value: it starts and ends at that value.
     */
    public static ForumStringRange range(String value) {
        return new ForumStringRange(value, value);
    }

    public static ForumStringRange range(String start, String end) {
        return new ForumStringRange(start, end);
    }

    public static ForumStringRange emptyRange() {
        return EMPTY_RANGE;
    }

    /**
     * True when both bounds are null.
     */
    public boolean isEmpty() {
        return start == null && end == null;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForumStringRange)) {
            return false;
        }
        ForumStringRange other = (ForumStringRange) o;
        return Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "ForumStringRange{start=" + start + ", end=" + end + "}";
    }
}
