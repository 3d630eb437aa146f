package com.zaldaria.confluence.forums.view.macros.aggregator;

import com.zaldaria.confluence.forums.view.macros.params.ParamsParser;
import com.zaldaria.confluence.forums.view.macros.velocity.VelocityTemplateResolver;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.WebResourceManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 
 * Aggregation of common services required for macros
 * 
 */
@Component
public class MacroServiceAggregator {

	/**
	 * All fields are final and set only in the constructor. Every getter returns the same
	 * reference on every call, so macros that share this aggregator share these services.
	 */
	private final PageManager pageManager;
	private final SpaceManager spaceManager;
	private final I18nResolver i18nResolver;
    /**
     * The same "licensingSupport" bean is also passed directly to each macro constructor, so both
     * paths must name the same qualifier.
     */
    private final LicensingSupport licensingSupport;
	private final PermissionManager permissionManager;
	private final WebResourceManager webResourceManager;
	private final ParamsParser paramsParser;
	private final VelocityTemplateResolver velocityTemplateResolver;

    /**
	 * Initialise dependencies (Spring autowiring)
	 * 
	 * @param pageManager
	 * @param spaceManager
	 * @param licensingSupport
	 * @param i18nResolver
	 * @param permissionManager
	 * @param webResourceManager
	 * @param paramsParser
	 * @param velocityTemplateResolver
	 */
	@Autowired
	public MacroServiceAggregator(@ComponentImport PageManager pageManager, @ComponentImport SpaceManager spaceManager,
                                  @Qualifier("licensingSupport") LicensingSupport licensingSupport, @ComponentImport I18nResolver i18nResolver,
                                  @ComponentImport PermissionManager permissionManager, WebResourceManager webResourceManager,
                                  ParamsParser paramsParser, VelocityTemplateResolver velocityTemplateResolver) {
		// PageManager, SpaceManager, I18nResolver and PermissionManager carry @ComponentImport and
		// so come from the host application. WebResourceManager, ParamsParser and
		// VelocityTemplateResolver do not. The constructor takes licensingSupport before
		// i18nResolver, which differs from the field order. Each assignment matches by name, so
		// the order of these lines does not matter.
		this.pageManager = pageManager;
		this.spaceManager = spaceManager;
        this.licensingSupport = licensingSupport;
		this.i18nResolver = i18nResolver;
		this.permissionManager = permissionManager;
		this.webResourceManager = webResourceManager;
		this.paramsParser = paramsParser;
		this.velocityTemplateResolver = velocityTemplateResolver;
	}

	/**
	 * Get the page manager object
	 * 
	 * @return The PageManager object
	 */
	public PageManager getPageManager() {
		return pageManager;
	}

	/**
	 * Get the space manager object
	 * 
	 * @return The SpaceManager object
	 */
	public SpaceManager getSpaceManager() {
		return spaceManager;
	}

	/**
	 * Get the internationalisation resolver object
	 * 
	 * @return The I18nResolver object
	 */
	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}

    /**
     * Get the licence information object
     * 
     * @return The LicensingSupport object
     */
    public LicensingSupport getLicensingSupport() {
        return licensingSupport;
    }

	/**
	 * Get the permission manager object
	 * 
	 * @return The PermissionManager object
	 */
	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	/**
	 * Get the web resource manager object
	 * 
	 * @return The WebResourceManager object
	 */
	public WebResourceManager getWebResourceManager() {
		return webResourceManager;
	}

	/**
	 * Get the parser object
	 * 
	 * @return The ParamsParser object
	 */
	public ParamsParser getParamsParser() {
		return paramsParser;
	}

	/**
	 * Gets the template resolver object
	 * 
	 * @return The VelocityTemplateResolver object
	 */
	public VelocityTemplateResolver getVelocityTemplateResolver() {
		return velocityTemplateResolver;
	}
}
