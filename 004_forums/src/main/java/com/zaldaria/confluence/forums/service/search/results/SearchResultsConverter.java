/*
 * Builds the beans the forum search answers send, out of hits read through SearchResultAccessor.
 * Topic hits become either maps of data items, one value per DataItemType the criteria names, or
 * topic summaries from the forum index fields; forum hits are summed up from a separate topic
 * search per forum, passed in as a map keyed by forum id. Creation and last-activity dates read
 * the index fields first and fall back to the content's own dates, and each result carries the
 * search's full hit count with the start index for paging.
 */
package com.zaldaria.confluence.forums.service.search.results;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.view.beans.ForumContent;
import com.zaldaria.confluence.forums.view.beans.ForumStatusUpdate;
import com.zaldaria.confluence.forums.view.beans.Topic;
import com.zaldaria.confluence.forums.view.beans.TopicContent;
import com.zaldaria.confluence.forums.view.beans.TopicData;
import com.zaldaria.confluence.forums.view.beans.User;
import com.zaldaria.confluence.forums.view.beans.search.content.ForumContentSearchResults;
import com.zaldaria.confluence.forums.view.beans.search.content.TopicContentSearchResults;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchCriteria;
import com.zaldaria.confluence.forums.view.beans.search.topics.TopicSearchResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns search hits into the beans the REST resources send: a topic's data items through their
 * DataItemTypes, and topic and forum summaries from the forum fields of the index.
 */
@Component
public class SearchResultsConverter {

    /**
     * Resolves the criteria's data item names to the types that read each value from a hit.
     */
    private final DataTypeManager dataTypeManager;

    @Autowired
    public SearchResultsConverter(DataTypeManager dataTypeManager) {
        this.dataTypeManager = dataTypeManager;
    }

    /**
     * One Topic per hit, holding the values of each data item the criteria names.
     */
    public TopicSearchResults topicResults(SearchResultAccessors results, TopicSearchCriteria searchCriteria) {
        List<Topic> topics = new ArrayList<>();
        for (SearchResultAccessor accessor : results) {
            // Insertion order keeps the data items in the order the manager returns them.
            Map<String, TopicData> data = new LinkedHashMap<>();
            for (DataItemType dataItemType : dataTypeManager.getDataItemTypes(searchCriteria.getDataItemNames())) {
                data.put(dataItemType.getName(), new TopicData(dataItemType.getData(accessor)));
            }
            topics.add(new Topic(accessor.getId(), data));
        }
        // The total is the search's full hit count, not the number of topics built here.
        return new TopicSearchResults(results.getUnfilteredResultsCount(), searchCriteria.getStartIndex(), topics);
    }

    public TopicContentSearchResults topicResults(SearchResultAccessors results, int startIndex) {
        List<TopicContent> topics = new ArrayList<>();
        for (SearchResultAccessor accessor : results) {
            // Missing index fields fall back: the title to the display title, and forum id,
            // replies and activity score to 0; the dates go through the helpers below.
            topics.add(new TopicContent(accessor.getId(),
                    accessor.getString("forumIndexPageTitle", accessor.getDisplayTitle()),
                    accessor.getInt("forumIndexTopicForumId", 0),
                    accessor.getString("forumIndexTopicForumTitle"),
                    accessor.getExcerpt(),
                    accessor.getCreatorUser(),
                    creationDate(accessor).getTime(),
                    accessor.getInt("forumIndexPageNumberOfReplies", 0),
                    lastActivityDate(accessor).getTime(),
                    lastCommentBy(accessor),
                    accessor.getBoolean("forumIndexPageIsSticky"),
                    accessor.getBoolean("forumIndexPageIsLocked"),
                    accessor.getInt("forumIndexPageActivityScore", 0)));
        }
        return new TopicContentSearchResults(results.getUnfilteredResultsCount(), startIndex, topics);
    }

    /**
     * A forum's topics, replies and last reply come from the topic search of that forum.
     */
    public ForumContentSearchResults forumResults(SearchResultAccessors results, int startIndex,
                                                  Map<Long, SearchResultAccessors> forumTopics) {
        List<ForumContent> forums = new ArrayList<>();
        for (SearchResultAccessor forum : results) {
            // A forum missing from the map gets zero topics, zero replies, a last activity of 0
            // and no last commenter.
            SearchResultAccessors topics = forumTopics.get(forum.getId());
            int replies = 0;
            SearchResultAccessor latest = null;
            if (topics != null) {
                for (SearchResultAccessor topic : topics) {
                    // Replies add up over the topic hits iterated, e.g. two topics with 3 and 5
                    // replies give 8, while the topic count below is the topic search's full
                    // count.
                    replies += topic.getInt("forumIndexPageNumberOfReplies", 0);
                    // Strictly later wins, so among topics with the same last activity the first
                    // one iterated stays the latest.
                    if (latest == null || lastActivityDate(topic).after(lastActivityDate(latest))) {
                        latest = topic;
                    }
                }
            }
            forums.add(new ForumContent(forum.getId(), forum.getDisplayTitle(), forum.getExcerpt(),
                    forum.getCreatorUser(), creationDate(forum).getTime(),
                    topics == null ? 0 : topics.getUnfilteredResultsCount(), replies,
                    latest == null ? 0 : lastActivityDate(latest).getTime(),
                    latest == null ? null : lastCommentBy(latest)));
        }
        return new ForumContentSearchResults(results.getUnfilteredResultsCount(), startIndex, forums);
    }

    /**
     * Counts the topics the criteria found: a topic with no activity after its creation is new,
     * one with later activity is changed.
     */
    public ForumStatusUpdate getForumStatusUpdate(SearchResultAccessors results, TopicSearchCriteria searchCriteria) {
        int created = 0;
        int changed = 0;
        for (SearchResultAccessor topic : results) {
            // Equal dates count as new: created and last active at 10:00 is new, last active at
            // 10:05 is changed.
            if (lastActivityDate(topic).after(creationDate(topic))) {
                changed++;
            } else {
                created++;
            }
        }
        return new ForumStatusUpdate(created, changed);
    }

    private static Date creationDate(SearchResultAccessor accessor) {
        // getDate gives the default when the field is missing, empty or zero, so content without
        // the forum field uses its own creation date.
        return accessor.getDate("forumIndexPageCreationDate", accessor.getCreationDate());
    }

    private static Date lastActivityDate(SearchResultAccessor accessor) {
        return accessor.getDate("forumIndexPageLastActivityDate", accessor.getLastModificationDate());
    }

    private static User lastCommentBy(SearchResultAccessor accessor) {
        String username = accessor.getString("topicLastCommentByName");
        // No last commenter name yields null, and the other three fields are read only when there
        // is one.
        return username == null || username.isEmpty() ? null : new User(username,
                accessor.getString("topicLastCommentByFullName"), accessor.getString("topicLastCommentByKey"),
                accessor.getString("topicLastCommentByPicture"));
    }
}
