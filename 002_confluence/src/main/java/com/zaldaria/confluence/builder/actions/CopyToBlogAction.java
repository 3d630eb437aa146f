/*
 * Copies a Confluence page into a new blog post in the same space, dated for the requesting user's
 * calendar day. doCopy validates the page id, the page, and the user's edit and blog-create
 * permissions. It then derives a posting date with hackPostingDate, finds a title not already used
 * by a post on that date, saves the post and copies the page's latest attachments onto it. The
 * managers are injected through setters and are used without null checks; pathToBlog is filled
 * only on success.
 */
package com.zaldaria.confluence.builder.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.gzipfilter.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Action class that makes a copy of the given page as a blog.
 */
public class CopyToBlogAction extends ConfluenceActionSupport
{
    private static Logger log = Logger.getLogger(CopyToBlogAction.class);

    /**
     * Zero, the default when no id is supplied, is rejected by doCopy's check for values below 1.
     */
    private long pageId;
    private String pathToBlog;
    private AttachmentManager attachmentManager;
    private PageManager pageManager;
    private PermissionManager permissionManager;

    public void setPermissionManager(final PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    /**
     * Each latest-version attachment gets a fresh Attachment with the same name, size, content
     * type and comment, reset to version 1. The copy is added to destination and saved with the
     * source's data stream. An IOException is only logged, so the loop moves on to the next
     * attachment; the stream is closed after each save attempt.
     */
    private void copyAttachments(final AbstractPage source, final AbstractPage destination)
    {
        final List attachments = attachmentManager.getLatestVersionsOfAttachments(source);
        for (final Iterator iterator = attachments.iterator(); iterator.hasNext();)
        {
            final Attachment attachment = (Attachment) iterator.next();
            final Attachment attachmentCopy = new Attachment();
            attachmentCopy.setFileName(attachment.getFileName());
            attachmentCopy.setFileSize(attachment.getFileSize());
            attachmentCopy.setContentType(attachment.getContentType());
            attachmentCopy.setComment(attachment.getComment());
            attachmentCopy.setAttachmentVersion(1);
            destination.addAttachment(attachmentCopy);

            final InputStream data = attachmentManager.getAttachmentData(attachment);
            try
            {
                attachmentManager.saveAttachment(attachmentCopy, null, data);
            }
            catch (final IOException e)
            {
                log.error("failed to copy attachment from '" + source.getIdAsString() + "' to '" + destination.getIdAsString() + "': " + e.getMessage());
            }
            IOUtils.closeQuietly(data);
        }
    }

    /**
     * Attempts to calculate the posting date, taking into account user timezone and the
     * difference in date and timezone in the local calendar.
     */
    private Date hackPostingDate(final long millis)
    {
        final ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(getRemoteUser());
        
        final TimeZone userTimezone = userPreferences.getTimeZone();
        final Calendar userCalendar = Calendar.getInstance(userTimezone.getWrappedTimeZone());
        userCalendar.setTimeInMillis(millis);

        final Calendar systemCalendar = Calendar.getInstance(TimeZone.getDefault().getWrappedTimeZone());
        systemCalendar.setTimeInMillis(millis);

        // date match, just return the local date
        if (systemCalendar.get(Calendar.DAY_OF_MONTH) == userCalendar.get(Calendar.DAY_OF_MONTH))
        {
            // When both zones show the same day of month, the instant itself is returned
            // unchanged.
            return systemCalendar.getTime();
        }
        // TimeZone differences create an issue with conversions. Let's try to roll around it by
        // calculating the time difference between the two TimeZones
        final int diff = userTimezone.getWrappedTimeZone().getOffset(millis) - TimeZone.getDefault().getWrappedTimeZone().getOffset(millis);
        // Only hour and minute are cleared, so the seconds and milliseconds of millis stay in the
        // result.
        userCalendar.set(Calendar.HOUR_OF_DAY, 0);
        userCalendar.set(Calendar.MINUTE, 0);
        systemCalendar.setTimeInMillis(userCalendar.getTimeInMillis());
        if (systemCalendar.get(Calendar.DAY_OF_MONTH) != userCalendar.get(Calendar.DAY_OF_MONTH))
        {
            // shift forward by the timezone offset difference
            userCalendar.add(Calendar.MILLISECOND, Math.abs(diff));
        }
        systemCalendar.setTimeInMillis(userCalendar.getTimeInMillis());

        // Evaluated only when the JVM runs with assertions enabled; otherwise the user calendar's
        // time is returned as is.
        assert (systemCalendar.get(Calendar.DAY_OF_MONTH) == userCalendar.get(Calendar.DAY_OF_MONTH));
        return userCalendar.getTime();
    }

    public String doCopy()
    {
        // Checks run in order: id present, page found, EDIT on the page, then blog-post create
        // rights in its space. The first failure is both shown as an action error and logged.
        if (pageId < 1)
        {
            addActionError("A page id is required");
            log.warn("A page id is required");
            return ERROR;
        }
        final Page page = pageManager.getPage(pageId);
        if (page == null)
        {
            addActionError("Unable to locate page with id: " + pageId);
            log.warn("Unable to locate page with id: " + pageId);
            return ERROR;
        }
        if (!permissionManager.hasPermission(getRemoteUser(), Permission.EDIT, page))
        {
            addActionError("User does not have permission to edit page with id: " + pageId);
            log.warn("User does not have permission to edit page with id: " + pageId);
            return ERROR;
        }
        if (!permissionManager.hasCreatePermission(getRemoteUser(), page.getSpace(), BlogPost.class))
        {
            addActionError("User does not have permission to create pages in space: " + page.getSpaceKey());
            log.warn("User does not have permission to create pages in space: " + page.getSpaceKey());
            return ERROR;
        }

        // work around timezone differences between server and user when dating the post
        final Date postingDate = hackPostingDate(new Date().getTime());

        // verify we have a valid date/title for this blog post
        String title = page.getTitle();
        // A title clashes only with a post of the same title on the same posting day. A clash
        // tries "Title - 1", "Title - 2" and so on, and count ends at the first number with no
        // existing post.
        BlogPost existingPost = pageManager.getBlogPost(page.getSpaceKey(), title, BlogPost.toCalendar(postingDate));
        if (existingPost != null)
        {
            int count = 0;
            title  = title + " - ";
            while (existingPost != null)
            {
                existingPost = pageManager.getBlogPost(page.getSpaceKey(), title + String.valueOf(++count), BlogPost.toCalendar(postingDate));
            }
            title = title + String.valueOf(count);
        }

        final BlogPost newBlogPost = new BlogPost();
        newBlogPost.setSpace(page.getSpace());
        newBlogPost.setTitle(title);
        newBlogPost.setContent(page.getContent());
        newBlogPost.setCreationDate(postingDate);

        // The post is saved before attachments are copied onto it, and a failed attachment copy
        // does not undo this save.
        pageManager.saveContentEntity(newBlogPost, null);

        copyAttachments(page, newBlogPost);

        // pathToBlog stays null unless this point is reached.
        pathToBlog = newBlogPost.getUrlPath();

        return SUCCESS;
    }

    public void setAttachmentManager(final AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }

    public void setPageManager(final PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setPageId(final long pageId)
    {
        this.pageId = pageId;
    }

    public String getPathToBlog()
    {
        return pathToBlog;
    }
}
