/*
 * Reads the stored settings of the old site builder theme out of one raw map. Every public getter
 * passes a fixed key to one of three private readers, which turn the entry into a flag, a text or
 * a panel's CSS. setSettings swaps in the caller's map by reference, so later changes to that map
 * show through the getters. No getter writes the map. A missing key never throws: it falls back to
 * false, null or the empty string.
 */
package com.zaldaria.confluence.sitebuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the old site builder theme, as that theme stored them (per space, through
 * Bandana) and as its export files hold them. All values sit in one map, under the names of the
 * getters below (e.g. "showHeader", "hMenu_electric", "customCSS"). The CSS of a panel is a
 * nested map under "&lt;panel&gt;Style" (e.g. "bodyStyle"), with the panel CSS under PANEL_CSS and
 * the text CSS under TEXT_CSS.
 * Flags that are missing read as false, texts as null and styles as "".
 */
public class BuilderSettings implements Serializable
{
	/**
	 * These are keys inside a panel's nested style map, passed as the type argument of the style
	 * getters. For example, getBodyStyle(PANEL_CSS) reads settings["bodyStyle"]["panelCSS"].
	 */
	public final static String PANEL_CSS = "panelCSS";
	public final static String TEXT_CSS = "textCSS";

	/**
	 * The map starts empty, so every getter gives its default until setSettings supplies the
	 * stored map. It is a raw map, so keys and values are read as Objects and turned to text with
	 * toString.
	 */
	private HashMap settings = new HashMap();

	/**
	 * This replaces the whole map rather than merging into it, so entries of the previous map are
	 * no longer read.
	 */
	public void setSettings(HashMap settings)
	{
		this.settings = settings;
	}

	/**
	 * Only a value whose text is "true", in any case, counts as true. Boolean.TRUE, "TRUE" and
	 * "True" give true, while "yes", "1" or a missing key give false. The returned Boolean is
	 * never null.
	 */
	private Boolean getBoolean(String key)
	{
		Object value = settings.get(key);
		return Boolean.valueOf(value != null && "true".equalsIgnoreCase(value.toString()));
	}

	/**
	 * Any stored object is turned to text with toString, so a number reads as its text form. A
	 * missing key gives null, not "".
	 */
	private String getString(String key)
	{
		Object value = settings.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Reads the nested map stored under the panel name plus "Style", then the type key inside it.
	 * For example, panel "leftSidebar" with TEXT_CSS reads
	 * settings["leftSidebarStyle"]["textCSS"]. A missing entry, a value that is not a Map, or a
	 * missing type key all give "", so callers can append the result to CSS without a null check.
	 */
	private String getStyle(String panel, String type)
	{
		Object style = settings.get(panel + "Style");
		if (style instanceof Map)
		{
			Object css = ((Map) style).get(type);
			if (css != null)
				return css.toString();
		}
		return "";
	}

	/**
	 * Each flag getter reads one fixed key through getBoolean, so an unset flag reads as false.
	 */
	public Boolean getPieNG()
	{
		return getBoolean("pieNG");
	}

	public Boolean getUseScriptaculous()
	{
		return getBoolean("useScriptaculous");
	}

	public Boolean getRemoveDashboard()
	{
		return getBoolean("removeDashboard");
	}

	public Boolean getRemoveSpace()
	{
		return getBoolean("removeSpace");
	}

	public Boolean getRemoveHome()
	{
		return getBoolean("removeHome");
	}

	public Boolean getShowIcons()
	{
		return getBoolean("showIcons");
	}

	/**
	 * The hMenu_ getters read keys that keep the underscore and lower-case h of the getter names;
	 * gethMenu_blink reads "hMenu_blink".
	 */
	public Boolean gethMenu_electric()
	{
		return getBoolean("hMenu_electric");
	}

	public Boolean gethMenu_tooltips()
	{
		return getBoolean("hMenu_tooltips");
	}

	public Boolean gethMenu_shadow()
	{
		return getBoolean("hMenu_shadow");
	}

	public Boolean gethMenu_smoothShadows()
	{
		return getBoolean("hMenu_smoothShadows");
	}

	public Boolean gethMenu_blink()
	{
		return getBoolean("hMenu_blink");
	}

	public Boolean gethMenu_lazy()
	{
		return getBoolean("hMenu_lazy");
	}

	public Boolean gethMenu_scroll()
	{
		return getBoolean("hMenu_scroll");
	}

	public Boolean getShowHeader()
	{
		return getBoolean("showHeader");
	}

	public Boolean getShowMenu()
	{
		return getBoolean("showMenu");
	}

	public Boolean getShowNavigation()
	{
		return getBoolean("showNavigation");
	}

	public Boolean getShowTitle()
	{
		return getBoolean("showTitle");
	}

	public Boolean getShowFootnotes()
	{
		return getBoolean("showFootnotes");
	}

	public Boolean getShowFooter()
	{
		return getBoolean("showFooter");
	}

	public Boolean getShowLeftSidebar()
	{
		return getBoolean("showLeftSidebar");
	}

	public Boolean getShowRightSidebar()
	{
		return getBoolean("showRightSidebar");
	}

	public Boolean getShowLeftSlider()
	{
		return getBoolean("showLeftSlider");
	}

	public Boolean getShowRightSlider()
	{
		return getBoolean("showRightSlider");
	}

	public Boolean getAllowDeferHeader()
	{
		return getBoolean("allowDeferHeader");
	}

	public Boolean getAllowDeferMenu()
	{
		return getBoolean("allowDeferMenu");
	}

	public Boolean getAllowDeferNavigation()
	{
		return getBoolean("allowDeferNavigation");
	}

	public Boolean getAllowDeferTitle()
	{
		return getBoolean("allowDeferTitle");
	}

	public Boolean getAllowDeferFootnotes()
	{
		return getBoolean("allowDeferFootnotes");
	}

	public Boolean getAllowDeferFooter()
	{
		return getBoolean("allowDeferFooter");
	}

	public Boolean getAllowDeferLeftSidebar()
	{
		return getBoolean("allowDeferLeftSidebar");
	}

	public Boolean getAllowDeferRightSidebar()
	{
		return getBoolean("allowDeferRightSidebar");
	}

	public Boolean getCollapseLeftSidebar()
	{
		return getBoolean("collapseLeftSidebar");
	}

	public Boolean getCollapseRightSidebar()
	{
		return getBoolean("collapseRightSidebar");
	}

	/**
	 * Text getters return the stored value as it is, or null when unset; unlike the style getters,
	 * they give no empty-string default.
	 */
	public String getPageAlignment()
	{
		return getString("pageAlignment");
	}

	public String getCustomCSS()
	{
		return getString("customCSS");
	}

	public String getIeCSS()
	{
		return getString("ieCSS");
	}

	public String getViewMenu()
	{
		return getString("viewMenu");
	}

	public String getEditMenu()
	{
		return getString("editMenu");
	}

	public String getMenuSkin()
	{
		return getString("menuSkin");
	}

	public String getShellWidth()
	{
		return getString("shellWidth");
	}

	public String getShellHeight()
	{
		return getString("shellHeight");
	}

	/**
	 * Panel content uses the plain panel name as its key, while the style getters add "Style" to
	 * it. getHeader reads "header" and getHeaderStyle reads "headerStyle"; getBuilderMenu reads
	 * "builderMenu" but getMenuStyle reads "menuStyle".
	 */
	public String getHeader()
	{
		return getString("header");
	}

	public String getBuilderMenu()
	{
		return getString("builderMenu");
	}

	public String getNavigation()
	{
		return getString("navigation");
	}

	public String getTitle()
	{
		return getString("title");
	}

	public String getFootnotes()
	{
		return getString("footnotes");
	}

	public String getFooter()
	{
		return getString("footer");
	}

	public String getLeftSidebar()
	{
		return getString("leftSidebar");
	}

	public String getRightSidebar()
	{
		return getString("rightSidebar");
	}

	/**
	 * Each style getter passes its panel name to getStyle. The type is normally PANEL_CSS or
	 * TEXT_CSS, but any key of the nested map can be read.
	 */
	public String getBodyStyle(String type)
	{
		return getStyle("body", type);
	}

	public String getPageStyle(String type)
	{
		return getStyle("page", type);
	}

	public String getContentStyle(String type)
	{
		return getStyle("content", type);
	}

	public String getHeaderStyle(String type)
	{
		return getStyle("header", type);
	}

	public String getMenuStyle(String type)
	{
		return getStyle("menu", type);
	}

	public String getNavigationStyle(String type)
	{
		return getStyle("navigation", type);
	}

	public String getTitleStyle(String type)
	{
		return getStyle("title", type);
	}

	public String getFootnotesStyle(String type)
	{
		return getStyle("footnotes", type);
	}

	public String getFooterStyle(String type)
	{
		return getStyle("footer", type);
	}

	public String getLeftSidebarStyle(String type)
	{
		return getStyle("leftSidebar", type);
	}

	/**
	 * Sliders have style entries of their own, "leftSliderStyle" and "rightSliderStyle", apart
	 * from the sidebar ones, though no getter here reads slider content.
	 */
	public String getLeftSliderStyle(String type)
	{
		return getStyle("leftSlider", type);
	}

	public String getRightSidebarStyle(String type)
	{
		return getStyle("rightSidebar", type);
	}

	public String getRightSliderStyle(String type)
	{
		return getStyle("rightSlider", type);
	}
}
