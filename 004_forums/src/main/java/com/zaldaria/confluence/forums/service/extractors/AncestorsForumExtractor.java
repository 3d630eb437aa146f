/*
 * Indexes where a page sits in the page tree. The parent id is one field, and each ancestor id is
 * a value of a repeated field with a single name.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AncestorsForumExtractor extends AbstractForumExtractor {
	public Collection<FieldDescriptor> extractFields(Object searchable) {
		ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
		if (searchable instanceof Page) {
			Page page = (Page) searchable;
			// A page without a parent gives null, which is stored as an empty parent id.
			String parentId = getParentId(page);
			Set<String> ancestors = getAncestorsIds(page);
			builder.add(addStringField("forumIndexPageParentId", parentId));
			// Each ancestor adds a separate value under "forumIndexPageAncestorIds"; a page with
			// no ancestors adds none.
			ancestors.forEach(ancestor -> builder.add(addStringField("forumIndexPageAncestorIds", ancestor)));
		}
		return builder.build();
	}

	private String getParentId(Page page) {
		return page.getParent() != null ? page.getParent().getIdAsString() : null;
	}

	private Set<String> getAncestorsIds(Page page) {
		// The set removes repeated ids, and its HashSet order decides the order the values are
		// added.
		Set<String> ids = new HashSet<>(page.getAncestors().size());
		for (Page ancestor : page.getAncestors()) {
			ids.add(ancestor.getIdAsString());
		}
		return ids;
	}
}
