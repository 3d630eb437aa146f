package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the composite structure of a single forum object DTO. This
 * object is meant to be used in an aggregation structure that supports the
 * rendering of this information on the client-side. This object has the
 * following properties exposed that govern its data representation:
 *
 * <ul>
 *     <li>The visibility of all fields is anything</li>
 *     <li>Fields that are null or empty will not be included in the response</li>
 *     <li>Any unmatched inbound property will be ignored in the
 *     inbound data.</li>
 * </ul>
 *
 * It also has the following fields:
 *
 * <ul>
 *     <li>id - The identifier for for the underlying page it represents</li>
 *     <li>title - The title of the forum</li>
 *     <li>excerpt - A brief snippet of the description of the forum</li>
 *     <li>topics - The number of topics in the forum</li>
 *     <li>replies - The number of replies in the forum</li>
 *     <li>lastActivityDate - The timestamp of the last reply in the forum in milliseconds</li>
 *     <li>lastReplyAuthor - Points to the user that made the last reply to the forum</li>
 * </ul>
 *
 * @see User representation of a user object
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Forum {

    /**
     * Forum is not a Content subclass. ForumContent is the variant that extends Content and also
     * carries author and creationDate.
     */
    private final long id;

    private final String title;

    private final String excerpt;

    private final int topics;

    private final int replies;

    /**
     * The key is lastActivityDate here but lastReplyDate in Content, so clients read different
     * keys for the same kind of timestamp.
     */
    private final long lastActivityDate;

    private final User lastReplyAuthor;

    /**
     * Define the interactions associated with this object instance
     * that governs its creation in deserialisation. The properties
     * are as listed as listed in the class description.
     *
     * @see JsonProperty
     */
    @JsonCreator
    public Forum(@JsonProperty("id") long id,
                 @JsonProperty("title") String title,
                 @JsonProperty("excerpt") String excerpt,
                 @JsonProperty("topics") int topics,
                 @JsonProperty("replies") int replies,
                 @JsonProperty("lastActivityDate") long lastActivityDate,
                 @JsonProperty("lastReplyAuthor") User lastReplyAuthor) {
        // Unlike Content's NON_NULL, NON_EMPTY here also leaves out an empty-string title or
        // excerpt, as well as null strings and a null lastReplyAuthor.
        this.id = id;
        this.title = title;
        this.excerpt = excerpt;
        this.topics = topics;
        this.replies = replies;
        this.lastActivityDate = lastActivityDate;
        this.lastReplyAuthor = lastReplyAuthor;
    }

    /**
     * The identifier for for the underlying page it represents
     *
     * @return identifier for the underlying page
     */
    @JsonProperty("id")
    public long getId() {
        return id;
    }

    /**
     * The title of the forum
     *
     * @return title of the forum
     */
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    /**
     * A brief snippet of the forum description
     *
     * @return forum excerpt
     */
    @JsonProperty("excerpt")
    public String getExcerpt() {
        return excerpt;
    }

    /**
     * The number of topics in this forum
     *
     * @return numerical representation of the topic count
     */
    @JsonProperty("topics")
    public int getTopics() {
        return topics;
    }

    /**
     * The number of replies in total for this forum
     *
     * @return numerical representation of reply count
     */
    @JsonProperty("replies")
    public int getReplies() {
        return replies;
    }

    /**
     * The timestamp of the last reply in the forum in milliseconds
     *
     * @return timestamp of the last reply in the forum
     */
    @JsonProperty("lastActivityDate")
    public long getLastActivityDate() {
        return lastActivityDate;
    }

    /**
     * Points to the user that made the last reply to the forum
     *
     * @return the author of the last reply
     *
     * @see User
     */
    @JsonProperty("lastReplyAuthor")
    public User getLastReplyAuthor() {
        return lastReplyAuthor;
    }
}
