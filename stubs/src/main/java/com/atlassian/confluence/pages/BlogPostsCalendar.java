// Stand-in for the host: the blog posts of a month, for drawing them as a calendar.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.DateFormatter;

import java.util.Date;
import java.util.List;

public class BlogPostsCalendar {
    private final Date date;
    private final List<BlogPost> posts;
    private final String spaceKey;
    private final DateFormatter dateFormatter;
    private BlogPost firstPostInNextMonth;
    private BlogPost lastPostInPreviousMonth;

    public BlogPostsCalendar(Date date, List<BlogPost> posts, String spaceKey, DateFormatter dateFormatter) {
        this.date = date;
        this.posts = posts;
        this.spaceKey = spaceKey;
        this.dateFormatter = dateFormatter;
    }

    public Date getDate() { return date; }

    public List<BlogPost> getPosts() { return posts; }

    public String getSpaceKey() { return spaceKey; }

    public DateFormatter getDateFormatter() { return dateFormatter; }

    public BlogPost getFirstPostInNextMonth() { return firstPostInNextMonth; }

    public void setFirstPostInNextMonth(BlogPost post) { this.firstPostInNextMonth = post; }

    public BlogPost getLastPostInPreviousMonth() { return lastPostInPreviousMonth; }

    public void setLastPostInPreviousMonth(BlogPost post) { this.lastPostInPreviousMonth = post; }
}
