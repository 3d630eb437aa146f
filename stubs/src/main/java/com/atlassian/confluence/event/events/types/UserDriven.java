// Stand-in for the host: an event caused by a user.
package com.atlassian.confluence.event.events.types;

import com.atlassian.user.User;

public interface UserDriven {
    User getOriginatingUser();
}
