package com.zaldaria.confluence.forums.controller.filter.resolver;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.servlet.simpledisplay.PathConverterManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Request page port resolver.
 *
 */
@Component
public class RequestPageResolver
{
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_SPACE_KEY = "spaceKey";
    public static final String PARAM_POSTING_DAY = "postingDay";

    private static final String PARAM_PAGE_ID = "pageId";

    /**
     * Posting days in path parameters are expected as yyyy/MM/dd. Other forms fail to parse in
     * getPostingDay.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");


    private final PageManager pageManager;
    private final PathConverterManager pathConverterManager;

    @Autowired
    public RequestPageResolver(final @ComponentImport PageManager pageManager,
            final @ComponentImport PathConverterManager pathConverterManager)
    {
        this.pageManager = pageManager;
        this.pathConverterManager = pathConverterManager;
    }

    /**
     * Resolve page instance by the request object.
     * 
     * @param httpServletRequest
     *            the HTTP servlet request to be used on target page extraction.
     * 
     * @return resolved page instance for request, {@code null} if cannot be extracted
     */
    public AbstractPage resolvePage(final HttpServletRequest httpServletRequest)
    {
        // An explicit pageId parameter takes precedence. The path is only consulted when it yields
        // no page.
        AbstractPage page = getPageFromRequestPageIdParam(httpServletRequest);
        if (page == null)
        {
            // not found, try once more then
            page = getPageFromRequestPathInfo(httpServletRequest);
        }

        return page;
    }

    /**
     * Get the requested page according to the {@code pageId} parameter source from request.
     * 
     * @param servletRequest
     *            the servlet request to be used as source for requested page resolving
     * 
     * @return page identified by {@code pageId} parameter, {@code null} otherwise
     */
    protected AbstractPage getPageFromRequestPageIdParam(final HttpServletRequest servletRequest)
    {
        String pageIdParam = servletRequest.getParameter(PARAM_PAGE_ID);
        // The isNotBlank check is needed because commons-lang isNumeric accepts an empty string.
        // isNumeric also rejects signs and decimal points, so "-1" or "1.0" give null, as does a
        // digit string beyond the range of long.
        if (StringUtils.isNotBlank(pageIdParam) && StringUtils.isNumeric(pageIdParam)) {
            try {
                return pageManager.getAbstractPage(Long.parseLong(pageIdParam));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Pass page resolving through available path converters managed by Confluence attempting to find
     * matching converter as a source for requested page parameters.
     * 
     * @param httpRequest
     *            the HTTP servlet request to be used as source of requested page parameters.
     * 
     * @return page identified by requested page parameters, {@code null} otherwise
     */
    protected AbstractPage getPageFromRequestPathInfo(final HttpServletRequest httpRequest)
    {
        final String pathInfo = httpRequest.getPathInfo();
        // With no path info there is nothing for the converters to match, so they are not
        // consulted.
        if (StringUtils.isBlank(pathInfo))
        {
            return null;
        }

        // iterate over all path converters in order to find one which handles
        // the path
        for (final PathConverter pathConverter : pathConverterManager.getPathConverters())
        {
            // Converters are tried in the order the manager returns them, and the first one that
            // handles the path wins.
            if (pathConverter.handles(pathInfo))
            {
                final ConvertedPath convertedPath = pathConverter.getPath(pathInfo);

                // all "known" Confluence page converters should provide these
                // two
                final Map convertedParameters = convertedPath.getParameters();
                final String title = decodeParamValue(convertedParameters, PARAM_TITLE);
                final String spaceKey = decodeParamValue(convertedParameters, PARAM_SPACE_KEY);
                // if specified, then the page is actually a blog post
                final String postingDay = decodeParamValue(convertedParameters, PARAM_POSTING_DAY);

                // Returns after the first matching converter even when no page is found. Later
                // converters are never tried.
                return getPage(spaceKey, title, postingDay);
            }
        }
        return null;
    }

    private AbstractPage getPage(String spaceKey, String title, String postingDay)
    {
        // A title that fails page title validation, including a null one, resolves to no page
        // without querying the page manager.
        if (AbstractPage.isValidPageTitle(title))
        {
            // A posting day in the path means a blog post. Without one the lookup is for a regular
            // page.
            if (StringUtils.isNotBlank(postingDay))
            {
                // getPostingDay returns null for a posting day not in yyyy/MM/dd form, and that
                // null is passed straight to getBlogPost.
                return pageManager.getBlogPost(spaceKey, title, getPostingDay(postingDay));
            }
            else
            {
                return pageManager.getPage(spaceKey, title);
            }
        }
        return null;
    }
    
    private String decodeParamValue(final Map convertedParameters, final String paramName)
    {
        // "title" & "spaceKey" parameters should always be single-valued Strings
        final Object paramValue = convertedParameters.get(paramName);
        // Values that are not a single String, such as arrays, are treated as absent.
        final String stringValue = paramValue instanceof String ? (String) paramValue : null;
        // Decoded twice, so a doubly encoded value comes back plain. For example, "%2520" becomes
        // "%20" and then a space.
        return HtmlUtil.urlDecode(HtmlUtil.urlDecode(stringValue));
    }

    /**
     * Get posting day {@link Calendar} instance for blog post with requested specified creation date.
     * 
     * @param postingDay
     *          the blog post creation date represented in {@code yyyy/MM/dd} format 
     *          requested for blog post
     *  
     * @return posting day date represented by {@link Calendar} instance, {@code null}
     *         if specified date is not in format {@code yyyy/MM/dd}  
     */
    public Calendar getPostingDay(String postingDay)
    {
        try
        {
            Date date;
            synchronized (DATE_FORMAT)
            {
                date = DATE_FORMAT.parse(postingDay);
            }
            // The calendar uses the default time zone and locale, set to the parsed day at
            // midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }
        catch (ParseException e)
        {
            // Unparseable text yields null rather than an exception. Callers must handle a null
            // posting day.
            return null;
        }
    }

}
