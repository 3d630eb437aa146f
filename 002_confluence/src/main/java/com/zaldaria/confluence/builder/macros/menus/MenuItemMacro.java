package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.macros.PermissionMacro;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

/**
 * Creates a menuitem.
 * 
 * If hideanon=true and the user is not logged in then nothing is outputted.
 * 
 * Unless autohide is false or disabled, nothing is outputted when the
 * menuitem contains no links.
 */
public class MenuItemMacro extends PermissionMacro
{
	private static final RenderMode rm = RenderMode.suppress(259L);

	public boolean isInline()
	{
		return false;
	}

	public boolean hasBody()
	{
		return true;
	}

	public RenderMode getBodyRenderMode()
	{
		return rm;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		boolean hideAnon = "true".equalsIgnoreCase((String) parameters.get("hideanon"));
		if (hideAnon)
		{
			User user = getRemoteUser();
			if (user == null)
			{
				return "";
			}
		}

		if (!checkFlags(parameters, renderContext))
		{
			return "";
		}

		if (body == null)
		{
			body = "";
		}

		String liClass = (String) parameters.get("class");
		if (liClass == null)
		{
			liClass = "";
		}
		else
		{
			liClass = GeneralUtil.htmlEncode(liClass);
		}

		String ulClass = (String) parameters.get("subclass");
		if (ulClass == null)
		{
			ulClass = "";
		}
		else
		{
			ulClass = GeneralUtil.htmlEncode(ulClass);
		}

		String liID = (String) parameters.get("id");
		if (liID == null)
		{
			liID = "";
		}
		else
		{
			liID = " id=\"" + GeneralUtil.htmlEncode(liID) + "\"";
		}

		String ulID = (String) parameters.get("subid");
		if (ulID == null)
		{
			ulID = "";
		}
		else
		{
			ulID = " id=\"" + GeneralUtil.htmlEncode(ulID) + "\"";
		}

		String autohide = (String) parameters.get("autohide");
		String custom = (String) parameters.get("custom");

		if ("true".equalsIgnoreCase(custom) && autohide == null)
		{
			autohide = "false";
		}

		// tidy up the html by stripping the start and end spans if provided,
		// (since they may have been used to wrap the icon)
		if (body.indexOf("span") > -1)
		{
			body = body.replaceAll("^[^<]*<span[^>]*>", "");
			body = body.replaceAll("</span>[^<]*$", "");
		}

		// remove any blank lists
		if (body.indexOf("<ul></ul>") > -1)
		{
			body = body.replaceAll("<ul></ul>", "");
		}

		// check if we need to hide menu item
		if ("false".equalsIgnoreCase(autohide) || "disabled".equalsIgnoreCase(autohide) || body.indexOf("</a>") > -1)
		{
			// check for a prefix
			String prefix = (String) parameters.get("prefix");
			if (prefix != null)
			{
				body = GeneralUtil.htmlEncode(prefix) + body;
			}

			// apply substitutions
			body = substitutorFactory.create().setRenderContext(renderContext).replace(body);

			// add class to disabled menu items
			if ("disabled".equalsIgnoreCase(autohide) && body.indexOf("</a>") < 0)
			{
				liClass += " disabled";
			}
		}
		else
		{
			return "";
		}

		if (!"true".equalsIgnoreCase(custom) && body.indexOf("</li>") > -1)
		{

			StringBuffer output = new StringBuffer();

			// there are sub-menu items so let's process them so we can add
			// the relevant <ul> tags
			boolean flat = "true".equalsIgnoreCase((String) parameters.get("flat"));

			int i = body.indexOf("<li");
			int uli = body.indexOf("<ul");

			String title;
			boolean addUl;
			if (uli > -1 && uli < i)
			{
				// the sub items already come in their own list, so don't wrap
				// them in another <ul>
				title = body.substring(0, uli).trim();
				body = body.substring(uli);
				addUl = false;
			}
			else
			{
				title = body.substring(0, i).trim();
				body = body.substring(i);
				addUl = true;
			}

			if (!flat)
			{
				boolean notitle = "true".equalsIgnoreCase((String) parameters.get("notitle"));
				if (title.length() < 1 && !notitle)
				{
					title = "No Title";
				}
				output.append("<li class=\"menuitem ").append(liClass).append("\"").append(liID).append(">").append(title);
			}

			if (body.indexOf("menu-separator") > -1)
			{
				// remove multiple separators in a row
				body = body.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]*<li class=\"menu-separator[^>]*> *</li>)+[^<]*", "$1");
				// remove separators with nothing between them
				body = body.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]|(?!<li)<)*(<li class=\"menu-separator[^>]*> *</li>)+[^<]*", "$1");
				// remove separators at the ends
				body = body.replaceFirst("^[^<]*<li class=\"menu-separator[^>]*> *</li>[^<]*", "");
				body = body.replaceFirst("<li class=\"menu-separator[^>]*> *</li>[^<]*$", "");
			}

			if (addUl)
			{
				output.append("<ul class=\"submenu ").append(ulClass).append("\"").append(ulID).append(">");
			}

			output.append(body);

			// close the submenu
			if (addUl)
			{
				output.append("</ul>");
			}

			if (!flat)
			{
				output.append("</li>");
			}
			return output.toString();
		}
		else
		{
			if ("true".equalsIgnoreCase(custom))
			{
				// wrap the body to apply styles
				body = "<div class=\"custom-menuitem\">" + body + "</div>";
			}
			if ("true".equalsIgnoreCase((String) parameters.get("flat")))
			{
				// use this if you just want to wrap content within menuitem
				// params e.g. autohide, but do not want the content wrapped in a
				// dom li tag
				return body;
			}
			return "<li class=\"menuitem " + liClass + "\"" + liID + ">" + body + "</li>";

		}
	}

}
