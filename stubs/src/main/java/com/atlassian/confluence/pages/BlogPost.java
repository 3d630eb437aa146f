// Stand-in for the host: a blog post.
package com.atlassian.confluence.pages;

import java.util.Calendar;
import java.util.Date;

public class BlogPost extends AbstractPage {
    public static final String CONTENT_TYPE = "blogpost";

    public String getType() { return CONTENT_TYPE; }

    /** The date as a calendar, for finding a post by its posting day. */
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
