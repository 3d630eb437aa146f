/*
 * Restricts forum pages to those the current user watches. The constructor reads the user's
 * notifications once through AuthenticatedUserThreadLocal and keeps the content ids of page
 * notifications. expand then turns each id into an alternative match on forumIndexPageId.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class WatchedTopicsQuery implements SearchQuery {

    private static final String KEY = "topics-watched-filter-key";
    private final List<String> idsThatUserIsWatching = new ArrayList<>();

    /**
     * Must be created on a thread where the authenticated user is set. The id list is fixed at
     * construction, so later changes to the user's watches are not reflected.
     */
    public WatchedTopicsQuery(NotificationManager notificationManager) {
        List<Notification> notificationsByUser = notificationManager.getNotificationsByUser(AuthenticatedUserThreadLocal.get());
        for (Notification notification : notificationsByUser)
            if (notification.isPageNotification())
                idsThatUserIsWatching.add(notification.getContent().getIdAsString());
    }


    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Returns the internal list itself, so anything a caller adds or removes also changes the ids
     * that expand uses.
     */
    @Override
    public List<?> getParameters() {
        return idsThatUserIsWatching;
    }


    @Override
    public SearchQuery expand() {
        // Each id becomes a should clause, so a page matches when its forumIndexPageId matches any
        // watched id.
        List<SearchQuery> should = idsThatUserIsWatching.stream().map(x->new TextFieldQuery("forumIndexPageId", x, BooleanOperator.AND)).collect(Collectors.toList());
        return new BooleanQuery(null, should, null);
    }

    public List<String> getIdsThatUserIsWatching() {
        return idsThatUserIsWatching;
    }
}
