/*
 * Reads and writes a page's sort id as a text content property. It also lists a page's child pages
 * or a space's top-level pages, filtered to what the current thread's user may view, in one of
 * three orders. The single instance is created lazily and its managers are filled by container
 * autowiring, so callers reach it through getInstance.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SortedPageManager {

	/**
	 * The key is the fully qualified class name plus ".sortId", so moving or renaming the class
	 * changes where sort ids are looked up.
	 */
	private static final String SORT_ID = SortedPageManager.class.getName() + ".sortId";
	
	private ContentPropertyManager contentPropertyManager;
	private PermissionManager permissionManager;
	private PageManager pageManager;

	/**
	 * Returns null for any entity that is neither a page nor a space description.
	 */
	public List getChildren(ContentEntityObject ceo) {			
		User user = AuthenticatedUserThreadLocal.getUser();			
		if (ceo instanceof Page) {				
			return this.permissionManager.getPermittedEntities(user, Permission.VIEW, ((Page)ceo).getChildren());			
		} else if (ceo instanceof SpaceDescription) {				
			return this.permissionManager.getPermittedEntities(user, Permission.VIEW, this.pageManager.getTopLevelPages(((SpaceDescription) ceo).getSpace()));			
		}
		return null;
	}
	
	public List getNaturalSortedChildren(ContentEntityObject ceo) {
		List children = getChildren(ceo);
		Collections.sort(children,new NaturalPageComparator());
		return children;
	}
	
	public List getSortedChildren(ContentEntityObject ceo) {
		// Collections.sort is stable, so pages that SortedPageComparator ties keep the natural
		// order from the first sort.
		List children = getNaturalSortedChildren(ceo);
		Collections.sort(children, new SortedPageComparator());
		return children;
	}
	
	/**
	 * Returns true as soon as any visible child has a sort id; every child is cast to Page.
	 */
	public boolean hasSortedChildren(Page page) {
		List children = getChildren(page);
		Iterator childIterator = children.iterator();
		while(childIterator.hasNext()) {
			Page child = (Page)childIterator.next();
			if(getSortId(child) != null) {
				return true;
			}
		}
		return false;
	}
	
	public String getSortId(Page page) {
		return contentPropertyManager.getTextProperty(page, SORT_ID);
	}
	
	public void setSortId(Page page, String sortId) {
		contentPropertyManager.setTextProperty(page, SORT_ID, sortId);
	}

	public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
		this.contentPropertyManager = contentPropertyManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
	
	/* Singleton */
	
	private SortedPageManager() {
	}
	
	private static SortedPageManager sortedPageManager;
	
	/**
	 * Synchronized so that concurrent first calls create and autowire just one instance.
	 */
	public static synchronized SortedPageManager getInstance() {
		if(sortedPageManager == null) {
			sortedPageManager = new SortedPageManager();
			ContainerManager.autowireComponent(sortedPageManager); 
		}
		return sortedPageManager;
	}
	
}
