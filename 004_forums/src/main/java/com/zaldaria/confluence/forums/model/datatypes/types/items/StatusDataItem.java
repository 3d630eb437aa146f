/*
 * Describes the status column, bundling a topic's sticky flag, activity score and locked flag into
 * one keyed DataTypeValues.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;

public class StatusDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.status";
    }

    @Override
    public String getFormatterName() {
        return "status-formatter";
    }

    @Override
    public String getName() {
        return "status";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // The two flags are read without a fallback, while topicScore reads the same
        // forumIndexPageActivityScore field with the same fallback of 0 as ActivityScoreDataItem,
        // so both columns show equal scores.
        return getValuesBuilder()
                .addValue("stickyTopic", resultAccessor.getBoolean("forumIndexPageIsSticky"))
                .addValue("topicScore", resultAccessor.getInt("forumIndexPageActivityScore", 0))
                .addValue("lockedTopic", resultAccessor.getBoolean("forumIndexPageIsLocked"))
                .build();
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-status";
    }
}
