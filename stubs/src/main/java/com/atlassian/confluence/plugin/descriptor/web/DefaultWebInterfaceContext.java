// Stand-in for the host: what web items and sections are drawn for: the user, the page, space,
// label and profile on screen, and named flags; toMap gives the context map their conditions and
// links see.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Map;

public class DefaultWebInterfaceContext {
    private final Map<String, Object> values = new HashMap<>();

    public void setUser(User user) { values.put("user", user); }

    public void setTargetUser(User targetUser) { values.put("targetUser", targetUser); }

    public void setPage(AbstractPage page) { values.put("page", page); }

    public void setSpace(Space space) { values.put("space", space); }

    public void setLabel(Label label) { values.put("label", label); }

    public void setPersonalInformation(PersonalInformation personalInformation) { values.put("personalInformation", personalInformation); }

    public void setParameter(String name, Object value) { values.put(name, value); }

    /** A new map of the values set (null ones left out), for the caller to add to. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        values.forEach((k, v) -> { if (v != null) map.put(k, v); });
        return map;
    }
}
