/*
 * Lists the spaces the current user may see, either as a flat list or as a tree. execute queries
 * spaces for the remote user and optionally narrows them to global or personal spaces, using the
 * first positional parameter or the filter parameter. It can then narrow them further to spaces
 * carrying one of the named team labels, and hands the result to one of two renderers chosen by
 * display=tree. The tree renderer walks the MetadataManager hierarchy, a map from a parent key to
 * its child keys whose tops are the @GLOBAL@ and @PERSONAL@ sentinels, and shows only permitted
 * spaces. The list renderer sorts, slices and links each space.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.SpaceComparator;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListSpacesMacro extends BuilderMacro {
	
	/**
	 * Root sentinel that renders both the global and the personal tree, optionally under a heading
	 * that links to the dashboard.
	 */
	private final static String DASHBOARD = "@dashboard";

	/**
	 * Injected; used only by execute to read team labels when a teams filter is given.
	 */
	private LabelManager labelManager;
	
	public void setLabelManager(LabelManager labelManager) {
		this.labelManager = labelManager;
	}
	
    public boolean isInline() {
        return false;
    }
    
    public boolean hasBody() {
        return false;
    }
    
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }
    
    /**
     * Renders one node and, recursively, its visible children as nested spacetree lists. With
     * listroot true the node gets its own <li> heading: localized text for the two sentinels, a
     * link for a permitted space, or no text for any other key. The shown set is shared across one
     * traversal, so each key is expanded at most once, which stops a looping hierarchy from
     * recursing forever. A repeated key still gets a heading but no children.
     */
    private String recurseSpaces(String spacekey, Map<String, List<String>> hierarchy, Map<String, Space> permittedSpaces, int depth, boolean listroot, Set<String> shown) {
        StringBuffer output = new StringBuffer();
        
        if (listroot) {
            //Add the heading
            output.append("<li class=\"spacetree-node\">");
                        
            if ("@GLOBAL@".equalsIgnoreCase(spacekey)) {
                output.append(getText("zaldaria.builder.macros.listspaces.global"));
            }
            else if ("@PERSONAL@".equalsIgnoreCase(spacekey)) {
                output.append(getText("zaldaria.builder.macros.listspaces.personal"));
            }
            else if (permittedSpaces.get(spacekey) != null) {                
                Space space = permittedSpaces.get(spacekey);
                
                //Generate a link
                output.append("<a href=\"");
                output.append(bootstrapManager.getWebAppContextPath());
                output.append("/display/");
                output.append(HtmlUtil.htmlEncode(space.getKey()));
                output.append("\">");
                output.append(HtmlUtil.htmlEncode(space.getName()));
                output.append("</a>");
            }
        }

        //Get all children
        List<String> children = hierarchy.get(spacekey);
        boolean isEmpty = true;
        
        // depth is decremented before the test, so a starting -1 never reaches zero and the tree
        // has no limit. With depth 2, the root goes from 2 to 1, and each child then reaches zero
        // and stops, so one level below the root is shown. The conditions short-circuit, so a key
        // without children is never added to shown.
        if ((children != null) && (--depth != 0) && shown.add(spacekey)) {
            List<String> permittedChildren = new ArrayList<String>();
            //Collapse to a list of those we are allowed to see
            Iterator<String> childrenIterator = children.iterator();
            String child;
            while (childrenIterator.hasNext()) {
                child = childrenIterator.next();
                if (permittedSpaces.containsKey(child)) {
                    permittedChildren.add(child);
                }
            }

            // A node whose children are all hidden emits no empty <ul>.
            if (permittedChildren.size() != 0) {
                isEmpty = false;
                
                //Starting list
                output.append("<ul class=\"spacetree\">");
                
                Iterator<String> permittedChildrenIterator = permittedChildren.iterator();
                while (permittedChildrenIterator.hasNext()) {
                    child = permittedChildrenIterator.next();
                    output.append(recurseSpaces(child, hierarchy, permittedSpaces, depth, true, shown));
                }
    
                //Ending list
                output.append("</ul>");
            }
        }
        
        if (listroot) {
            output.append("</li>");
        }
        
        // A sentinel with no visible children yields nothing at all, heading included, whereas a
        // real space still shows its heading alone.
        return (isEmpty && (("@GLOBAL@".equalsIgnoreCase(spacekey)) || ("@PERSONAL@".equalsIgnoreCase(spacekey)))) ? "" : output.toString();
    }
    
    /**
     * Indexes the permitted spaces by key, works out where to start, reads depth and showRoot,
     * then wraps one or two recurseSpaces calls in the list markup.
     */
    private String generateTreeView(List<Space> spaces, Map parameters, RenderContext renderContext) throws MacroException {
        
    	//Get the metadata manage
        MetadataManager manager = MetadataManager.getInstance();
                
        //Get a list of the spaces we are allowed to see
        Map<String, Space> permittedSpaces = new HashMap<String, Space>();
        Iterator<Space> iterator = spaces.iterator();
        Space space;
        while (iterator.hasNext()) {
            space = iterator.next();
            permittedSpaces.put(space.getKey(), space);
        }
        
        //Get the hierarchy
        Map<String, List<String>> hierarchy = manager.getSpaceHierarchy();
        
        //Get the root to start from
        String root = (String)parameters.get("root");

        //Are we current?
        if (((root == null) || ("@current".equalsIgnoreCase(root))) && (renderContext instanceof PageContext)) {
            //Get the current space
            PageContext context = (PageContext) renderContext;
            // A missing root, or @current on a page, takes the page's space key. Outside a page
            // context, @current is left as it is.
            root = context.getSpaceKey();
        }
        
        //Check that we have somewhere to start from
        if (root == null) {
            //Do we have a default?
            String type = (String) (parameters.get("0") != null ? parameters.get("0") : parameters.get("filter"));
            // Only the @-prefixed filter values choose a sentinel root here, although execute also
            // accepts them without the @.
            if ("@personal".equalsIgnoreCase(type)) {
                //Show for all personal spaces
                root = "@PERSONAL@";
            }
            else if ("@global".equalsIgnoreCase(type)) {
                //Show for all global spaces
                root = "@GLOBAL@";
            }
            else {
                //Default, assume dashboard
                root = DASHBOARD;
            }
        }
        
        //Try and work out existing depth for end user
        int depth = -1;
        String sDepth = (String)parameters.get("depth");
        if (sDepth != null) {
            try {
                depth = Integer.valueOf(sDepth);
            }
            catch (NumberFormatException e) {
                throw new MacroException("Invalid depth: " + sDepth);
            }
        }

        // showRoot is on unless it is false. When the root is hidden and a depth is given, depth
        // grows by one so the hidden level is not counted: depth=1 with showRoot=false becomes 2,
        // which still lists the root's direct children.
        boolean showRoot = !"false".equalsIgnoreCase((String)parameters.get("showRoot"));
        if ((!showRoot) && (depth > -1)) {
            //Alter depth by 1 because we are not showing the user the actual root
            depth++;
        }
        
        StringBuffer output = new StringBuffer();
        
        String contextPath = bootstrapManager.getWebAppContextPath();
        
        if (DASHBOARD.equalsIgnoreCase(root)) {
            //Do we wrap dashboard node?
            if (showRoot) {
                //Render heading
                output.append("<ul class=\"spacetree\"><li class=\"spacetree-node dashboard\"><a href=\"");
                output.append(contextPath);
                output.append("/dashboard.action\">");
                output.append(getText("dashboard.name"));
                output.append("</a>");
            }

            //Render for global heading
            output.append("<ul class=\"spacetree\">");

            //Iterate over and display as appropriate
            output.append(recurseSpaces("@GLOBAL@", hierarchy, permittedSpaces, depth, true, new HashSet<String>()));
            // Each sentinel tree gets a fresh shown set, so a space reachable from both can be
            // expanded under both.
            output.append(recurseSpaces("@PERSONAL@", hierarchy, permittedSpaces, depth, true, new HashSet<String>()));

            //End dashboard
            output.append("</ul>");
            
            //Finish dashboard?
            if (showRoot) {
                output.append("</li></ul>");
            }
        }
        else {
            
            if (showRoot) {
                output.append("<ul class=\"spacetree\">");
            }
            
            // Here listroot follows showRoot. With the root hidden, recurseSpaces emits only its
            // own children list, so no outer <ul> is added.
            output.append(recurseSpaces(root, hierarchy, permittedSpaces, depth, showRoot, new HashSet<String>()));
            
            if (showRoot) {
                output.append("</ul>");
            }
        }
        
        return output.toString();
    }
    
    /**
     * Sorts the given list in place with SpaceComparator, optionally reverses it, then skips start
     * entries and keeps at most count. With 10 spaces, start=8 and count=5, subList(8,10) leaves 2
     * spaces and the count limit is not needed. A start past the end gives an empty list. A zero
     * or negative start or count means no offset or no limit. An empty result returns an empty
     * string rather than an empty <ul>.
     */
    private String generateListView(List spaces, Map parameters) throws MacroException {
        //Sort by name
        Collections.sort(spaces, new SpaceComparator());
        
        boolean reverse = "true".equalsIgnoreCase((String)parameters.get("reverse"));
        if (reverse) {
            Collections.reverse(spaces);
        }
        
        int count = -1;
        String cnt = (String)parameters.get("count");
        if (cnt != null) {
            try {
                count = Integer.valueOf(cnt);
            }
            catch (NumberFormatException e) {
                throw new MacroException("Invalid count: " + cnt);
            }
        }
        
        int start = 0;
        String st = (String)parameters.get("start");
        if (st != null) {
            try {
                start = Integer.valueOf(st);
            }
            catch (NumberFormatException e) {
                throw new MacroException("Invalid start: " + st);
            }
        }
        
        if (start > 0) {
            spaces = spaces.subList(Math.min(start, spaces.size()), spaces.size());
        }
        
        if ((count > 0) && (spaces.size() > count)) {
            spaces = spaces.subList(0, count);
        }
        
        //Done, now output the list
        StringBuffer output = new StringBuffer();
        
        //Check list requirements
        if (spaces.size() > 0) {
            //We have a list
            output.append("<ul class='spacelist'>");
            String contextPath = bootstrapManager.getWebAppContextPath();
            Space space;
            Iterator iterator = spaces.iterator();
            while (iterator.hasNext()) {
                space = (Space)iterator.next();
                
                output.append("<li class='spacelist-space'><a class='spacelist-spacelink' href='");
                output.append(contextPath);
                output.append("/display/");
                output.append(space.getKey());
                output.append("'>");
                //Output the line text
                output.append(HtmlUtil.htmlEncode(space.getName()));
                output.append("</a></li>");
            }
            
            //Done
            output.append("</ul>");
        }
        
        return output.toString();
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        //Get all spaces we are allowed to see
        SpacesQuery.Builder queryBuilder = SpacesQuery.newQuery().forUser(getRemoteUser());
        
        //Do we have a space space parameter i.e. personal vs global
        String type = (String) (parameters.get("0") != null ? parameters.get("0") : parameters.get("filter"));
        // Both plain and @-prefixed global or personal values narrow the query; any other value
        // keeps both space types.
        if ("global".equalsIgnoreCase(type) || "@global".equalsIgnoreCase(type)) {
            queryBuilder.withSpaceType(SpaceType.GLOBAL);
        }
        else if ("personal".equalsIgnoreCase(type) || "@personal".equalsIgnoreCase(type)) {
            queryBuilder.withSpaceType(SpaceType.PERSONAL);
        }
        
        //Get the list
        ListBuilder permittedSpacesList = spaceManager.getSpaces(queryBuilder.build());
        
        // Fetches every result the query reports as available in a single page, starting at 0.
        List<Space> permittedSpaces = permittedSpacesList.getPage(0, permittedSpacesList.getAvailableSize());
        
        //Apply labels filter if one is present
        if (permittedSpaces != null) {
            String teams = (String)parameters.get("teams");
            if ((teams != null) && (teams.length() != 0)) {

                ArrayList list = new ArrayList();
                // Team names are split on a comma plus any spaces after it, so red, blue,green
                // gives red, blue and green. They are then matched exactly, and case-sensitively,
                // against label names.
                String[] parts = teams.split(", *");
                list.addAll(Arrays.asList(parts));

                ArrayList filteredSpaces = new ArrayList();
                Iterator spaceIterator = permittedSpaces.iterator();
                Space space;
                while(spaceIterator.hasNext()) {
                    space = (Space)spaceIterator.next();
                    List labels = labelManager.getTeamLabelsForSpace(space.getKey());
                    Iterator labelIterator = labels.iterator();
                    while(labelIterator.hasNext()) {
                        Label label = (Label)labelIterator.next();
                        if (list.indexOf(label.getName()) > -1) {
                            //Add the space
                            filteredSpaces.add(space);
                            // The first matching label is enough, so each space is added once even
                            // if it carries several of the named teams.
                            break;
                        }
                    }
                }
                
                //Remap the list
                permittedSpaces = filteredSpaces;
            }
        }

        //Check display
        String display = (String)parameters.get("display");
        // Any display value other than tree, including none, gives the flat list.
        if ("tree".equalsIgnoreCase(display)) {
            return generateTreeView(permittedSpaces, parameters, renderContext);
        }
        else { //Assume flat list
            return generateListView(permittedSpaces, parameters);
        }
    }
}
