// Stand-in for the host: the blog posts of a month, for drawing them as a calendar.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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

    /** The month's weeks, Sunday first, each seven day numbers with 0 where the day is in another month. */
    public List<List<Integer>> getWeeks() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        List<List<Integer>> weeks = new ArrayList<>();
        List<Integer> week = new ArrayList<>();
        for (int i = Calendar.SUNDAY; i < c.get(Calendar.DAY_OF_WEEK); i++) week.add(0);
        for (int day = 1; day <= c.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            week.add(day);
            if (week.size() == 7) {
                weeks.add(week);
                week = new ArrayList<>();
            }
        }
        if (!week.isEmpty()) {
            while (week.size() < 7) week.add(0);
            weeks.add(week);
        }
        return weeks;
    }

    /** The month's posts of one day. */
    public List<BlogPost> getPostsOn(int day) {
        Calendar c = Calendar.getInstance();
        return posts.stream().filter(p -> {
            c.setTime(p.getCreationDate());
            return c.get(Calendar.DAY_OF_MONTH) == day;
        }).collect(Collectors.toList());
    }
}
