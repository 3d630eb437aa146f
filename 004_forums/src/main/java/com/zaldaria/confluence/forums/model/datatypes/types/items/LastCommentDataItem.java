/*
 * Describes the last commenter column, gathering four indexed strings about the topic's last
 * commenter into one keyed DataTypeValues instead of a single simple value.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;

public class LastCommentDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.lastcommentby";
    }

    @Override
    public String getFormatterName() {
        return "lastcommentby-formatter";
    }

    @Override
    public String getName() {
        return "lastcommentby";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // Stores the keys fullname, username, picture and key from the topicLastCommentBy fields;
        // none has a fallback, unlike the title and date items, so the builder receives whatever
        // getString returns for a missing field.
        return getValuesBuilder()
                .addValue("fullname", resultAccessor.getString("topicLastCommentByFullName"))
                .addValue("username", resultAccessor.getString("topicLastCommentByName"))
                .addValue("picture", resultAccessor.getString("topicLastCommentByPicture"))
                .addValue("key", resultAccessor.getString("topicLastCommentByKey"))
                .build();
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-lastcommentby";
    }

}
