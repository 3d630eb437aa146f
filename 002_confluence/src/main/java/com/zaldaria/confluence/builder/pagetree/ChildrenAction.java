/*
 * Builds a JSON list of the children of one node in a navigation tree, where the node is a numeric
 * page id, a space key, the "@DASHBOARD@" marker or an "@news" archive key. execute hands the
 * fields set through the setters to getChildren. getChildren first collects the entities the
 * current user may view, then optionally sorts and reverses them. It then turns each Page,
 * BlogPost or Space into a PageData entry, while the PageData entries built for archive levels
 * pass through unchanged. The managers are injected by setters and must be set before execute
 * runs.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.pagetree.model.PageData;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Qualifier;

public class ChildrenAction extends BuilderJsonAction {
    
	/**
	 * Applied by getChildren when sort is "creation"; one instance is shared by all requests.
	 */
	private static final Comparator<Page> CREATION_COMPARATOR = new SafeCreationDateComparator();
    
	/**
	 * Applied by getChildren when sort is "modified".
	 */
	private static final Comparator<Page> MODIFIED_COMPARATOR = new SafeLastModificationDateComparator();
    
	private PageManager pageManager;
    
	private ContentEntityManager contentEntityManager;
    
	private SpaceManager spaceManager;
    
	/**
	 * Node key sent by the client; getChildren decides by its form which kind of node it names.
	 */
	private String page;
    
	/**
	 * When false, every edit, create and administer flag in the output is false and the permission
	 * manager is not asked.
	 */
	private boolean permissions;
    
	/**
	 * Only "modified" or "creation", in any letter case, change the order; any other value,
	 * including null, keeps the order the managers returned.
	 */
	private String sort;
    
	/**
	 * Applied after sorting, so without a sort it reverses the managers' order.
	 */
	private boolean reverse;
	
	public String execute() throws Exception {
		// The primitive fields are boxed here, so the Boolean parameters are never null inside
		// getChildren; a null list is passed on to success unchanged.
		return success(getChildren(page, permissions, sort, reverse));
	}
    
	
	/**
	 * Load pages based on passed values... 
	 * 
	 *  pageId = @DASHBOARD@ for dashboard (all spaces)
	 * 	pageId = space key for space (top level)
	 * 	pageId = @news... for the blog post archive of a space
	 * 	a numeric pageId is treated as a page id
	 * 
	 */
	private List getChildren(final String pageID, final Boolean permissions, final String sort, final Boolean reverse) {
		// The literal text "null" is handled like a missing id and gives the same null result as a
		// node without visible children.
		if (pageID == null || "null".equalsIgnoreCase(pageID)) {
			return null;
		}
		
		final boolean checkPermissions = Boolean.TRUE.equals(permissions);
		final User user = AuthenticatedUserThreadLocal.getUser();
		 // Stays null when the key resolves to nothing, such as an unknown page id or space key,
		 // and that leads to a null result below.
		 List permittedEntities = null;
		// Id of the space's home page, matched later to give that page the type "homepage"; stays
		// -1 when there is no space or home page.
		long homeId = -1;
		try {
			/**
			 * input parameter is a number - pass on to contentEntityManager
			 */
			long pageid = Long.valueOf(pageID).longValue();
			// Only a Page root yields children; any other content with this id leaves
			// permittedEntities null.
			final Object root = contentEntityManager.getById(pageid);
			if (root instanceof Page) {
				// Children come back already filtered to those the user may view.
				permittedEntities = getSortedChildren((Page) root);
				final Space space = ((Page) root).getSpace();
				if (space != null) {
					final Page homepage = space.getHomePage();
					if (homepage != null) {
						homeId = homepage.getId();
					}
				}
			}
		} catch (NumberFormatException e) {
			/**
			 * input parameter is not a number - check for a predefined value
			 */
			if ("@DASHBOARD@".equalsIgnoreCase(pageID)) {
				/**
				 * if dashboard view, display all _spaces_ the user can view!
				 */
				permittedEntities = permissionManager.getPermittedEntities(user, Permission.VIEW, spaceManager.getAllSpaces());
				// Spaces are ordered by name first; a requested sort below is applied afterwards.
				Collections.sort(permittedEntities, new SpaceNameComparator());
			} else if (pageID.indexOf("@news") > -1) {
				
				/**
				 * (1) @news-SPACEKEY
				 * (2) @newsY-SPACEKEY-YYYY
				 * (3) @newsM-SPACEKEY-YYYY-MM
				 * (4) @newsD-SPACEKEY-YYYY-MM-DD
				 */
				permittedEntities = new ArrayList();
				// Splitting on "-" puts the level marker in params[0], the space key in params[1]
				// and the year, month and day in params[2] to params[4], so the space key itself
				// must not contain "-".
				final String[] params = pageID.split("-");
				final Space space = spaceManager.getSpace(params[1]);
				// Every archive level loads all viewable posts of the space and filters them in
				// memory by last modification date, not creation date.
				final List blogposts = permissionManager.getPermittedEntities(user, Permission.VIEW, pageManager.getBlogPosts(space, true));
				// One Calendar in the default time zone is reused, and each setTime replaces the
				// fields of the previous post.
				final Calendar calendar = Calendar.getInstance();
				
				/**
				 * (1) NAMESPACE is news, show the (existing) years
				 */
				if ("@news".equalsIgnoreCase(params[0])) {
					// Used as a set of distinct years with empty values; HashMap defines no
					// iteration order, so the year nodes are not sorted here.
					final HashMap years = new HashMap();
					Iterator blogppostIterator = blogposts.iterator();
					while (blogppostIterator.hasNext()) {
						BlogPost blogPost = (BlogPost) blogppostIterator.next();
						Date date = blogPost.getLastModificationDate();
						calendar.setTime(date);
						years.put(String.valueOf(calendar.get(Calendar.YEAR)), "");
					}
					// @newsY-SPACEKEY-YYYY
					Iterator yearsIterator = years.keySet().iterator();
					while (yearsIterator.hasNext()) {
						String year = (String) yearsIterator.next();
						// A node id such as "@newsY-KEY-" plus the year leads to the @newsY branch
						// on the next request; the link goes to the space's recent blog posts
						// page.
						permittedEntities.add(new PageData("@newsY-" + space.getKey() + "-" + year, pageID, year, true, "blogpost", "News for " + year, getBootstrapManager().getWebAppContextPath() + "/pages/viewrecentblogposts.action?key="+ space.getKey(), false, false, false));
					}
				/**
				 * (2) NAMESPACE is newsY, show the (existing) months in correct order
				 */
				} else if ("@newsY".equalsIgnoreCase(params[0])) {
					SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
					// Pattern MMMMM yields the full month name in the default locale; the name
					// only labels the node, and the TreeMap key stays the month number.
					sdf.applyPattern("MMMMM");
					TreeMap months = new TreeMap();
					String year = params[2];
					int yearNum = Integer.valueOf(year).intValue();
					Iterator blogppostIterator = blogposts.iterator();
					while (blogppostIterator.hasNext()) {
						BlogPost blogPost = (BlogPost) blogppostIterator.next();
						Date date = blogPost.getLastModificationDate();
						calendar.setTime(date);
						if (calendar.get(Calendar.YEAR) == yearNum) {
							calendar.setTime(date);
							// Calendar.MONTH counts from zero, so March gives 2, then "3", then
							// "03"; padding keeps the TreeMap's string order equal to numeric
							// order, where "10" would otherwise come before "9".
							String monthNum = String.valueOf(1 + calendar.get(Calendar.MONTH));
							if (monthNum.length() < 2) {
								monthNum = "0" + monthNum;
							}
							String monthName = monthNum;
							// If formatting throws ClassCastException, the padded number stays as
							// the label.
							try {
								monthName = sdf.format(date);
							} catch (ClassCastException cce) {
								
							}
							// Posts from the same month overwrite one entry, leaving one node per
							// month.
							months.put(monthNum, monthName);
						}
					}
					// @newsM-SPACEKEY-YYYY-MM
					Iterator monthsIterator = months.keySet().iterator();
					while (monthsIterator.hasNext()) {
						String month = (String) monthsIterator.next();
						// For March the id ends in "-03" and the link ends in
						// "/display/KEY/YYYY/03".
						permittedEntities.add(new PageData("@newsM-" + space.getKey() + "-" + year + "-" + month, pageID, (String) months.get(month), true, "blogpost", "News for " + months.get(month) + " " + year, getBootstrapManager().getWebAppContextPath() + "/display/" + space.getKey() + "/" + year + "/" + month, false, false, false));
					}
				/**
				 * (3) NAMESPACE is newsM, show the (existing) days of the month in correct order
				 */
				} else if ("@newsM".equalsIgnoreCase(params[0])) {
					SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
					sdf.applyPattern("dd");
					TreeMap days = new TreeMap();
					String year = params[2];
					int yearNum = Integer.valueOf(year).intValue();
					String month = params[3];
					// The two-digit month is turned back into Calendar's zero-based value: "03"
					// becomes 2.
					int monthNum = Integer.valueOf(month).intValue() - 1;
					Iterator blogppostIterator = blogposts.iterator();
					while (blogppostIterator.hasNext()) {
						BlogPost blogPost = (BlogPost) blogppostIterator.next();
						Date date = blogPost.getLastModificationDate();
						calendar.setTime(date);
						if (calendar.get(Calendar.YEAR) == yearNum && calendar.get(Calendar.MONTH) == monthNum) {
							calendar.setTime(date);
							// Days are padded like months, so "05" sorts before "12" in the
							// TreeMap.
							String day = String.valueOf(calendar.get(Calendar.DATE));
							if (day.length() < 2) {
								day = "0" + day;
							}
							days.put(day, "");
						}
					}
					// @newsD-SPACEKEY-YYYY-MM-DD
					Iterator daysIterator = days.keySet().iterator();
					while (daysIterator.hasNext()) {
						String day = (String) daysIterator.next();
						// The title reads day/month/year, for example "News for 05/03/YYYY".
						permittedEntities.add(new PageData("@newsD-" + space.getKey() + "-" + year + "-" + month + "-" + day, pageID, day, true, "blogpost", "News for " + day + "/" + month + "/" + year, getBootstrapManager().getWebAppContextPath() + "/display/" + space.getKey() + "/" + year + "/" + month + "/" + day + "/", false, false, false));
					}
				/**
				 * (4) NAMESPACE is newsD, show the articles for the day
				 */
				} else if ("@newsD".equalsIgnoreCase(params[0])) {
					String year = params[2];
					int yearNum = Integer.valueOf(year).intValue();
					String month = params[3];
					int monthNum = Integer.valueOf(month).intValue() - 1;
					String day = params[4];
					int dayNum = Integer.valueOf(day).intValue();
					Iterator blogppostIterator = blogposts.iterator();
					while (blogppostIterator.hasNext()) {
						BlogPost blogPost = (BlogPost) blogppostIterator.next();
						Date date = blogPost.getLastModificationDate();
						calendar.setTime(date);
						// Only this level adds the BlogPost objects themselves; the loop below
						// turns them into PageData.
						if (calendar.get(Calendar.YEAR) == yearNum && calendar.get(Calendar.MONTH) == monthNum && calendar.get(Calendar.DATE) == dayNum) {
							permittedEntities.add(blogPost);
						}
					}
				}
			} else {
				// Any other text is taken as a space key; an unknown key leaves permittedEntities
				// null.
				final Space space = spaceManager.getSpace(pageID);
				if (space != null) {
					permittedEntities = permissionManager.getPermittedEntities(user, Permission.VIEW, pageManager.getTopLevelPages(space));
					// A News node is appended after the viewable top-level pages and is the way
					// into the @news archive levels.
					if (pageManager.spaceHasBlogPosts(space.getKey())) {
						permittedEntities.add(new PageData("@news-" + space.getKey(), pageID, "News", true, "blogpost", "News", getBootstrapManager().getWebAppContextPath() + "/pages/viewrecentblogposts.action?key="+ space.getKey(), false, false, false));
					}
					if (space.getHomePage() != null) {
						homeId = space.getHomePage().getId();
					}
				}
			}
		}
		
		// An empty result is reported as null rather than as an empty list.
		if (permittedEntities == null || permittedEntities.size() == 0) {
			return null;
		}
		
		if ("modified".equalsIgnoreCase(sort)) {
			Collections.sort(permittedEntities, MODIFIED_COMPARATOR);
		} else if ("creation".equalsIgnoreCase(sort)) {
			Collections.sort(permittedEntities, CREATION_COMPARATOR);			
		}
		
		if (Boolean.TRUE.equals(reverse)) {
			Collections.reverse(permittedEntities);
		}
		
		// Entries of any type other than the four checked are dropped.
		ArrayList children = new ArrayList();
		Iterator iterator = permittedEntities.iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			
			if (o instanceof Page) {
				final Page page = (Page) o;
				/**
				 * Check to see if the page is the homepage
				 */
				String pageType = "page";
				// Compared by id, so the home page is marked even when reached through a page id.
				if (page.getId() == homeId) {
					pageType = "homepage";
				}
				// The last three arguments are two permission flags and false; when
				// checkPermissions is false, the && returns early and no permission is looked up.
				children.add(new PageData(
						page.getIdAsString(), 
						pageID, 
						page.getTitle(), 
						page.hasChildren(),
						pageType, 
						"Modified by '" + page.getLastModifierName() + "' on " + page.getLastModificationDate(),
						getBootstrapManager().getWebAppContextPath() + page.getUrlPath(),
						checkPermissions && permissionManager.hasPermission(user, Permission.EDIT, page),
						checkPermissions && permissionManager.hasCreatePermission(user, page.getSpace(), Page.class),
						false)
				);

			} else if (o instanceof BlogPost) {
				final BlogPost blogpost = (BlogPost) o;
				String blogpostType = "blogpost";
				// Blog posts are leaves: the children flag is false and only edit permission is
				// looked up.
				children.add(new PageData(
						blogpost.getIdAsString(),
						pageID,
						blogpost.getTitle(),
						false,
						blogpostType,
						"Modified by '" + blogpost.getLastModifierName() + "' on " + blogpost.getLastModificationDate(),
						getBootstrapManager().getWebAppContextPath() + blogpost.getUrlPath(),
						checkPermissions && permissionManager.hasPermission(user, Permission.EDIT, blogpost),
						false,
						false)
				);

			} else if (o instanceof Space) {
				final Space space = (Space) o;
				SpaceDescription spaceDescription = space.getDescription();
				// A space can be expanded when findPageTotal reports at least one page; its
				// description supplies the modifier and date text.
				children.add(new PageData(
						space.getKey(), 
						pageID, 
						space.getName(),
						spaceManager.findPageTotal(space) > 0 ? true : false,
						"space", 
						"Modified by '" + spaceDescription.getLastModifierName() + "' on " + spaceDescription.getLastModificationDate(), 
						getBootstrapManager().getWebAppContextPath() + "/display/" + space.getKey(),
						checkPermissions && permissionManager.hasPermission(user, Permission.EDIT, space),
						checkPermissions && permissionManager.hasCreatePermission(user, space, Page.class),
						checkPermissions && permissionManager.hasPermission(user, Permission.ADMINISTER, space))
				);
				
			} else if (o instanceof PageData) {
				// Archive nodes are already PageData and are added as they are.
				children.add(o);
				
			}
		}
		
		return children;

	}
    
	/**
	 * Returns the viewable children of a page in the order the page's getSortedChildren gives, or
	 * the viewable top-level pages of a SpaceDescription's space; any other content, or null,
	 * yields null.
	 */
	private List getSortedChildren(final ContentEntityObject ceo) {
		final User user = AuthenticatedUserThreadLocal.getUser();
		if (ceo instanceof Page) {
			return permissionManager.getPermittedEntities(user, Permission.VIEW, ((Page) ceo).getSortedChildren());
		} else if (ceo instanceof SpaceDescription) {
			return permissionManager.getPermittedEntities(user, Permission.VIEW, pageManager.getTopLevelPages(((SpaceDescription)ceo).getSpace()));
		}
		return null;
	}
    
	public void setPage(final String page) {
		this.page = page;
	}
    
	public void setPermissions(final boolean permissions) {
		this.permissions = permissions;
	}
    
	public void setSort(final String sort) {
		this.sort = sort;
	}
    
	public void setReverse(final boolean reverse) {
		this.reverse = reverse;
	}
    
	public void setPageManager(final PageManager pageManager) {
		this.pageManager = pageManager;
	}
    
	/**
	 * The qualifier selects the bean named contentEntityManager.
	 */
	public void setContentEntityManager(@Qualifier("contentEntityManager") final ContentEntityManager contentEntityManager) {
		this.contentEntityManager = contentEntityManager;
	}
    
	public void setSpaceManager(final SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}
}
