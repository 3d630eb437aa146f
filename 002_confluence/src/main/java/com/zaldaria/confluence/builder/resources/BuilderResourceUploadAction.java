/*
 * Stores an uploaded file as a resource of one layout within the current space key.
 * doUploadResource checks, in order, that a user is logged in, that the layout named by layoutId
 * exists, and that the user holds "editPermission" on it. Only then does it read the first file
 * sent under the "uploadedData" field and pass it, with its name and content type, to
 * BuilderResourceManager. layoutId must be set before doUploadResource runs. The result is
 * "error", "success", or "input" when the request carries no multipart data.
 */
package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.bandana.BandanaPersister;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class BuilderResourceUploadAction extends BuilderSpaceAction  {

	private BandanaPersister dbBandanaPersister;
	private String layoutId;
	private String uploadedData;
	private String description;
	private Boolean close = Boolean.valueOf(false);
	
	/**
	 * Form field name used for all three lookups (file, file name, content type), so the upload
	 * form must post its file under exactly this name.
	 */
	public static final String UPLOADED_DATA = "uploadedData";
	
	public void setDbBandanaPersister(BandanaPersister dbBandanaPersister) {
		this.dbBandanaPersister = dbBandanaPersister;
	}
	
	public BuilderResourceUploadAction() {
		super();	
	}
	
	/**
	 * Each check that fails adds an action error and returns "error" straight away, so later
	 * checks and the store never run.
	 */
	public String doUploadResource() {
		// Check authenticated user
		User user = getRemoteUser();
		if (user == null) {
			addActionError("You must be logged in to access this functionality");
			return "error";
		}
		Layout layout = LayoutManager.getInstance().getLayout(layoutId);
		if (layout == null) {
			addActionError("Unable to locate layout with id: " + layoutId);
			return "error";
		}
		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", layoutId, getKey())) {
			addActionError("Insufficient Priveledges (You cannot upload a file to a layout you do not have permission to edit)");
			return "error";
		}
		HttpServletRequest req = ServletActionContext.getRequest();
		// Only a multipart request can hold file data; any other request returns "input" and
		// stores nothing.
		if (req instanceof MultiPartRequestWrapper) {
			MultiPartRequestWrapper request = (MultiPartRequestWrapper)req;
			File[] files = request.getFiles(UPLOADED_DATA);
			// An empty array means the field was absent, while a null first entry means the field
			// was present but had no file content.
			if (files.length == 0) {
				addActionError("Unable to find file in request");
				return "error";
			}
			else if (files[0] == null) {
				addActionError("Unable to locate file data");
				return "error";
			}
			File uploadedFile = files[0];
			// The name is lowercased before storing, so "Logo.PNG" is kept as "logo.png" and two
			// uploads whose names differ only in case land under the same name.
			String filename = request.getFileNames(UPLOADED_DATA)[0].toLowerCase();
			String contentType = request.getContentTypes(UPLOADED_DATA)[0];
			// The resource is keyed by layout id, file name and the space key from getKey().
			BuilderResourceManager.getInstance().setResource(layoutId, filename, uploadedFile, contentType, getKey());
			return "success";
		}
		return "input";
	}
	
	public void setUploadedData(String uploadedData) {
		this.uploadedData = uploadedData;
	}
	
	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getLayoutId() {
		return layoutId;
	}
	
	public Boolean getClose() {
		return close;
	}
		
}
