/*
 * Renders a one-month calendar of a space's blog posts as HTML through the blogPostsCalendar
 * Velocity macro. execute takes the space key from the "space" parameter or from the space content
 * being rendered, then picks a date from the "date" parameter: a context keyword, @today,
 * @creation, @modified or an MMyyyy string. It loads the posts through pageManager, attaches the
 * nearest posts on either side of the month for navigation and renders the template. userAccessor
 * and formatSettingsManager must be set before execute runs, as getDateFormatter reads both.
 */
package com.zaldaria.confluence.builder.macros.blog;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.BlogPostsCalendar;
import com.atlassian.confluence.pages.actions.ViewBlogPostsByDateAction;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.util.DateUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The blogpostscalendar macro is used to render an inline calendar.
 * This calendar shows a month of blog posts within the space.
 *
 */
public class BlogCalendarMacro extends BuilderMacro
{
    private UserAccessor userAccessor;
    private FormatSettingsManager formatSettingsManager;

    public void setUserAccessor(UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }
    
    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager)
    {
        this.formatSettingsManager = formatSettingsManager;
    }
    
    public boolean isInline()
    {
        return false;
    }

    public boolean hasBody()
    {
        return false;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }
    
    /**
     * Gets the date formatter for the current user.
     */
    protected DateFormatter getDateFormatter()
    {
        // Combines the remote user's preferences with the format settings and the inherited
        // localeManager, so the calendar's dates follow that user's format.
        return userAccessor.getConfluenceUserPreferences(getRemoteUser()).getDateFormatter(formatSettingsManager, localeManager);            
    }

    /**
     * {@inheritDoc}
     */ 
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // Need space key
        String spaceKey = (String)parameters.get("space");
        
        // Try context if possible
        if (spaceKey==null && renderContext instanceof PageContext) {
            ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
            if (ceo instanceof SpaceContentEntityObject) {
                // Only space content carries a space key; for any other entity spaceKey stays null
                // and the macro renders nothing.
                spaceKey = ((SpaceContentEntityObject) ceo).getSpaceKey();
            }
        }
        
        // if no spaceKey
        if (spaceKey == null) { 
            return ""; 
        }

        String date = (String)parameters.get("date");
        Date postingDate = null;
        
        if (date == null || "@context".equalsIgnoreCase(date)) {
            // The builder context tells which kind of page is rendering; only the space blog
            // listing takes its date from the current action.
            String context = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.context");
            if ("space-blogposts".equalsIgnoreCase(context)) {
                // We are currently displaying the space blogposts page - use the page date rather than the current date as the default
                GlobalHelper helper = getGlobalHelper(renderContext);
                if (helper != null && helper.getAction() instanceof ViewBlogPostsByDateAction) {
                    ViewBlogPostsByDateAction bpAction = (ViewBlogPostsByDateAction) helper.getAction();
                    String pd = bpAction.getPostingDate();
                    // The action's posting date is read as year, month and day separated by
                    // slashes; text that does not start in that form aborts the macro with a
                    // MacroException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    try {
                        postingDate = sdf.parse(pd);
                    } catch (ParseException e) {
                        throw new MacroException("Invalid date format: " + e.getMessage());
                    }
                }
            } else if (renderContext instanceof PageContext) {
                // We're displaying a blog page - use the post date as the default instead of the current date
                ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
                if (ceo instanceof BlogPost) {
                    // Only a blog post supplies its date here; any other page leaves postingDate
                    // null so that today is used further down.
                    postingDate = ceo.getCreationDate();
                }
            }
        } else if ("@today".equalsIgnoreCase(date)) {
            postingDate = new Date();
        } else if ("@creation".equalsIgnoreCase(date)) {
            if (renderContext instanceof PageContext) {
                ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
                // Unlike the default branch, @creation takes the creation date of any entity, not
                // just a blog post.
                postingDate = ceo.getCreationDate();
            }
        } else if ("@modified".equalsIgnoreCase(date)) {
            if (renderContext instanceof PageContext) {
                ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
                postingDate = ceo.getLastModificationDate();
            }
        } else {
            // A two-digit month followed by a four-digit year, which parses to the first day of
            // that month. Since SimpleDateFormat is lenient by default, a month of 13 rolls over
            // into January of the following year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMyyyy");
            try {
                postingDate = sdf.parse(date);
            } catch (ParseException e) {
                throw new MacroException("Invalid date format, use MMyyyy instead: " + e.getMessage());
            }
        }
        
        // Default to today
        if (date == null && postingDate == null) {
            // Today is the fallback only when no date parameter was given; an explicit keyword
            // that finds no date leaves postingDate null.
            postingDate = new Date();
        }
        
        // Nothing to do
        if (postingDate == null) {
            // Reached when @context found no blogposts action date, or when @creation or @modified
            // ran outside a page context.
            return "";
        }
        
        // Calendar for the posting date
        Calendar postingDay = Calendar.getInstance();
        postingDay.setTime(postingDate);
        
        // The calendar receives the posting date, the posts fetched for it, the space key and the
        // user's date formatter.
        BlogPostsCalendar calendar = new BlogPostsCalendar(postingDay.getTime(), pageManager.getBlogPosts(spaceKey, postingDay, 2), spaceKey, getDateFormatter());
        calendar.setFirstPostInNextMonth(getFirstPostInNextMonth(postingDay, spaceKey));
        calendar.setLastPostInPreviousMonth(getLastPostInPreviousMonth(postingDay, spaceKey));
        
        Map velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("calendar", calendar);

        return VelocityUtils.getRenderedContent("#blogPostsCalendar($calendar)", velocityContext);
    }

    private BlogPost getFirstPostInNextMonth(Calendar postingDate, String spaceKey)
    {
        // Cloned so that the shared postingDay is not moved, since the next helper reads the same
        // instance.
        Calendar postDate = (Calendar) postingDate.clone();
        // Searching from the last moment of the posting month lets the link point at a post beyond
        // this month.
        DateUtils.toEndOfPeriod(postDate, Calendar.MONTH); // move to the end of this month
        return pageManager.findNextBlogPost(spaceKey, postDate.getTime());
    }

    private BlogPost getLastPostInPreviousMonth(Calendar postingDate, String spaceKey)
    {
        // Cloned for the same reason as above, leaving postingDay untouched.
        Calendar postDate = (Calendar) postingDate.clone();
        // Searching back from the first moment of the month lets the link point at a post before
        // this month.
        DateUtils.toStartOfPeriod(postDate, Calendar.MONTH); // move to the start of this month
        return pageManager.findPreviousBlogPost(spaceKey, postDate.getTime());
    }

}
