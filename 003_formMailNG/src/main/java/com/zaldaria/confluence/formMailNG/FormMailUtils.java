/*
 * Shared helpers for the plugin: context and static-resource paths looked up once from the Spring
 * container and then cached, a block of script and stylesheet tags emitted once per render,
 * conversion of a form field's typed value to text, and quote escaping for attribute values.
 * getPresetOutput builds its tags from both path getters and marks the RenderContext, so later
 * calls during the same render add nothing.
 */
package com.zaldaria.confluence.formMailNG;

import com.zaldaria.confluence.formMailNG.model.FormField;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.util.TextUtils;

public class FormMailUtils {
	
	/**
	 * Used both as the key that marks a RenderContext and as the prefix of the web resource module
	 * key, as in PLUGIN_KEY+":mail-form".
	 */
	public static final String PLUGIN_KEY = "com.zaldaria.confluence.formMailNG";
	
	/**
	 * Each value is filled on first use and kept for the JVM's lifetime. The getters fill them
	 * without locking, so concurrent first calls may each run the container lookup.
	 */
	private static String contextPath;
	private static String resourcePath;
	
	public static String getContextPath() {
		if (contextPath == null) {
			BootstrapManager bootstrapManager = ((BootstrapManager)ContainerManager.getComponent("bootstrapManager"));
			contextPath = bootstrapManager.getWebAppContextPath();
		}
		return contextPath;
	}
	
	public static String getResourcePath() {
		if (resourcePath == null) {
			WebResourceManager webResourceManager = ((WebResourceManager)ContainerManager.getComponent("webResourceManager"));
			resourcePath = webResourceManager.getStaticPluginResource(PLUGIN_KEY+":mail-form", "resources");
		}
		return resourcePath;
	}

    /**
     * Only the first call for a given RenderContext returns tags. That call stores Boolean.TRUE
     * under PLUGIN_KEY, so every later call with the same context returns an empty buffer and each
     * script and stylesheet is included once.
     */
    public static StringBuffer getPresetOutput(RenderContext renderContext) {
        StringBuffer output = new StringBuffer();

        if(renderContext.getParam(PLUGIN_KEY) == null) {
            // Browsers run these scripts in the order written: the YUI utilities and adapter come
            // before ext-all, and the DWR engine comes before its generated FormMailDWR interface.
            output.append("<script type='text/javascript' src='").append(getResourcePath()).append("/ext-1.0.1/adaptor/yui/yui-utilities.js'></script>\n");
            output.append("<script type='text/javascript' src='").append(getResourcePath()).append("/ext-1.0.1/adaptor/yui/ext-yui-adapter.js'></script>\n");
            output.append("<script type='text/javascript' src='").append(getResourcePath()).append("/ext-1.0.1/ext-all.js'></script>\n");
            output.append("<script type='text/javascript' src='").append(getContextPath()).append("/plugins/servlet/form-mail-ng/dwr/engine.js'></script>\n");
            output.append("<script type='text/javascript' src='").append(getContextPath()).append("/plugins/servlet/form-mail-ng/dwr/interface/FormMailDWR.js'></script>\n");
            output.append("<script type='text/javascript' src='").append(getResourcePath()).append("/form-mail.js'></script>\n");
            output.append("<link rel='stylesheet' href='").append(getResourcePath()).append("/ext-1.0.1/resources/css/ext-all.css' type='text/css'/>\n");
            output.append("<link rel='stylesheet' href='").append(getResourcePath()).append("/form-mail.css' type='text/css'/>\n");
            renderContext.addParam(PLUGIN_KEY, Boolean.TRUE);
        }

        return output;
    }
	

	/**
	 * Picks the getter that matches the field's dataType string, covering each entry of
	 * ValidationUtils.dataTypes plus "Date"; an "int" field holding 42 gives "42". A null field
	 * gives null, and any other type throws RuntimeException.
	 */
	public static String getValueAsString(FormField formField) {
		if (formField == null)
			return null;
		if ("String".equals(formField.getDataType())) {
			return formField.getValueString();
		} else if ("int".equals(formField.getDataType())) {
			return String.valueOf(formField.getValuePInt());
		} else if ("long".equals(formField.getDataType())) {
			return String.valueOf(formField.getValuePLong());
		} else if ("Boolean".equals(formField.getDataType())) {
			return String.valueOf(formField.getValueBoolean());
		} else if ("boolean".equals(formField.getDataType())) {
			return String.valueOf(formField.getValuePBoolean());
		} else if ("Date".equals(formField.getDataType()) || "date".equals(formField.getDataType())) {
			return String.valueOf(formField.getValueDate());
		} else {
			throw new RuntimeException("Unable to process field type: " + formField.getDataType());
		}
	}
	
	/**
	 * Null or empty input gives "". Otherwise both quote kinds become entities so the value fits
	 * in either attribute quote style, e.g. a"b'c becomes a&quot;b&#39;c.
	 */
	public static String escapedNotNull(String value) {
		if (!TextUtils.stringSet(value))
			return "";
		else 
			return value.replaceAll("\"", "&quot;").replaceAll("'", "&#39;");
	}

}
