/*
 * Renders a menubar. The body is expanded as Velocity, rendered from wiki markup to HTML, and
 * cleared of redundant separator items. The result goes to menubar.vm together with an id and a
 * list of menu options. Each option comes from a macro parameter when one is given; several
 * options otherwise take their value from the horizontal-menu settings of the flattened layout, or
 * of the default layout when no flattened layout exists. Both collaborators are injected through
 * setters and must be set before execute runs. Menus without an id are numbered by a counter kept
 * as a parameter on the render context.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generates a menubar for a page.
 * 
 * Unless supplied as parameters, settings such as electric, tooltips and
 * shadows are taken from the layout.
 */
public class MenuBarMacro extends BuilderMacro
{
	private SubRenderer subRenderer;
	private LayoutManager layoutManager;

	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}

	public void setSubRenderer(SubRenderer subRenderer)
	{
		this.subRenderer = subRenderer;
	}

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
		return RenderMode.NO_RENDER;
	}

	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		// An empty body, empty Velocity output or empty rendered HTML each yield an empty string,
		// and no template is rendered.
		if (body == null || body.length() == 0)
		{
			return "";
		}

		// The default layout must be non-null, because the option defaults below dereference
		// layout without a check.
		Layout layout = layoutManager.getFlattenedLayout(renderContext);
		if (layout == null)
		{
			layout = layoutManager.getDefaultLayout();
		}

		// The body is expanded with only the default macro Velocity context; none of this macro's
		// parameters are added to it.
		Map velocityContext = MacroUtils.defaultVelocityContext();

		// render any velocity content
		String wikitext = VelocityUtils.getRenderedContent(body, velocityContext);

		if (wikitext == null || wikitext.length() == 0)
		{
			return "";
		}

		String menuhtml = subRenderer.render(wikitext, renderContext, RenderMode.suppress(258L));
		if (menuhtml == null || menuhtml.length() == 0)
		{
			return "";
		}

		// Separator cleanup runs in four passes. A run of adjacent separator items collapses to
		// the first one. Two separators with only non-li content between them also collapse to the
		// first. A separator at the very start or end of the HTML is dropped. For example, item,
		// separator, separator, item becomes item, separator, item.
		if (menuhtml.indexOf("menu-separator") > -1)
		{
			// remove multiple separators in a row
			menuhtml = menuhtml.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]*<li class=\"menu-separator[^>]*> *</li>)+[^<]*", "$1");
			// remove separators with nothing between them
			menuhtml = menuhtml.replaceAll("(<li class=\"menu-separator[^>]*> *</li>)([^<]|(?!<li)<)*(<li class=\"menu-separator[^>]*> *</li>)+[^<]*", "$1");
			// remove separators at the ends
			menuhtml = menuhtml.replaceFirst("^[^<]*<li class=\"menu-separator[^>]*> *</li>[^<]*", "");
			menuhtml = menuhtml.replaceFirst("<li class=\"menu-separator[^>]*> *</li>[^<]*$", "");
		}

		// The id comes from ID, then id, then the first unnamed parameter. A number is generated
		// only when all three are missing.
		String menuId = (String) parameters.get("ID");
		if (menuId == null)
		{
			menuId = (String) parameters.get("id");
			if (menuId == null)
			{
				menuId = (String) parameters.get("0");
			}
		}

		if (menuId == null)
		{
			// The counter is stored as a string under this class name plus :id, so the first three
			// menus without ids in one context get 1, 2 and 3.
			int id = 0;
			String sId = (String) renderContext.getParam(MenuBarMacro.class.getName() + ":id");
			if (sId != null)
			{
				id = Integer.valueOf(sId);
			}
			id++;
			menuId = sId = String.valueOf(id);
			renderContext.addParam(MenuBarMacro.class.getName() + ":id", sId);
		}

		// Each entry is a name:value string for the template, with the value inserted as given;
		// electric=100, for example, gives electric:100.
		List parameterList = new ArrayList();

		// generate parameters for the menu system
		String electric = (String) parameters.get("electric");
		if (electric != null)
		{
			parameterList.add("electric:" + electric);
		}
		else
		{
			// Without an electric parameter, the layout setting becomes either a 250 delay or
			// false.
			if (layout.getHmenu().getElectric())
			{
				parameterList.add("electric:250");
			}
			else
			{
				parameterList.add("electric:false");
			}
		}

		String timeout = (String) parameters.get("timeout");
		if (timeout != null)
		{
			parameterList.add("timeout:" + timeout);
		}

		// Boolean options are normalised: true in any case gives true, and every other value gives
		// false, so vertical=yes gives vertical:false. Options that have no parameter and no
		// layout default, such as vertical, context, timeout, classname, toolbar and clone, are
		// left out of the list.
		String vertical = (String) parameters.get("vertical");
		if (vertical != null)
		{
			vertical = "true".equalsIgnoreCase(vertical) ? "true" : "false";
			parameterList.add("vertical:" + vertical);
		}

		String context = (String) parameters.get("context");
		if (context != null)
		{
			context = "true".equalsIgnoreCase(context) ? "true" : "false";
			parameterList.add("context:" + context);
		}

		String className = (String) parameters.get("classname");
		if (className != null)
		{
			parameterList.add("className:" + className);
		}

		String tooltips = (String) parameters.get("tooltips");
		if (tooltips != null)
		{
			tooltips = "true".equalsIgnoreCase(tooltips) ? "true" : "false";
			parameterList.add("tooltips:" + tooltips);
		}
		else
		{
			parameterList.add("tooltips:" + layout.getHmenu().getTooltips());
		}

		String shadows = (String) parameters.get("shadows");
		if (shadows != null)
		{
			// shadows=true gives the offset pair [4,6], false gives null, and anything else is
			// wrapped in brackets, so shadows=2,3 gives [2,3].
			shadows = "true".equalsIgnoreCase(shadows) ? "[4,6]" : "false".equalsIgnoreCase(shadows) ? "null" : "[" + shadows + "]";
			parameterList.add("shadows:" + shadows);
		}
		else
		{
			if (layout.getHmenu().getShadow())
			{
				parameterList.add("shadows:[4,6]");
			}
			else
			{
				parameterList.add("shadows:null");
			}
		}

		String smoothShadows = (String) parameters.get("smooth");
		if (smoothShadows != null)
		{
			smoothShadows = "true".equalsIgnoreCase(smoothShadows) ? "true" : "false";
			parameterList.add("smoothShadows:" + smoothShadows);
		}
		else
		{
			parameterList.add("smoothShadows:" + layout.getHmenu().getSmoothShadows());
		}

		String blink = (String) parameters.get("blink");
		if (blink != null)
		{
			blink = "true".equalsIgnoreCase(blink) ? "true" : "false";
			parameterList.add("blink:" + blink);
		}
		else
		{
			parameterList.add("blink:" + layout.getHmenu().getBlink());
		}

		String lazy = (String) parameters.get("lazy");
		if (lazy != null)
		{
			lazy = "true".equalsIgnoreCase(lazy) ? "true" : "false";
			parameterList.add("lazy:" + lazy);
		}
		else
		{
			parameterList.add("lazy:" + layout.getHmenu().getLazy());
		}

		String toolbar = (String) parameters.get("toolbar");
		if (toolbar != null)
		{
			toolbar = "true".equalsIgnoreCase(toolbar) ? "true" : "false";
			parameterList.add("toolbar:" + toolbar);
		}

		String clone = (String) parameters.get("clone");
		if (clone != null)
		{
			clone = "true".equalsIgnoreCase(clone) ? "true" : "false";
			parameterList.add("clone:" + clone);
		}

		String setFocus = (String) parameters.get("focus");
		// setFocus is always present in the list; a missing focus parameter gives setFocus:false.
		setFocus = "true".equalsIgnoreCase(setFocus) ? "true" : "false";
		parameterList.add("setFocus:" + setFocus);

		String scrolling = (String) parameters.get("scrolling");
		if (scrolling != null)
		{
			scrolling = "true".equalsIgnoreCase(scrolling) ? "true" : "false";
			parameterList.add("scrolling:" + scrolling);
		}
		else
		{
			parameterList.add("scrolling:" + layout.getHmenu().getScroll());
		}

		// render out the menu
		Map outputContextMap = MacroUtils.defaultVelocityContext();
		// The template receives the cleaned menu HTML, the menu id, the wrapper class (empty when
		// class is absent), the current panel id from the render context, and the option list.
		outputContextMap.put("body", menuhtml);
		outputContextMap.put("menuid", menuId);
		String wrapperClass = (String) parameters.get("class");
		if (wrapperClass == null)
		{
			wrapperClass = "";
		}
		outputContextMap.put("className", wrapperClass);
		outputContextMap.put("panel", renderContext.getParam("zaldaria.builder.panelId"));
		outputContextMap.put("parameterList", parameterList);

		return VelocityUtils.getRenderedTemplate("templates/builder/macros/menubar.vm", outputContextMap);
	}
}
