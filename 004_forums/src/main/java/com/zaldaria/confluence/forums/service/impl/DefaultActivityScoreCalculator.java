/*
 * Computes a topic page's activity score from its comment count, its version number (used as the
 * edit count) and its attachment count. Each count is weighted by the space's configured
 * multiplier, and the sum is scaled by a factor that depends on how long ago the page or its
 * newest comment changed. That same age picks the recalculation timestamp returned with the score.
 * Both age lookups read brackets from ContentAgeConfig for the space's content-age setting. In
 * each, the first bracket in list order whose length exceeds the age wins.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.repository.ActivityScoreConfigRepository;
import com.zaldaria.confluence.forums.model.ActivityScore;
import com.zaldaria.confluence.forums.model.ActivityScoreDateMultiplier;
import com.zaldaria.confluence.forums.model.ContentAgeConfig;
import com.zaldaria.confluence.forums.service.ActivityScoreCalculator;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The actual calculator to compute the activity score.
 */
@Component
public class DefaultActivityScoreCalculator implements ActivityScoreCalculator {

    private final ActivityScoreConfigRepository activityScoreConfigService;

    @Autowired
    public DefaultActivityScoreCalculator(ActivityScoreConfigRepository activityScoreConfigService) {
        this.activityScoreConfigService = activityScoreConfigService;
    }

    /**
     * Takes a page and returns an activity score object.
     *
     * @param page The page to compute the score for.
     *
     * @return the activity score based on the supplied page.
     */
    @Override
    public ActivityScore calculateScore(Page page) {
        // Computes a fresh score on every call; nothing is cached between calls.
        return calculateScoreFor(page);
    }

    /**
     * Internal method where the actual maths is performed to determine the score.
     *
     * @param page The subject page the represent the topic
     *
     * @return the populated activity score.
     */
    private ActivityScore calculateScoreFor(Page page) {
        // If any step throws a NullPointerException, the method returns null instead of a score,
        // so callers must handle a null ActivityScore.
        try {
            final ActivityScoreConfig activityScoreConfig = getActivityScoreConfig(page);

            // The page version number stands in for the number of edits.
            final int editCount = page.getVersion();
            final List<Comment> comments = page.getComments();
            final int commentCount = comments.size();
            final Date lastUpdate = page.getLastModificationDate();
            final Date mostRecentComment = getMostRecentComment(comments);
            // With no comments, the most recent comment date is the epoch, so the page's own
            // modification date wins.
            final Date mostRecentUpdate = mostRecentUpdate(mostRecentComment, lastUpdate);
            final int attachmentCount = page.getAttachments().size();
            final ActivityScoreConfig.ContentAge contentAge = activityScoreConfig.getContentAge();

            final double dateMultiplier = getDateMultiplier(mostRecentUpdate, contentAge);
            final long score = computeScore(dateMultiplier, commentCount, editCount, attachmentCount, activityScoreConfig);
            // The result can be null when the age exceeds every bracket; in that case the date
            // multiplier is also 0, so the score is 0.
            final Long nextRecalculationDate = getNextRecalculationDate(mostRecentUpdate, contentAge);

            return new ActivityScore(score, nextRecalculationDate);
        }
        catch (NullPointerException ex) {
            return null;
        }
    }

    private long computeScore(double date, int comment, int edit, int attachment,
        ActivityScoreConfig scoreConfig) {
        // A multiplier of 0 or less means the content is older than every bracket, and the score
        // is forced to 0.
        if (date > 0) {
            int commentScore = comment * scoreConfig.getCommentMultiplier();
            int editScore = edit * scoreConfig.getEditMultiplier();
            int attachmentScore = attachment * scoreConfig.getAttachmentMultiplier();
        
            // The weighted sum is scaled and then truncated toward zero. Example: with multipliers
            // 3, 1 and 2, four comments, version 2 and one attachment give 12+2+2=16, and a 0.5
            // date factor gives 8.
            return new Double(date * (commentScore + editScore + attachmentScore)).longValue();
        }

        return 0L;
    }

    protected double getDateMultiplier(Date mostRecentUpdate, ActivityScoreConfig.ContentAge contentAge) {
        // Age is measured from the current time in milliseconds, so the same page gets a smaller
        // factor as time passes.
        final long millisAgo = new Date().getTime() - mostRecentUpdate.getTime();
        final List<ActivityScoreDateMultiplier> dateMultipliers = ContentAgeConfig.getDateMultipliers(contentAge);

        // Brackets are tried in list order. For example, with brackets of 1 day (x1.0) and 7 days
        // (x0.5), an update 2 days old yields 0.5.
        for (ActivityScoreDateMultiplier dateMultiplier : dateMultipliers) {
            if (dateMultiplier.getDateValueAsMillis() > millisAgo) {
                return dateMultiplier.getMultiplier();
            }
        }
        // Content older than every bracket yields 0.0.
        return 0.0;
    }

    /**
     * The bracket is chosen the same way as in getDateMultiplier.
     */
    protected Long getNextRecalculationDate(Date lastUpdateDate, ActivityScoreConfig.ContentAge contentAge) {
        final long millisAgo = new Date().getTime() - lastUpdateDate.getTime();
        final List<ActivityScoreDateMultiplier> dateMultipliers = ContentAgeConfig.getDateMultipliers(contentAge);

        for (ActivityScoreDateMultiplier dateMultiplier : dateMultipliers) {
            if (dateMultiplier.getDateValueAsMillis() > millisAgo) {
                // Returns epoch milliseconds at which the age will pass the current bracket. For
                // example, a last update at time T in a 7-day bracket gives T plus 7 days.
                return lastUpdateDate.getTime() + dateMultiplier.getDateValueAsMillis();
            }
        }
        return null;
    }

    private Date getMostRecentComment(List<Comment> comments) {
        // Starts at the epoch so that any real comment date replaces it.
        Date mostRecentComment = new Date(0L);
        for (Comment comment : comments) {
            if (comment.getCreationDate().after(mostRecentComment)) {
                mostRecentComment = comment.getCreationDate();
            }
        }
        return mostRecentComment;
    }

    private Date mostRecentUpdate(Date lastComment, Date lastUpdate) {
        // On equal dates the page's modification date is returned.
        return lastComment.after(lastUpdate) ? lastComment : lastUpdate;
    }

    private ActivityScoreConfig getActivityScoreConfig(Page page) {
        // Looks the configuration up by the page's space key, so pages in the same space share one
        // configuration.
        return activityScoreConfigService.getSpaceActivityScoreConfig(page.getSpaceKey());
    }

}
