/*
 * Serves builder layout resources and backup archives over HTTP as a download strategy. The
 * request path is split on slashes or backslashes. A two-part path whose second part starts with
 * "builder-backup" is looked up in the temp directory and sent as a zip. Paths of three or more
 * parts are read as layout id and file name, resolved through BuilderResourceManager and sent with
 * the stored content type. Missing files, streams that cannot be opened and bad paths answer 404,
 * while a copy that is still current returns null once the last-modified check has answered.
 */
package com.zaldaria.confluence.builder.resources;

import com.atlassian.confluence.importexport.resource.FileDownloadResourceReader;
import com.atlassian.confluence.servlet.download.AttachmentDownload;
import com.atlassian.plugin.servlet.util.LastModifiedHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class BuilderResourceDownload extends AttachmentDownload {

	private static final Logger log = Logger.getLogger(BuilderResourceDownload.class);
	
	/**
	 * Name of the cache folder under the Confluence home; BuilderResourceManager builds its cache
	 * directory from this same constant.
	 */
	public static final String BUILDER_CACHE_FOLDER = "builder-resource-cache";
	/**
	 * Regex matching either a forward slash or a backslash, used to split the path info.
	 */
	public static final String FILE_SEPARATOR = "[/\\\\]";
	
	private BuilderResourceManager builderResourceManager;
	public void setBuilderResourceManager(
			BuilderResourceManager builderResourceManager) {
		this.builderResourceManager = builderResourceManager;
	}
	
	public InputStream getBackupStreamForDownload(String backupFilename,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws IOException {

		// get the file object
		log.info("Backup File request");
		File backupFile = builderResourceManager.getBackup(backupFilename);
		if(backupFile == null) {
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid backup filename: " + backupFilename);
	        return null;
		}
		
		FileDownloadResourceReader resourceReader = new FileDownloadResourceReader(backupFile, false); 
		// When the last-modified check finds the client's copy current, it has already written the
		// response, so no stream is returned.
		if(LastModifiedHandler.checkRequest(httpServletRequest, httpServletResponse, resourceReader.getLastModificationDate())) return null;
	
		InputStream is = resourceReader.getStreamForReading();
		
		if(is == null) {
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Unable to open stream for reading");
	        return null;
		}
		
		final String name = resourceReader.getName();
		setHeadersForAttachment(name, resourceReader.getContentLength(), "application/zip", httpServletRequest, httpServletResponse);
	
    	return is;
	}
	
	/* (non-Javadoc)
	 * @see com.atlassian.confluence.servlet.download.AttachmentDownload#getStreamForDownload(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public InputStream getStreamForDownload(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		log.info("Request for file: " + httpServletRequest.getPathInfo());
		// A null path info becomes an empty string, which splits to one element and falls into the
		// 404 branch. For example, "/ABC/logo.png" splits into "", "ABC", "logo.png", and
		// "/builder-backup-1.zip" splits into "", "builder-backup-1.zip"; the leading empty
		// element comes from the leading slash.
		final String[] pathInfo = (httpServletRequest.getPathInfo() == null ? "" : httpServletRequest.getPathInfo()).split(FILE_SEPARATOR);
		if(pathInfo.length<3) {
			
			log.debug("Looks like a backup request");
			
			if(pathInfo.length == 2 && pathInfo[1].startsWith("builder-backup")) {
				log.debug("Getting backup stream");
				return getBackupStreamForDownload(pathInfo[1], httpServletRequest, httpServletResponse);
			}
			
			log.info("Failed to parse backup path");
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid path");
			return null;
		}
		
		// Only the two segments after the leading slash are used; any deeper segments are ignored.
		String layoutId = pathInfo[1];
		// make sure the filename is lowercase
		String filename = pathInfo[2].toLowerCase();
		
		// get the file object
		File file = builderResourceManager.getResource(layoutId, filename);
		
		log.debug("got resource["+filename+"] for layout["+layoutId+"]: " + file);
		
		// make sure it was found
		if(file == null) {

			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Unable to locate layout resource, Invalid resource: " + filename);
	        return null;
		}
		
		FileDownloadResourceReader resourceReader = new FileDownloadResourceReader(file, false); 
		if(LastModifiedHandler.checkRequest(httpServletRequest, httpServletResponse, resourceReader.getLastModificationDate())) {
			log.info("file hasnt changed since last time it was downloaded");
			return null;
		}
	
		InputStream is = resourceReader.getStreamForReading();
		
		if(is == null) {
			log.info("unable to open local copy of file");
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Unable to open stream for reading");
	        return null;
		}
		
		// get the content type of the resource
		String contentType = builderResourceManager.getContentType(layoutId, filename);
		
		// A resource with no recorded content type is still served, labelled "unknown".
		if(contentType == null) {
			contentType = "unknown";
		}
		
		setHeadersForAttachment(resourceReader.getName(), resourceReader.getContentLength(), contentType, httpServletRequest, httpServletResponse);


		log.debug("file served successfully");
		
        return is;
	}

	@Override
	public boolean matches(String urlPath) {
		// Accepts every URL, so every request this servlet receives goes to this strategy.
		return true;
	}

}
