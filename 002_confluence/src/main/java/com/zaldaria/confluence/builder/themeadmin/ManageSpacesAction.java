/*
 * Serves the admin grid of spaces. execute fills up to four sections, chosen by the fetch
 * parameter: column definitions, one page of matching spaces, theme names and layout names.
 * getBean then hands whichever sections were filled to JSON serialization. Request parameters
 * arrive through the setters and drive searchSpaces, which builds a Confluence v2 search from the
 * key, name, type and team filters, and adds sort and subset settings when paged. doEdit changes
 * the single space named by key, while doBulkUpdate reruns the search without paging and applies
 * theme, layout and lock changes to every hit.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAdminAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.ResultFilter;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.searchfilter.LabelsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.AbstractSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class implements the "Manage Spaces" tab in the admin interface.
 */
public final class ManageSpacesAction extends BuilderAdminAction implements Beanable {
  /** Used to indicate the currently-installed theme shouldn't be overridden */
  public static final String DEFAULT_THEME = "@auto@";

  /** Used to indicate layout mapping should be used rather than explicit setting */
  public static final String AUTO_LAYOUT = "@auto@";

  /** The tab selected in the admin interface */
  public static final String TAB = "manage-spaces";

  /** The search manager component - injected dependency */
  private SearchManager searchManager;

  /**
   * Injected through setSpaceManager; doEdit uses it to load and save a renamed space.
   */
  private SpaceManager spaceManager;

  /**
   * Injected through setIndexManager; doEdit flushes its queue after a rename.
   */
  private ConfluenceIndexManager indexManager;

  /** The grid columns are hard-coded and identified by index */
  public enum Column {
    /**
     * Declaration order fixes each constant's ordinal, which is both its slot in a row array built
     * by createSpaceRow and, when obj is false, the field value sent to the grid, so reordering
     * constants reorders every row's data.
     */
    KEY("key", null, 8, "spacekey"),
    NAME("name", "text", 20, "title"),
    TYPE("type", null, 8, null),
    TEAMS("teams", null, 10, null),
    THEME("themeId", "select", 15, null),
    LAYOUT("layoutId", "select", 15, null),
    LOCK("layoutLock", "checkbox", 4, null);

    private final String id;
    private final String type;
    private final int width;
    private final String sortkey;

    Column(String id, String type, int width, String sortkey) {
      this.id = id;
      this.type = type;
      this.width = width;
      this.sortkey = sortkey;
    }

    /**
     * Builds the grid's descriptor for one column. The width is scaled by ten, so NAME gives 200.
     * A non-null type adds both type and cssClass, so LOCK gives "checkbox" and "cell-checkbox".
     * Only a non-null sortkey marks the column sortable, which leaves KEY and NAME as the only
     * sortable columns.
     */
    public Map<String,Object> getInfo(boolean obj) {
      Map<String,Object> info = new HashMap<String,Object>();
      info.put("name", getTitle());
      info.put("id", id);
      info.put("field", obj ? id : ordinal());
      info.put("width", width * 10);
      if (type != null) {
        info.put("type", type);
        info.put("cssClass", "cell-" + type);
      }
      if (sortkey != null) {
        info.put("sortable", true);
        info.put("sortkey", sortkey);
      }
      return info;
    }
    
    public String getTitle() {
      // The text key is the enum's class name plus "." plus the id, e.g. the Column class name
      // followed by ".name" for NAME; none of the constants has a body, so getClass is Column
      // itself.
      return ConfluenceActionSupport.getTextStatic(getClass().getName() + "." + id);
    }
    
    public void set(Object tuple[], Object value) {
      // The tuple must have at least COLUMNS slots, or this throws ArrayIndexOutOfBoundsException.
      tuple[ordinal()] = value;
    }
  }

  /**
   * Seven, one per Column constant; sizes every row array and the column list.
   */
  public static final int COLUMNS = Column.values().length;

  /** A serializable list of columns */
  private List columns;
  
  /** A serializable list of spaces */
  private Map spaces;
  
  /** A serializable map of theme IDs to names */
  private Map themes;
  
  /** A serializable map of layout IDs to names */
  private Map layouts;
  
  /** The names of the data sections to fetch; all sections if empty */
  private String fetch;
  
  /** Pagination support */
  private Integer start = 0, count = 100;
  
  /** Contains the current sort column */
  private String sort = "title";
  
  /** Contains the current sort order */
  private boolean asc = true;
  
  /** Contains the format for column content */
  private boolean obj = false;
  
  /** Space key, name, type and teams filters for search */
  private String key, name, type, teams;
  
  /** New values for space name, theme, layout and layout lock */
  private String nameEdit, themeIdEdit, layoutIdEdit, layoutLockEdit;
  
  /** For bulk updates */
  private String keysUpdate;
  
  private Integer total;

  public String getTab() {
    return TAB;
  }
  
  @Override
  public String execute() throws Exception {
    // Each section is loaded only when requested, and an empty fetch loads all four.
    if (shouldFetch("columns")) {
      columns = getColumns();
    }
    if (shouldFetch("spaces")) {
      spaces = getSpaces();
    }
    if (shouldFetch("themes")) {
      themes = getThemeNames();
    }
    if (shouldFetch("layouts")) {
      layouts = getLayoutNames();
    }
    return SUCCESS;
  }
  
  public boolean shouldFetch(String name) {
    // A substring match, so fetch "spaces,themes" loads those two sections; any request name that
    // appears anywhere inside fetch counts.
    return StringUtils.isEmpty(fetch) || StringUtils.contains(fetch, name);
  }

  /**
   * Sections that execute skipped stay null and are left out of the map, so the client sees only
   * the keys it asked for.
   */
  public Object getBean() {
    Map<String,Object> bean = new HashMap<String,Object>();
    if (columns != null) {
      bean.put("columns", columns);
    }
    if (spaces != null) {
      bean.put("spaces", spaces);
    }
    if (themes != null) {
      bean.put("themes", themes);
    }
    if (layouts != null) {
      bean.put("layouts", layouts);
    }
    return bean;
  }

  public String doEdit() throws BuilderException {
    if (StringUtils.isNotBlank(nameEdit)) {
      Space space = spaceManager.getSpace(key);
      space.setName(nameEdit);
      spaceManager.saveSpace(space);
      indexManager.flushQueue(); // so the changes show up right away
    }
    if (StringUtils.isNotEmpty(themeIdEdit)) {
      themeManager.setSpaceTheme(key, DEFAULT_THEME.equals(themeIdEdit) ? null : themeIdEdit);
    }
    if (StringUtils.isNotEmpty(layoutIdEdit)) {
      layoutManager.setSpaceLayoutId(key, DEFAULT_THEME.equals(layoutIdEdit) ? null : layoutIdEdit);
    }
    if (StringUtils.isNotEmpty(layoutLockEdit)) {
      layoutManager.setSpaceLayoutLock(key, BooleanUtils.toBoolean(layoutLockEdit));
    }
    return SUCCESS;
  }

  /**
   * Support bulk updates of spaces
   * @return The name of the next view to render
   * @throws BuilderException Thrown if an error occurs while saving data
   */
  public String doBulkUpdate() throws BuilderException {
    // An empty edit value means that property is left unchanged for every matched space.
    boolean setTheme = StringUtils.isNotEmpty(themeIdEdit);
    boolean setLayoutId = StringUtils.isNotEmpty(layoutIdEdit);
    boolean setLocked = StringUtils.isNotEmpty(layoutLockEdit);
    if (setTheme || setLayoutId || setLocked) {
      Map<String,Object> result = new HashMap<String,Object>();
      // The search is unpaged, so every space matching the current filters (plus keysUpdate) is
      // updated, not just the visible page; the filter echo map is discarded.
      SearchResults searchResults = searchSpaces(result, false);
      String themeId = DEFAULT_THEME.equals(themeIdEdit) ? null : themeIdEdit;
      // A set, so a space key that appears in several hits is passed to the bulk layout update
      // only once.
      Collection<String> spaceKeys = new HashSet<String>();
      for (Object sr : searchResults) {
        SearchResult searchResult = (SearchResult) sr;
        String spaceKey = searchResult.getSpaceKey();
        if (setLayoutId || setLocked) {
          spaceKeys.add(spaceKey);
        }
        if (setTheme) {
          // Themes are set one space at a time inside the loop, while layout and lock changes are
          // batched after it.
          themeManager.setSpaceTheme(spaceKey, themeId);
        }
      }
      // spaceKeys is filled only when a layout or lock change was requested, so a theme-only
      // update skips this call.
      if (!spaceKeys.isEmpty()) {
        String layoutId = AUTO_LAYOUT.equals(layoutIdEdit) ? null : layoutIdEdit;
        boolean locked = BooleanUtils.toBoolean(layoutLockEdit);
        // The acting user is passed along with the batch of keys to the bulk layout update.
        User user = AuthenticatedUserThreadLocal.getUser();
        layoutManager.setSpaceLayoutBulkUpdate(spaceKeys, setLayoutId, layoutId, 
            setLocked, locked, user);
      }
    }
    return SUCCESS;
  }
  
  /**
   * Returns column information supported by the grid in json format
   * @return Column information as a list of maps
   */
  public List getColumns() {
    // One descriptor per Column in ordinal order, formatted according to obj.
    ArrayList columns = new ArrayList(COLUMNS);
    for (Column column : Column.values()) {
      columns.add(column.getInfo(obj));
    }
    return columns;
  }
  
  /**
   * Perform a search of spaces based on paging parameters, filtering and sorting
   * @param result Updated with the applied filters and total number of spaces found
   * @param paged True if paging and sorting should be applied
   * @return The paged set of results
   */
  protected SearchResults searchSpaces(Map<String,Object> result, boolean paged) {
    // Every criterion in this set is ANDed, and the first limits hits to space descriptions. key
    // and keysUpdate are separate spacekey criteria, so both must match when both are given. Each
    // applied filter is echoed into result for the client.
    Set<SearchQuery> searchCriteria = new HashSet<SearchQuery>();
    searchCriteria.add(new ContentTypeQuery(ContentTypeEnum.SPACE_DESCRIPTION));
    
    // filter by space key
    if (StringUtils.isNotEmpty(key)) {
      searchCriteria.add(new TextFieldQuery("spacekey", key, BooleanOperator.OR));
      result.put("key", key);
    }
    if (StringUtils.isNotEmpty(keysUpdate)) {
      searchCriteria.add(new TextFieldQuery("spacekey", keysUpdate, BooleanOperator.OR));
    }
    
    // filter  by space name
    if (StringUtils.isNotEmpty(name)) {
      searchCriteria.add(new TextFieldQuery("title", name, BooleanOperator.OR));
      result.put("name", name);
    }
    
    // filter by type
    if (StringUtils.equalsIgnoreCase(type, "global") || StringUtils.equalsIgnoreCase(type, "personal")) {
      searchCriteria.add(new TextFieldQuery("space-type", type, BooleanOperator.OR));
      result.put("type", type);
    }
    
    // Combines all collected criteria with AND.
    SearchQuery searchQuery = BooleanQuery.composeAndQuery(searchCriteria);
    
    // sort by specified field (defaulting to title), only when paged
    SearchSort searchSort = null;
    
    // apply standard security to search
    SearchFilter searchFilter = SiteSearchPermissionsSearchFilter.getInstance();
    // Stays null when unpaged, so no subset is taken and every hit is returned.
    ResultFilter resultFilter = null;
    
    if (paged) {
      // A blank sort falls back to the title field.
      String sortKey = StringUtils.isEmpty(sort) ? "title" : sort;
      // AnySort lets the client-supplied key be used directly as the sort field.
      searchSort = new AnySort(sortKey, asc ? SearchSort.Order.ASCENDING : SearchSort.Order.DESCENDING);
      result.put("sort", sortKey);
      result.put("asc", asc);
      
      // limit search to current page
      resultFilter = new SubsetResultFilter(start, count);
      // With the defaults this echoes start 0 and count 100, the window that SubsetResultFilter
      // returns.
      result.put("start", start);
      result.put("count", count);
    }
    
    // filter by team names
    if (StringUtils.isNotEmpty(teams)) {
      Set<String> labels = new HashSet<String>();
      // Team names are whitespace-separated and each becomes a "team:" label, so "red blue" yields
      // team:red and team:blue for the label filter.
      for (String team : teams.split("\\s+")) {
        labels.add("team:" + team);
      }
      // The label filter is added on top of the site permission filter, so both apply.
      searchFilter = searchFilter.and(new LabelsSearchFilter(labels));
      result.put("teams", teams);
    }
    
    ISearch search = new ContentSearch(searchQuery, searchSort, searchFilter, resultFilter);
    SearchResults searchResults;
    try {
      searchResults = searchManager.search(search);
    } catch (InvalidSearchException ise) {
      // An invalid search, for example from bad filter text, shows as zero results rather than an
      // error.
      searchResults = LuceneSearchResults.EMPTY_RESULTS;
    }
    
    // The unfiltered count is the total number of matches before the page subset, which lets the
    // grid page through all of them.
    result.put("found", searchResults.getUnfilteredResultsCount());
    return searchResults;
  }
  
  /**
   * Returns a map of spaces with details
   * @return A serializable list of space details
   */
  public Map getSpaces() {
    Map<String,Object> result = new HashMap<String,Object>();
    
    SearchResults searchResults = searchSpaces(result, true);
    ArrayList<Object> spaceList = new ArrayList<Object>(searchResults.size());
    for (Object o : searchResults) {
      SearchResult searchResult = (SearchResult) o;
      String spaceKey = searchResult.getSpaceKey();
      // Type is read from the result's "space-type" field; team lookup is requested for every row.
      spaceList.add(createSpaceRow(spaceKey, searchResult.getSpaceName(), getSearchResultValue("space-type", searchResult), themeManager.getSpaceThemeKey(spaceKey), true));
    }
    
    result.put("data", spaceList);
    return result;
  }

  private Object createSpaceRow(String spaceKey, String spaceName, String spaceType,
      String themeKey, boolean findTeams) {
    // Indexed by Column ordinal, so the slots line up with the column descriptors.
    Object row[] = new Object[COLUMNS];
    
    Column.KEY.set(row, spaceKey);
    Column.NAME.set(row, spaceName);
    Column.TYPE.set(row, spaceType);
    // A space with no theme key shows as "@auto@", the same marker doEdit treats as clearing the
    // override.
    Column.THEME.set(row, StringUtils.defaultIfEmpty(themeKey, DEFAULT_THEME));
    Column.LAYOUT.set(row, StringUtils.defaultIfEmpty(
        layoutManager.getSpaceLayoutId(spaceKey, true), AUTO_LAYOUT));
    
    if (findTeams) {
      ArrayList<String> teams = new ArrayList<String>();
      for (Label teamLabel : labelManager.getTeamLabelsForSpace(spaceKey)) {
        teams.add(teamLabel.getName());
      }
      Column.TEAMS.set(row, teams);
    } else {
      // getSpaces always passes true, so this branch is reached only by other callers.
      Column.TEAMS.set(row, Collections.EMPTY_LIST);
    }
    
    // Slots not set above stay null; every Column is assigned here, so the row is complete.
    Column.LOCK.set(row, layoutManager.getSpaceLayoutLock(spaceKey));

    // A fixed-size list view of the array, serialized as a positional JSON array.
    return Arrays.asList(row);
  }
  
  /**
   * Keyed by the module's complete key, which is the value stored as a space's theme, with the
   * display name as the value.
   */
  public Map getThemeNames() {
    Map<String,String> themes = new HashMap<String,String>();
    for (ThemeModuleDescriptor themeModuleDescriptor : themeManager.getAvailableThemeDescriptors()) {
      themes.put(themeModuleDescriptor.getCompleteKey(), themeModuleDescriptor.getName());
    }
    return themes;
  }

  public void setFetch(String fetch) {
    this.fetch = fetch;
  }

  public void setStart(Integer start) {
    this.start = start;
  }

  public void setCount(Integer count) {
    this.count = count;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public void setAsc(boolean asc) {
    this.asc = asc;
  }
  
  public void setKey(String key) {
    this.key = key;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public void setType(String type) {
    this.type = type;
  }

  public void setTeams(String teams) {
    this.teams = teams;
  }

  public void setNameEdit(String nameEdit) {
    this.nameEdit = nameEdit;
  }

  public void setThemeIdEdit(String themeIdEdit) {
    this.themeIdEdit = themeIdEdit;
  }

  public void setLayoutIdEdit(String layoutIdEdit) {
    this.layoutIdEdit = layoutIdEdit;
  }

  public void setLayoutLockEdit(String layoutLockEdit) {
    this.layoutLockEdit = layoutLockEdit;
  }

  public void setKeysUpdate(String keysUpdate) {
    this.keysUpdate = keysUpdate;
  }

  public void setSearchManager(SearchManager searchManager) {
    this.searchManager = searchManager;
  }
  
  public void setSpaceManager(SpaceManager spaceManager) {
    this.spaceManager = spaceManager;
  }
  
  public void setIndexManager(ConfluenceIndexManager indexManager) {
    this.indexManager = indexManager;
  }

  /**
   * Reads a stored field through the protected getStringResult(String[]) method found by
   * reflection. getDeclaredMethod only sees methods declared on the runtime class itself, not
   * inherited ones. When lookup or invocation fails, the stack trace is printed and the value is
   * read from getExtraFields instead; a successful call that returns null is returned as is.
   */
  private String getSearchResultValue(String key, SearchResult searchResult) {
    // ugly hack to allow access to the fields of SearchResult's protected method getStringResult 
    
    Class clazz = searchResult.getClass();
    try {
      Method getStringResultMethod = clazz.getDeclaredMethod("getStringResult", new Class[]{String[].class});
      getStringResultMethod.setAccessible(true);
      Object result = getStringResultMethod.invoke(searchResult, new Object[]{ new String[]{key} });
      return (String) result;
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    
    return (String) searchResult.getExtraFields().get(key);
  }

  /**
   * Exposes AbstractSort's constructor so that any field key can be used for sorting.
   */
  public class AnySort extends AbstractSort {
    public AnySort(String key, SearchSort.Order order) {
      super(key, order);
    }
  }
}
