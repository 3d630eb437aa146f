/*
 * Marks pages that ForumManager reports as forums. It indexes a forum flag, the raw title and the
 * comment count, and adds nothing for other pages.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class MainForumExtractor extends AbstractForumExtractor {

	final ForumManager forumManager;

    public MainForumExtractor(ForumManager forumManager){
    	this.forumManager = forumManager;
    }


	public Collection<FieldDescriptor> extractFields(Object searchable) {
		ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
		if (searchable instanceof Page) {
			Page page = (Page) searchable;

			if (forumManager.isForum(page)) {
				// Only forums get this field; non-forum pages simply lack it rather than storing
				// "0".
				builder.add(addStringField("forumIndexPageIsForumInt", "1"));
				builder.add(addStringField("forumIndexPageTitleNonAnalyzed", page.getTitle()));
				// The reply count is the size of getComments(), which may include replies nested
				// under other comments.
				builder.add(addIntegerField("forumIndexPageNumberOfReplies", page.getComments().size()));
			}
		}
		return builder.build();
	}
}
