// Stand-in for the host: the content that stands for a user (their profile, and the files of it).
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;

public class PersonalInformation extends ContentEntityObject {
    private final String username;

    public PersonalInformation(String username) {
        this.username = username;
        setTitle(username);
    }

    public String getType() { return "userinfo"; }

    public String getUsername() { return username; }
}
