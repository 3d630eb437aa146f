/*
 * Base class for forum filters that turn a start and end string from a request into a search query
 * over one index field. filterRange builds the ForumStringRange from raw filter values, and a
 * subclass is created with it. Later, expand converts each end through processRangeStart and
 * processRangeEnd and passes the pair to buildRangeQuery. The date helpers parse yyyyMMdd strings
 * into epoch milliseconds through one shared formatter.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.service.search.query.range.ForumStringRange;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.LongRangeQuery;
import com.google.common.collect.ImmutableList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class ForumStringRangeQuery<T extends AbstractForumsQuery, RangeType> implements SearchQuery {

    /**
     * SimpleDateFormat is not thread-safe, so every parse with this shared instance happens inside
     * a block synchronized on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    private final String key;

    private final ForumStringRange range;

    protected ForumStringRangeQuery(String key, ForumStringRange range) {
        this.range = range;
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List<?> getParameters() {
        return ImmutableList.of(range);
    }

    public ForumStringRange getRange() {
        return range;
    }

    /**
     * Build a range from the given filter values.
     *
     * @param filterValues values that need to be filtered.
     * @param valueType the filter value type.
     * @return the range of this filter. If the given values are not valid, the default value will be
     * the {@link ForumStringRange#emptyRange()}
     */
    public static ForumStringRange filterRange(List<String> filterValues, FilterValueType valueType) {
        // Null or empty values, or a null type, give the empty range. SIMPLE uses only the first
        // value. RANGE needs at least two values and takes the first as start and the second as
        // end, so a RANGE with one value is also empty.
        if (!CollectionUtils.isEmpty(filterValues) && valueType != null) {
            switch (valueType) {
                case SIMPLE:
                    return ForumStringRange.range(filterValues.get(0));
                case RANGE:
                    if (filterValues.size() < 2)
                        return ForumStringRange.emptyRange();
                    return ForumStringRange.range(filterValues.get(0), filterValues.get(1));
            }
        }
        return ForumStringRange.emptyRange();
    }

    public LongRangeQuery longRangeQuery(Long start, Long end) {
        // The start is included and the end excluded, which is why the date subclasses pass the
        // midnight after the last chosen day as the end.
        return new LongRangeQuery(getIndexField(), Range.range(start, end, true, false));
    }


    /**
     * Get the name of the index field that is used to filter this dates.
     *
     * @return the index field.
     */
    protected abstract String getIndexField();


    protected abstract RangeType processRangeStart(String start);

    protected abstract RangeType processRangeEnd(String end);

    protected abstract SearchQuery buildRangeQuery(RangeType start, RangeType end);

    /**
     * When neither end could be converted, for example because both strings fail to parse, no
     * query is built and null is returned.
     */
    private SearchQuery getQuery(RangeType start, RangeType end) {
        if (start == null && end == null)
            return null;

        return buildRangeQuery(start, end);
    }

    protected Long getNextDayDateToMillis(String dateAsString) {
        Date endDate = getNextDay(dateAsString);

        return endDate == null ? null : endDate.getTime();
    }

    protected Long getDateToMillis(String dateAsString) {
        Date endDate = getDate(dateAsString);

        return endDate == null ? null : endDate.getTime();
    }

    private Date getNextDay(String dateAsString) {
        Date date = getDate(dateAsString);

        // Adds one day, 86,400,000 ms.
        return date == null ? null : new Date(date.getTime() + ForumConstants.Value.ONE_DAY);
    }

    /**
     * Any exception thrown while parsing yields null instead, so an unparseable string drops that
     * end of the range.
     */
    private Date getDate(String dateAsString) {
        if (dateAsString == null) {
            return null;
        }
        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(dateAsString);
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null when no range was set or when both converted ends are null, and callers must
     * handle that.
     */
    @Override
    public SearchQuery expand() {
        if (range == null)
            return null;

        RangeType start = processRangeStart(range.getStart());
        RangeType end = processRangeEnd(range.getEnd());

        return getQuery(start, end);
    }



}
