package com.zaldaria.confluence.builder.metadata2;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAction;
import com.atlassian.confluence.spaces.Space;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * <p>
 * The set parent space action enables the parent space of a given space
 * to be assigned.
 * </p>
 * 
 */
public class SetParentSpaceAction extends BuilderSpaceAction {
    
    /** The spaces. */
    private TreeMap spaces;
    
    /** The parent. */
    private String parent;

   /**
    * {@inheritDoc}
    */     
    @Override
    public boolean isPermitted() {
        return BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser()) ||
               BuilderPermissionManager.getInstance().isSpaceAdministrator(getRemoteUser(),getSpace());
    }

    /**
     * Gets the spaces which an administrator can select the parent from.
     * 
     * @return the spaces which an administrator can select the parent from
     */
    public TreeMap getSpaces() {
        if (spaces == null) { 
            spaces = new TreeMap();
            List sp = spaceManager.getPermittedSpaces(getRemoteUser());
            Iterator iterator = sp.iterator();
            while (iterator.hasNext()) { 
                Space s = (Space)iterator.next();
                if (MetadataManager.getInstance().isValidParentSpace(getSpace(), s.getKey())) {
                    spaces.put(s.getName(),s);
                }
            }
        }
        return spaces; 
    }
    
    /**
     * Presents a form which enables the parent space to be assigned.
     * 
     * @return the result of the action
     */
    public String doDefault() { 
        if (getSpace() == null) { 
            addActionError("This action is only valid within a space");
            return "error";
        } else {
            parent = MetadataManager.getInstance().getParentSpacekey(getSpace());
        }
        return "success";
    }  
    
    /**
     * Updates the parent space.
     * 
     * @return the result of the action
     */
    public String doSetParent() { 
        if (getSpace() == null) { 
            addActionError("This action is only valid within a space");
            return "error";
        } 
        
        if((parent != null) && (parent.length() > 0) && (spaceManager.getSpace(parent) == null)) {
            addActionError("Invalid parent space: unable to locate space with key " + parent);
            return "error";            
        }    
        
        if (!MetadataManager.getInstance().isValidParentSpace(getSpace(), parent)) {
            addActionError("Invalid parent space: circular parents are not permitted");
            return "error";
        } 
        MetadataManager.getInstance().setParentSpaceKey(getSpace(), parent);
        return "success";
    }

    /**
     * Gets the parent.
     * 
     * @return the parent
     */
    public String getParent() {
        return parent;
    }

    /**
     * Sets the parent.
     * 
     * @param parent the new parent
     */
    public void setParent(String parent) {
        this.parent = parent;
    }   

}
