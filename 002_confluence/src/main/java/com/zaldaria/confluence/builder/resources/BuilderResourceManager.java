package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.LayoutResource;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Resource bytes are kept in Bandana under one key per layout and filename. They are mirrored as
 * files under <confluence home>/builder-resource-cache/<layoutId>, which are rebuilt when missing
 * or stale. Layout metadata records each resource's name, content type and update time.
 */
public class BuilderResourceManager {
	
	private static final Logger log = Logger.getLogger(BuilderResourceManager.class);
	
	private static final String FILE_CACHE = "com.zaldaria.builder.resource.";
	
	private BootstrapManager bootstrapManager;
	private File confluenceHome;
	private File cacheDir;
	private File backupDir;
	private LayoutManager layoutManager;
	private BuilderPermissionManager builderPermissionManager;
    private BandanaManager bandanaManager;
		
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void setBuilderPermissionManager(
			BuilderPermissionManager builderPermissionManager) {
		this.builderPermissionManager = builderPermissionManager;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}

	/**
	 * For callers that are not wired: the plugin's builderResourceManager component.
	 */
	public static BuilderResourceManager getInstance() {
		return (BuilderResourceManager) ContainerManager.getComponent("builderResourceManager");
	}
	
	/**
	 * Resolved once and kept. A missing home directory is only logged, so later file operations
	 * fail instead.
	 */
	private File getConfluenceHomeDir() {
		if(confluenceHome == null) {
			String confluenceHomePath = this.bootstrapManager.getConfluenceHome();
			if(!confluenceHomePath.endsWith(File.separator)) confluenceHomePath += File.separator;
			log.debug("getting file descriptor for confluence.home: " + confluenceHomePath);
			confluenceHome = new File(confluenceHomePath);
			if(!confluenceHome.exists()) {
				log.error("Unable to locate confluence home directory!!");
			}
		}
		return confluenceHome;
	} 
	
	private File getCacheDir() {
		if(cacheDir == null) {
			cacheDir = new File(getConfluenceHomeDir(), BuilderResourceDownload.BUILDER_CACHE_FOLDER);
			if(!cacheDir.exists()) {
				log.debug("creating cache dir");
				if(!cacheDir.mkdirs()) {
					log.error("error creating cache dir");
				}
			}
		}
		return cacheDir;
	}
	
	/**
	 * Holds text resources before they are copied in, and backups that are served for download.
	 */
	public File getTempDir() {
		if(backupDir == null) {
			backupDir = new File(getConfluenceHomeDir(), "temp");
			if(!backupDir.exists()) {
				log.debug("creating temp dir");
				if(!backupDir.mkdirs()) {
					log.error("error creating temp dir");
				}
			}
		}
		return backupDir;
	}
	
	public File getLayoutCacheDir(String layoutId) {
		// get cache dir for layout
		File layoutDir = new File(getCacheDir(), layoutId);
		if(!layoutDir.exists()) {
			if(!layoutDir.mkdirs()) {
				log.error("error creating layout resource cache dir");
			}
		}
		log.debug("opening layout cache directory with path: " + layoutDir.getAbsolutePath());
		return layoutDir;
	}
	
	/**
	 * Get the bandana key by layout id and filename 
	 * 
	 * @param layoutId - the layout id 
	 * @param filename - the key
	 * @return - bandana key
	 */
	private String getBandanaKey(String layoutId, String filename) {
		// For example, layout "abc" and file "logo.png" give FILE_CACHE + "abc.logo.png".
		StringBuffer output = new StringBuffer();
		output.append(FILE_CACHE);
		output.append(layoutId);
		output.append(".");
		output.append(filename);
		return output.toString();
	}
	
	/**
	 * Returns base/name only when its canonical path stays under base. Names such as "../x" give
	 * null. The separator is appended so a sibling directory like "cache2" does not pass a prefix
	 * test against "cache".
	 */
	private File resolveInside(File base, String name) {
		if(name == null) return null;
		File file = new File(base, name);
		try {
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)) basePath += File.separator;
			if(file.getCanonicalPath().startsWith(basePath)) return file;
		} catch (IOException e) {
			log.error("Unable to resolve path for: " + name + " - " + e.getMessage());
			return null;
		}
		log.error("Invalid resource name: " + name);
		return null;
	}
	
	private void closeChannel(FileChannel fc) {
	    if(fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
                log.error("An error occurred while closing a file channel: " + e.getMessage());
            }	        
	    }
	}
	
	private void writeCacheFile(File file, String text) {
		FileChannel fc = null;
		try {
			fc = new FileOutputStream(file).getChannel();
			fc.write(ByteBuffer.wrap(text.getBytes()));
		} catch (IOException e) {
			log.error("An error occurred while writing to file: " + file.getAbsolutePath() + " - " + e.getMessage());
			closeChannel(fc);
			file.delete();
		}
		closeChannel(fc);
	}

	private Layout getLayoutForResource(String layoutId, String filename) {
		Layout layout = layoutManager.getLayout(layoutId);
		if(layout == null) {
			log.debug("unable to locate layout");
			return null;
		}
		// loop through layout hierarchy looking for the resource
		HashMap resources = layout.getResources();
		// Climbs parent layouts until one holds filename, stopping at DEFAULT. If DEFAULT lacks
		// it, the checks below return null.
		while(!"DEFAULT".equalsIgnoreCase(layout.getLayoutId()) && (resources == null || !resources.containsKey(filename))) {
			layout = layoutManager.getLayout(layout.getParentId());
			resources = layout.getResources();
		}
		
		if(resources == null) {
			log.debug("unable to locate resources in layout");
			return null;
		}

		LayoutResource resource = (LayoutResource)resources.get(filename);
		if(resource == null) {
			log.debug("unable to locate resource in layout");
			return null;
		}
		
		log.debug("found layout " + layout.getLayoutId() + " for resource " + filename);
		
		return layout;
	}

	private User getRemoteUser() {
		// the user bound to the current thread
		return AuthenticatedUserThreadLocal.getUser();
	}
	
	public File getResource(String layoutId, String filename) {
		Layout layout = getLayoutForResource(layoutId, filename);
		return getResource(layout, filename);
	}
	
	public File getResource(Layout layout, String filename) {
		if(layout == null || layout.getResources() == null) return null;
		log.debug("looking for resource " + layout.getLayoutId() + "::" + filename);
		// make sure the layout holds the file
		LayoutResource resource = (LayoutResource) layout.getResources().get(filename);
		if(resource != null) {
			// get cache dir for layout
			final File layoutDir = getLayoutCacheDir(layout.getLayoutId());
			File file = resolveInside(layoutDir, filename);
			if(file == null) return null;
			// The cached file is rebuilt when it is missing or older than the update time recorded
			// in the layout metadata.
			if(!file.exists() || file.lastModified() < resource.getUpdated()) {
				// recreate the cached file
				if("DEFAULT".equalsIgnoreCase(layout.getLayoutId()) && "dashboard.wiki".equalsIgnoreCase(filename)) {
					log.debug("creating DEFAULT::dashboard.wiki");
					// Written straight to the cache: any viewer may need it, so no edit permission is asked.
					writeCacheFile(file, layoutManager.getDefaultDashboard());
				} else if("DEFAULT".equalsIgnoreCase(layout.getLayoutId()) && "flaglogic.wiki".equalsIgnoreCase(filename)) {
					log.debug("creating DEFAULT::flaglogic.wiki");
					writeCacheFile(file, "empty");
				} else {
					log.debug("Retrieving file from DB "+layout.getLayoutId() + "::" + filename);
					FileChannel fc = null;
		        	// A value that is not a byte array, including null, leaves the file unwritten,
		        	// so the exists check below returns null.
		        	Object data = bandanaManager.getValue(new ConfluenceBandanaContext(), getBandanaKey(layout.getLayoutId(), filename));
					if(data instanceof byte[]) {
						try {
							log.debug("found data, writing to: " + file.getAbsolutePath());
							fc = new FileOutputStream(file).getChannel();
							fc.write(ByteBuffer.wrap((byte[])data));
							fc.force(true);
						} catch (IOException e) {
							log.error("An error occurred while writing to file: " + file.getAbsolutePath() + " - " + e.getMessage());
							closeChannel(fc);
							file.delete();
						}
						closeChannel(fc);
					}
				}				
			}

			if(file.exists()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Set/add a resource to the named layout with name filename
	 * 
	 * @param layoutId
	 * @param filename
	 * @param file
	 * @return
	 */
	public boolean setResource(String layoutId, String filename, File file, String contentType, String spaceKey) {
		// The cache folder and the Bandana key use the stored (upper-case) id, as getResource does.
		if(layoutId != null) layoutId = layoutId.toUpperCase();
		// make sure we have enough priveledges
		if(!builderPermissionManager.hasLayoutPermission(getRemoteUser(), "editPermission", layoutId, spaceKey)) {
			log.debug("Insfficient priveledges writing resource '"+filename+"' to layout "+layoutId+": "+ getRemoteUser());
			return false;
		}
		
		log.debug("Writing resource '" + filename + "' to layout " + layoutId);
		
		// get the file
		File layoutDir = getLayoutCacheDir(layoutId);
		
		File cachedFile = resolveInside(layoutDir, filename);
		if(cachedFile == null) {
			log.error("Unable to create file: "+layoutId+"/"+filename);
			return false;
		}
		if(!cachedFile.exists()) {
			try {
				if(!cachedFile.createNewFile()) {
					log.error("Unable to create file: "+layoutId+"/"+filename);
					return false;
				}
			} catch (IOException e) {
				log.error("Unable to create file: "+layoutId+"/"+filename+": " + e.getMessage());
				return false;				
			}
		}
		
		FileChannel in = null;
		FileChannel out = null;
		
		// copy the file
		try {
			in = new FileInputStream(file).getChannel();
			out = new FileOutputStream(cachedFile).getChannel();
			log.debug("copying from '" + file.getAbsolutePath() + "' to '" + cachedFile.getAbsolutePath() + "'");

			/*
			 * Write to DB
			 */

			// create a buffer of the needed size to load the files content
            final byte[] bytes = new byte[Long.valueOf((in.size())).intValue()];
			// The bytes go to Bandana before the cache copy is made. Bandana is the copy
			// getResource rebuilds the cache from.
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, in.size());
			buf.get(bytes);
			
			// save the data to the bandana store
		    bandanaManager.setValue(new ConfluenceBandanaContext(),  
		    		getBandanaKey(layoutId, filename), 
		    		bytes);

			/*
			 * end DB write
			 */

			// transfer the data
			in.transferTo(0, in.size(), out);
			out.force(true);
            out.close();
            in.close();
		} catch (IOException e) {
			log.error("IO Error uploading file "+layoutId+"/"+filename+": " + e.getMessage());
			closeChannel(in);
			closeChannel(out);
			return false;
		}
		// On success the channels are already closed. Closing a closed channel has no effect.
		closeChannel(in);
		closeChannel(out);
		
		log.debug("updating layout with resource data");
		
		// get the layout
		Layout layout = layoutManager.getLayout(layoutId);
		// add or replace the resource in the layout
		HashMap<String, LayoutResource> resources = layout.getResources();
		if(resources == null) {
			resources = new HashMap<String, LayoutResource>();
		}
		// Replaces any earlier entry with the same name. getResource compares this time with the
		// cached file's modification time.
		resources.put(filename, new LayoutResource(filename, contentType, new Date().getTime()));
		layout.setResources(resources);
		// write the layout
		try {
			layoutManager.setLayout(layout, spaceKey);
		} catch (BuilderException e) {
			log.error("Unable to write to layout: " + e.getMessage());
			return false;
		}
		
		// reset the cache, just in case one of the resources is in use
		TextResourceCacheManager.getInstance().clearCaches();
		
		return true;
	}

	/**
	 * Remove the resource from the layout
	 * 
	 * @param layoutId
	 * @param filename
	 * @return
	 */
	public boolean removeResource(String layoutId, String filename, String spaceKey) {
		// make sure we have enough privileges
		if(!builderPermissionManager.hasLayoutPermission(getRemoteUser(), "editPermission", layoutId, spaceKey)) {
			log.debug("Insfficient priveledges removing resource '"+filename+"' to layout "+layoutId+": "+ getRemoteUser());
			return false;
		}
		// get the file
		File file = resolveInside(getLayoutCacheDir(layoutId), filename);
		if(file == null) {
			log.debug("invalid resource name: " + filename);
			return false;
		}

		// get the layout
	    Layout layout = layoutManager.getLayout(layoutId);
		if(layout == null) {
			log.debug("unable to locate layout");
			return false;
		}

		// make sure the resource can be deleted (i.e. is in our layout)
		HashMap resources = layout.getResources();
		if(resources == null) {
			log.debug("layout has no resources");
			return false;
		}

		if(!resources.containsKey(filename)) {
			log.debug("layout does not contain resource with name: " + filename);
			return false;
		}
		
		// delete the resource from the layout
		resources.remove(filename);
		try {
			layoutManager.setLayout(layout, spaceKey);
		} catch (BuilderException e) {
			log.debug("unable to update layout with name: " + layoutId);
			return false;
		}
		
		// delete the file
		if(file.exists()) {
			if(!file.delete()) {
				log.debug("unable to delete file: " + file.getAbsolutePath());
				return false;
			}
		}
		
		return true;
	}

	/**
	 * @param layoutId 
	 * @param filename
	 * @return
	 */
	public String getTextResource(String layoutId, String filename) {
		// get the layout for the resource
		Layout layout = getLayoutForResource(layoutId, filename);
		if(layout == null || layout.getResources() == null) return null;
		
		// Built from the owning layout's id, so an inherited resource is keyed by its ancestor.
		// The cache itself is partitioned by the requesting layoutId.
		final String resourceKey = layout.getLayoutId() + "::" + filename;
		
		// use the caching manager
		final String cachedValue = TextResourceCacheManager.getInstance().retrieve(layoutId, resourceKey);
		if(cachedValue != null) {
			return cachedValue;
		}
		
		final File resource = getResource(layout.getLayoutId(), filename);
		log.debug("opened " + layout.getLayoutId() + "::" + filename + " and got " + resource);
		if(resource != null) {
			InputStream is = null;
			try {
				is = new FileInputStream(resource);		
			} catch (FileNotFoundException e) {
				log.error("Unable to locate resource: "+resourceKey+" - " + e.getMessage());
			}
			if(is != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] b = new byte[1];
				boolean complete = true;
				
				// read the file
				try {
					while(is.read(b) != -1) { bytes.write(b, 0, 1); }
				} catch (IOException e) {
					log.error("Error reading file: "+resourceKey+" - " + e.getMessage());
					complete = false;
				}

				// close the file stream
				try {
					is.close();
				} catch (IOException e) {
					log.error("Error closing file: "+resourceKey+" - " + e.getMessage());
				}

				if(!complete) return null;

				// decode all bytes at once so multi-byte characters stay intact
				String text = new String(bytes.toByteArray());

                // cache this
                TextResourceCacheManager.getInstance().cache(layoutId, resourceKey, text);
				
				return text;
			}
		}

		return null;
	}
	
	
	/**
	 * set the resource with the given data
	 * 
	 * @param layoutId
	 * @param filename
	 * @param data
	 * @param spaceKey
	 * @return
	 */
	public boolean setTextResource(String layoutId, String filename, String data, String spaceKey) {
		// Keeps the content type already recorded for this name anywhere in the chain, otherwise
		// text/plain.
		String contentType = "text/plain";
		Layout layout = getLayoutForResource(layoutId, filename);
		if(layout != null && layout.getResources() != null && layout.getResources().containsKey(filename)) {
			contentType = ((LayoutResource)layout.getResources().get(filename)).getContentType();
		} 
		
		return setTextResource(layoutId, filename, data, contentType, spaceKey);
	}
	
	/**
	 * set the resource with the given data
	 * 
	 * @param layoutId
	 * @param filename
	 * @param data
	 * @param contentType
	 * @param spaceKey
	 * @return
	 */
	public boolean setTextResource(String layoutId, String filename, String data, String contentType, String spaceKey) {
		boolean success = true;
	
		// get the file
		File file = resolveInside(getTempDir(), filename);
		if(file == null) {
			return false;
		}

		FileChannel fc = null;
		
		try {
			log.debug("writing to: " + file.getAbsolutePath());
			fc = new FileOutputStream(file).getChannel();
			fc.write(ByteBuffer.wrap(data.getBytes()));
			fc.force(true);
		} catch (IOException e) {
			log.error("An error occurred while writing to file: " + file.getAbsolutePath() + " - " + e.getMessage());
			success = false;
		}

		try {
		    if(fc != null) fc.close();
		} catch (IOException e) {
			log.error("An error occurred while closing a file channel: " + e.getMessage());
			success = false;
		}
		
		// save it in the usual way
		return success && setResource(layoutId, filename, file, contentType, spaceKey);
	}

	/**
	 * get an existing file from the temp directory
	 * @param filename
	 * @return
	 */
	public File getBackup(String filename) {
	    final File backup = resolveInside(getTempDir(), filename);
	    if(backup != null && backup.exists()) return backup;
	    else return null;
	}

	/**
	 * 
	 * @param layoutId
	 * @param filename
	 * @return
	 */
	public String getContentType(String layoutId, String filename) {
		Layout layout = getLayoutForResource(layoutId, filename);
		if(layout != null) {
			// Returns the type recorded by the nearest layout in the chain that holds the name.
			return ((LayoutResource)layout.getResources().get(filename)).getContentType();
		}
		return null;
	}

}
