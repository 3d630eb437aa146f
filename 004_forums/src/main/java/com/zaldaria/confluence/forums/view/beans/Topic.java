package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A topic, identified by the id of its page, together with its
 * associated data.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Topic {

    /**
     * With NON_EMPTY, the data map is left out when it is null or empty; id is a primitive and is
     * always written.
     */
    private final long id;

    private final Map<String, TopicData> data;

    /**
     * Produces an instance of the topic class in accordance the type arguments provided.
     *
     * @param id is the identifier of the topic page
     * @param data is the map of the serialisable information about the topic
     */
    public Topic(long id, Map<String, TopicData> data) {
        this.id = id;
        // The map is stored as given, so changes the caller makes later appear in the serialised
        // output.
        this.data = data;
    }

    /**
     * Provides the identifier of the topic page.
     *
     * @return unique identifier representing the topic
     */
    public long getId() {
        return id;
    }

    /**
     * The data associated with the topic.
     *
     * @return map of the topic data
     */
    public Map<String, TopicData> getData() {
        return data;
    }
}
