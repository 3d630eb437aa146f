package com.zaldaria.confluence.forums.view.beans;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * The values one data item gives for a topic, written out as a plain object of those values, e.g.
 * {"stickyTopic":true,"topicScore":12,"lockedTopic":false}.
 */
public class TopicData {

    private final DataTypeValues values;

    public TopicData(DataTypeValues values) {
        this.values = values;
    }

    @JsonValue
    public Map<String, Object> getValues() {
        return values.getValuesAsMap();
    }
}
