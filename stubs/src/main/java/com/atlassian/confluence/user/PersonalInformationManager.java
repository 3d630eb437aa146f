// Stand-in for the host: each user's personal information, made and saved with the host's content
// when first asked for.
package com.atlassian.confluence.user;

import com.atlassian.user.User;
import host.Host;

import java.util.LinkedHashMap;
import java.util.Map;

public class PersonalInformationManager {
    /** User name to their personal information. */
    private final Map<String, PersonalInformation> information = new LinkedHashMap<>();

    public PersonalInformation getPersonalInformation(User user) {
        if (user == null) return null;
        return information.computeIfAbsent(user.getName(), name -> {
            PersonalInformation info = new PersonalInformation(name);
            Host.get().pages.saveContentEntity(info, name);
            return info;
        });
    }
}
