/*
 * Immutable topic bean that Jackson fills from JSON through the constructor's named parameters and
 * writes back through the annotated getters. It adds the topic's forum, sticky and locked flags
 * and an activity score to the values held by the Content superclass. Unknown JSON keys are
 * skipped on input. Null reference values, such as a missing forumTitle, are left out on output.
 */
package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bean Class
 * 
 * Holds the information of a topic with the parameters
 * ForumId, ForumTitle, sticky, locked, actvityScore
 * 
 * ForumId and ForumTitle tell which forum the topic is in
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicContent extends Content {

    /**
     * Field visibility ANY and the getter of the same name both map to the "forumId" key, so
     * Jackson treats them as one property and writes it once.
     */
    private final long forumId;

    private final String forumTitle;

    private final boolean sticky;

    private final boolean locked;

    /**
     * No range is enforced, so a zero or negative score is stored and written unchanged.
     */
    private final int activityScore;

    public TopicContent(@JsonProperty("id") long id, 
            @JsonProperty("title") String title,	 
            @JsonProperty("forumId") long forumId, 
            @JsonProperty("forumTitle") String forumTitle, 
            @JsonProperty("excerpt") String excerpt,
            @JsonProperty("author") User author, 
            @JsonProperty("creationDate") long creationDate, 
            @JsonProperty("replies") int replies, 
            @JsonProperty("lastReplyDate") long lastReplyDate, 
            @JsonProperty("lastReplyAuthor") User lastReplyAuthor,
            @JsonProperty("sticky") boolean sticky, 
            @JsonProperty("locked") boolean locked, 
            @JsonProperty("activityScore") int activityScore) {
        // Only eight values go to Content, in its own order. forumId and forumTitle sit between
        // title and excerpt in this signature but stay in this class.
        super(id, title, excerpt, author, creationDate, replies, lastReplyDate, lastReplyAuthor);
        this.forumId = forumId;
        this.forumTitle = forumTitle;
        this.sticky = sticky;
        this.locked = locked;
        this.activityScore = activityScore;
    }

    @JsonProperty("forumId")
    public long getForumId() {
        return forumId;
    }

    @JsonProperty("forumTitle")
    public String getForumTitle() {
        return forumTitle;
    }

    @JsonProperty("sticky")
    public boolean isSticky() {
        return sticky;
    }

    @JsonProperty("locked")
    public boolean isLocked() {
        return locked;
    }

    @JsonProperty("activityScore")
    public int getActivityScore() {
        return activityScore;
    }

}
