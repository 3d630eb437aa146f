/*
 * Handles the web actions that upload, remove, read and rename files attached to a builder layout.
 * Each action first runs one shared guard before handing work to BuilderResourceManager: the user
 * must be logged in, a layout id must be given, the layout must exist and the user must have edit
 * permission on it. Request parameters arrive through the setters and are read by the do-methods.
 * Each do-method records an action error and returns ERROR at the first failed step, and returns
 * SUCCESS otherwise. Uploads take either multipart files under the "data" key or a text body in
 * data, and a rename is a save under the new name followed by removal of the old one.
 */
package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class BuilderResourceAction extends BuilderSpaceAction {
	
	private static Logger log = Logger.getLogger(BuilderResourceAction.class);

	/*
	 * The layout id of the layout that owns the resource
	 */
	private String layoutId;
	
	/*
	 * The data contained within the file to be uploaded
	 */
	private String data;
	
	/*
	 * The name of the resource to be uploaded
	 */
	private String filename;
	
	/*
	 * The new name of the resource to be uploaded
	 */
	private String newfilename;

	/*
	 * The mime type of the resource to be uploaded
	 */
	private String contentType;
	
	/*
	 * The space the layout is related to
	 */
	private String spaceKey;
	
	/*
	 * The key to use within the multipartRequest when uploading 
	 * actual files : doUploadResource()  
	 */
	public final static String UPLOADED_DATA = "data";
	
	private LayoutManager layoutManager;
	private BuilderPermissionManager builderPermissionManager;
    private BuilderResourceManager builderResourceManager;

	public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
        this.builderResourceManager = builderResourceManager;
    }

    public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
		this.builderPermissionManager = builderPermissionManager;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}
	
	
	
	/**
	 * Runs the checks in this order and stops at the first failure, recording an action error and
	 * returning false so the caller answers ERROR. The permission test uses the key returned by
	 * getKey(), not the spaceKey parameter that the save and remove calls receive.
	 */
	private boolean checkPermissions() {
		if(getRemoteUser() == null) {
			this.addActionError("You must be logged in to access this functionality");
			return false;
		}
		
        if(layoutId == null || layoutId.length() == 0) {
        	this.addActionError("A layoutId is required");
        	log.warn("A layoutId is required");
        	return false;
        }
        
        Layout layout = layoutManager.getLayout(layoutId);
        if(layout == null) {
        	this.addActionError("Unable to locate layout with id: " + layoutId);
        	log.warn("Unable to locate layout with id: " + layoutId);
        	return false;
        }
        
        // Permission is asked with the id carried by the layout the manager returned, not with the
        // raw request value.
        if(!builderPermissionManager.hasLayoutPermission(this.getRemoteUser(), "editPermission", layout.getLayoutId(), this.getKey())) {
        	this.addActionError("User does not have advanced editing permission for layout with id: " + layoutId);
        	log.warn("User does not have advanced editing permission for layout with id: " + layoutId);
        	return false;
        }
        return true;
	}
	
	/**
	 * Upload a file to the server
	 */
	public String doUploadResource() {
		if(!checkPermissions()) return ERROR;
		HttpServletRequest req = ServletActionContext.getRequest();
		// A multipart request means real files were posted; any other request is treated as a text
		// upload built from the data, filename and contentType parameters.
		if(req instanceof MultiPartRequestWrapper) {
			MultiPartRequestWrapper request = (MultiPartRequestWrapper)req;
			File[] files = request.getFiles(UPLOADED_DATA);
			if(files.length == 0) {
				this.addActionError("Unable to find file in request");
				return ERROR;
			}
			// The names and content-type arrays are indexed in step with files, so entry i of each
			// array describes the same upload.
			String[] filenames = request.getFileNames(UPLOADED_DATA);
			String[] contentTypes = request.getContentTypes(UPLOADED_DATA);
			
			for(int i=0; i<files.length; i++) {
				// Names are lowercased before saving, which matches the lowercased name the
				// download strategy looks up. The loop stops at the first failed save, so files
				// saved before it stay stored.
				if(!builderResourceManager.setResource(layoutId, filenames[i].toLowerCase(), files[i], contentTypes[i], spaceKey)) {
					this.addActionError("Failed to save resource: " + layoutId+"::"+filenames[i]);
					return ERROR;
				}
			}
		} else {
			// The text branch keeps filename exactly as sent, without lowercasing it.
			if(!builderResourceManager.setTextResource(layoutId, filename, data, contentType, spaceKey)) {
				this.addActionError("Failed to save resource: " + layoutId+"::"+filename);
				return ERROR;
			}
		}
		
		return SUCCESS;
	}
	
	/**
	 * Remove the named resource
	 */
	public String doRemoveResource(){
		if(!checkPermissions()) return ERROR;
		if(builderResourceManager.removeResource(layoutId, filename, spaceKey)) {
			return SUCCESS;
		} else {
			this.addActionError("An error ocurred removing the resource, please check your logfile for more information");
			return ERROR;
		}
	}
	
	/**
	 * get an instance of a text file resource 
	 */
	public String doGetTextResource(){
		if(!checkPermissions()) return ERROR;
		// data is filled for the view; a null result from the manager still yields SUCCESS.
		this.data = builderResourceManager.getTextResource(layoutId, filename);
		return SUCCESS;
	}
	
	/**
	 * Rename a resource of the target layout
	 */
	public String doRenameResource(){
		if(!checkPermissions()) return ERROR;
 	    // The flattened layout must carry the requested id, ignoring case, or the rename is
 	    // refused.
 	    Layout layout = layoutManager.getFlattenedLayout(layoutId);
		if(layout == null || !layout.getLayoutId().equalsIgnoreCase(layoutId)) {
			this.addActionError("Unable to locate layout: " + layoutId);
			return ERROR;
		}
		
	    // The lookup can resolve the name in an ancestor layout, so the copy below takes its bytes
	    // from whichever layout holds the file.
	    File file = builderResourceManager.getResource(layoutId, filename);
	    if(file == null) {
	    	this.addActionError("Unable to locate file: " + layoutId+"::"+filename);
	    	return ERROR;
	    }
	    
        // A resource already reachable under the new name, in this layout or an ancestor, blocks
        // the rename so nothing is overwritten.
        File newFile = builderResourceManager.getResource(layoutId, newfilename);
        if(newFile != null) {
            this.addActionError("File already exists: " + layoutId+"::"+newfilename);
            return ERROR;
        }	    
	    
	    String contentType = builderResourceManager.getContentType(layoutId, filename);
	    if(contentType == null) {
	    	this.addActionError("Unable to locate content type for file: " + layoutId+"::"+filename);
	    	return ERROR;
	    }
	    
	    // The new copy is saved before the original is removed, so a failed save leaves the
	    // original in place; if the later removal fails, both names remain.
	    if(!builderResourceManager.setResource(layoutId, newfilename, file, contentType, spaceKey)) {
	    	this.addActionError("Failed to save renamed resource: " + layoutId+"::"+newfilename);
	    	return ERROR;
	    }
        
        if(!builderResourceManager.removeResource(layoutId, filename, spaceKey)) {
            this.addActionError("Failed to remove original resource: " + layoutId+"::"+filename);
            return ERROR;
        }
	    
		return SUCCESS;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Exposes the text loaded by doGetTextResource to the view.
	 */
	public String getData() {
		return data;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setNewfilename(String newfilename) {
        this.newfilename = newfilename;
    }

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
}
