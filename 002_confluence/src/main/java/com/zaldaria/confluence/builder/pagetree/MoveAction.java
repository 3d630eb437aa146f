/*
 * Moves a page with its descendants under a new parent page or to the top level of a space, and
 * reports the outcome as JSON. execute passes the pageId and parentId set through the setters to
 * setPageParent. That method checks edit permission on the page and create permission in the
 * target space, and renames clashing titles when the space changes. It then moves the hierarchy
 * through the space manager, flushes the Hibernate session and reindexes the pages the move
 * reported.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.atlassian.bonnie.Indexer;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.FlushMode;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate.SessionFactoryUtils;

public class MoveAction extends BuilderJsonAction {
	
	private PageManager pageManager;
    
	private SpaceManager spaceManager;
    
	private SessionFactory sessionFactory;
    
	private Indexer indexer;
    
	private String pageId;
    
	private String parentId;
	
	public String execute() throws Exception {
		// The response echoes both ids as received; every false from setPageParent becomes the
		// same error message.
		if (setPageParent(pageId, parentId)) {
			return success(ImmutableMap.of(
					"pageId", pageId,
					"parentId", parentId
			));
		} else {
			return error("Failed to move page");
		}
	}
    
	public boolean setPageParent(final String id, final String parentId) {
		Page newParentPage = null;
		Page page = null;
		Space newSpace = null;
		try {
			// A non-numeric id leaves page null.
			long pageid = Long.valueOf(id).longValue();
			page = (Page) pageManager.getById(pageid);
		} catch (NumberFormatException nfe) {
			
		}
		final User user = AuthenticatedUserThreadLocal.getUser();
		if (!permissionManager.hasPermission(user, Permission.EDIT, page)) {
			return false;
		}
		try {
			// A numeric parentId names the new parent page, whose space becomes the target; any
			// other text is read as a space key for a top-level move with newParentPage null, and
			// "@DASHBOARD@" leaves newSpace null so the move fails.
			long pageid = Long.valueOf(parentId).longValue();
			newParentPage = (Page) pageManager.getById(pageid);
			if (newParentPage != null) {
				newSpace = spaceManager.getSpace(newParentPage.getSpaceKey());
			}
		} catch (NumberFormatException nfe) {
			if (!"@DASHBOARD@".equalsIgnoreCase(parentId)) {
				newSpace = spaceManager.getSpace(parentId);
			}
		}
		if (page == null || newSpace == null) {
			return false;
		}
		if (!permissionManager.hasCreatePermission(user, newSpace, Page.class)) {
			return false;
		}
		// Titles are only checked when the page changes space.
		if (!newSpace.equals(page.getSpace())) {
			// rename moved pages whose titles already exist in the target space
			final List descendants = page.getDescendents();
			// The page itself joins its descendants so that its title is checked too.
			descendants.add(page);
			Iterator iterator = descendants.iterator();
			while (iterator.hasNext()) {
				final Page movedPage = (Page) iterator.next();
				final Page existingPage = pageManager.getPage(newSpace.getKey(), movedPage.getTitle());
				if (existingPage != null) {
					Page original;
					try {
						// The clone keeps the state before the rename and is passed as the
						// original to saveContentEntity; if cloning is unsupported, the remaining
						// pages go unchecked.
						original = (Page) movedPage.clone();
					} catch (CloneNotSupportedException cnse) {
						break;
					}
					int count = 0;
					// Finds the first free suffix: with "Plan" and "Plan (1)" taken, count stops
					// at 2 and the page becomes "Plan (2)".
					while (pageManager.getPage(newSpace.getKey(), movedPage.getTitle() + " (" + String.valueOf(++count) + ")") != null) {
					}
					movedPage.setTitle(movedPage.getTitle() + " (" + String.valueOf(count) + ")");
					pageManager.saveContentEntity(movedPage, original, new DefaultSaveContext());
				}
			}
		}
		final List pagesToIndex = new ArrayList();
		// moveHierarchy fills pagesToIndex, and those pages are indexed only after the flush
		// succeeds.
		spaceManager.moveHierarchy(page, newParentPage, newSpace, getRemoteUser(), true, pagesToIndex);
		try {
			final Session session = SessionFactoryUtils.getSession(sessionFactory, false);
			// Pending changes are written before indexing; if the flush fails, false is returned
			// and nothing is indexed.
			session.setFlushMode(FlushMode.AUTO);
			session.flush();
		} catch (HibernateException he) {
			log.error("Error flushing updates made on move hierarchy.", he);
			return false;
		}
		Iterator iterator = pagesToIndex.iterator();
		while (iterator.hasNext()) {
			final Page pageToIndex = (Page) iterator.next();
			indexer.index(pageToIndex);
		}
		return true;
	}
    
	public void setPageId(final String pageId) {
		this.pageId = pageId;
	}
    
	public void setParentId(final String parentId) {
		this.parentId = parentId;
	}
    
	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
    
	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}
    
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
    
	/**
	 * The qualifier selects the bean named indexer.
	 */
	public void setIndexer(@Qualifier("indexer") Indexer indexer) {
		this.indexer = indexer;
	}
}
