package com.zaldaria.confluence.builder.metadata2;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.module.propertyset.PropertyException;

import org.apache.log4j.Logger;

/**
 * <p>
 * The metadata manager provides an interface for accessing and manipulating metadata
 * associated with spaces.
 * </p>
 * 
 */
public class MetadataManager {
    
    /** The log. */
    private static final Logger log = Logger.getLogger(MetadataManager.class.getName());
    
    /** The parent space metadata name. */
    private static final String PARENT_SPACE_METADATA_NAME = "metadata.Parent";
    
    /** The content property manager. */
    private ContentPropertyManager contentPropertyManager;
    
    /** The space manager. */
    private SpaceManager spaceManager;
    
    /**
     * Sets the content property manager.
     * 
     * @param contentPropertyManager the new content property manager
     */
    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }     
    
    /**
     * Sets the space manager.
     * 
     * @param spaceManager the new space manager
     */
    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }       

    /**
     * Sets the parent space key.
     * 
     * @param space the space
     * @param parent the new parent space key
     */
    public void setParentSpaceKey(Space space, String parent) {
        if (isValidParentSpace(space, parent)) { 
            try {
                contentPropertyManager.setTextProperty(space.getDescription(), PARENT_SPACE_METADATA_NAME, parent);
            } catch (PropertyException e) {
                log.error("Problem setting parent space: " + e.getMessage());
            }
        } else {
            log.error("Invalid parent space: " + parent);
        }
    }

    /**
     * Gets the parent space key.
     * 
     * @param space the space
     * 
     * @return the parent space key
     */
    public String getParentSpacekey(Space space) {
        try {
            return contentPropertyManager.getTextProperty(space.getDescription(), PARENT_SPACE_METADATA_NAME);
        } catch (PropertyException e) {
            log.error("Problem retrieving parent space: " + e.getMessage());
            return null;
        }
    }
        
    /**
     * Indicates if the specified parent space is valid.
     * This checks to ensure that a space isn't set as a parent of itself.
     * 
     * @param space the space which has the new parent
     * @param proposedParent the proposed parent of the space (a parent of itself or a circular parent
     * is not permitted)
     * 
     * @return true if the specified parent space if valid
     */
    public boolean isValidParentSpace(Space space, String proposedParent) {
        boolean valid = true;
        String parent = proposedParent;
        while ((parent != null) && (parent.length() != 0) && valid) {
            valid = !parent.equalsIgnoreCase(space.getKey());
            parent = getParentSpacekey(parent);
        }
        return valid;
    }    
    
    /**
     * Checks to see whether the space has a parent space.
     * 
     * @param space the space
     * 
     * @return true if the specified space has a parent
     */
    public boolean hasParentSpace(Space space) {
        String parent = getParentSpacekey(space);
        return ((parent != null) && (parent.length() != 0));
    }    

    /**
     * Gets the parent space key.
     * 
     * @param spacekey the space key
     * 
     * @return the parent space key
     */
    public String getParentSpacekey(String spacekey) {
        Space space = spaceManager.getSpace(spacekey);
        if (space != null) return getParentSpacekey(space);
        else return null;
    }
    
    /**
     * Checks to see whether the space has a parent space.
     * 
     * @param spacekey the space key
     * 
     * @return true if the specified space has a parent
     */
    public boolean hasParentSpace(String spacekey) {
        Space space = spaceManager.getSpace(spacekey);
        return ((space != null) && hasParentSpace(space));
    }        
    
    /**
     * Instantiates a new metadata manager.
     */
    private MetadataManager() {
        
    }
    
    /** The manager. */
    private static volatile MetadataManager manager;
    
    /**
     * Returns the singleton instance of this class.
     * 
     * @return the singleton instance of this class
     */
    public static MetadataManager getInstance() {
        if( manager == null ) {
            synchronized(MetadataManager.class) {
                if( manager == null ) {
                    MetadataManager instance = new MetadataManager();
                    ContainerManager.autowireComponent(instance);
                    manager = instance;
                }
                    
            }
        }
        return manager;
    }    
    
}
