/*
 * Decides whether a macro body applies by testing an ordered chain of conditions from the macro
 * parameters against the render context, the resolved page, its space, the user and the HTTP
 * request. checkContext does the work: it reads builder data (mode, context, decorator, action)
 * through BuilderUtils, resolves a space key and a target entity, stores both in the render
 * context, and then runs each requested check only while the running result is still true, so the
 * first failure settles the answer. Private helpers test labels, titles, metadata and
 * restrictions, and walk up page parents when recursion is requested. getCalendarFromString turns
 * a relative age into a cutoff date. The setters supply the SubRenderer used by wikiRender and the
 * ContentPropertyManager used by the metadata check, and both must be set before those paths run.
 */
package com.zaldaria.confluence.builder.macros;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.PageContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class ContextCheckMacro extends PermissionMacro
{
	/**
	 * Used only to log failed address lookups during the ip check.
	 */
	private Logger log = Logger.getLogger(ContextCheckMacro.class);
	/**
	 * Marker stored as the expected value of a metadata key given without ":value"; hasMetadata
	 * treats it as "any non-empty value matches".
	 */
	private final String NULL_VALUE = "%%NULL_VALUE%%";
	/**
	 * Used by wikiRender and assigned through setSubRenderer; it stays null until that setter is
	 * called.
	 */
	protected SubRenderer subRenderer;
	/**
	 * Source of the text properties read by hasMetadata; it stays null until
	 * setContentPropertyManager is called.
	 */
	private ContentPropertyManager contentPropertyManager;
	
    public boolean isInline() 
    {
        return false;
    }
    
    public boolean hasBody()
    {
    	return true;
    }
    
    /**
     * The body is left as raw wiki text so that it can be rendered later through wikiRender.
     */
    public RenderMode getBodyRenderMode()
    {
    	return RenderMode.NO_RENDER;
    }
    
    /**
     * Returns true when any requested name equals (case-sensitively, via List.contains) a non-team
     * label on ceo. If nothing matches, recurse is set and ceo is a Page, it repeats the test on
     * the parent. For example, labels {"a","b"} on a page labelled only "b" gives true.
     */
    private boolean hasLabel(ContentEntityObject ceo, String[] labels, boolean recurse)
    {
    	boolean valid = false;
        if (ceo != null)
        {
        	List contentLabels = ceo.getLabels();
        	List labelNames = new ArrayList();
        	
        	Iterator iterator = contentLabels.iterator();
    		while (iterator.hasNext()) 
    		{
    			Label l = (Label)iterator.next();
    			// Team labels are left out here; the teamlabel parameter checks them separately
    			// against the space.
    			if (!l.isTeamLabel())
    				labelNames.add(l.getName());
    		}
    		
			for (int i=0; i<labels.length; i++)
			{
				if (labelNames.contains(labels[i]))
				{
					valid = true;
					break;
				}
			}
        }
        
        // The walk ends when getParent returns null, because a null ceo yields false and null is
        // not a Page.
        if (!valid && recurse && ceo instanceof Page)
        {
        	return hasLabel(((Page)ceo).getParent(), labels, recurse);
        }
        else
        	return valid;
    }
    
    private boolean hasTitle(ContentEntityObject ceo, String[] titles, boolean recurse, String spacehomepage)
    {
    	boolean valid = false;
        if (ceo != null)
        {
        	String pageTitle = ceo.getTitle();
        	if (pageTitle != null)
        	{			
    			for (int i=0; i<titles.length; i++)
    			{
    				// Example: titles {"@home"} with spacehomepage "Home" match a page titled
    				// "home". A null spacehomepage never matches, because equalsIgnoreCase(null)
    				// is false.
    				if (pageTitle.equalsIgnoreCase(titles[i]) || ("@home".equalsIgnoreCase(titles[i]) && pageTitle.equalsIgnoreCase(spacehomepage)))
    				{
    					valid = true;
    					break;
    				}
    			}
        	}
        }
        
        if (!valid && recurse && ceo instanceof Page)
        {
        	return hasTitle(((Page)ceo).getParent(), titles, recurse, spacehomepage);
        }
        else
        	return valid;
    }

    /**
     * Keys are combined with OR: one key whose stored value passes is enough. Each key is read
     * first as property "metadata.<key>" and then as the bare key.
     */
    private boolean hasMetadata(ContentEntityObject ceo, HashMap metadatas, boolean recurse)
    {
    	boolean valid = false;
        if (ceo != null)
        {
        	Iterator iterator = metadatas.entrySet().iterator();
        	while (iterator.hasNext())
        	{		
        		Map.Entry entry = (Map.Entry) iterator.next();
        		
        		String mValue = contentPropertyManager.getTextProperty(ceo, "metadata."+entry.getKey());
        		
        		// The bare key is consulted only when the prefixed property is absent.
        		if (mValue == null)
        			mValue = contentPropertyManager.getTextProperty(ceo, (String)entry.getKey());
        		
                // An empty stored value never matches, even when the expected value is NULL_VALUE.
                if (mValue != null && mValue.length() > 0 && (NULL_VALUE.equalsIgnoreCase((String)entry.getValue()) || mValue.equalsIgnoreCase((String)entry.getValue())))
                {
                	valid = true;
                	break;
                }
            }
        }
        
        if (!valid && recurse && ceo instanceof Page)
        {
        	return hasMetadata(((Page)ceo).getParent(), metadatas, recurse);
        }
        else
        	return valid;
    }
	
	/**
	 * True when the entity carries a ContentPermission of the given type. With recurse set, page
	 * parents are tested until one has the permission or the parent is null.
	 */
	private boolean hasRestriction(String type, ContentEntityObject entity, boolean recurse) 
	{
		boolean valid = false;
        if (entity != null)
        {
        	ContentPermission permission = entity.getContentPermission(type);
    		if (permission != null)
    			valid = true;	
    		
    		if (!valid && recurse && entity instanceof Page)
    		{
    			valid = hasRestriction(type, ((Page)entity).getParent(), recurse);
    		}
        }
        return valid;
	}

	/**
	 * Builds a cutoff of "now minus the given amounts". The regex splits after each y, m, d or h
	 * and swallows the spaces that follow, so "1y 2m3d" becomes "1y", "2m", "3d", and the result
	 * is now minus 1 year, 2 months and 3 days. Here "m" means months.
	 */
	private Calendar getCalendarFromString(String value) throws MacroException
	{
		String[] parts = value.split("(?<=[ymdh]) *");
		Calendar cal = Calendar.getInstance();
		
		for (int i=0; i<parts.length; i++)
		{
			String part = parts[i];
			if (part != null)
			{
				// Each piece holds one unit, and the number is the text before the letter. A piece
				// containing none of the four letters is ignored. A non-integer prefix throws
				// MacroException.
				if (part.indexOf("y") > -1)
				{
					try
					{
						cal.add(Calendar.YEAR, -1 * Integer.parseInt(part.substring(0, part.indexOf("y"))));
					}
					catch (NumberFormatException e)
					{
						throw new MacroException("Invalid format:"+part);
					}
				}
				else if (part.indexOf("m") > -1)
				{
					try
					{
						cal.add(Calendar.MONTH, -1 * Integer.parseInt(part.substring(0, part.indexOf("m"))));
					}
					catch (NumberFormatException e)
					{
						throw new MacroException("Invalid format:"+part);
					}					
				}
				else if (part.indexOf("d") > -1)
				{
					try
					{
						cal.add(Calendar.DAY_OF_MONTH, -1 * Integer.parseInt(part.substring(0, part.indexOf("d"))));
					}
					catch (NumberFormatException e)
					{
						throw new MacroException("Invalid format:"+part);
					}
				}
				else if (part.indexOf("h") > -1)
				{
					try
					{
						cal.add(Calendar.HOUR, -1 * Integer.parseInt(part.substring(0, part.indexOf("h"))));
					}
					catch (NumberFormatException e)
					{
						throw new MacroException("Invalid format:"+part);
					}
				}
					
			}
		}
		
		return cal;
	}
    
	/**
	 * checks the context to see if it is valid based on a set of parameters
	 */
	public boolean checkContext (Map parameters, RenderContext renderContext) throws MacroException
	{			
		// These builder values describe where rendering is happening; the matching parameters
		// below list acceptable values separated by commas.
		String mode = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.mode");
		String context = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.context");
		String decorator = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.decorator");
		
		String modesNeeded = (String) parameters.get("mode");
		String contextsNeeded = (String) parameters.get("context");
		String decoratorsNeeded = (String) parameters.get("decorator");
		String actions = (String)parameters.get("action");
		
		String label = (String) parameters.get("label");
		String spacelabel = (String) parameters.get("spacelabel");
		String teamlabel = (String) parameters.get("teamlabel");
		// Alternate parameter names (team, page, title) are read only when the primary name is
		// absent.
		if (teamlabel == null)
			teamlabel = (String) parameters.get("team");
		String metadata = (String) parameters.get("metadata");
		String exists = (String) parameters.get("exists");
		if (exists == null)
			exists = (String) parameters.get("page");
		String hastitle = (String) parameters.get("hastitle");
		if (hastitle == null)
			hastitle = (String) parameters.get("title");
		String pluginkey = (String) parameters.get("pluginkey");
		String space = (String) parameters.get("space");
		String users = (String) parameters.get("user");
		String groups = (String) parameters.get("group");
		String restrictions = (String) parameters.get("restriction");
		String perms = (String) parameters.get("permission");
		String useragent = (String) parameters.get("useragent");
		String attachments = (String) parameters.get("attachment");
		String olderthan = (String) parameters.get("olderthan");
		String newerthan = (String) parameters.get("newerthan");
		String ip = (String) parameters.get("ip");
		String layoutid = (String) parameters.get("layout");
		String params = (String) parameters.get("parameters");
		String locale = (String) parameters.get("locale");
		String resource = (String) parameters.get("resource");
		
		// Recursion is enabled only by the value "true", ignoring case. It affects the label,
		// title, metadata, restriction and space checks.
		boolean recurse = "true".equalsIgnoreCase((String)parameters.get("recurse"));
		
		// Starts true. Every later block runs only while it stays true, so separate parameters
		// combine with AND, while the entries listed inside most single parameters combine with
		// OR.
		boolean valid = true;
		
		// An explicit spacekey parameter wins over the page context's space key. The result also
		// drives the pagetitle lookup, the @default layout, spacelabel, teamlabel and exists.
		String spaceKey = (String) parameters.get("spacekey");		
		if (spaceKey == null && renderContext instanceof PageContext)
			spaceKey = ((PageContext)renderContext).getSpaceKey();
		
		// The space key and entity are stored under menulink keys before any check runs, so they
		// are present whether or not the checks pass.
		renderContext.addParam("zaldaria-builder.menulink.spacekey", spaceKey);
		
		String pageTitle = (String)parameters.get("pagetitle");
		
		ContentEntityObject entity = null;
		// pagetitle redirects the checks to another page in that space. If no such page is found,
		// the entity from the page context is used instead.
		if (pageTitle != null)
			entity = pageManager.getPage(spaceKey, pageTitle);
		
		if (entity == null && renderContext instanceof PageContext)
			entity = ((PageContext)renderContext).getEntity();
		
		renderContext.addParam("zaldaria-builder.menulink.entity", entity);

		// valid is always true here, so checkFlags always runs first.
		if (valid)
			valid = checkFlags(parameters, renderContext);	
		
		// Requiring a mode, context or decorator fails outright when the builder supplied none.
		if ((modesNeeded != null && mode == null) 
				|| (contextsNeeded != null && context == null)
				|| (decoratorsNeeded != null && decorator == null))
		{
			valid = false;
		}
		
		if (valid && modesNeeded != null && mode != null)
		{
			valid = false;
			// The list is split on a comma plus optional spaces: "view, edit" becomes
			// {"view","edit"}, and each entry is compared to the mode ignoring case.
			String[] modes = modesNeeded.split(", *");
			for (int i=0; i<modes.length; i++)
			{
				if (mode.equalsIgnoreCase(modes[i]))
				{
					valid = true;
					break;
				}
			}
		}
			
		// Both sides are lowercased, so list membership ignores case.
		if (valid && contextsNeeded != null && context != null)
			valid = Arrays.asList(contextsNeeded.toLowerCase().split(", *")).contains(context.toLowerCase());
		
		if (valid && decoratorsNeeded != null && decorator != null)
			valid = Arrays.asList(decoratorsNeeded.toLowerCase().split(", *")).contains(decorator.toLowerCase());
		
		// An action list fails when no action name was recorded in the builder data.
		if (valid && actions != null)
		{
			valid = false;
			String action = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.actionName");
			if (action != null)
			{	
				valid = Arrays.asList(actions.toLowerCase().split(", *")).contains(action.toLowerCase());
			}
		}
		
		/**
		 * check to see if the layout criteria passes for the current layout
		 */
		if (valid && layoutid != null)
		{
			// The list is copied into an ArrayList because the list from Arrays.asList has a fixed
			// size and remove would throw.
			List layouts = new ArrayList();
			layouts.addAll(Arrays.asList(layoutid.toLowerCase().split(", *")));
			// "@default" is replaced by the space's layout id. For example, "@default, blue" in a
			// space whose layout is "Green" becomes {"blue","green"}, which is then tested against
			// the flattened current layout id.
			if (layouts.contains("@default"))
			{
				layouts.remove(layouts.indexOf("@default"));
				layouts.add(layoutManager.getSpaceLayoutId(spaceKey, true).toLowerCase());
			}
			valid = layouts.contains(layoutManager.getFlattenedLayout(renderContext).getLayoutId().toLowerCase());
		}
		
		if (valid && hastitle != null)
		{
			String[] titles = hastitle.split(", *");
			
			// With an entity, titles are matched through hasTitle, including @home and recursion.
			// Without one, they are compared only to the builder's recorded page title.
			if (entity != null)
			{	
				String spacehomepage = null;
				if (entity instanceof SpaceContentEntityObject && ((SpaceContentEntityObject)entity).getSpace() != null && ((SpaceContentEntityObject)entity).getSpace().getHomePage() != null)
				{
					spacehomepage = ((SpaceContentEntityObject)entity).getSpace().getHomePage().getTitle();
				}
				
				valid = hasTitle(entity, titles, recurse, spacehomepage);
			}
			else
			{
				valid = false;
				String actionTitle = (String)BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.pageTitle");
				if (actionTitle != null)
				{
					for (int i=0; i<titles.length; i++)
					{
						String title = titles[i];
						if (actionTitle.equalsIgnoreCase(title))
						{
							valid = true;
							break;
						}
					}
				}
			}
		}


		/**
		 * check for resource files
		 */
		if (valid && resource != null)
		{
			valid = false;
			
			// Each entry is "layoutId::filename" or a bare filename, which means the current
			// layout. The entry passes when that layout's resources contain the filename, and the
			// first hit ends the loop.
			String[] resources = resource.split(", *");

			for (int i=0; i<resources.length; i++)
			{
				String[] resourceParts = resources[i].split("::");
				String layoutId = null, filename = resourceParts[0];
				
				if (resourceParts.length > 1)
				{
					layoutId = resourceParts[0];
					filename = resourceParts[1];
				}
				
				// "@current" resolves to the flattened layout; "@parent" resolves to that layout's
				// parent id. For example, "@parent::style.css" looks in the parent layout.
				if (layoutId == null || "@current".equalsIgnoreCase(layoutId))
				{
					layoutId = layoutManager.getFlattenedLayout(renderContext).getLayoutId();
				}
				else if ("@parent".equalsIgnoreCase(layoutId))
				{
					Layout childLayout = layoutManager.getFlattenedLayout(renderContext);
					layoutId = childLayout.getParentId();
				}
				
				// A layout id that getLayout cannot resolve leaves this entry failing and moves on
				// to the next.
				Layout layout = layoutManager.getLayout(layoutId);
				if (layout != null && layout.getResources() != null && layout.getResources().containsKey(filename))
				{
					valid = true;
					break;
				}
			}
		}
				
		// These checks all need an entity. With none, the result becomes false even if it was
		// true, while title, exists and plugin checks can still run without a page.
		if (entity == null && (label != null || metadata != null || space != null || spacelabel != null
				|| teamlabel != null || restrictions != null || attachments != null || newerthan != null || olderthan != null))
			valid = false;
		
		// a page is required at this stage
		if (valid && entity != null)
		{
			// Labels are tested only on AbstractPage content; any other entity type fails the
			// label check.
			if (valid && label != null)
			{
				valid = false;
				if (entity instanceof AbstractPage)
				{
					String[] labels = label.split(", *");
					valid = hasLabel(entity, labels, recurse);
				}
			}
			
			/* Collect together the metadata keys and values as a hash */
			if (valid && metadata != null)
			{
				// "status:done, owner" becomes {status=done, owner=NULL_VALUE}; the second entry
				// means any non-empty owner value.
				String[] data = metadata.split(", *");
				HashMap metadatas = new HashMap();
				for (int i=0; i<data.length; i++)
				{
					String[] keyValue = data[i].split(":");
					if (keyValue.length > 1)
						metadatas.put(keyValue[0], keyValue[1]);
					else
						metadatas.put(keyValue[0], NULL_VALUE);
				}
				valid = hasMetadata(entity, metadatas, recurse);
			}
			
			if (valid && space != null)
			{
				valid = false;
				Space currentSpace = null;
				
				// The space is taken from whichever of the two content types the entity is. Other
				// entity types leave it null, and the check fails.
				if (entity instanceof SpaceContentEntityObject)
					currentSpace = ((SpaceContentEntityObject)entity).getSpace();
				if (entity instanceof PageContentEntityObject)
					currentSpace = ((PageContentEntityObject)entity).getSpace();
				
				if (currentSpace != null)
				{
					List spacekeys = new ArrayList();
					spacekeys.add(currentSpace.getKey().toLowerCase());
					
					// With recurse, ancestor space keys from MetadataManager are added until an
					// empty or null key appears or a key repeats, so a loop in parent links stops.
					// For example, DOC with parent KB with parent ROOT gives {doc, kb, root}.
					if (recurse)
					{
						String parent = MetadataManager.getInstance().getParentSpacekey(currentSpace.getKey());
						while (parent != null && parent.length() != 0 && !spacekeys.contains(parent.toLowerCase()))
						{
							spacekeys.add(parent.toLowerCase());
							parent = MetadataManager.getInstance().getParentSpacekey(parent);
						}
					}
					
					// Each entry is a literal space key or a token: @personal, @global, @parent
					// (the space has a parent space) or @child (the space has child spaces). The
					// first entry that passes ends the loop.
					String[] spaces = space.toLowerCase().split(", *");
					for (int i=0; i<spaces.length; i++)
					{
						if (spacekeys.contains(spaces[i]))
						{
							valid = true;
						}
						else if ("@personal".equalsIgnoreCase(spaces[i]) && currentSpace.isPersonal())
						{
							valid = true;
						}
						else if ("@global".equalsIgnoreCase(spaces[i]) && currentSpace.isGlobal())
						{
							valid = true;
						}
						else if ("@parent".equalsIgnoreCase(spaces[i]) && MetadataManager.getInstance().hasParentSpace(currentSpace))
						{
							valid = true;
						}
						else if ("@child".equalsIgnoreCase(spaces[i]) 
								&& MetadataManager.getInstance().getChildSpacekeys(currentSpace) != null 
								&& MetadataManager.getInstance().getChildSpacekeys(currentSpace).size() != 0)
						{
							valid = true;
						}
						
						if (valid)
							break;
					}
				}
			}
			
			if (valid && spacelabel != null)
			{
				// This check reads labels on the description of the spaceKey space, not the
				// entity's own space. It never recurses and skips team labels.
				Space sp = spaceManager.getSpace(spaceKey);
				String[] spacelabels = spacelabel.split(", *");
				valid = sp != null && hasLabel(sp.getDescription(), spacelabels, false);
			}
			
			if (valid && teamlabel != null)
			{
				valid = false;
				
				// Passes when any team label of the space has a name exactly equal
				// (case-sensitively) to one of the listed names. A space with no team labels
				// fails.
				List labels = labelManager.getTeamLabelsForSpace(spaceKey);
				if (labels != null && labels.size() != 0)
				{
					List list = new ArrayList();
					list.addAll(Arrays.asList(teamlabel.split(", *")));
					
					for (Iterator itr = labels.iterator(); itr.hasNext();)
					{
						Label teamLabel = (Label)itr.next();
						if (list.indexOf(teamLabel.getName()) > -1) 
						{
							valid = true;
							break;
						}
					}
				}
			}
			
			if (valid && restrictions != null)
			{
				valid = false;
				// An unrecognised restriction value leaves the result false. For example, "none"
				// passes only when neither a view nor an edit restriction is found on the page, or
				// on its ancestors when recurse is set.
				if ("view".equalsIgnoreCase(restrictions))
				{
					valid = hasRestriction(ContentPermission.VIEW_PERMISSION, entity, recurse);
				}
				else if ("edit".equalsIgnoreCase(restrictions))
				{
					valid = hasRestriction(ContentPermission.EDIT_PERMISSION, entity, recurse);
				}
				else if ("editorview".equalsIgnoreCase(restrictions) || "vieworedit".equalsIgnoreCase(restrictions))
				{
					valid = hasRestriction(ContentPermission.VIEW_PERMISSION, entity, recurse) 
									|| hasRestriction(ContentPermission.EDIT_PERMISSION, entity, recurse);
				}
				else if ("editandview".equalsIgnoreCase(restrictions) || "viewandedit".equalsIgnoreCase(restrictions))
				{
					valid = hasRestriction(ContentPermission.VIEW_PERMISSION, entity, recurse) 
									&& hasRestriction(ContentPermission.EDIT_PERMISSION, entity, recurse);
				}
				else if ("none".equalsIgnoreCase(restrictions))
				{
					valid = !hasRestriction(ContentPermission.VIEW_PERMISSION, entity, recurse) 
									&& !hasRestriction(ContentPermission.EDIT_PERMISSION, entity, recurse);	
				}
			}
			
			if (valid && attachments != null)
			{
				valid = false;
				// An empty value means "has any attachment". Otherwise the listed names are
				// lowercased before lookup and one hit is enough.
				if (attachments.length() != 0)
				{
					String names[] = attachments.toLowerCase().split(", *");
					for (int i=0; i<names.length; i++)
					{
						if (entity.getAttachmentNamed(names[i]) != null)
						{
							valid = true;
							break;
						}
					}
				}
				else
				{
					valid = entity.getAttachments() != null && entity.getAttachments().size() > 0;
				}
			}
			
			// "2d" sets the cutoff to now minus 2 days, and newerthan passes only when the last
			// modification is strictly after it.
			if (valid && newerthan != null)
			{
				Calendar cal = getCalendarFromString(newerthan);
				
				Calendar modified = Calendar.getInstance();
				modified.setTime(entity.getLastModificationDate());
				
				valid = cal.before(modified);
			}
			
			// olderthan passes only when the last modification is strictly before the cutoff. For
			// example, a page changed 3 days ago passes "2d".
			if (valid && olderthan != null)
			{
				Calendar cal = getCalendarFromString(olderthan);
				
				Calendar modified = Calendar.getInstance();
				modified.setTime(entity.getLastModificationDate());
				
				valid = cal.after(modified);
			}
		}
		
		if (valid && pluginkey != null)
		{
			valid = pluginAccessor.isPluginEnabled(pluginkey);
		}
		
		// Each entry is "SPACE:Title", a plain title looked up in spaceKey, or a token: @parent
		// (the page is not at root level), @child or @children (the page has descendants), or
		// @childless. Tokens apply only to a Page; otherwise they are looked up as titles.
		if (valid && exists != null)
		{
			valid = false;
			String[] pagenames = exists.split(", *");
			
			for (int i=0; i<pagenames.length; i++)
			{
				String pagename = pagenames[i];
				String spacekey = null;
							
				// The index must be above 0, so a leading colon is not taken as a space prefix.
				if (pagename.indexOf(":") > 0)
				{
					String[] pageParts = pagename.split(":"); 
					spacekey = pageParts[0];
					pagename = pageParts[1];				
				}
				
				if (spacekey == null)
					spacekey = spaceKey;
				
				if (spacekey == null && renderContext instanceof PageContext)
					spacekey = ((PageContext)renderContext).getSpaceKey();
				
				if ("@parent".equalsIgnoreCase(pagename) && entity instanceof Page)
					valid = !((Page)entity).isRootLevel();
				else if (("@child".equalsIgnoreCase(pagename) || "@children".equalsIgnoreCase(pagename)) && (entity instanceof Page))
				{
					List children = ((Page)entity).getDescendents();
					valid = children != null && children.size() != 0; 
				}
				else if ("@childless".equalsIgnoreCase(pagename) && entity instanceof Page)
				{
					List children = ((Page)entity).getDescendents();
					valid = children == null || children.size() == 0; 
				}
				else if (spacekey != null)
				{
					ContentEntityObject ceo = pageManager.getPage(spacekey, pagename);
											
					valid = ceo != null;
				}
				
				if (valid)
					break;
			}
		}
				
		// user, group, permission and locale checks
		if (valid && (users != null || groups != null || perms != null || locale != null))
		{
			// author is the creator of the entity and creator is the creator of the space. On the
			// profile decorator, both become the viewed profile's username.
			String author = null;
			if (entity != null)
				author = entity.getCreatorName();
			String creator = null;
			if (space(renderContext) != null)
				creator = space(renderContext).getCreatorName();
			
			if ("profile".equalsIgnoreCase(decorator))
			{
				GlobalHelper helper = getGlobalHelper(renderContext);
				if (helper != null && helper.getAction() instanceof AbstractUserProfileAction)
				{
					author = ((AbstractUserProfileAction)helper.getAction()).getUsername();
					creator = author;
				}
			}
			
			// withuser, or its alias asuser, picks whose identity is tested, defaulting to
			// @current. An unrecognised value leaves user null, which is then treated as
			// @anonymous.
			String withuser = (String)parameters.get("withuser");
			if (withuser == null)
			{	
				withuser  = (String)parameters.get("asuser");
				if (withuser == null)
					withuser = "@current";
			}
			
			User user = null;
			
			if ("@current".equalsIgnoreCase(withuser))
				user = getRemoteUser();
			else if ("@author".equalsIgnoreCase(withuser))
				user = userAccessor.getUser(author);
			else if ("@creator".equalsIgnoreCase(withuser) || "@owner".equalsIgnoreCase(withuser))
				user = userAccessor.getUser(creator);
			
			String uname;
			
			if (user != null)
				uname = user.getName();
			else
				uname = "@anonymous";
						
			if (valid && users != null)
			{
				valid = false;
				String[] userArr = users.split(", *");
				
				for (int i=0; i<userArr.length; i++)
				{
					String username = userArr[i];

					// Tokens are compared with the resolved user's name ignoring case: @anonymous,
					// @creator or @owner, @author, or a literal username.
					if ("@anonymous".equalsIgnoreCase(username))
						valid = uname.equalsIgnoreCase("@anonymous");
					else if ("@creator".equalsIgnoreCase(username) || "@owner".equalsIgnoreCase(username))
					{											
						valid = uname.equalsIgnoreCase(creator);
					}					
					else if ("@author".equalsIgnoreCase(username))
					{
						valid = uname.equalsIgnoreCase(author);
					}
					else
					{
						valid = uname.equalsIgnoreCase(username);
					}
					
					if (valid)
						break;
				}
			}
			
			if (valid && groups != null)
			{
				valid = false;
				String[] groupArr = groups.split(", *");

				for (int i=0; i<groupArr.length; i++)
				{
					String groupname = groupArr[i];
					
					if ("@anonymous".equalsIgnoreCase(groupname))
						valid = uname.equalsIgnoreCase("@anonymous");
					else if ("@creator".equalsIgnoreCase(groupname) || "@owner".equalsIgnoreCase(groupname))
					{						
						valid = uname.equalsIgnoreCase(creator);
					}
					else if ("@author".equalsIgnoreCase(groupname))
					{
						valid = uname.equalsIgnoreCase(author);
					}
					else
					{
						// A literal group name requires the group to exist and the resolved user
						// to be a member of it.
						Group group = userAccessor.getGroup(groupname);
						
						valid = group != null && userAccessor.hasMembership(group, user);
					}
					
					if (valid)
						break;
				}
			}
			
			if (valid && perms != null)
			{
				valid = false;
				String[] permArr = perms.split(", *");
				
				for (int i=0; i<permArr.length; i++)
				{
					String perm = permArr[i];
					
					// Each permission name maps to a check run for the resolved user. Unknown
					// names fail, and the first passing entry ends the loop.
					if ("view".equalsIgnoreCase(perm))
						valid = canViewSpace(renderContext, user);
					else if ("label".equalsIgnoreCase(perm))
						valid = canCreateLabel(renderContext, user);
					else if ("comment".equalsIgnoreCase(perm))
						valid = canCreateComment(renderContext, user);
					else if ("createpage".equalsIgnoreCase(perm))
						valid = canCreatePage(renderContext, user);
					else if ("createnews".equalsIgnoreCase(perm))
						valid = canCreateBlogPost(renderContext, user);
					else if ("edit".equalsIgnoreCase(perm))
						valid = canEditPage(renderContext, user);
					else if ("remove".equalsIgnoreCase(perm))
						valid = canRemovePage(renderContext, user);
					else if ("attach".equalsIgnoreCase(perm))
						valid = canAttachFile(renderContext, user);
					else if ("export".equalsIgnoreCase(perm))
						valid = hasExportPermission(renderContext, user);
					else if ("createspace".equalsIgnoreCase(perm))
						valid = canCreateSpace(renderContext, user);
					else if ("spaceadmin".equalsIgnoreCase(perm))
						valid = isSpaceAdmin(renderContext, user);
					else if ("siteadmin".equalsIgnoreCase(perm))
						valid = isAdmin(renderContext, user);
					
					if (valid)
						break;
				}
			}
			
			/**
			 * check the locale rules
			 */
			if (valid && locale != null)
			{
				valid = false;
				
				String[] locales = locale.split(", *");
				// Each entry is compared ignoring case with country, country_language,
				// country_language_variant and country__variant. For a user locale en_US, "US" and
				// "us_en" both match. A null user locale fails.
				Locale userLocale = localeManager.getLocale(user);
				
				if (userLocale != null)
				{
					for (int i=0; i<locales.length; i++)
					{
						String localeName = locales[i];
						
						if (localeName.equalsIgnoreCase(userLocale.getCountry())
							|| localeName.equalsIgnoreCase(userLocale.getCountry()+"_"+userLocale.getLanguage())
							|| localeName.equalsIgnoreCase(userLocale.getCountry()+"_"+userLocale.getLanguage()+"_"+userLocale.getVariant())
							|| localeName.equalsIgnoreCase(userLocale.getCountry()+"__"+userLocale.getVariant()))
						{
							valid = true;
							break;
						}
					}
				}
			}
		}
		
		// With no request, the useragent, ip and parameters checks are skipped and leave the
		// result unchanged. useragent also needs an HttpServletRequest.
		ServletRequest req = BuilderUtils.getRequest(renderContext);
		
		if (valid && useragent != null && req instanceof HttpServletRequest)
		{
			valid = false;
			String uAgent = ((HttpServletRequest)req).getHeader("USER-AGENT");
			if (uAgent != null)
			{
				uAgent = uAgent.toLowerCase();
				
				// This is a substring test on lowercased text: "firefox" matches any agent header
				// that contains it. A missing header fails.
				String[] agents = useragent.split(", *");
				for (int i=0; i<agents.length; i++)
				{
					String agent = agents[i];
					if (agent != null && uAgent.indexOf(agent.toLowerCase()) != -1)
					{
						valid = true;
						break;
					}
				}
			}
		}

		if (valid && ip != null && req != null)
		{
			valid = false;
			try {
				// Each entry is resolved with getAllByName, so a host name can contribute several
				// addresses. The remote address must equal one of them exactly. Entries that
				// cannot be resolved are logged and skipped.
				InetAddress remote = InetAddress.getByName(req.getRemoteAddr());
				
				String[] ipParts = ip.split(", *");
								
				ArrayList ranges = new ArrayList();
				for (int i=0; i<ipParts.length; i++)
				{
					try {
						InetAddress[] rangeAr = InetAddress.getAllByName(ipParts[i]);
						ranges.addAll(Arrays.asList(rangeAr));
					} 
					catch (UnknownHostException e) 
					{
						log.error("unable to get range address: "+e.getMessage());
					}
				}
				
				if (ranges.size() != 0)
				{
					for (Iterator itr = ranges.iterator(); itr.hasNext();)
					{
						InetAddress range = (InetAddress)itr.next();
						if (remote.equals(range))
						{
							valid = true;
							break;
						}
					}
				}
			} 
			catch (UnknownHostException e) 
			{
				log.error("unable to get remote address: "+e.getMessage());
			}
		}
			
		/**
		 * Check if a given request parameter exists, optionally with a given value
		 */		
		if (valid && params != null && req != null)
		{
			// Each entry is "name" (the parameter only has to be present) or "name:value" (the
			// value is compared ignoring case). The first passing entry ends the loop.
			String[] paramPairs = params.split(", *");
			valid = false;
			for (int i=0; i<paramPairs.length; i++)
			{
				String[] pair = paramPairs[i].split(":");
				if (req.getParameter(pair[0]) != null) 
				{
					if (pair.length > 1)
						valid = pair[1].equalsIgnoreCase(req.getParameter(pair[0]));	
					else
						valid = true;
				}
				
				if (valid)
					break;
			}
		}
		
		return valid;
	}
	
	/**
	 * Null or empty text returns "" without calling the renderer. A null or empty rendered result
	 * is also turned into "", so callers never receive null.
	 */
	public String wikiRender(String wikitext, RenderContext renderContext)
	{
		if (wikitext == null || wikitext.length() == 0)
			return "";
			
		String output = subRenderer.render(wikitext, renderContext, RenderMode.suppress(256L));
		
		if (output == null || output.length() == 0)
		{
			output = "";
		}
		
		return output;
	}
	
	public void setSubRenderer(SubRenderer subRenderer) 
	{
		this.subRenderer = subRenderer;
	}
	
	public void setContentPropertyManager(ContentPropertyManager contentPropertyManager)
	{
		this.contentPropertyManager = contentPropertyManager;
	}
	
}
