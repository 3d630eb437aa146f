/*
 * Indexes an excerpt for topic pages. It prefers the result of Confluence's ExcerptHelper and
 * falls back to the page's own excerpt.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class PageExcerptExtractor extends AbstractForumExtractor {
	/**
	 * The helper is looked up from the Spring container when each extractor is built, not injected
	 * through the constructor.
	 */
	final ExcerptHelper excerptHelper = (ExcerptHelper) ContainerManager.getComponent("excerptHelper", ExcerptHelper.class);
	final ForumManager forumManager;

    public PageExcerptExtractor(ForumManager forumManager){
    	this.forumManager = forumManager;
    }

	public Collection<FieldDescriptor> extractFields(Object searchable) {
		ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
		if (searchable instanceof Page) {
			Page page = (Page) searchable;
			// Only pages that ForumManager reports as topics get an excerpt field.
			if (forumManager.isTopic(page)) {
				builder.add(addStringField("forumTopicExcerptMacroContent", getPageExcerpt(page)));
			}
		}
		return builder.build();
	}

	private String getPageExcerpt(Page page) {
		String excerpt = excerptHelper.getExcerpt(page);
		if (StringUtils.isEmpty(excerpt)) {
			// This fallback is used only when the helper returns null or an empty string.
			excerpt = page.getExcerpt();
		}
		// If no excerpt is found, the result is null, which addStringField stores as an empty
		// string.
		return StringUtils.isEmpty(excerpt) ? null : excerpt;
	}
}
