/*
 * Interface for supplying forum display preferences, either as defaults or assembled from separate
 * search, sort, filter and display parts, each of which can also be fetched alone.
 */
package com.zaldaria.confluence.forums.service;

import com.zaldaria.confluence.forums.view.beans.prefs.DisplayPrefs;
import com.zaldaria.confluence.forums.view.beans.prefs.FilterPref;
import com.zaldaria.confluence.forums.view.beans.prefs.ForumPrefs;
import com.zaldaria.confluence.forums.view.beans.prefs.SearchPrefs;
import com.zaldaria.confluence.forums.view.beans.prefs.SortPrefs;

import java.util.List;

public interface ForumPrefsManager {

    public ForumPrefs getDefaultForumPrefs();

    /**
     * Combines the four kinds of preference into one ForumPrefs; filters are a list, so several
     * filter preferences can apply together.
     */
    public ForumPrefs getForumPrefs(SearchPrefs searchPrefs, SortPrefs sortPrefs, List<FilterPref> filterPrefs, DisplayPrefs displayPrefs);

    public SearchPrefs getSearchPrefs();

    public SortPrefs getSortPrefs();

    public List<FilterPref> getFilterPrefs();

    public DisplayPrefs getDisplayPrefs();
}
