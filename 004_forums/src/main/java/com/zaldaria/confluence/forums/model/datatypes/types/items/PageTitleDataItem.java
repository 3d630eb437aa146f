/*
 * Describes the title column: getData returns the topic title under the key title together with
 * the result's excerpt, reduced by Jsoup to plain text.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;

import org.jsoup.Jsoup;

public class PageTitleDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.title";
    }

    @Override
    public String getFormatterName() {
        return "title-formatter";
    }

    @Override
    public String getName() {
        return "title";
    }
    
    /**
     * Strips markup and decodes entities, e.g. "a &amp; <b>b</b>" becomes "a & b". Null is
     * returned as null.
     */
    private String unescapeExcerpt(String excerpt) {
        if (excerpt != null) {
            return Jsoup.parse(excerpt).text();
        }
        
        // Reached only when excerpt is null.
        return excerpt;
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // The title's key comes from getName(), so renaming the item renames this key too; the
        // indexed forumIndexPageTitle is preferred, with the display title as the fallback.
        return getValuesBuilder()
                .addValue(getName(), resultAccessor.getString("forumIndexPageTitle", resultAccessor.getDisplayTitle()))
                .addValue("topicExcerpt", unescapeExcerpt(resultAccessor.getExcerpt()))
                .build();
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-title";
    }

}
