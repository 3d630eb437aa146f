/*
 * Describes the activity score column through its heading key, formatter name, own name and sort
 * key, and reads a topic's score from a search result.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;

public class ActivityScoreDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.activity.score";
    }

    @Override
    public String getFormatterName() {
        return "activityscore-formatter";
    }

    @Override
    public String getName() {
        return "activityscore";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // Reads the indexed activity score with 0 as the fallback, so a result without that field
        // shows 0; StatusDataItem reads this same field for its topicScore.
        return simpleValue(resultAccessor.getInt("forumIndexPageActivityScore", 0));
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-activityscore";
    }

}
