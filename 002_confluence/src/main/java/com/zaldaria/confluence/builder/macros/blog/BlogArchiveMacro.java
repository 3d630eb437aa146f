package com.zaldaria.confluence.builder.macros.blog;

import bucket.core.actions.PaginationSupport;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.ResultFilter;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Renders an archive list to navigate blog posts
 * 
 *  Required parameters: 
 *          none
 *  
 *  Optional parameters:
 *          excerpt - whether to display an abstract of each blog post [true/false]
 *          years - whether to display blog posts on a yearly basis [true, false]
 *          months - whether to display blog posts on a monthly basis [true, false]
 *          days - whether to display posts on a daily basis [true, false]
 *          posts - whether to display posts (and therefore provide links) [true, false]
 *          reverse - whether to display in reverse chronological order [true, false]
 *          none - text to display if no blogposts found
 * 
 */
public class BlogArchiveMacro extends BlogMacro
{
    ///Helpers for date conversion
    private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    /**
     * The full month name, with the year, is what consecutive posts are compared on to open or close a month. The
     * two-digit number only goes into the month link.
     */
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMMM");
    private static final SimpleDateFormat monthNumFormat = new SimpleDateFormat("MM");
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
      
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // Each call works on its own copies, as SimpleDateFormat is not thread-safe
        SimpleDateFormat yearFormat = (SimpleDateFormat) BlogArchiveMacro.yearFormat.clone();
        SimpleDateFormat monthFormat = (SimpleDateFormat) BlogArchiveMacro.monthFormat.clone();
        SimpleDateFormat monthNumFormat = (SimpleDateFormat) BlogArchiveMacro.monthNumFormat.clone();
        SimpleDateFormat dayFormat = (SimpleDateFormat) BlogArchiveMacro.dayFormat.clone();
        // Put in default parameters
        if (!parameters.containsKey("reverse")) { parameters.put("reverse","true"); }
        // Defaults go into the parameter map before getSearchQuery and getSearchSort read it, so
        // they apply when the caller omits them. The map passed in is changed in place.
        if (!parameters.containsKey("sort")) { parameters.put("sort","creation"); }
        
        SearchQuery query = getSearchQuery(renderContext, parameters);
        SearchSort sort = getSearchSort(parameters);
        SearchFilter securityFilter = SiteSearchPermissionsSearchFilter.getInstance();
        
        ///Set up pagination support
        if (parameters.get("count")==null) {
            // This is set before getPaginationSupport reads it, so without a count up to 9999
            // posts are fetched as one page.
            parameters.put("count","9999");
        }
        PaginationSupport paginationSupport = getPaginationSupport(parameters);
        ResultFilter resultFilter = new SubsetResultFilter(paginationSupport.getStartIndex(), paginationSupport.getPageSize());
        
        ISearch iSearch = new ContentSearch(query, sort, securityFilter, resultFilter);
        SearchResults results;
        try {
            results = searchManager.search(iSearch);
        } catch (InvalidSearchException e) {
            // A rejected search is treated as no results, so the "none" text is shown instead of
            // an error.
            results = LuceneSearchResults.EMPTY_RESULTS;
          }
        List blogPosts = searchManager.convertToEntities(results, true);
     
        if (blogPosts!=null && blogPosts.size()!=0) {
            StringBuffer output = new StringBuffer();
            // Output as an ordered list
            output.append("<ol class=\"blogarchive\">");
            
            // Years, months, posts and excerpts are shown unless set to "false". Days are shown
            // only when set to "true".
            boolean showYear = !"false".equalsIgnoreCase((String)parameters.get("years"));
            boolean showMonth = !"false".equalsIgnoreCase((String)parameters.get("months"));
            boolean showDay = "true".equalsIgnoreCase((String)parameters.get("days"));
            boolean showPost = !"false".equalsIgnoreCase((String)parameters.get("posts"));
            boolean showExcerpt = !"false".equalsIgnoreCase((String)parameters.get("excerpt"));
               
            // create next posting days
            String nextYear = "";
            String nextMonth = "";
            String nextDay = "";
            // create this day
            String thisYear = "";
            String thisMonth = "";
            String thisMonthNum = "";
            String thisDay = "";
            // create last day
            String lastYear = "";
            String lastMonth = "";
            String lastDay = "";
            
            // Create the context path for the links
            String contextPath = bootstrapManager.getWebAppContextPath();
            
            // Each pass uses a one-post look-ahead. A level (year, month or day) opens when this
            // post's value differs from the previous post's, and it closes when it differs from
            // the next post's. For example, with years and months shown, posts from 5 and 20 March
            // 2011 and then 2 April 2011 work like this. The first post opens "2011" and March.
            // March closes after the second post because April follows. April, the month list and
            // 2011 all close after the third post.
            for (int i = 0; i < blogPosts.size(); i++) {
                
                BlogPost thisPost = (BlogPost) blogPosts.get(i);
                Date thisPostDate = thisPost.getCreationDate();
                
                // only create the date stuff when required
                if (thisYear.trim().equals("")) {
                    // This is only true for the first post. Later posts take their values from the
                    // previous pass's look-ahead.
                    thisYear = yearFormat.format(thisPostDate);
                }
                if ((showMonth || showDay) && thisMonth.trim().equals("")) {
                    thisMonth = monthFormat.format(thisPostDate);
                }
                if (showDay && thisDay.trim().equals("")) {
                    thisDay = dayFormat.format(thisPostDate);
                }
                // The number is recomputed only when the month (or its year) changes. Otherwise the number
                // from the earlier post of the same month is kept for the links.
                if ((showDay || showMonth) && !(thisYear + thisMonth).equals(lastYear + lastMonth)) {
                    thisMonthNum = monthNumFormat.format(thisPostDate);
                }
                
                // Get the date for the next post or set next date to blank values
                if (blogPosts.size()<(i+2)) {
                    // Two spaces never match a formatted year, month or day, so every open level
                    // is closed after the last post. The loop ends before these values could be
                    // used as the current date.
                    nextYear = "  ";
                    nextMonth = "  ";
                    nextDay = "  ";
                } else {
                    BlogPost nextPost = (BlogPost) blogPosts.get(i+1);
                    Date nextPostDate = nextPost.getCreationDate();
                    
                    // the year is worked out even when not shown, as months and days are told apart by it
                    nextYear = yearFormat.format(nextPostDate);
                    if (showMonth || showDay) {                    
                        nextMonth = monthFormat.format(nextPostDate);
                    }
                    if (showDay) {                    
                        nextDay = dayFormat.format(nextPostDate);
                    }
                }
               
                // Start on a new year and create a new month if required
                if (showYear && !thisYear.equals(lastYear)) {
                    // The nested list opens when anything is shown under the year. The year
                    // closing below closes it under the matching condition.
                    output.append("<li class=\"year\">");
                    output.append(thisYear);
                    if ((showMonth || showDay || showPost) && !(thisYear + thisMonth).equals(lastYear + lastMonth)) {
                        output.append("<ol>\n");
                    }
                }
                
                // Start on a new month and start a new day if required
                if (showMonth && !(thisYear + thisMonth).equals(lastYear + lastMonth)) {
                    output.append("<li class=\"month\">");
                    output.append("<a href=\"");
                    output.append(contextPath);
                    output.append("/display/");
                    output.append(thisPost.getSpaceKey());
                    output.append("/");
                    output.append(thisYear);
                    output.append("/");
                    output.append(thisMonthNum);
                    output.append("\">");
                    output.append(thisMonth);
                    output.append("</a>");
                    if ((showDay || showPost) && !(thisYear + thisMonth + thisDay).equals(lastYear + lastMonth + lastDay)) {
                        output.append("<ol>\n");
                    }
                }
                
                // Start on a new day and create a list of posts if required
                if (showDay && !(thisYear + thisMonth + thisDay).equals(lastYear + lastMonth + lastDay)) {
                    output.append("<li class=\"day\">");
                    output.append("<a href=\"");
                    output.append(contextPath);
                    output.append("/display/");
                    output.append(thisPost.getSpaceKey());
                    output.append("/");
                    output.append(thisYear);
                    output.append("/");
                    output.append(thisMonthNum);
                    output.append("/");
                    output.append(thisDay);
                    output.append("\">");
                    output.append(thisDay);
                    output.append("</a>");
                    if (showPost) {
                        output.append("<ol>\n");
                    }
                }
                
                // Output post itself
                if (showPost) {
                    output.append("<li class=\"post\">");
                    output.append("<div class=\"title\"><a href=\"");
                    output.append(contextPath);
                    output.append(thisPost.getUrlPath());
                    output.append("\">");
                    output.append(HtmlUtil.htmlEncode(thisPost.getTitle()));
                    output.append("</a></div>");
                    if (showExcerpt) {
                        output.append("<div class=\"excerpt\">");
                        output.append(getExcerpt(thisPost));
                        output.append("</div>");
                    }
                    output.append("</li>\n");
                }
                
                // Finish off day if finishing this one
                if (showDay && !(thisYear + thisMonth + thisDay).equals(nextYear + nextMonth + nextDay)) {
                    if (showPost) {
                        output.append("</ol>");
                    }
                    output.append("</li>\n");
                }
                
                // Finish off month if finishing this one
                if (showMonth &&!(thisYear + thisMonth).equals(nextYear + nextMonth)) {
                    // This mirrors the opening: the inner list of days or posts closes with the
                    // month.
                    if ((showDay || showPost) && !(thisYear + thisMonth + thisDay).equals(nextYear + nextMonth + nextDay)) {
                        output.append("</ol>");
                    }
                    output.append("</li>\n");
                }
                
                // Finish off year if finishing this one
                if (showYear && !thisYear.equals(nextYear)) {
                    if ((showMonth || showDay || showPost) && !(thisYear + thisMonth).equals(nextYear + nextMonth)) {
                        output.append("</ol>");
                    }
                    output.append("</li>\n");
                }
                
                // Move on the dates
                lastYear = thisYear;
                lastMonth = thisMonth;
                lastDay = thisDay;
                thisYear = nextYear;
                thisMonth = nextMonth;
                thisDay = nextDay;

            }
            // This closes the outer "blogarchive" list opened before the loop.
            output.append("</ol>");
       
            return output.toString();
        } else {
            // Output no blog posts found message
            
            String none = (String)parameters.get("none");
            
            if (none==null) { 
                none="No BlogPosts found";
            }

            // Custom text is encoded too, so markup in the "none" parameter shows as text.
            return HtmlUtil.htmlEncode(none);  
        }
    }

}
