/*
 * Exposes builder resources through the file server servlet by supplying one download strategy, a
 * BuilderResourceDownload that shares this servlet's resource manager.
 */
package com.zaldaria.confluence.builder.resources;

import com.atlassian.confluence.servlet.FileServerServlet;
import com.atlassian.plugin.servlet.DownloadStrategy;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.List;

public class BuilderResourceServlet extends FileServerServlet {

	public final static String PATH = "/plugins/servlet/builder/resource/";
	
	/**
	 * volatile so that a list published by one thread is seen fully built by other threads.
	 */
	private volatile List<DownloadStrategy> downloadStrategies;
	
	private BuilderResourceManager builderResourceManager;
	public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
		this.builderResourceManager = builderResourceManager;
	}
	
	protected List<DownloadStrategy> getDownloadStrategies() {
	   
		// Built lazily on first use. Two threads arriving together may each build a list, and the
		// last assignment wins; both lists wrap the same manager.
		if (this.downloadStrategies == null) {
            List<DownloadStrategy> strategies = new ArrayList<DownloadStrategy>();
            BuilderResourceDownload downloadStrategy = new BuilderResourceDownload();
            downloadStrategy.setBuilderResourceManager(builderResourceManager);
            // Runs after the manager is set and fills the strategy's other dependencies from the
            // container.
            ContainerManager.autowireComponent(downloadStrategy);
            strategies.add(downloadStrategy);
            downloadStrategies = strategies;
        }
		
        return downloadStrategies;
    }
	
}
