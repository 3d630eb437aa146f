/*
 * Builds an HTML img tag, chosen by execute in this order: a space logo, a personal space owner's
 * profile picture, the global logo, then the bundled Confluence logo. Parameters can pin the
 * choice: global=true skips the space lookup, and global=false skips every global fallback.
 * Picture URLs are resolved through getUserPictureURL. Every tag is assembled by generateImgTag,
 * which yields an empty string for a missing URL.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SpaceSettings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

public class LogoMacro extends BuilderMacro
{
	/**
	 * These collaborators are set through the setters at the end of the class and are used without
	 * null checks.
	 */
	private UserAccessor userAccessor;
	private PersonalInformationManager personalInformationManager;
	private WebResourceManager webResourceManager;
	private AttachmentManager attachmentManager;
	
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
	
	public String getUserPictureURL(String username)
	{
		return getUserPictureURL(userAccessor.getUser(username));
	}
	
	public String getUserPictureURL(User user)
	{
		// resolve the user's profile picture to a URL, used as the logo of a personal space
		UserPreferences userPreferences = userAccessor.getUserPreferences(user);
		String userPicture = userPreferences.getString("confluence.user.profile.picture");
		if (userPicture != null) 
		{
			// A value containing icons/profilepics is a built-in image path and only needs the
			// context path. Any other value is taken as an attachment file name on the user's
			// personal information; for example, id 42 and me.png give
			// <context>/download/attachments/42/me.png. With no personal information, the stored
			// value is returned as is.
			if (userPicture.indexOf("icons/profilepics") > -1)
				userPicture = bootstrapManager.getWebAppContextPath() + userPicture;
			else
			{
				PersonalInformation pi = personalInformationManager.getPersonalInformation(user);
				if (pi != null)
					userPicture = bootstrapManager.getWebAppContextPath() + "/download/attachments/" + pi.getId() + "/" + userPicture;
			}
		}
		return userPicture;		
	}

	/**
	 * Returns an empty string for a null or empty URL. The class attribute always starts with
	 * builder-logo and ends with <type>-logo; for example, className big and type space give
	 * class="builder-logo big space-logo".
	 */
	private String generateImgTag(String url, String type, String className, String tooltip)
	{
		if (url == null || url.length() == 0)
			return "";
		else
			return "<img border=\"0\" title=\"" + GeneralUtil.htmlEncode(tooltip) + "\" class=\"builder-logo " + 
				((className != null && className.length() != 0)?GeneralUtil.htmlEncode(className)+" ":"") + type + "-logo\" " + 
				"src=\"" + GeneralUtil.htmlEncode(url) + "\" alt=\"" + type + " logo\"/>";
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		String global = (String) parameters.get("global");
		String className = (String) parameters.get("class");
		String tooltip = (String) parameters.get("tooltip");
		String spaceKey = (String) parameters.get("space");
		if (spaceKey == null && renderContext instanceof PageContext)
		{
			spaceKey = ((PageContext) renderContext).getSpaceKey();
		}
		if (!"true".equalsIgnoreCase(global) && spaceKey != null)
		{	
			SpaceSettings settings = settingsManager.getSpaceSettings(spaceKey);
			// A missing or disabled space logo setting ends the macro here with an empty string,
			// without falling back to the global logo.
			if (settings == null || settings.isDisableLogo())
				return "";
			
			Space space = spaceManager.getSpace(spaceKey);
			if (space == null)
				return "";
			
			if (tooltip == null)
				tooltip = space.getName() + " Logo";
			
			// The space logo is looked up as an attachment on the space description, named after
			// the space key.
			Attachment att = attachmentManager.getAttachment(space.getDescription(), space.getKey());
			if (att != null)
				return generateImgTag(bootstrapManager.getWebAppContextPath() + att.getDownloadPath(), "space", className, tooltip);
			else if (space.isPersonal())
				return generateImgTag(getUserPictureURL(space.getCreatorName()), "space", className, tooltip);
		}
		
		// Reached with no space key, with global=true, or when a space has no logo attachment and
		// is not personal. A personal space whose owner has no picture returns the empty tag above
		// and never reaches here.
		Settings settings = settingsManager.getGlobalSettings();
		if (!"false".equalsIgnoreCase(global) && !settings.isDisableLogo())
		{
			if (tooltip == null)
				tooltip = "Global Logo";
			Attachment att = attachmentManager.getAttachment(getGlobalDescription(), "global.logo");
			
			if (att != null)
				return generateImgTag(bootstrapManager.getWebAppContextPath() + att.getDownloadPath(), "global", className, tooltip);
			else
				return generateImgTag(webResourceManager.getStaticResourcePrefix() + "/images/confluence_logo.gif", "confluence", className, tooltip);
		}

		return "";
	}
	
	public void setUserAccessor(UserAccessor userAccessor)
	{
		this.userAccessor = userAccessor;
	}
	
	public void setPersonalInformationManager(PersonalInformationManager personalInformationManager)
	{
		this.personalInformationManager = personalInformationManager;
	}
	
	public void setWebResourceManager(WebResourceManager webResourceManager)
	{
		this.webResourceManager = webResourceManager;
	}
	
	public void setAttachmentManager(AttachmentManager attachmentManager)
	{
		this.attachmentManager = attachmentManager;
	}
}
