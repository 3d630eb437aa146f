/*
 * Adds a page's forum activity score and its expiry to the index. The score comes from
 * ActivityScoreManager for each Page. Objects that are not pages, and pages whose score lookup
 * returns null, produce no fields.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.model.ActivityScore;
import com.zaldaria.confluence.forums.service.ActivityScoreManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityScoreForumExtractor extends AbstractForumExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActivityScoreForumExtractor.class);
    final ActivityScoreManager activityScoreManager;

    public ActivityScoreForumExtractor(ActivityScoreManager activityScoreManager) {
        this.activityScoreManager = activityScoreManager;
    }

    public Collection<FieldDescriptor> extractFields(Object searchable) {
        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            Page page = (Page) searchable;

            ActivityScore activityScore = activityScoreManager.getActivityScore(page);
            // A null score is treated as missing configuration. Both warnings are logged for every
            // page indexed this way, and the page is indexed without either score field.
            if (activityScore == null) {
                LOGGER.warn("Activity scores will be omitted when building indexes for Forums, because no Forums activity score configuration found in Confluence.");
                LOGGER.warn("This may be an issue as it affects the indexes for Forums. To remediate, try re-enabling the Forums app.");
                return Collections.emptyList();
            }
            // A null score from the ActivityScore becomes 0 in addLongField.
            builder.add(addLongField("forumIndexPageActivityScore", activityScore.getScore()));
            builder.add(addStringField("forumIndexPageActivityScoreExpiry", getActivityScoreExpiry(activityScore)));
        }
        return builder.build();
    }

    private String getActivityScoreExpiry(ActivityScore activityScore) {
        // The expiry is read as epoch milliseconds and may be null.
        Long validUntil = activityScore.getExpiryDate();
        if (validUntil != null) {
            Date expiryDate = new Date(validUntil);
            // Lucene DateTools formats the date in UTC at minute precision as yyyyMMddHHmm, so
            // expiry strings sort in time order.
            return DateTools.dateToString(expiryDate, DateTools.Resolution.MINUTE);
        }
        // A missing expiry is returned as null and indexed as an empty string.
        return null;
    }
}
