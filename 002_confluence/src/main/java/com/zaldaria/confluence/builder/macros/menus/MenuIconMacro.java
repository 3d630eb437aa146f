/*
 * Builds an img tag for a named icon. It returns an empty string when icons are not shown for this
 * render context and force is not true. Display output takes the image URL from the inherited
 * layout manager. Other output types point at a png under the global base URL's icons path. Size,
 * classes, tooltip and icon name are HTML-encoded before they go into the tag.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.macros.PermissionMacro;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Displays a user selected icon. The icon is only output when icons are
 * shown for the render context or force=true.
 */
public class MenuIconMacro extends PermissionMacro
{
	public boolean isInline()
	{
		return false;
	}

	public boolean hasBody()
	{
		return false;
	}

	public RenderMode getBodyRenderMode()
	{
		return RenderMode.NO_RENDER;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		// A missing icon name yields an inline error span rather than an exception; an empty name
		// still goes on to build a tag.
		String icon = (String) parameters.get("0");
		if (icon == null)
		{
			return "<span class=\"error\">An icon name is required.</span>";
		}

		// The size is used for both width and height, so size=24px gives width:24px;height:24px.
		String size = (String) parameters.get("size");
		if (size == null)
		{
			size = "16px";
		}
		size = GeneralUtil.htmlEncode(size);

		// The nopie class always comes first, followed by any caller classes, and the class
		// attribute is closed before title and alt are added.
		String attributes = "class=\"nopie";

		String classname = (String) parameters.get("class");
		if (classname != null)
		{
			attributes += " " + GeneralUtil.htmlEncode(classname);
		}
		attributes += "\" ";

		// Title and alt share one value: the tooltip when it is non-empty, otherwise the icon
		// name, and for an empty name the literal text icon.
		String tooltip = (String) parameters.get("tooltip");
		if (tooltip != null && tooltip.length() > 0)
		{
			String encodedTooltip = GeneralUtil.htmlEncode(tooltip);
			attributes += " title=\"" + encodedTooltip + "\" alt=\"" + encodedTooltip + "\"";
		}
		else
		{
			if (icon.length() > 0)
			{
				String encodedIcon = GeneralUtil.htmlEncode(icon);
				attributes += " title=\"" + encodedIcon + "\" alt=\"" + encodedIcon + "\"";
			}
			else
			{
				attributes += " title=\"icon\" alt=\"icon\"";
			}
		}

		boolean force = "true".equalsIgnoreCase((String) parameters.get("force"));
		String output = "";
		if (force || showIcons(renderContext))
		{
			if ("display".equalsIgnoreCase(renderContext.getOutputType()))
			{
				output = "<img src=\"" + GeneralUtil.htmlEncode(layoutManager.getImageURL(icon)) + "\" style=\"width:" + size + ";height:" + size + ";vertical-align:absmiddle;\" " + attributes + "/>";
			}
			else
			{
				Settings settings = settingsManager.getGlobalSettings();
				// Outside display output, the base URL, /icons/, the raw icon name and .png are
				// joined first, and the whole URL is then encoded.
				output = "<img src=\"" + GeneralUtil.htmlEncode(settings.getBaseUrl() + "/icons/" + icon + ".png") + "\" style=\"width: " + size + ";height:" + size + ";vertical-align:absmiddle;\" " + attributes
						+ "/>";
			}
		}
		return output;
	}
}
