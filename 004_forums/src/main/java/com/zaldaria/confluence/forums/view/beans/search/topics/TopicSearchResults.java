/*
 * JSON response for one page of topic search results: the total match count, the offset of this
 * page, and the topics in it.
 */
package com.zaldaria.confluence.forums.view.beans.search.topics;

import com.zaldaria.confluence.forums.view.beans.Topic;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TopicSearchResults {

    private final int total;
    private final int offset;
    /**
     * Overrides the class-level NON_EMPTY rule, so an empty topic list is still written as [] and
     * only a null list is omitted.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final List<Topic> topics;

    public TopicSearchResults(int total, int offset, List<Topic> topics) {
        this.total = total;
        this.offset = offset;
        this.topics = topics;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }

    public List<Topic> getTopics() {
        return topics;
    }
}
