/*
 * Builds the index fields for forum topics. Topics in locked forums are skipped. For the rest it
 * adds the topic id, title, creation date, author, reply count, participants, the last commenter's
 * name, key and picture, the parent forum's id and title, and the body of each page-level comment.
 * It uses ForumManager to classify the page and find its forum, and UserAccessor for the last
 * commenter's profile picture.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.view.beans.User;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.StringFieldDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Set;

public class TopicForumExtractor extends AbstractForumExtractor {

    /**
     * This constant is never read in this class; ANONYMOUS_USER spells out its own strings.
     */
    private static final String ANONYMOUS = "Anonymous";
    /**
     * This user is returned when the last comment has no creator; its null key is stored as an
     * empty string.
     */
    private static final User ANONYMOUS_USER = new User("Anonymous", "Anonymous", null, "/images/icons/profilepics/anonymous.png");
    /**
     * This user is returned when the page has no comments, so every last-commenter field is stored
     * as empty.
     */
    private static final User EMPTY_USER = new User("", "", "", "");
    final UserAccessor userAccessor;
    final ForumManager forumManager;


    public TopicForumExtractor(ForumManager forumManager, @ComponentImport UserAccessor userAccessor) {
        this.forumManager = forumManager;
        this.userAccessor = userAccessor;

    }

    public Collection<FieldDescriptor> extractFields(Object searchable) {
        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            Page page = (Page) searchable;
            // This runs before the topic check, so the profile picture lookup also happens for
            // pages that end up with no fields.
            User lastCommentBy = getLastCommentBy(page);
            if (forumManager.isTopic(page)) {
                // Topics in a locked forum get none of the fields below, including the topic flag.
                if (!forumManager.isPageFromLockedForum(page)) {
                    // This may be null; getPageId and getPageTitle then yield null, which is
                    // stored as 0 and an empty string.
                    Page topicForum = forumManager.getForumForTopic(page);

                    builder.add(addStringField("forumIndexPageIsTopicInt", "1"));
                    builder.add(addStringField("forumIndexPageId", page.getIdAsString()));
                    // The title is written twice: once as an analyzed text field for search, and
                    // once unchanged under the NonAnalyzed name.
                    builder.add(addTextField("forumIndexPageTitle", page.getTitle()));
                    builder.add(addStringField("forumIndexPageTitleNonAnalyzed", page.getTitle()));
                    builder.add(addLongField("forumIndexPageCreationDate", page.getCreationDate().getTime()));
                    builder.add(addStringField("forumIndexPageAuthorFullName", getAuthorFullName(page)));
                    builder.add(addStringField("forumIndexPageAuthorUsername", getAuthorUserName(page)));
                    builder.add(addIntegerField("forumIndexPageNumberOfReplies", page.getComments().size()));

                    // add participants as separate facets
                    Set<String> participants = getParticipants(page);
                    // Participants are added as repeated values under one field name, one for each
                    // distinct creator username.
                    participants.forEach((participant) -> builder.add(new StringFieldDescriptor("forumIndexPageParticipants", participant, FieldDescriptor.Store.YES)));

                    builder.add(addStringField("topicLastCommentByFullName", lastCommentBy.getFullName()));
                    builder.add(addStringField("topicLastCommentByName", lastCommentBy.getUsername()));
                    builder.add(addStringField("topicLastCommentByPicture", lastCommentBy.getPicture()));
                    builder.add(addStringField("topicLastCommentByKey", lastCommentBy.getUserKey()));
                    builder.add(addLongField("forumIndexTopicForumId", getPageId(topicForum)));
                    builder.add(addTextField("forumIndexTopicForumTitle", getPageTitle(topicForum)));

                    // Only page-level comments are indexed as text, while the reply count above
                    // uses all of getComments().
                    for (Comment comment : page.getPageLevelComments()) {
                        builder.add(addTextField("topicComment", comment.getBodyAsString()));
                    }
                }
            }
        }
        return builder.build();
    }


    private User getLastCommentBy(Page page) {
        // The comment at the end of getComments() is treated as the latest one, so the result
        // depends on that list's order.
        int size = page.getComments().size();
        if (size != 0) {

            Comment comment = page.getComments().get(size - 1);
            if (comment.getCreator() != null) {
                ConfluenceUser user = comment.getCreator();
                ProfilePictureInfo picture = userAccessor.getUserProfilePicture(user);
                // This default picture path is kept when UserAccessor returns no profile picture.
                String picUrl = "/images/icons/profilepics/anonymous.png";
                if (picture != null) {
                    picUrl = picture.getDownloadPath();
                }
                // The user key is stored as its string value, so it can be kept in a string index
                // field.
                return new User(user.getName(), user.getFullName(), user.getKey().getStringValue(), picUrl);
            } else {
                return ANONYMOUS_USER;
            }
        }
        return EMPTY_USER;
    }
}
