/*
 * Turns stored or uploaded theme settings into Layout objects and saves them through
 * LayoutManager. The setters supply the space key, the associate flag and the layout id prefix and
 * postfix, which the do* entry points read later. doImport and doUploadImport first require a
 * logged-in Confluence administrator. doImport then reads one space's settings from the
 * pseudo-bandana store, or walks every space. doUploadImport parses an uploaded XML file into a
 * nested map and wraps it in BuilderSettings. Both paths go through convertToLayout, which maps
 * each panel's CSS text into PanelSettings. doForceSpaceLayout sets and locks the layout id for
 * the global and personal space types.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.ContentPanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.MenuSettings;
import com.zaldaria.confluence.builder.layouts.model.PanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Permissions;
import com.zaldaria.confluence.builder.layouts.model.SidebarSettings;
import com.zaldaria.confluence.builder.layouts.model.SliderSettings;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaConfiguration;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaManager;
import com.zaldaria.confluence.sitebuilder.BuilderSettings;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.xwork.FileUploadUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ImportLayoutsAction extends BuilderAction
{
	/**
	 * Key under which importSpace looks up a space's stored BuilderSettings in the pseudo-bandana
	 * store.
	 */
	public final static String THEMEKEY = "com.zaldaria.confluence.themes.sitebuilder:sitebuilder";

	/**
	 * Created on first use by getPseudoBandanaManager, so read it only through that method.
	 */
	private PseudoBandanaManager pseudoBandanaManager;	
	
	/**
	 * Space key. When null or empty, doImport imports every space. importAll overwrites it for
	 * each space it visits, and convertToLayout puts it into the layout id.
	 */
	private String key;
	/**
	 * Only Boolean.TRUE turns on permission setup and space association in importSpace; null and
	 * FALSE behave the same.
	 */
	private Boolean associate;
	/**
	 * doUploadImport refuses to run when this is null or empty. convertToLayout places it before
	 * the key in the layout id.
	 */
	private String layoutPrefix;
	private String layoutPostfix;
	private SpaceManager spaceManager;

	/**
	 * Uses an injected manager if setSpaceManager was called. Otherwise it fetches the
	 * "spaceManager" component from the container once and keeps it.
	 */
	private SpaceManager getSpaceManager()
	{
		if (spaceManager == null)
			spaceManager = (SpaceManager)ContainerManager.getComponent("spaceManager");

		return spaceManager;
	}

	public void setSpaceManager(SpaceManager spaceManager)
	{
		this.spaceManager = spaceManager;
	}

    private PseudoBandanaManager getPseudoBandanaManager()
    {
        if (pseudoBandanaManager == null)
        {
            // The two file names configure the store; the manager is built once per action
            // instance and reused by every later import.
            PseudoBandanaConfiguration config = new PseudoBandanaConfiguration("builder-global.xml", "builder-space.xml");
            pseudoBandanaManager = PseudoBandanaManager.getBandanaManager(config);
        }
        
        return pseudoBandanaManager;
    }	
	
	/**
	 * Recursively turns child elements into a map keyed by each element's "key" attribute.
	 * Elements named "map" (in any case) become nested maps. The text "true" or "false" (in any
	 * case) becomes a Boolean, and any other text stays a String. A repeated key keeps the later
	 * value, and an element without a key attribute is stored under a null key. Example: <map
	 * key="a"><x key="b">TRUE</x></map> gives {a={b=Boolean.TRUE}}.
	 */
	private HashMap deserialiseElements(List elements)
	{
		HashMap output = new HashMap();
		Iterator i = elements.iterator();
		while(i.hasNext())
		{
			Element e = (Element)i.next();
			String key = e.attributeValue("key");
			
			if ("map".equalsIgnoreCase(e.getQualifiedName()))
				output.put(key, deserialiseElements(e.elements()));
			else
			{
				String value = e.getText();
				if ("true".equalsIgnoreCase(value))
					output.put(key, Boolean.TRUE);
				else if ("false".equalsIgnoreCase(value))
					output.put(key, Boolean.FALSE);
				else
					output.put(key, value);
			}
		}

		return output;
	}
	
	/**
	 * Parses an inline CSS declaration string. Null or empty input returns an untouched
	 * PanelSettings.
	 */
	private PanelSettings parsePanelSettings(String styleString)
	{
		PanelSettings panelSettings = new PanelSettings();
		if (styleString == null || styleString.length()==0)
			return panelSettings;

		String[] styleArr = styleString.split(";");
		HashMap styles = new HashMap();
		for(int i=0;i<styleArr.length;i++)
		{
			String s = styleArr[i];
			String[] style = s.split(":(?!/)");			
			if (style.length > 1)
				styles.put(style[0].trim(), style[1].trim());
		}
		
		// Only the properties named below are copied; any other property is ignored. Absent
		// properties leave the PanelSettings defaults in place.
		if (styles.containsKey("background-color"))
			panelSettings.setBackgroundColor((String)styles.get("background-color"));
		if (styles.containsKey("background-attachment"))
			panelSettings.setBackgroundAttachment((String)styles.get("background-attachment"));
		if (styles.containsKey("background-image"))
			panelSettings.setBackgroundImage((String)styles.get("background-image"));
		if (styles.containsKey("background-position"))
			panelSettings.setBackgroundPosition((String)styles.get("background-position"));
		if (styles.containsKey("background-repeat"))
			panelSettings.setBackgroundRepeat((String)styles.get("background-repeat"));
		
		if (styles.containsKey("border-style"))
			panelSettings.setBorderStyle((String)styles.get("border-style"));
		if (styles.containsKey("border-width"))
			panelSettings.setBorderWidth((String)styles.get("border-width"));
		if (styles.containsKey("border-color"))
			panelSettings.setBorderColor((String)styles.get("border-color"));
		
		if (styles.containsKey("width"))
			panelSettings.setWidth((String)styles.get("width"));
		if (styles.containsKey("max-width"))
			panelSettings.setMaxWidth((String)styles.get("max-width"));
		if (styles.containsKey("min-width"))
			panelSettings.setMinWidth((String)styles.get("min-width"));
		if (styles.containsKey("height"))
			panelSettings.setHeight((String)styles.get("height"));
		if (styles.containsKey("max-height"))
			panelSettings.setMaxHeight((String)styles.get("max-height"));
		if (styles.containsKey("min-height"))
			panelSettings.setMinHeight((String)styles.get("min-height"));		
		
		if (styles.containsKey("padding"))
			panelSettings.setPadding((String)styles.get("padding"));
		if (styles.containsKey("margin"))
			panelSettings.setMargin((String)styles.get("margin"));
		
		if (styles.containsKey("color"))
			panelSettings.setColor((String)styles.get("color"));
		
		if (styles.containsKey("overflow"))
			panelSettings.setOverflow((String)styles.get("overflow"));
		if (styles.containsKey("vertical-align"))
			panelSettings.setVerticalAlign((String)styles.get("vertical-align"));
		if (styles.containsKey("text-align"))
			panelSettings.setTextAlign((String)styles.get("text-align"));
		
		if (styles.containsKey("font-family"))
			panelSettings.setFontFamily((String)styles.get("font-family"));
		if (styles.containsKey("font-variant"))
			panelSettings.setFontVariant((String)styles.get("font-variant"));
		if (styles.containsKey("font-size"))
			panelSettings.setFontSize((String)styles.get("font-size"));
		if (styles.containsKey("font-weight"))
			panelSettings.setFontWeight((String)styles.get("font-weight"));
		if (styles.containsKey("font-style"))
			panelSettings.setFontStyle((String)styles.get("font-style"));
		if (styles.containsKey("text-transform"))
			panelSettings.setTextTransform((String)styles.get("text-transform"));
		if (styles.containsKey("letter-spacing"))
			panelSettings.setLetterSpacing((String)styles.get("letter-spacing"));
		if (styles.containsKey("word-spacing"))
			panelSettings.setWordSpacing((String)styles.get("word-spacing"));
		if (styles.containsKey("direction"))
			panelSettings.setDirection((String)styles.get("direction"));
		if (styles.containsKey("line-height"))
			panelSettings.setLineHeight((String)styles.get("line-height"));
		if (styles.containsKey("white-space"))
			panelSettings.setWhiteSpace((String)styles.get("white-space"));
		if (styles.containsKey("text-decoration"))
			panelSettings.setTextDecoration((String)styles.get("text-decoration"));
				
		return panelSettings;
	}
	
	/**
	 * Reads the key, layoutPrefix and layoutPostfix fields, so they must be set before this is
	 * called. Example: prefix "site-", key "DOC" and a null postfix give the id "site-DOC", with
	 * the name and description "Imported: site-DOC". If all three are null or empty, the id is
	 * "ImportedLayout".
	 */
	private Layout convertToLayout(BuilderSettings settings)
	{
		String layoutId = "";
		if (layoutPrefix != null)
			layoutId += layoutPrefix;
		if (key != null)
			layoutId += key;
		if (layoutPostfix != null)
			layoutId += layoutPostfix;
		if (layoutId.length() == 0)
			layoutId = "ImportedLayout";

		Layout layout = new Layout(layoutId, "DEFAULT", "Imported: "+layoutId, "Imported: "+layoutId);		
		
		layout.setPieNG(settings.getPieNG());
		layout.setPageAlignment(settings.getPageAlignment());
		layout.setUseScriptaculous(settings.getUseScriptaculous());
		layout.setRemoveDashboard(settings.getRemoveDashboard());
		layout.setRemoveSpace(settings.getRemoveSpace());
		layout.setRemoveHome(settings.getRemoveHome());
		layout.setCustomCSS(settings.getCustomCSS());
        layout.setIeCSS(settings.getIeCSS());
		
		// The horizontal menu options are copied field by field from the flat settings.
		MenuSettings hmenu = new MenuSettings();
		hmenu.setViewMenu(settings.getViewMenu());
		hmenu.setEditMenu(settings.getEditMenu());
		hmenu.setMenuSkin(settings.getMenuSkin());
		hmenu.setShowIcons(settings.getShowIcons());
		hmenu.setElectric(settings.gethMenu_electric());
		hmenu.setTooltips(settings.gethMenu_tooltips());
		hmenu.setShadow(settings.gethMenu_shadow());
		hmenu.setSmoothShadows(settings.gethMenu_smoothShadows());
		hmenu.setBlink(settings.gethMenu_blink());
		hmenu.setLazy(settings.gethMenu_lazy());
		hmenu.setScroll(settings.gethMenu_scroll());
		layout.setHmenu(hmenu);
		
		// For each panel, the PANEL_CSS and TEXT_CSS strings are joined and parsed as one
		// declaration list. A property given in both keeps the TEXT_CSS value.
		PanelSettings body = parsePanelSettings(
				settings.getBodyStyle(BuilderSettings.PANEL_CSS)+settings.getBodyStyle(BuilderSettings.TEXT_CSS));
		layout.setBody(body);

		PanelSettings page = parsePanelSettings(
				settings.getPageStyle(BuilderSettings.PANEL_CSS)+settings.getPageStyle(BuilderSettings.TEXT_CSS));
		// The shell width and height replace any width or height parsed from the page styles.
		page.setWidth(settings.getShellWidth());
		page.setHeight(settings.getShellHeight());
		layout.setPage(page);		

		PanelSettings content = parsePanelSettings(
				settings.getContentStyle(BuilderSettings.PANEL_CSS)+settings.getContentStyle(BuilderSettings.TEXT_CSS));
		layout.setContent(content);
		
		// Each content panel lays its parsed styles over a fresh ContentPanelSettings, then takes
		// its visibility, content and defer flag. The following panels repeat this pattern.
		ContentPanelSettings header = new ContentPanelSettings();
		header.overlay(parsePanelSettings(
						settings.getHeaderStyle(BuilderSettings.PANEL_CSS)+settings.getHeaderStyle(BuilderSettings.TEXT_CSS)));
		header.setVisible(settings.getShowHeader());
		header.setContent(settings.getHeader());
		header.setDefer(settings.getAllowDeferHeader());
        layout.setHeader(header);
        
		ContentPanelSettings menu = new ContentPanelSettings();
		menu.overlay(parsePanelSettings(
						settings.getMenuStyle(BuilderSettings.PANEL_CSS)+settings.getMenuStyle(BuilderSettings.TEXT_CSS)));
		menu.setVisible(settings.getShowMenu());
		menu.setContent(settings.getBuilderMenu());
		menu.setDefer(settings.getAllowDeferMenu());
        layout.setMenu(menu);
        
		ContentPanelSettings navigation = new ContentPanelSettings();
		navigation.overlay(parsePanelSettings(
						settings.getNavigationStyle(BuilderSettings.PANEL_CSS)+settings.getNavigationStyle(BuilderSettings.TEXT_CSS)));
		navigation.setVisible(settings.getShowNavigation());
		navigation.setContent(settings.getNavigation());
		navigation.setDefer(settings.getAllowDeferNavigation());
        layout.setNavigation(navigation);
        
		ContentPanelSettings title = new ContentPanelSettings();
		title.overlay(parsePanelSettings(
						settings.getTitleStyle(BuilderSettings.PANEL_CSS)+settings.getTitleStyle(BuilderSettings.TEXT_CSS)));
		title.setVisible(settings.getShowTitle());
		title.setContent(settings.getTitle());
		title.setDefer(settings.getAllowDeferTitle());
        layout.setTitle(title);
        
		ContentPanelSettings footnotes = new ContentPanelSettings();
		footnotes.overlay(parsePanelSettings(
						settings.getFootnotesStyle(BuilderSettings.PANEL_CSS)+settings.getFootnotesStyle(BuilderSettings.TEXT_CSS)));
		footnotes.setVisible(settings.getShowFootnotes());
		footnotes.setContent(settings.getFootnotes());
		footnotes.setDefer(settings.getAllowDeferFootnotes());
        layout.setFootnotes(footnotes);
        
		ContentPanelSettings footer = new ContentPanelSettings();
		footer.overlay(parsePanelSettings(
						settings.getFooterStyle(BuilderSettings.PANEL_CSS)+settings.getFooterStyle(BuilderSettings.TEXT_CSS)));
		footer.setVisible(settings.getShowFooter());
		footer.setContent(settings.getFooter());
		footer.setDefer(settings.getAllowDeferFooter());
        layout.setFooter(footer);
        
		// Sidebars follow the same steps as the content panels and also carry a collapse flag.
		SidebarSettings leftSidebar = new SidebarSettings();
		leftSidebar.overlay(parsePanelSettings(
						settings.getLeftSidebarStyle(BuilderSettings.PANEL_CSS)+settings.getLeftSidebarStyle(BuilderSettings.TEXT_CSS)));
		leftSidebar.setVisible(settings.getShowLeftSidebar());
		leftSidebar.setContent(settings.getLeftSidebar());
		leftSidebar.setDefer(settings.getAllowDeferLeftSidebar());
		leftSidebar.setCollapse(settings.getCollapseLeftSidebar());
        layout.setLeftSidebar(leftSidebar);
        
		SliderSettings leftSlider = new SliderSettings();
		leftSlider.overlay(parsePanelSettings(
						settings.getLeftSliderStyle(BuilderSettings.PANEL_CSS)+settings.getLeftSliderStyle(BuilderSettings.TEXT_CSS)));
		// The slider is visible only when both its sidebar and its own flag are visible. For
		// example, a hidden left sidebar hides the left slider even if showLeftSlider is true.
		leftSlider.setVisible(leftSidebar.getVisible() && settings.getShowLeftSlider());
        layout.setLeftSlider(leftSlider);
        
        SidebarSettings rightSidebar = new SidebarSettings();
    	rightSidebar.overlay(parsePanelSettings(
                settings.getRightSidebarStyle(BuilderSettings.PANEL_CSS)+settings.getRightSidebarStyle(BuilderSettings.TEXT_CSS)));
    	rightSidebar.setVisible(settings.getShowRightSidebar());
	    rightSidebar.setContent(settings.getRightSidebar());
	    rightSidebar.setDefer(settings.getAllowDeferRightSidebar());
	    rightSidebar.setCollapse(settings.getCollapseRightSidebar());
        layout.setRightSidebar(rightSidebar);
        
        SliderSettings rightSlider = new SliderSettings();
        rightSlider.overlay(parsePanelSettings(
                settings.getRightSliderStyle(BuilderSettings.PANEL_CSS)+settings.getRightSliderStyle(BuilderSettings.TEXT_CSS)));
        rightSlider.setVisible(rightSidebar.getVisible() && settings.getShowRightSlider());
        layout.setRightSlider(rightSlider);
        
		return layout;
	}
	/**
	 * Does no work and no permission check; it only returns SUCCESS.
	 */
	public String doDefault()
	{
		return SUCCESS;
	}

	/**
	 * Converts the settings stored for the space in the key field. It returns ERROR with an action
	 * error when the space is missing, when no settings are stored, or when LayoutManager rejects
	 * the layout.
	 */
	private String importSpace()
	{
		Space space = getSpaceManager().getSpace(key);
		if (space == null)
		{
			addActionError("Unable to locate space with key : "+key);
			return ERROR;
		}
		
		ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext(key);
		Object data = getPseudoBandanaManager().getValue(bandanaContext, THEMEKEY, false);
		if (data == null)
		{
			addActionError("No settings were found for spacekey : "+key);
			return ERROR;
		}
		
		// Stored data that is not a BuilderSettings is skipped with no error, and the method still
		// returns SUCCESS.
		if (data instanceof BuilderSettings)
		{
			BuilderSettings settings = (BuilderSettings)data;
			Layout layout = convertToLayout(settings);

			// Permissions are set before setLayout so that the saved layout carries them.
			if (Boolean.TRUE.equals(associate))
				setPermissions(layout, key);

			// The space is pointed at "@SPACEKEY@" only after the layout has been stored. If
			// setLayout throws, no association is made.
			try
			{
				LayoutManager.getInstance().setLayout(layout, key);
				if (Boolean.TRUE.equals(associate))
					LayoutManager.getInstance().setSpaceLayoutId(key, "@SPACEKEY@");
			}
			catch(BuilderException e)
			{
				addActionError(e.getMessage());
				return ERROR;
			}
		}
		
		return SUCCESS;
	}

	/**
	 * Assigns each space's key to the key field, because importSpace and convertToLayout read that
	 * field. A failing space adds an action error but does not stop the loop. Any error collected
	 * makes the result ERROR, and an empty space list gives SUCCESS. After the loop, key holds the
	 * last space's key.
	 */
	private String importAll()
	{
		List spaces = getSpaceManager().getAllSpaces();
		Iterator i = spaces.iterator();
		while(i.hasNext())
		{
			Space s = (Space)i.next();
			key = s.getKey();
			importSpace();
		}
		
		return hasErrors()?ERROR:SUCCESS;
	}
	
	private void setPermissions(Layout layout, String spacekey)
	{
		Permissions perms = layout.getPermissions();
		
		ArrayList spaceadmins = new ArrayList();
		spaceadmins.add("@spaceadmin-"+spacekey);
		perms.setView(spaceadmins);
		
		spaceadmins = new ArrayList();
		spaceadmins.add("@spaceadmin-"+spacekey);
		perms.setEdit(spaceadmins);

		spaceadmins = new ArrayList();
		spaceadmins.add("@spaceadmin-"+spacekey);
		perms.setChild(spaceadmins);

		spaceadmins = new ArrayList();
		spaceadmins.add("@spaceadmin-"+spacekey);
		perms.setEditpanel(spaceadmins);		
	}
	
	/**
	 * Imports layouts from the stored theme settings of one space, or of all spaces when no key is given
	 * @return string
	 */
	public String doImport()
	{
		// The checks run in order: login first, then administrator rights, and only then any
		// import.
		User user = AuthenticatedUserThreadLocal.getUser();
		if (user == null)
		{
			addActionError("You must be logged in to access this functionality");
			return ERROR;
		}
		
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(user))
		{	
			addActionError("Insufficient Priveledges");
			return ERROR;
		}
		
		// A null or empty key means every space is imported.
		if (key == null || key.length()==0)
			return importAll();
		else
			return importSpace();
	}
	

	/**
	 * Used on error paths: a failure to close is swallowed so that the parse error already chosen
	 * is the one reported.
	 */
	private void closeQuietly(FileInputStream fis)
	{
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Takes only the first uploaded file; any others are ignored. Each upload error is reported
	 * separately. The stream is closed on every failure path once it has been opened.
	 */
	private String importFile(MultiPartRequestWrapper request)
	{

		ArrayList uploadedFiles;
		try
		{
			uploadedFiles = new ArrayList(Arrays.asList(FileUploadUtils.handleFileUpload(request, true)));
		}
		catch (FileUploadUtils.FileUploadException e)
		{
			for (int j = 0; j < e.getErrors().length; j++)
				addActionError(GeneralUtil.getUploadFileTooLargeMessage(e.getErrors()[j]));

			return ERROR;
		}

		if (uploadedFiles.isEmpty())
		{
			addActionError("No file selected");
			return ERROR;
		}

		FileUploadUtils.UploadedFile uploadedFile = (FileUploadUtils.UploadedFile) uploadedFiles.get(0);

		FileInputStream fis;
		try
		{
			fis = new FileInputStream(uploadedFile.getFile());
		}
		catch (IOException e)
		{
			addActionError("Error reading file");
			return ERROR;
		}

		// The parser features are set before read, so that the uploaded document is parsed with
		// them in force.
		SAXReader reader = new SAXReader();
		// external entities and DTDs are not resolved for uploaded files
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			closeQuietly(fis);
			addActionError("Error parsing file");
			return ERROR;
		}
		Document doc;
		try
		{
			doc = reader.read(fis);
		}
		catch (DocumentException e)
		{
			closeQuietly(fis);
			addActionError("Error parsing file");
			return ERROR;
		}

		// On the success path the stream is closed explicitly, and a close failure stops the
		// import before anything is saved.
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			addActionError("Error closing file");
			return ERROR;
		}
		
		// The root element's name is not checked; only its children are turned into settings.
		List elements = doc.getRootElement().elements();
		HashMap newSettings = deserialiseElements(elements);		
				
		// The deserialised map becomes the settings source, so convertToLayout reads it the same
		// way it reads stored space settings.
		BuilderSettings builderSettings = new BuilderSettings();
		builderSettings.setSettings(newSettings);
		
		Layout layout = convertToLayout(builderSettings);
		try
		{
			// Unlike importSpace, the layout is stored with a null space key.
			LayoutManager.getInstance().setLayout(layout, null);
		}
		catch(BuilderException e)
		{
			addActionError(e.getMessage());
			return ERROR;
		}

		return SUCCESS;
	}

	
	/**
	 * Imports a layout from an uploaded settings file
	 * @return string
	 */
	public String doUploadImport()
	{
		// The checks run in order: login, administrator rights, a non-empty layoutPrefix, then a
		// multipart request. A request that is not multipart is reported as "No file selected".
		User user = AuthenticatedUserThreadLocal.getUser();
		if (user == null)
		{
			addActionError("You must be logged in to access this functionality");
			return ERROR;
		}
		
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(user))
		{	
			addActionError("Insufficient Priveledges");
			return ERROR;
		}
		
		if (layoutPrefix == null || layoutPrefix.length()==0)
		{
			addActionError("A layoutId is required");
			return ERROR;
		}

		HttpServletRequest request = ServletActionContext.getRequest();
		if (!(request instanceof MultiPartRequestWrapper))
		{
			addActionError("No file selected");
			return ERROR;
		}

		return importFile((MultiPartRequestWrapper) request);
	}	
	
	/**
	 * Sets and locks the space layout for global and personal spaces
	 * @return string
	 */
	public String doForceSpaceLayout()
	{
		User user = AuthenticatedUserThreadLocal.getUser();
		if (user == null)
		{
			addActionError("You must be logged in to access this functionality");
			return ERROR;
		}
		
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(user))
		{	
			addActionError("Insufficient Priveledges");
			return ERROR;
		}
		
		try
		{
		    // All four calls share one try block, so a failure part way leaves the earlier calls
		    // in effect. The error is reported with the prefix "Failed: ".
		    LayoutManager.getInstance().setSpaceLayoutId("@GLOBAL@SPACE@TYPE@", "@SPACEKEY@");
		    LayoutManager.getInstance().setSpaceLayoutLock("@GLOBAL@SPACE@TYPE@", true);
		    LayoutManager.getInstance().setSpaceLayoutId("@PERSONAL@SPACE@TYPE@", "@SPACEKEY@");
		    LayoutManager.getInstance().setSpaceLayoutLock("@PERSONAL@SPACE@TYPE@", true);
		}
		catch(BuilderException e)
      {
         addActionError("Failed: "+e.getMessage());
		}
		
		return hasErrors()?ERROR:SUCCESS;
	}

	public void setLayoutPrefix(String layoutPrefix)
	{
		this.layoutPrefix = layoutPrefix;
	}

	public void setLayoutPostfix(String layoutPostfix)
	{
		this.layoutPostfix = layoutPostfix;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}

	public void setAssociate(Boolean associate)
	{
		this.associate = associate;
	}
}
