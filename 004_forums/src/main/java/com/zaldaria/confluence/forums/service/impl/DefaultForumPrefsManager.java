/*
 * Assembles the forum's default search, sort, filter and display preferences from i18n text, not
 * from stored settings. Each getXPrefs method reads its own key group, and getDefaultForumPrefs
 * bundles all four into one ForumPrefs. Single values come straight from I18nResolver.getText,
 * using keys that getPrefixFrom builds by joining parts with dots. Repeated entries, such as sort
 * options, filters and filter options, are found by getIndexList. It probes numbered prefixes
 * through a per-prefix cache of getAllTranslationsForPrefix results, which all callers of this
 * component share.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.service.ForumPrefsManager;
import com.zaldaria.confluence.forums.view.beans.prefs.DisplayPrefs;
import com.zaldaria.confluence.forums.view.beans.prefs.FilterDateOption;
import com.zaldaria.confluence.forums.view.beans.prefs.FilterOption;
import com.zaldaria.confluence.forums.view.beans.prefs.FilterPref;
import com.zaldaria.confluence.forums.view.beans.prefs.ForumPrefs;
import com.zaldaria.confluence.forums.view.beans.prefs.SearchPrefs;
import com.zaldaria.confluence.forums.view.beans.prefs.SortOption;
import com.zaldaria.confluence.forums.view.beans.prefs.SortPrefs;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds forum preference beans from i18n keys under com.zaldaria.confluence.restforum.
 * List-valued settings are read as numbered keys, for example sort.option.1.key and
 * sort.option.2.key.
 */
@Component
public class DefaultForumPrefsManager implements ForumPrefsManager {

    private final I18nResolver i18nResolver;

    /**
     * Maps a key prefix to all translations under it. getPrefs fills it lazily, and this class
     * never removes entries, so a count read once stays for the component's lifetime.
     */
    private final Map<String, Map<String, String>> prefsMap = new ConcurrentHashMap<>();

    @Autowired
    public DefaultForumPrefsManager(
            @ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }


    @Override
    public ForumPrefs getDefaultForumPrefs() {
        // Each part is read from i18n text again on every call; only the index probing in
        // getIndexList goes through the cache.
        return getForumPrefs(getSearchPrefs(), getSortPrefs(), getFilterPrefs(), getDisplayPrefs());
    }

    @Override
    public ForumPrefs getForumPrefs(SearchPrefs searchPrefs, SortPrefs sortPrefs, List<FilterPref> filterPrefs,
                                    DisplayPrefs displayPrefs) {
        return new ForumPrefs(searchPrefs, sortPrefs, filterPrefs, displayPrefs);
    }

    @Override
    public SearchPrefs getSearchPrefs() {
        String searchTooltip = getField("com.zaldaria.confluence.restforum.search", "tooltip");
        String searchKeysValue = getField("com.zaldaria.confluence.restforum.search.searchKeys", "value");
        // Splits on commas or semicolons with any surrounding whitespace, so "title, body;labels"
        // gives title, body and labels. The HashSet drops duplicates and does not keep order.
        Set<String> searchKeys = new HashSet<>(Arrays.asList(searchKeysValue.split("\\s*[,;]\\s*")));
        return new SearchPrefs(searchTooltip, searchKeys);
    }

    @Override
    public SortPrefs getSortPrefs() {
        String sortLabel = getLabel("com.zaldaria.confluence.restforum.sort.sortBy");
        String stickyOnTopValue = getValue("com.zaldaria.confluence.restforum.sort.stickyOnTop");
        String stickyOnTopLabel = getLabel("com.zaldaria.confluence.restforum.sort.stickyOnTop");
        List<SortOption> options = new ArrayList<>();
        // Each numbered option adds a key, order and label, and options keep index order, for
        // example sort.option.1 before sort.option.2.
        for (String index : getIndexList("com.zaldaria.confluence.restforum.sort.option")) {
            String sortOptionKey = getField("com.zaldaria.confluence.restforum.sort.option", index, "key");
            String sortOptionOrder = getField("com.zaldaria.confluence.restforum.sort.option", index, "order");
            String sortOptionLabel = getField("com.zaldaria.confluence.restforum.sort.option", index, "label");

            options.add(new SortOption(sortOptionKey, sortOptionOrder, sortOptionLabel));
        }

        // Boolean.valueOf is true only for "true" in any case; a missing or other value means
        // false.
        return new SortPrefs(sortLabel, Boolean.valueOf(stickyOnTopValue), stickyOnTopLabel, options);
    }

    @Override
    public List<FilterPref> getFilterPrefs() {
        List<FilterPref> filterPrefs = new ArrayList<>();
        List<String> filterIndexList = getIndexList("com.zaldaria.confluence.restforum.filter");

        for (String filterIndex : filterIndexList) {
            String filterKey = getField("com.zaldaria.confluence.restforum.filter", filterIndex, "key");
            String filterLabel = getField("com.zaldaria.confluence.restforum.filter", filterIndex, "label");
            String filterValueType = getField("com.zaldaria.confluence.restforum.filter", filterIndex, "value.type");
            // Options nest under the filter's own index. For example, filter 2 gives
            // com.zaldaria.confluence.restforum.filter.2.option, and its entries are then probed
            // as .option.1, .option.2 and so on.
            String filterOptionPrefix = getPrefixFrom("com.zaldaria.confluence.restforum.filter", filterIndex, "option");
            List<FilterOption> filterOptions = new ArrayList<>();

            for (String optionIndex : getIndexList(filterOptionPrefix)) {
                String optionLabel = getField(filterOptionPrefix, optionIndex, "label");
                String optionValue = getField(filterOptionPrefix, optionIndex, "value");
                // A date option is built only when the value type is DATE, in any case, and the
                // value is not blank. A blank value under a DATE filter still becomes a plain
                // FilterOption.
                if("DATE".equalsIgnoreCase(filterValueType) && StringUtils.isNotBlank(optionValue)) {
                    filterOptions.add(new FilterDateOption(optionLabel, optionValue));
                } else {
                    filterOptions.add(new FilterOption(optionLabel, optionValue));
                }
            }

            filterPrefs.add(new FilterPref(filterKey, filterLabel, filterOptions));
        }

        return filterPrefs;
    }

    @Override
    public DisplayPrefs getDisplayPrefs() {
        String pageSizeLabel = getLabel("com.zaldaria.confluence.restforum.display.prefs.pageSize");
        String pageSizeValue = getValue("com.zaldaria.confluence.restforum.display.prefs.pageSize");
        return new DisplayPrefs(pageSizeValue, pageSizeLabel);
    }

    private Map<String, String> getPrefs(String prefix) {
        // computeIfAbsent fetches the translations for a prefix at most once per key and reuses
        // the stored map afterwards.
        return prefsMap.computeIfAbsent(prefix, i18nResolver::getAllTranslationsForPrefix);
    }
    private int getCount(String prefix) {
        return getPrefs(prefix).size();
    }

    // Collects consecutive 1-based indexes for which translations exist under the prefix.
    private List<String> getIndexList(String prefix) {
        Integer index = 1;
        List<String> indexList = new ArrayList<>();
        // Probing stops at the first index with no translations, so entries must be numbered 1, 2,
        // 3 without gaps. With sort.option.1.* and sort.option.2.* present but no sort.option.3.*,
        // the result is ["1", "2"].
        while (getCount(getPrefixFrom(prefix, index.toString())) > 0) {
            indexList.add(index.toString());
            index++;
        }
        return indexList;
    }

    private String getLabel(String keyPrefix) {
        return getField(keyPrefix, "label");
    }


    private String getValue(String keyPrefix) {
        return getField(keyPrefix, "value");
    }

    /**
     * Appends the selectors to the prefix and resolves the text uncached; for example,
     * getField("...sort.option", "1", "key") reads ...sort.option.1.key.
     */
    private String getField(String prefix, String... fieldSelectors) {
        return i18nResolver.getText(getPrefixFrom(prefix, fieldSelectors));
    }

    /**
     * Joins the prefix and each selector with a dot; with no selectors it returns the prefix
     * unchanged.
     */
    private String getPrefixFrom(String prefix, String... keySelectors) {
        StringBuilder key = new StringBuilder(prefix);
        for (String selector : keySelectors) {
            key.append(".").append(selector);
        }
        return key.toString();
    }
}
