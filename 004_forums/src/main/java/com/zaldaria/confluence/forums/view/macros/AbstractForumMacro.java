/*
 * Base for forum macros that reaches its Confluence services through one shared aggregator and
 * reads macro parameters with blank values treated as absent. It renders errors as a page fragment
 * through a common Velocity error template. Subclasses supply the template location and the
 * licensed rendering step from the licensed-macro base, and use the helpers here for text,
 * permissions and the current user. Error output is returned as the macro's markup, so a failing
 * macro still renders something on the page.
 */
package com.zaldaria.confluence.forums.view.macros;

import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.params.ParamsParser;
import com.zaldaria.confluence.forums.view.macros.velocity.VelocityTemplateResolver;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.WebResourceManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractForumMacro extends AbstractLicensedMacro {

    protected static final String REST_FORUM_ERROR_TEMPLATE = "forum/templates/vm/rest-forum-error.vm";

    protected static final String PARAM_ERROR_TITLE   = "errorTitle";
    protected static final String PARAM_ERROR_MESSAGE = "errorMessage";
    protected static final String MACRO_NAME          = "macroName";

    /**
     * The single source for i18n, templates, permissions, web resources, pages and parameter
     * parsing; each service getter below delegates to it on every call.
     */
    private MacroServiceAggregator serviceAggregator;

    public AbstractForumMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                              MacroServiceAggregator macroServiceAggregator) {
        super(licensingSupport);
        this.serviceAggregator = macroServiceAggregator;
    }

    /**
     * Gets resolver to use i18n within templates.
     */
    public I18nResolver getI18nResolver() {
        return serviceAggregator.getI18nResolver();
    }

    /**
     * Gets resolver to use velocity templates within the macros.
     */
    public VelocityTemplateResolver getTemplateResolver() {
        return serviceAggregator.getVelocityTemplateResolver();
    }

    /**
     * Resolves the template at the given path.
     * @param templatePath the path to template
     */
    protected VelocityTemplateResolver.VelocityTemplateRenderer resolveTemplate(String templatePath) {
        return getTemplateResolver().resolveTemplate(templatePath);
    }
    /**
     * Returns by which location the velocity template will be resolved.
     */
    protected abstract String getRenderedTemplateLocation();

    protected PermissionManager getPermissionManager() {
        return serviceAggregator.getPermissionManager();
    }

    protected WebResourceManager getWebResourceManager() {
        return serviceAggregator.getWebResourceManager();
    }

    protected PageManager getPageManager() {
        return serviceAggregator.getPageManager();
    }

    protected ParamsParser getParamsParser() {
        return serviceAggregator.getParamsParser();
    }

    protected String getText(String key, String... args) {
        return getI18nResolver().getText(key, args);
    }

    protected boolean getBooleanParam(String paramName, Map<String, String> parameters, boolean defaultValue) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" reads as false rather than as the default.
        return Boolean.parseBoolean(getParam(paramName, parameters, String.valueOf(defaultValue)));
    }

    protected int getIntParam(String paramName, Map<String, String> parameters, int defaultValue) {
        // A value that is present but not a whole number makes Integer.parseInt throw
        // NumberFormatException; only blank or missing values fall back to the default.
        return Integer.parseInt(getParam(paramName, parameters, String.valueOf(defaultValue)));
    }

    protected String getParam(String paramName, Map<String, String> parameters) {
        return getParam(paramName, parameters, null);
    }

    /**
     * Missing, empty and whitespace-only values all count as absent and give the default's
     * toString form, or null when there is no default; e.g. {pageSize=" "} with default 20 returns
     * "20".
     */
    protected String getParam(String paramName, Map<String, String> parameters, Object defaultValue) {
        String defaultVal = defaultValue == null ? null : defaultValue.toString();
        return StringUtils.isBlank(parameters.get(paramName)) ? defaultVal : parameters.get(paramName);
    }

    protected boolean hasParam(String paramName, Map<String, String> parameters) {
        return StringUtils.isNotBlank(parameters.get(paramName));
    }

    /**
     * Looks up the message key with its arguments first, so callers pass keys rather than text,
     * and the result is the rendered error fragment.
     */
    protected String getErrorMessage(ConversionContext context, String errorMessageKey, String... args) {
        return getErrorMessage(context, getText(errorMessageKey, args));
    }

    /**
     * Renders the shared error template with a localized title built from the macro name, plus the
     * already localized message.
     */
    private String getErrorMessage(ConversionContext context, String errorMessage) {
        return resolveTemplate(REST_FORUM_ERROR_TEMPLATE).withContext(VelocityContextBuilder.contextBuilder()
            .put(PARAM_ERROR_TITLE, getText("com.zaldaria.confluence.restforum.macro.error.title", getMacroName(context)))
            .put(PARAM_ERROR_MESSAGE, errorMessage));
    }

    protected String getMacroName(ConversionContext context) {
        Object macroName = context.getProperty(MACRO_NAME);
        // Falls back to an empty name when the conversion context has no macroName property; a
        // non-String value would fail the cast.
        return macroName != null ? (String)macroName : "";
    }

    protected boolean hasViewPermissions(ConfluenceUser user, Page page) {
        return getPermissionManager().hasPermission(user, Permission.VIEW, page);
    }

    protected String getCurrentUsername() {
        // Both user helpers read the user bound to the current thread, so they give whoever the
        // page is being rendered for.
        return AuthenticatedUserThreadLocal.getUsername();
    }

    protected ConfluenceUser getCurrentUser() {
        return AuthenticatedUserThreadLocal.get();
    }

}
