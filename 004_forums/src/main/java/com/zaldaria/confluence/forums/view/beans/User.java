/*
 * Immutable user record that Jackson creates through the @JsonCreator constructor and writes
 * through the getters, each key matching its field name. Any of the four strings may be null, and
 * NON_NULL drops those keys from output. Unlike the prefs beans, it does not ignore unknown
 * properties, so with Jackson's default settings an unexpected key in user JSON makes reading
 * fail.
 */
package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Bean Class
 * 
 * This holds user information.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_NULL)
public class User {

    private final String username;

    private final String fullName;

    private final String userKey;

    private final String picture;

    /**
     * Nothing is checked or defaulted here. An empty string is kept and still written, because
     * NON_NULL skips only nulls.
     */
    @JsonCreator
    public User(@JsonProperty("username") final String username, @JsonProperty("fullName") final String fullName,
            @JsonProperty("userKey") final String userKey, @JsonProperty("picture") final String picture) {
        this.username = username;
        this.fullName = fullName;
        this.userKey = userKey;
        this.picture = picture;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("fullName")
    public String getFullName() {
        return fullName;
    }

    @JsonProperty("userKey")
    public String getUserKey() {
        return userKey;
    }

    @JsonProperty("picture")
    public String getPicture() {
        return picture;
    }

}
