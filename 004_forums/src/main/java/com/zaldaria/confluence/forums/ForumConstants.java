/*
 * Holds the forum plugin's shared literals as constants in nested interfaces and one enum. Code
 * that writes a value and code that reads it back must use the same spelling, and these constants
 * cover page flag keys, search index field names, sort keys, data item and formatter names,
 * message keys, macro names and analytics event names. Fields declared in an interface are
 * implicitly public, static and final, and each nested interface is implicitly static. Two groups
 * build their values from other constants here: SearchDefaults from DataItemName, and
 * ForumHeaderDefaults from PLUGIN_KEY. Changing a source constant therefore changes the values
 * derived from it.
 */
package com.zaldaria.confluence.forums;

import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.zaldaria.confluence.forums.view.beans.search.topics.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Code reaches the constants through qualified names such as ForumConstants.IndexField.PAGE_ID.
 * The outer interface has no methods to implement.
 */
public interface ForumConstants {

    interface ForumPluginProps {
        String PLUGIN_KEY = "com.zaldaria.confluence.forums";
    }

    interface ForumFlagKey {
        String FORUM_ROOT_PAGE = "com.zaldaria.forum.FORUM_ROOT_PAGE";
        String FORUM_ROOT_PAGE_REFERENCES = "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES";
        String FORUM_TOPIC_PAGE = "com.zaldaria.forum.FORUM_TOPIC_PAGE";
        /**
         * This key uses the prefix "com.zaldaria.confluence.forum." while its siblings use
         * "com.zaldaria.forum.". Lookups match the full string, so the prefix cannot be aligned
         * without changing the key.
         */
        String FORUM_PAGE_LOCKED = "com.zaldaria.confluence.forum.FORUM_PAGE_LOCKED";
        /**
         * The stored string ends in FORUM_STICKY_PAGE, not FORUM_PAGE_STICKY_FLAG. Searching
         * stored data for the constant's name will not find these entries.
         */
        String FORUM_PAGE_STICKY_FLAG = "com.zaldaria.forum.FORUM_STICKY_PAGE";
        String FORUM_PAGE_LOCKED_FORUM = "com.zaldaria.forum.FORUM_PAGE_LOCKED_FORUM";

    }

    /**
     * Most field names carry the prefix "forumIndex". Others, such as "excerpt" and the topic
     * comment fields, use plain names. Only the exact string matters, so a field stored under a
     * renamed value can no longer be matched.
     */
    interface IndexField {
        String PAGE_ID = "forumIndexPageId";
        String PAGE_TITLE = "forumIndexPageTitle";
        String PAGE_TITLE_NON_ANALYZED = "forumIndexPageTitleNonAnalyzed";
        String PAGE_EXCERPT = "excerpt";
        String PAGE_EXCERPT_MACRO = "forumTopicExcerptMacroContent";    // custom field (content of page excerpt macro)
        String PAGE_AUTHOR_FULL_NAME = "forumIndexPageAuthorFullName";  // custom field
        String PAGE_AUTHOR_USERNAME = "forumIndexPageAuthorUsername";   // custom field
        String PAGE_STICKY_FLAG = "forumIndexPageIsSticky";             // custom field
        /**
         * The _INT variants hold integer copies of flags, stored under their own names beside the
         * string and boolean forms such as PAGE_LOCKED_FLAG.
         */
        String PAGE_TOPIC_FLAG_INT = "forumIndexPageIsTopicInt";        // custom field
        String PAGE_FORUM_FLAG_INT = "forumIndexPageIsForumInt";        // custom field
        String PAGE_CREATION_DATE = "forumIndexPageCreationDate";
        String PAGE_LAST_ACTIVITY_DATE = "forumIndexPageLastActivityDate"; // custom field
        String PAGE_LAST_ACTIVITY_AUTHOR = "forumIndexLastActivityAuthor";
        String PAGE_PARTICIPANTS = "forumIndexPageParticipants";        //  custom field
        String PAGE_ACTIVITY_SCORE = "forumIndexPageActivityScore";
        String PAGE_ACTIVITY_SCORE_EXPIRY = "forumIndexPageActivityScoreExpiry";
        String PAGE_NUMBER_OF_REPLIES = "forumIndexPageNumberOfReplies";
        String PAGE_NUMBER_OF_VIEWS = "forumIndexPageNumberOfViews";
        String PAGE_PARENT_ID = "forumIndexPageParentId";
        String PAGE_TOPIC_FORUM_ID = "forumIndexTopicForumId";          // this is a forum ID for a topic
        String PAGE_TOPIC_FORUM_TITLE = "forumIndexTopicForumTitle";    // this is forum page name for a topic
        String PAGE_ANCESTORS_IDS = "forumIndexPageAncestorIds";
        String PAGE_LOCKED_FLAG = "forumIndexPageIsLocked";
        String PAGE_LOCKED_FLAG_INT = "forumIndexPageIsLockedInt";

        String TOPIC_COMMENT = "topicComment";
        String TOPIC_LAST_COMMENT_BY = "topicLastCommentBy";
        String TOPIC_LAST_COMMENT_BY_FULLNAME = "topicLastCommentByFullName";
        String TOPIC_LAST_COMMENT_BY_NAME = "topicLastCommentByName";
        String TOPIC_LAST_COMMENT_BY_PICTURE = "topicLastCommentByPicture";
        String TOPIC_LAST_COMMENT_BY_KEY = "topicLastCommentByKey";
    }

    /**
     * Each value is "forum-sort-" followed by the matching DataItemName value. For example,
     * ITEM_NUMBER_OF_REPLIES "replies" becomes "forum-sort-replies", and all nine pairs follow
     * this pattern.
     */
    interface SearchSortKey {
        String SORT_ACTIVITY_SCORE = "forum-sort-activityscore";
        String SORT_CREATED_BY = "forum-sort-createdby";
        String SORT_CREATION_DATE = "forum-sort-creationdate";
        String SORT_LAST_ACTIVITY_DATE = "forum-sort-lastactivitydate";
        String SORT_NUMBER_OF_REPLIES = "forum-sort-replies";
        String SORT_NUMBER_OF_VIEWS = "forum-sort-views";
        String SORT_LAST_COMMENT_BY = "forum-sort-lastcommentby";
        String SORT_TITLE = "forum-sort-title";
        String SORT_STATUS = "forum-sort-status";
    }

    interface Value {
        /**
         * FIFTY is an Integer, so it is autoboxed, while ONE, ZERO and TEN below are Strings. They
         * cannot be swapped for one another without conversion.
         */
        Integer FIFTY = 50;
        String TEN = "10";

        String ONE = "1";
        String TRUE = "true";
        String ZERO = "0";
        String EMPTY = "";
        String DOT = ".";
        String COLON = ":";
        String AND = "AND";

        String STAR = "*";
        String QUESTION_MARK = "?";
        String EXCLAMATION_MARK = "!";

        /**
         * The product is computed in int arithmetic and only then widened to long. 1000 * 60 * 60
         * * 24 = 86,400,000, which fits in an int. Multiplying by 25 or more days the same way
         * would pass Integer.MAX_VALUE before widening.
         */
        long ONE_DAY = 1000 * 60 * 60 * 24;
    }

    interface RegExValue {
        /**
         * Each pattern is a separator for String.split or a regex matcher. It also removes the
         * whitespace around the separator. For example, "a , b;c".split(DEFAULT_SEPARATOR) gives
         * ["a", "b", "c"], and "key : value" split on COLON_SEPARATOR gives ["key", "value"].
         */
        String COLON_SEPARATOR = "\\s*[:]\\s*";
        String DEFAULT_SEPARATOR = "\\s*[,;]\\s*";
        String WHITE_SPACE_SEPARATOR = "\\s+";
    }

    interface SearchQueryTemplate {
        /**
         * This is a format string with two placeholders. String.format(RANGE_QUERY, "0", "10")
         * yields "[0 TO 10]".
         */
        String RANGE_QUERY = "[%s TO %s]";
    }

    /**
     * These nine names identify the data items. SearchSortKey, DataItemFormatterName and the
     * HEADING_ message keys each have one entry per name.
     */
    interface DataItemName {
        String ITEM_TITLE = "title";
        String ITEM_CREATION_DATE = "creationdate";
        String ITEM_LAST_ACTIVITY_DATE = "lastactivitydate";
        String ITEM_CREATED_BY = "createdby";
        String ITEM_STATUS = "status";
        String ITEM_NUMBER_OF_REPLIES = "replies";
        String ITEM_NUMBER_OF_VIEWS = "views";
        String ITEM_ACTIVITY_SCORE = "activityscore";
        String ITEM_LAST_COMMENT_BY = "lastcommentby";
    }

    interface DataItemValueKey {
        String VALUE_EXCERPT = "topicExcerpt";
        String VALUE_STICKY = "stickyTopic";
        String VALUE_SCORE = "topicScore";
        String VALUE_LOCKED = "lockedTopic";
        String USER_NAME = "username";
        String USER_FULLNAME = "fullname";
        String USER_PICTURE = "picture";
        String USER_KEY = "key";
    }

    /**
     * Each value is the DataItemName value plus "-formatter". For example, "views" becomes
     * "views-formatter".
     */
    interface DataItemFormatterName {
        String FORMATTER_TITLE = "title-formatter";
        String FORMATTER_CREATION_DATE = "creationdate-formatter";
        String FORMATTER_LAST_ACTIVITY_DATE = "lastactivitydate-formatter";
        String FORMATTER_CREATED_BY = "createdby-formatter";
        String FORMATTER_STATUS = "status-formatter";
        String FORMATTER_NUMBER_OF_REPLIES = "replies-formatter";
        String FORMATTER_NUMBER_OF_VIEWS = "views-formatter";
        String FORMATTER_ACTIVITY_SCORE = "activityscore-formatter";
        String FORMATTER_LAST_COMMENT_BY = "lastcommentby-formatter";
    }


    interface MessageKey {
        //response messages returned by REST API
        String RESP_PAGE_NOT_FOUND = "com.zaldaria.confluence.restforum.resource.page.not.found";
        String RESP_PAGE_OR_SPACE_REQUIRED = "com.zaldaria.confluence.restforum.resource.space.or.page.required";
        String RESP_INVALID_SPACE_KEY = "com.zaldaria.confluence.restforum.resource.invalid.space.key";
        String RESP_INVALID_SEARCH_CRITERIA = "com.zaldaria.confluence.restforum.resource.invalid.search.criteria";
        String RESP_INVALID_SEARCH_QUERY = "com.zaldaria.confluence.restforum.resource.invalid.search.query";
        String RESP_GENERIC_SEARCH = "com.zaldaria.confluence.restforum.resource.generic.search";
        /**
         * This key sits under "columnmacro", while its neighbours sit under "resource". Only the
         * full string identifies a message.
         */
        String RESP_INVALID_FORMATTER = "com.zaldaria.confluence.restforum.columnmacro.invalid.formatter";

        String RESP_PAGE_REQUIRED = "com.zaldaria.confluence.restforum.macro.page.required";
        String RESP_SPACE_REQUIRED = "com.zaldaria.confluence.restforum.macro.space.required";
        String RESP_NO_SUCH_PAGE = "com.zaldaria.confluence.restforum.macro.no.such.page";
        String RESP_ERROR_TITLE = "com.zaldaria.confluence.restforum.macro.error.title";
        String RESP_NO_PERMISSION = "com.zaldaria.confluence.restforum.macro.no.permission";

        String RESP_PAGE_NOT_SPECIFIED = "com.zaldaria.confluence.restforum.action.sticky.page.not.specified";
        String RESP_STICKY_PERMISSION = "com.zaldaria.confluence.restforum.action.sticky.no.permission";
        String RESP_LOCKING_PERMISSION = "com.zaldaria.confluence.restforum.action.locking.no.permission";

        String RESP_VIEW_STATUS_PERMISSION = "com.zaldaria.confluence.restforum.resource.pages.view.status.permissions";
        String RESP_PAGE_NOT_TOPIC = "com.zaldaria.confluence.restforum.resource.pages.not.topic";
        String RESP_NOT_FORUM_PAGE = "com.zaldaria.confluence.restforum.resource.pages.not.forum.page";

        String RESP_SPACE_NOT_SPECIFIED = "com.zaldaria.confluence.restforum.space.available.forums.space.required";
        String RESP_SPACE_NO_VIEW_PERMISSION = "com.zaldaria.confluence.restforum.space.available.forums.space.no.permission";


        /**
         * There is one heading key per DataItemName entry. These keys use spelled-out segments
         * such as "creation.date", not the joined item names.
         */
        String HEADING_TITLE = "com.zaldaria.confluence.restforum.datatype.title";
        String HEADING_CREATION_DATE = "com.zaldaria.confluence.restforum.datatype.creation.date";
        String HEADING_LAST_ACTIVITY_DATE = "com.zaldaria.confluence.restforum.datatype.last.activity.date";
        String HEADING_LAST_COMMENT_BY = "com.zaldaria.confluence.restforum.datatype.lastcommentby";
        String HEADING_CREATED_BY = "com.zaldaria.confluence.restforum.datatype.created.by";
        String HEADING_STATUS = "com.zaldaria.confluence.restforum.datatype.status";
        String HEADING_NUMBER_OF_REPLIES = "com.zaldaria.confluence.restforum.datatype.number.of.replies";
        String HEADING_NUMBER_OF_VIEWS = "com.zaldaria.confluence.restforum.datatype.number.of.views";
        String HEADING_ACTIVITY_SCORE = "com.zaldaria.confluence.restforum.datatype.activity.score";

        /**
         * This key's segment is "restforumsummary", with no dot. TOPIC_SUMMARY_TABLE_HEADING uses
         * "resttopicsummary" the same way.
         */
        String FORUM_SUMMARY_TABLE_HEADING = "com.zaldaria.confluence.restforumsummary.first.column.default.header";
        String TOPIC_SUMMARY_TABLE_HEADING = "com.zaldaria.confluence.resttopicsummary.first.column.default.header";
        String LABEL_NEW_TOPIC = "com.zaldaria.confluence.restforum.macro.new.topic.label";
     }

    /**
     * Each constant pairs with the macro name it is registered under. The COLUMN_ entries follow
     * the form "rest-forum-column-" plus a DataItemName value.
     */
    enum ForumMacro {
        FORUM("rest-forum"),
        FORUM_SUMMARY("rest-forum-summary"),
        TOPIC_SUMMARY("rest-topic-summary"),
        COLUMN_TITLE("rest-forum-column-title"),
        COLUMN_STATUS("rest-forum-column-status"),
        COLUMN_ACTIVITY_SCORE("rest-forum-column-activityscore"),
        COLUMN_CREATION_DATE("rest-forum-column-creationdate"),
        COLUMN_CREATED_BY("rest-forum-column-createdby"),
        COLUMN_LAST_ACTIVITY_DATE("rest-forum-column-lastactivitydate"),
        COLUMN_REPLIES("rest-forum-column-replies"),
        COLUMN_LAST_COMMENT_BY("rest-forum-column-lastcommentby");

        private final String macroName;

        ForumMacro(String macroName) {
            this.macroName = macroName;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose name equals the
         * argument exactly, with case counting. Because equals is called on the stored name, a
         * null argument returns null rather than throwing. An unknown name also returns null, so
         * callers must check the result, for example fromMacroName("rest-forum-column-views")
         * returns null.
         */
        public static ForumMacro fromMacroName(String macroName) {
            for (ForumMacro macro : ForumMacro.values()) {
                if (macro.getMacroName().equals(macroName)) {
                    return macro;
                }
            }
            return null;
        }

        public String getMacroName() {
            return macroName;
        }
    }

    interface SearchDefaults {
        int PAGE_SIZE = 20;
        int START_INDEX = 0;

        /**
         * The default sort key is a DataItemName value, "lastactivitydate", not the SearchSortKey
         * form "forum-sort-lastactivitydate".
         */
        String SORT_KEY = DataItemName.ITEM_LAST_ACTIVITY_DATE;
        /**
         * Collections.emptySet() is immutable, so adding to this default throws
         * UnsupportedOperationException.
         */
        Set<Filter> FILTERS = Collections.emptySet();
        /**
         * Lists all nine DataItemName values, so by default every data item is requested. A
         * HashSet does not keep insertion order, so iterating it need not follow the order written
         * here.
         */
        Set<String> DATA_ITEMS = new HashSet<>(Arrays.asList(
                DataItemName.ITEM_TITLE,
                DataItemName.ITEM_CREATED_BY,
                DataItemName.ITEM_CREATION_DATE,
                DataItemName.ITEM_STATUS,
                DataItemName.ITEM_LAST_ACTIVITY_DATE,
                DataItemName.ITEM_NUMBER_OF_REPLIES,
                DataItemName.ITEM_NUMBER_OF_VIEWS,
                DataItemName.ITEM_ACTIVITY_SCORE,
                DataItemName.ITEM_LAST_COMMENT_BY)
        );
    }

    /**
     * Several values contain spaces or a slash, such as "filter key" and "searchKeys/searchText".
     * They read as descriptive labels for parts of the search criteria, not as property names.
     */
    interface SearchCriteriaNames {
        String NO_SEARCH_CRITERIA = "null search criteria";
        String ROOT_PAGE_ID = "rootPageId";
        String SPACE_KEY = "spaceKey";
        String SEARCH_KEYS_TEXT = "searchKeys/searchText";
        String SORT_KEY = "sortKey";
        String FILTER = "filter";
        String FILTER_KEY = "filter key";
        String FILTER_VALUES = "filter values";
        String FILTER_VALUE_TYPE = "filter valueType";
        String DATA_ITEM_NAMES = "dataItemNames";
    }

    interface SearchFilterSortOption {
        String LABEL = "label";
        String KEY = "key";
        String ORDER = "order";
        String OPTION = "option";
        String VALUE = "value";
        String VALUE_TYPE = "value.type";
        String VALUE_TYPE_DATE = "DATE";
        String TOOLTIP = "tooltip";

        /**
         * Only SEARCH_KEYS_PREFIX is built from SEARCH_PREFIX. The sort, filter and display
         * prefixes are separate literals under "restforum", not under "restforum.search".
         */
        String SEARCH_PREFIX = "com.zaldaria.confluence.restforum.search";
        /**
         * Resolves to "com.zaldaria.confluence.restforum.search.searchKeys".
         */
        String SEARCH_KEYS_PREFIX = SEARCH_PREFIX + ".searchKeys";
        String SORT_SORT_BY_PREFIX = "com.zaldaria.confluence.restforum.sort.sortBy";
        String SORT_STICKY_ON_TOP_PREFIX = "com.zaldaria.confluence.restforum.sort.stickyOnTop";
        String SORT_OPTION_PREFIX = "com.zaldaria.confluence.restforum.sort.option";
        String FILTER_PREFIX = "com.zaldaria.confluence.restforum.filter";
        String DISPLAY_PREFIX_PREFS_PAGE_SIZE = "com.zaldaria.confluence.restforum.display.prefs.pageSize";
    }

    interface ForumConfigDefaults {
        /**
         * By default, making a page sticky requires page edit permission and locking requires
         * space admin. Neither default lets a space override the setting.
         */
        PermissionsConfig.PermissionType STICKY_PERMISSION = PermissionsConfig.PermissionType.PAGE_EDIT;
        boolean STICKY_SPACE_OVERRIDE = false;
        PermissionsConfig.PermissionType LOCKING_PERMISSION = PermissionsConfig.PermissionType.SPACE_ADMIN;
        boolean LOCKING_SPACE_OVERRIDE = false;
        /**
         * These are the default activity score multipliers for edits, comments and attachments,
         * together with the default content age.
         */
        int EDIT_MULTIPLIER = 5;
        int COMMENT_MULTIPLIER = 2;
        int ATTACHMENT_MULTIPLIER = 0;
        ActivityScoreConfig.ContentAge CONTENT_AGE = ActivityScoreConfig.ContentAge.MEDIUM;
    }

    interface ForumHeaderDefaults {
        /**
         * Each key is the plugin key, a colon, then the setting name. For example, FORUM_HEADER_ON
         * is "com.zaldaria.confluence.forums:forum-header-on". All three are compile-time
         * constants.
         */
        String FORUM_HEADER_ON = ForumPluginProps.PLUGIN_KEY + ":" + "forum-header-on";
        String FORUM_HEADER_SIZE = ForumPluginProps.PLUGIN_KEY + ":" + "forum-header-size";
        String FORUM_SUMMARY_NOTIFICATION = ForumPluginProps.PLUGIN_KEY + ":" + "forum-summary-notification";
    }

    /**
     * These are the event names. ForumAnalyticsEventType below holds the event types, and their
     * word order differs: "Forum-Viewed" against "Create-Forum".
     */
    interface ForumAnalyticsEventsName {
        String FORUM_ACTION = "Forum-Action";
        String TOPIC_ACTION = "Topic-Action";
        String APP_CHANGED = "App-Change";
    }

    interface ForumAnalyticsEventType {
        String FORUM_VIEWED = "Forum-Viewed";
        String FORUM_CREATE = "Create-Forum";
        String TOPIC_ADDED = "Topic-Added";
    }
}
