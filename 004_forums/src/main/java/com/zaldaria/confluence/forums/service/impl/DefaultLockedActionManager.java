/*
 * Decides which locked-page notice to show on a Confluence action, renders it from a Velocity
 * template and adds it to the action's message holder. ForumManager first classifies the page as a
 * topic or a forum, and the topic check wins. The action name then picks between the view-page
 * template and the attachment variant. Each template is rendered with the action itself in its
 * context. The comment-lock error uses one fixed template whatever the page kind, and
 * loadLockedPageRequiredResources pulls in the web resource named by the action name.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.LockedActionManager;
import com.zaldaria.confluence.forums.view.macros.velocity.VelocityTemplateResolver;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.WebResourceManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides services for checking if pages are locked and displaying appropriate messages.
 */
@Component
public class DefaultLockedActionManager implements LockedActionManager {

    /**
     * Context name under which templates reach the current action.
     */
    private static final String ACTION = "action";

    private static final String LOCKED_FORUM = "forum/templates/vm/locking/locked-forum.vm";
    private static final String LOCKED_TOPIC = "forum/templates/vm/locking/locked-topic.vm";
    private static final String LOCKED_FORUM_ATTACH = "forum/templates/vm/locking/locked-forum-attach.vm";
    private static final String LOCKED_TOPIC_ATTACH = "forum/templates/vm/locking/locked-topic-attach.vm";
    private static final String LOCKED_COMMENT = "forum/templates/vm/locking/locked-comment-error.vm";

    private final ForumManager forumManager;
    private final WebResourceManager webResourceManager;
    private final VelocityTemplateResolver velocityTemplateResolver;

    @Autowired
    public DefaultLockedActionManager(VelocityTemplateResolver velocityTemplateResolver,
                                      ForumManager forumManager,
                                      @ComponentImport WebResourceManager webResourceManager) {
        this.forumManager = forumManager;
        this.webResourceManager = webResourceManager;
        this.velocityTemplateResolver = velocityTemplateResolver;
    }

    @Override
    public void addLockedActionInfoMessage(AbstractPage page, ConfluenceActionSupport action, ActionName actionName) {
        String messageInfo = getLockedPageInfoMessage(page, action, actionName);
        // Pages that are neither topics nor forums yield null, and blank renderings are skipped
        // too, so no empty notice is ever added.
        if (StringUtils.isNotBlank(messageInfo)) {
            action.getMessageHolder().addActionInfo(messageInfo);
        }
    }

    @Override
    public void addLockedCommentActionErrorMessage(AbstractPage page, ConfluenceActionSupport action) {
        String messageInfo = fromTemplate(LOCKED_COMMENT, action);
        if (StringUtils.isNotBlank(messageInfo)) {
            // Added as an action error rather than as info, unlike the locked-page notice.
            action.getMessageHolder().addActionError(messageInfo);
        }
    }

    @Override
    public void loadLockedPageRequiredResources(ActionName actionName) {
        webResourceManager.requireResource(actionName.getResourceName());
    }

    @Override
    public boolean isPageActionLocked(AbstractPage page) {
        // A null page counts as unlocked without asking ForumManager.
        return page != null && forumManager.isPageLocked(page);
    }

    private String getLockedPageInfoMessage(AbstractPage page, ConfluenceActionSupport action, ActionName actionName) {
        // Topic is checked first, so a page that is both a topic and a forum gets the topic
        // notice. Forums are recognised only on Page instances because isForum takes a Page.
        if (forumManager.isTopic(page)) {
            return topicMessage(action, actionName);
        } else if (page instanceof Page && forumManager.isForum((Page) page)) {
            return forumMessage(action, actionName);
        }
        return null;
    }

    private String topicMessage(ConfluenceActionSupport action, ActionName actionName) {
        // Only VIEW_PAGE shows the plain notice; every other action name gets the attachment
        // template.
        String template = ActionName.VIEW_PAGE.equals(actionName) ? LOCKED_TOPIC : LOCKED_TOPIC_ATTACH;
        return fromTemplate(template, action);
    }

    private String forumMessage(ConfluenceActionSupport action, ActionName actionName) {
        String template = ActionName.VIEW_PAGE.equals(actionName) ? LOCKED_FORUM : LOCKED_FORUM_ATTACH;
        return fromTemplate(template, action);
    }

    private String fromTemplate(String template, ConfluenceActionSupport actionSupport) {
        // Resolves the template path and renders it with a fresh context holding the action,
        // returning the rendered text.
        return velocityTemplateResolver.resolveTemplate(template)
                .withContext(VelocityContextBuilder.contextBuilder().put(ACTION, actionSupport));
    }

}
