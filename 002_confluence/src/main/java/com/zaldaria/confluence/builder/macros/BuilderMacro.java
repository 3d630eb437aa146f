/*
 * Base for wiki-renderer macros that run inside a builder panel. Subclasses receive Confluence
 * managers through the setters and call builderPanel to reject rendering outside a panel. They
 * then use the helpers here to reach shared objects and resolve content. getCEO turns a
 * "space:title" or "@keyword" parameter into a page, a space description or a home page, falling
 * back on the space of the current PageContext. The reflective global-description method and the
 * velocity helper are each looked up or built on first use and kept in instance fields for later
 * calls.
 */
package com.zaldaria.confluence.builder.macros;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.BuilderVelocityHelper;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BuilderMacro extends BaseMacro {
	private Logger log = Logger.getLogger(BuilderMacro.class);

	/**
	 * Created and autowired by the first getThemebuilder call, then reused by every later call on
	 * this macro instance.
	 */
	private BuilderVelocityHelper themebuilder;
	/**
	 * Resolved by reflection from the settings manager's runtime class; it stays null if the
	 * lookup fails, so the lookup runs again on the next call.
	 */
	private Method getGlobalDescriptionMethod;

	protected BootstrapManager bootstrapManager;
	protected SettingsManager settingsManager;
	protected ThemeManager themeManager;
	protected PageManager pageManager;
	protected SpaceManager spaceManager;
	protected I18NBeanFactory i18NBeanFactory;
    protected LocaleManager localeManager;

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }
    
    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    
    /**
	 * Helpers for i18n get text methods
	 */
	public String getText(String key) {
		return BuilderUtils.getText(key);
	}

	protected void builderPanel(RenderContext renderContext) throws MacroException {
		// Only presence is checked: any non-null panel id passes, while a missing one aborts
		// rendering with a MacroException.
		if (renderContext.getParam("zaldaria.builder.panelId")==null) {
			throw new MacroException("This macro may only be used within a builder panel");
		}
	}

	protected ContentEntityObject getGlobalDescription() {
		if (getGlobalDescriptionMethod==null) {
	        Class[] params = new Class[0];
	        try {
	    		// getMethod finds only a public no-argument method of this name on the actual
	    		// settings manager class; when there is none, the error is logged and the method
	    		// returns null.
	    		getGlobalDescriptionMethod = settingsManager.getClass().getMethod("getGlobalDescription", params);
	        }
	        catch (NoSuchMethodException e) {
	        	log.error("unable to locate getGlobalDescription method: "+e.getMessage(),e);
	        }
	        catch (final RuntimeException e) {
	            // Unchecked exceptions reach the caller unchanged; only checked reflection
	            // failures are logged and swallowed.
	            throw e;
	        }
			catch (final Exception e) {
				log.error(e.getMessage(),e);
			}
		}
		if (getGlobalDescriptionMethod!=null) {
	        try {
	             // invoke reports access and invocation problems as checked exceptions, which the
	             // next handler logs before returning null.
	             return (ContentEntityObject)getGlobalDescriptionMethod.invoke(settingsManager);
	        }
	        catch (final RuntimeException e) {
	            throw e;
	        }
			catch (final Exception e) {
				log.error(e.getMessage(),e);
				return null;
			}
		}
		return null;
	}
	
	protected GlobalHelper getGlobalHelper(RenderContext renderContext) {
		// A helper stored in this render's builder data takes priority over the shared one from
		// BuilderUtils.
		GlobalHelper helper = (GlobalHelper)BuilderUtils.getBuilderData(renderContext,"zaldaria.builder.helper");
		if (helper==null) {
			helper = BuilderUtils.getGlobalHelper();
		}
		return helper;

	}

	public BuilderVelocityHelper getThemebuilder() {
		if (themebuilder==null) {
			themebuilder = new BuilderVelocityHelper();
		    // Autowiring injects the container's components into the new helper before it is
		    // cached and returned.
		    ContainerManager.autowireComponent(themebuilder);
		}
	    return themebuilder;
	}

	/**
	 * Reverses the ancestor list in place and returns the first ancestor that reports isRootLevel;
	 * if none does, or the page has no ancestors, the page itself is returned, and null input
	 * gives null.
	 */
	private Page getRootPage(Page current) {
        if (current!=null) {
            List ancestors = current.getAncestors();
            Collections.reverse(ancestors);
            Iterator iterator = ancestors.iterator();
            while (iterator.hasNext()) {
            	Page page = (Page)iterator.next();
                if (page.isRootLevel()) {
                	return page;
                }
            }
        }
        return current;
    }

    /**
     * Returns a page / blog post / space description based on the parameter value
     */
    protected ContentEntityObject getCEO(final Map parameters, final RenderContext renderContext, String defaultPage) {
        ContentEntityObject targetpage = null;
        String pageTitle = null;
        String spaceKey = null;
        // The unnamed first parameter wins; the page parameter is used only when the first
        // parameter is absent.
        String defaultParam = (String)parameters.get("0");
        String spaceKeyStr = (String)parameters.get("space");
        String pageTitleStr = (String)parameters.get("page");

        if (defaultParam==null && pageTitleStr!=null) {
        	defaultParam = pageTitleStr;
        }
        if (defaultParam!=null) {
            // "DOC:Intro" gives space DOC and title Intro, and a value with no colon is taken
            // whole as the title; with "A:B:C" the title is B and C is dropped.
            String[] dparam = defaultParam.split(":");
            if (dparam.length > 1)
            {
                spaceKey = dparam[0];
                pageTitle = dparam[1];
            }
            else if (dparam.length > 0)
            {
                pageTitle = dparam[0];
            }
        }
        // Space key priority: the prefix in the title value, then the space parameter, then the
        // space of the current page context.
        if (spaceKey==null && spaceKeyStr!=null) {
        	spaceKey = spaceKeyStr;
        }
	    if (spaceKey==null && renderContext instanceof PageContext) {
	    	spaceKey = ((PageContext)renderContext).getSpaceKey();
	    }
        // With neither a title nor a space key, the title becomes @dashboard, which matches none
        // of the lookups below and returns null.
        if (pageTitle == null && spaceKey == null)
        {
            pageTitle = "@dashboard";
        }
        // A space is known but no title was given, so the caller's defaultPage applies.
        if (pageTitle==null) {
        	pageTitle = defaultPage;
        }

        // Keywords are compared case-insensitively; @self and @current give the entity being
        // rendered, but only in a PageContext, otherwise the result stays null.
        if ("@self".equalsIgnoreCase(pageTitle) || "@current".equalsIgnoreCase(pageTitle)) {
        	if (renderContext instanceof PageContext) {
        		targetpage = ((PageContext)renderContext).getEntity();
        	}
		}
        else
    	if ("@root".equalsIgnoreCase(pageTitle)) {
        	// @root resolves only when the rendered entity is a Page; any other entity or context
        	// gives null.
        	if (renderContext instanceof PageContext) {
        		ContentEntityObject entity = ((PageContext)renderContext).getEntity();
        		if (entity instanceof Page) {
        			targetpage = getRootPage((Page)entity);
        		}
        	}
		}
        else
        if ("@space".equalsIgnoreCase(pageTitle)
        	|| "@orphan".equalsIgnoreCase(pageTitle)
        	|| "@orphans".equalsIgnoreCase(pageTitle)) {
	        // @space, @orphan and @orphans all yield the space description object rather than a
	        // page; an unknown space gives null.
	        Space space = spaceManager.getSpace(spaceKey);
        	if (space!=null) {
        		targetpage = space.getDescription();
        	}
        } else
        if ("@home".equalsIgnoreCase(pageTitle)) {
	        // @home gives the home page of the resolved space, or null when the space is not
	        // found.
	        Space space = spaceManager.getSpace(spaceKey);
        	if (space!=null) {
        		targetpage = space.getHomePage();
        	}
		} else
        if ("@parent".equalsIgnoreCase(pageTitle)) {
        	if (renderContext instanceof PageContext) {
        		// Starts from the current entity, which stays the result when it is not a Page; a
        		// page without a parent falls back to the space description.
        		targetpage = ((PageContext)renderContext).getEntity();
            	ContentEntityObject self = ((PageContext)renderContext).getEntity();
            	if (self instanceof Page) {
            		targetpage = ((Page)self).getParent();
            		if (targetpage==null) {
            	        Space space = spaceManager.getSpace(spaceKey);
                    	if (space!=null) {
                    		targetpage = space.getDescription();
                    	}
            		}
            	}
        	}
		}
        else
        if ("@parentparent".equalsIgnoreCase(pageTitle)) {
        	if (renderContext instanceof PageContext) {
            	targetpage = ((PageContext)renderContext).getEntity();
            	ContentEntityObject self = ((PageContext)renderContext).getEntity();
            	if (self instanceof Page) {
            		targetpage = ((Page)self).getParent();
            		// Climbs two levels; a page with fewer than two ancestors ends at null and
            		// falls back to the space description.
            		if (targetpage instanceof Page) {
            			targetpage = ((Page)targetpage).getParent();
            		}
            		if (targetpage==null) {
            	        Space space = spaceManager.getSpace(spaceKey);
                    	if (space!=null) {
                    		targetpage = space.getDescription();
                    	}
            		}
            	}
        	}
		}
        else
        	if (!"@dashboard".equalsIgnoreCase(pageTitle)) {
                // Any other title is looked up as a literal page title within the resolved space
                // key.
                targetpage = pageManager.getPage(spaceKey, pageTitle);
        }
        return targetpage;
    }

    protected User getRemoteUser() {
    	// Reads the user bound to the current request thread; hasFlags checks for null before
    	// using it.
    	return AuthenticatedUserThreadLocal.getUser();
    }
}
