package com.zaldaria.confluence.forums.view.beans;

import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the status of a page contained within Confluence Forums:
 * whether it is a forum, sub-forum or topic, and whether it is locked or sticky.
 *
 * @see PageStatusManager.PageStatus the object that defines the states of all pages in Zaldaria Forums
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {

    /**
     * Shared all-false instance returned by from(null). It can be shared because every field is
     * final.
     */
    private static final Status EMPTY = new Status();

    private final boolean forum;

    private final boolean subForum;

    private final boolean topic;

    private final boolean locked;

    private final boolean sticky;

    /**
     * Creates the object representation containing the default values.
     *
     * @see #Status(boolean, boolean, boolean, boolean, boolean)
     */
    private Status() {
        this(false, false, false, false, false);
    }

    /**
     * Creates the tuple that represents the values associated with this type.
     *
     * @param forum whether the page is a forum
     * @param subForum whether the page is a sub-forum
     * @param topic whether the page is a topic
     * @param locked whether the topic is locked
     * @param sticky whether the topic is sticky
     */
    @JsonCreator
    public Status(@JsonProperty("forum") boolean forum,
                  @JsonProperty("subForum") boolean subForum,
                  @JsonProperty("topic") boolean topic,
                  @JsonProperty("locked") boolean locked,
                  @JsonProperty("sticky") boolean sticky) {
        this.forum = forum;
        this.subForum = subForum;
        this.topic = topic;
        this.locked = locked;
        this.sticky = sticky;
    }

    /**
     * Creates the status from the page status used within
     * Zaldaria Forums for Confluence.
     *
     * @param pageStatus status of the page
     * @return transformed object, or an all-false status when the page status is null
     */
    public static Status from(PageStatusManager.PageStatus pageStatus)
    {
        if (pageStatus == null) {
            // A null page status maps to all-false rather than to null, so callers need no null
            // check.
            return EMPTY;
        } else {
            return new Status(
                pageStatus.isForum(),
                pageStatus.isSubForum(),
                pageStatus.isTopic(),
                pageStatus.isLocked(),
                pageStatus.isSticky()
            );
        }
    }

    /**
     * Returns whether the page is a forum or not
     *
     * @return forum state
     */
    @JsonProperty("forum")
    public boolean isForum() {
        return forum;
    }

    /**
     * Returns whether the page is a sub-forum or not
     *
     * @return sub-forum state
     */
    @JsonProperty("subForum")
    public boolean isSubForum() {
        return subForum;
    }

    /**
     * Returns whether the page is a topic or not
     *
     * @return topic state
     */
    @JsonProperty("topic")
    public boolean isTopic() {
        return topic;
    }

    /**
     * Returns whether the topic is locked or not
     *
     * @return locked state
     */
    @JsonProperty("locked")
    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns whether the topic is sticky or not
     *
     * @return sticky state
     */
    @JsonProperty("sticky")
    public boolean isSticky() {
        return sticky;
    }

    @Override
    @JsonIgnore
    public String toString() {
        // Lists only the true flags. For example, forum and locked set gives "Status { isForum
        // isLocked } " with a trailing space, and all flags false gives the empty string with no
        // wrapper.
        String status = "";

        status = append(status, forum, "isForum");
        status = append(status, subForum, "isSubForum");
        status = append(status, topic, "isTopic");
        status = append(status, locked, "isLocked");
        status = append(status, sticky, "isSticky");

        return StringUtils.isNotBlank(status) ? String.format("Status { %s } ", status) : status;
    }

    /**
     * Adds the `toAppend` value to the destination if the condition is met.
     *
     * @param destination is the string that the `toAppend` value should be appended to
     * @param condition meets the requirements to append the value to the destination
     * @param toAppend is the string value that should be added immediately after the destination
     * @return the destination with the `toAppend` string value appended if the condition is positive
     */
    private String append(String destination, boolean condition, String toAppend)
    {
        if (condition) {
            // The first flag gets no leading space; each later one is joined with a single space.
            return StringUtils.isBlank(destination) ? toAppend : destination + " " + toAppend;
        }

        return destination;
    }
}
