package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the generic outbound object DTO. This object is meant to be
 * extended by another to provide more appropriate information to the outbound
 * clients. This object has the following properties exposed that govern its
 * data representation to the client:
 *
 * <ul>
 *     <li>The visibility of all fields is anything</li>
 *     <li>Fields that are null will not be included in the response</li>
 *     <li>Any unmatched inbound property will be ignored in the
 *     inbound data.</li>
 * </ul>
 *
 * It also has the following fields:
 *
 * <ul>
 *     <li>id - The identifier for the underlying page it represents</li>
 *     <li>title - The title of the content that was extracted from the page</li>
 *     <li>excerpt - A brief section derived from the body of the page</li>
 *     <li>author - The user that created the page</li>
 *     <li>creationDate - The timestamp of when the page was created in milliseconds</li>
 *     <li>replies - The number of replies that have been created on this page</li>
 *     <li>lastReplyDate - The timestamp of when the last reply was created in milliseconds</li>
 *     <li>lastReplyAuthor - The user that created the last reply in the page</li>
 * </ul>
 *
 * @see User representation of a user object
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Content {

    private final long id;

    private final String title;

    private final String excerpt;

    private final User author;

    /**
     * NON_NULL only drops null references (title, excerpt, author, lastReplyAuthor). The primitive
     * numbers are always written, so an unset date goes out as 0 rather than being left out.
     */
    private final long creationDate;

    private final int replies;

    /**
     * Dates are epoch milliseconds held in a long; an int would overflow for any current
     * timestamp.
     */
    private final long lastReplyDate;

    private final User lastReplyAuthor;

    /**
     * Define the interactions associated with this object instance
     * that governs its creation in deserialisation. The properties
     * are as listed as listed in the class description.
     *
     * @see JsonProperty
     */
    @JsonCreator
    public Content(@JsonProperty("id") long id,
                   @JsonProperty("title") String title,
                   @JsonProperty("excerpt") String excerpt,
                   @JsonProperty("author") User author,
                   @JsonProperty("creationDate") long creationDate,
                   @JsonProperty("replies") int replies,
                   @JsonProperty("lastReplyDate") long lastReplyDate,
                   @JsonProperty("lastReplyAuthor") User lastReplyAuthor) {
        // The parameters are primitives, so a numeric property missing from inbound JSON arrives
        // here as 0 under default Jackson settings.
        this.id = id;
        this.title = title;
        this.excerpt = excerpt;
        this.author = author;
        this.creationDate = creationDate;
        this.replies = replies;
        this.lastReplyDate = lastReplyDate;
        this.lastReplyAuthor = lastReplyAuthor;
    }

    /**
     * The identifier for the underlying page it represents
     *
     * @return identifier for the page
     */
    @JsonProperty("id")
    public long getId() {
        return id;
    }

    /**
     * The title of the content that was extracted from the page
     *
     * @return content title
     */
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    /**
     * A brief section derived from the body of the page
     *
     * @return content excerpt
     */
    @JsonProperty("excerpt")
    public String getExcerpt() {
        return excerpt;
    }

    /**
     * The user that created the page
     *
     * @return page creating author
     *
     * @see User
     */
    @JsonProperty("author")
    public User getAuthor() {
        return author;
    }

    /**
     * The timestamp of when the page was created in milliseconds
     *
     * @return page creation date
     */
    @JsonProperty("creationDate")
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * The number of replies that have been created on this page
     *
     * @return number of replies associated with the page
     */
    @JsonProperty("replies")
    public int getReplies() {
        return replies;
    }

    /**
     * The timestamp of when the last reply was created in milliseconds
     *
     * @return timestamp of the last reply
     */
    @JsonProperty("lastReplyDate")
    public long getLastReplyDate() {
        return lastReplyDate;
    }

    /**
     * The user that created the last reply in the page
     *
     * @return the user that created the last reply
     */
    @JsonProperty("lastReplyAuthor")
    public User getLastReplyAuthor() {
        return lastReplyAuthor;
    }
}
