package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Details the statistics of an update to a forum. This object has the following
 * governing properties:
 * <ul>
 *     <li>The visibility of all fields is anything</li>
 *     <li>Fields that are null will not be included in the response</li>
 *     <li>Any unmatched inbound property will be ignored in the
 *     inbound data.</li>
 * </ul>
 * It also has the following fields:
 * <ul>
 *     <li>newCreatedTopics - number of topics that were created</li>
 *     <li>changedTopics - number of topics that were changed (update)</li>
 * </ul>
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForumStatusUpdate {

    /**
     * These are ints, so NON_NULL never drops them. A body always holds both, e.g.
     * {"newCreatedTopics":2,"changedTopics":5}.
     */
    private final int newCreatedTopics;

    private final int changedTopics;

    /**
     * Defines the state of the attributes that appear in the class data
     * instance via the use of the {@link JsonProperty} annotation.
     *
     * @param newCreatedTopics number of new topics created
     * @param changedTopics number of changed topics
     */
    @JsonCreator
    public ForumStatusUpdate(@JsonProperty("newCreatedTopics") int newCreatedTopics,
                             @JsonProperty("changedTopics") int changedTopics) {
        // Missing inbound properties arrive as 0, which cannot be told apart from a real count of
        // zero.
        this.newCreatedTopics = newCreatedTopics;
        this.changedTopics = changedTopics;
    }

    /**
     * Returns the number of new created topics that this object represents in context of the
     * forum update.
     *
     * @return number of new created topics
     */
    @JsonProperty("newCreatedTopics")
    public int getNewCreatedTopics() {
        return newCreatedTopics;
    }

    /**
     * Returns the number of changed topics that this object represents in context of the
     * forum update.
     *
     * @return number of changed topics
     */
    @JsonProperty("changedTopics")
    public int getChangedTopics() {
        return changedTopics;
    }
}
