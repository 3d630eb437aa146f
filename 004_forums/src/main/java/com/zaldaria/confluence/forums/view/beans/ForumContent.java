package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Content of a forum page, extended by the number of topics
 * it contains.
 *
 * @see Content Superclass of the object with more information about its representation
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForumContent extends Content {
    /**
     * Written alongside the inherited Content properties. Being a primitive, it is not removed by
     * NON_NULL, so 0 topics is still sent.
     */
    private final int topics;

    /**
     * Represents the object data in the context of a forum object.
     *
     * @see Content Defines the super class parameters for this parameter
     * @see JsonProperty Defines the JSON structures allowed for the object population.
     */
    public ForumContent(@JsonProperty("id") long id,
                        @JsonProperty("title") String title,
                        @JsonProperty("excerpt") String excerpt,
                        @JsonProperty("author") User author,
                        @JsonProperty("creationDate") long creationDate,
                        @JsonProperty("topics") int topics,
                        @JsonProperty("replies") int replies,
                        @JsonProperty("lastReplyDate") long lastReplyDate,
                        @JsonProperty("lastReplyAuthor") User lastReplyAuthor) {
        // The argument order differs from this constructor's: topics sits between creationDate and
        // replies here, while super takes replies right after creationDate. Swapping these two
        // ints would still compile.
        super(id, title, excerpt, author, creationDate, replies, lastReplyDate, lastReplyAuthor);
        this.topics = topics;
    }

    /**
     * Returns the number of the topics in the forum.
     *
     * @return number of topics in the forum.
     */
    @JsonProperty("topics")
    public int getTopics() {
        return topics;
    }
}
