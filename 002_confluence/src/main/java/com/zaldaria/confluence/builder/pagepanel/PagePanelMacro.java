/*
 * Writes the page panel markup by rendering two Velocity templates. A header template is rendered
 * at most once per servlet request, and the panel template is rendered on every call. The target
 * content entity is resolved only when no treename is given. Its id and the treename go to the
 * panel template, and its space key decides the builderThemed flag for the header. A request
 * attribute records that the header has been written, so several panels on one page share a single
 * header.
 */
package com.zaldaria.confluence.builder.pagepanel;

import com.zaldaria.confluence.builder.BuilderMacro;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import javax.servlet.ServletRequest;

public class PagePanelMacro extends BuilderMacro {

	/**
	 * Request attribute key. Its presence means the header has already been written during this
	 * request.
	 */
	private static final String HEADER_KEY = "com.zaldaria.confluence.builder.pagepanel.header";

	private BootstrapManager bootstrapManager;
	private WebResourceManager webResourceManager;

	public PagePanelMacro() {
        super();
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

	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		String treename = (String) parameters.get("treename");
		ContentEntityObject targetpage = null;
		// Only work if treename is not set
		if (treename == null) {
			// Get the page to be marked 
			targetpage = getCEO(parameters, renderContext, "@space");
		}
		// Now get the space key
		String spaceKey = null;
		// spaceKey stays null when treename was set or when the target is not space content, and
		// that null is what isBuilderThemed receives.
		if (targetpage instanceof SpaceContentEntityObject) {
			spaceKey = ((SpaceContentEntityObject)targetpage).getSpaceKey();
		}
		StringBuffer output = new StringBuffer();
		ServletRequest request = BuilderUtils.getRequest(renderContext);
		Boolean addedHeader = (Boolean)request.getAttribute(HEADER_KEY); 
		if (addedHeader == null) {
			// Because we need to add stuff to the headers we'll do it in a render pass
			Map headerContext = MacroUtils.defaultVelocityContext();
			headerContext.put("webResourceManager", webResourceManager);
			headerContext.put("themebuilder", getThemebuilder());
			headerContext.put("contextPath", bootstrapManager.getWebAppContextPath());
			headerContext.put("builderThemed", BuilderUtils.isBuilderThemed(spaceKey));
			String header = VelocityUtils.getRenderedTemplate("/templates/builder/pagepanel/pagepanel-header.vm", headerContext);
			output.append(header);
			// The flag is set only after the header has been appended, so later macros rendered in
			// the same request skip the header block.
			request.setAttribute(HEADER_KEY, Boolean.TRUE);
		}
		// Now we can do the render pass to the body
		Map velocityContext = MacroUtils.defaultVelocityContext();
		velocityContext.put("contextPath", bootstrapManager.getWebAppContextPath());
		velocityContext.put("treename", treename);
		if (targetpage != null) {
			velocityContext.put("targetpageId", targetpage.getIdAsString());
		}
		String panel = VelocityUtils.getRenderedTemplate("/templates/builder/pagepanel/pagepanel.vm", velocityContext);
		output.append(panel);
		return output.toString();
    }
    
    /**
     * The manager is stored in this class's own field, which execute reads for the context path in
     * both templates.
     */
    @Override
    public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}
    
    public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}
}
