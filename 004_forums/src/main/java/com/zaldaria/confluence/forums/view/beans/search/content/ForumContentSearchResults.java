/*
 * Gives forum search results their JSON form, with total, offset and a "forums" array. The
 * JsonCreator constructor puts the incoming "forums" list into the inherited results, and
 * getForums returns it under the same name. ALWAYS inclusion writes null or empty values instead
 * of omitting them, and unknown properties are ignored on read.
 */
package com.zaldaria.confluence.forums.view.beans.search.content;

import com.zaldaria.confluence.forums.view.beans.ForumContent;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(value = JsonInclude.Include.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForumContentSearchResults extends ContentSearchResults<ForumContent> {

    @JsonCreator
    public ForumContentSearchResults(@JsonProperty("total") int total,
                                     @JsonProperty("offset") int offset,
                                     @JsonProperty("forums") List<ForumContent> forums) {
        super(total, offset, forums);
    }

    /**
     * These overrides add the JSON names and return the inherited fields unchanged.
     */
    @JsonProperty("total")
    @Override
    public int getTotal() {
        return total;
    }

    @JsonProperty("offset")
    @Override
    public int getOffset() {
        return offset;
    }

    /**
     * Returns the same list as getResults.
     */
    @JsonProperty("forums")
    public List<ForumContent> getForums() {
        return results;
    }

}
