/*
 * Routes Confluence page events for the forum: create, update and move events are passed unchanged
 * to their matching strategy objects, while view events are counted here. A view of a topic page
 * normally increments the page property "forumIndexPageNumberOfViews". When the instance is in
 * read-only access mode, the view is added to the shared topic-views cache instead, and the
 * property is not written. The constructor registers with the event publisher and destroy
 * unregisters.
 */
package com.zaldaria.confluence.forums.controller.listeners;

import com.zaldaria.confluence.forums.controller.listeners.handler.impl.CreatePageEventStrategy;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.MovePageEventStrategy;
import com.zaldaria.confluence.forums.controller.listeners.handler.impl.UpdatePageEventStrategy;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.impl.PagePropertySupport;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.DisposableBean;

public class ForumEventListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final ForumManager forumManager;
    private final PagePropertySupport pagePropertySupport;
    private final CreatePageEventStrategy createPageEventStrategy;
    private final UpdatePageEventStrategy updatePageEventStrategy;
    private final MovePageEventStrategy movePageEventStrategy;
    private final AccessModeService accessModeService;
    private final ForumsTopicViewsCacheManager forumsTopicViewsCacheManager;

    public ForumEventListener(@ComponentImport EventPublisher eventPublisher,
                              ForumManager forumManager,
                              PagePropertySupport pagePropertySupport,
                              CreatePageEventStrategy createPageEventStrategy,
                              UpdatePageEventStrategy updatePageEventStrategy,
                              MovePageEventStrategy movePageEventStrategy,
                              @ComponentImport AccessModeService accessModeService,
                              @ComponentImport CacheManager cacheManager) {

        this.eventPublisher = eventPublisher;
        this.forumManager = forumManager;
        this.pagePropertySupport = pagePropertySupport;
        this.createPageEventStrategy = createPageEventStrategy;
        this.updatePageEventStrategy = updatePageEventStrategy;
        this.movePageEventStrategy = movePageEventStrategy;
        this.accessModeService = accessModeService;
        // Builds its own cache manager rather than receiving one; the cache it wraps is a static
        // field of ForumsTopicViewsCacheManager, so this instance works on the same cache as every
        // other instance.
        this.forumsTopicViewsCacheManager = new ForumsTopicViewsCacheManager(cacheManager);

        eventPublisher.register(this);
    }

    @EventListener
    public void createPageEvent(PageCreateEvent createdEvent) {
        createPageEventStrategy.processPageEvent(createdEvent);
    }

    @EventListener
    public void viewPageEvent(PageViewEvent pageViewEvent) {

        // The cast requires the viewed content to be an AbstractPage; for any other content type
        // it throws ClassCastException.
        AbstractPage abstractPage = (AbstractPage) pageViewEvent.getContent();

        // Read-only mode is checked first: the view goes only to the cache and the stored property
        // stays unchanged. Pages that are not topics match neither branch and are not counted.
        if (forumManager.isTopic(abstractPage) && accessModeService.isReadOnlyAccessModeEnabled()) {
            forumsTopicViewsCacheManager.addViewToCache(abstractPage);
        } else if (forumManager.isTopic(abstractPage)) {
            String viewProperty = pagePropertySupport.getStringProperty(abstractPage, "forumIndexPageNumberOfViews");
            // A missing property counts as zero, so the first view stores "1", and a stored "41"
            // becomes "42". A non-numeric stored value makes parseInt throw NumberFormatException.
            int views = (viewProperty == null ? 0 : Integer.parseInt(viewProperty)) + 1;
            pagePropertySupport.setStringProperty(abstractPage, "forumIndexPageNumberOfViews", String.valueOf(views));
        }
    }

    @EventListener
    public void editPageEvent(PageUpdateEvent updateEvent) {
        updatePageEventStrategy.processPageEvent(updateEvent);
    }

    @EventListener
    public void movePageEvent(PageMoveEvent moveEvent) {
        movePageEventStrategy.processPageEvent(moveEvent);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }
}
