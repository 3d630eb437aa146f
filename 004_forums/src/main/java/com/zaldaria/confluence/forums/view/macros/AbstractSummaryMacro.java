/*
 * Shared rendering for summary macros that list forum content by page or by space. It first
 * borrows colours from any rest-forum macro on the page being rendered. It then reads and
 * validates the mode, page and space parameters, returning a rendered error fragment on the first
 * failure. On success it fills a Velocity context with the resolved ids, display flags and
 * colours, lets the subclass add its own entries, and renders the subclass's template.
 */
package com.zaldaria.confluence.forums.view.macros;

import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSummaryMacro extends AbstractForumMacro {

    public static final String PARAM_MODE           = "mode";
    public static final String PARAM_PAGE           = "page";
    public static final String PARAM_SPACE          = "space";
    public static final String MODE_PAGE            = "page";
    public static final String MODE_SPACE           = "space";
    public static final String PARAM_SHOW_PICS      = "showPics";
    public static final String PARAM_SHOW_AUTHOR    = "showAuthor";
    public static final String PARAM_SHOW_EXCERPT   = "showExcerpt";
    public static final String PARAM_HEADING        = "tableHeading";
    public static final String PARAM_ROOT_PAGE_ID   = "rootPageId";
    public static final String PARAM_SPACE_KEY      = "spaceKey";
    public static final String PARAM_RECURSE        = "recurse";
    public static final String PARAM_SORT_BY        = "sortBy";
    public static final String REST_FORUM           = "rest-forum";
    public static final String DEFAULT_BACKGROUND_COLOR = "#4a6785";
    public static final String DEFAULT_TEXT_COLOR = "#ffffff";

    private XhtmlContent xhtmlContent;

    public AbstractSummaryMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                                MacroServiceAggregator macroServiceAggregator,
                                XhtmlContent xhtmlContent) {
        super(licensingSupport, macroServiceAggregator);
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public String executeInternal(Map<String, String> parameters, String body, ConversionContext context)
        throws MacroExecutionException, XhtmlException {
        // Element 0 is the background colour and element 1 the text colour. An array is used
        // because the anonymous handler below can capture only effectively final locals but may
        // still change their contents.
        String[] backgroundAndTextColor = new String[2];
        backgroundAndTextColor[0] = DEFAULT_BACKGROUND_COLOR;
        backgroundAndTextColor[1] = DEFAULT_TEXT_COLOR;
        // Skips the page scan when no entity is being rendered, which leaves the default colours
        // in place.
        if (context.getPageContext().getEntity() != null) {
            xhtmlContent.handleMacroDefinitions(context.getPageContext().getEntity().getBodyAsString(), context, new MacroDefinitionHandler() {
                public void handle(MacroDefinition macroDefinition) {
                    // Only rest-forum macros with a backgroundColor parameter count, and each
                    // match overwrites the previous one, so the last one handled wins; e.g.
                    // backgroundColor #123456 with no textColor gives background #123456 and text
                    // #ffffff.
                    if (macroDefinition.getName().equals(REST_FORUM) && macroDefinition.getParameter("backgroundColor") != null) {
                        backgroundAndTextColor[0] = macroDefinition.getParameter("backgroundColor");
                        // An absent textColor keeps the default, as in the rest-forum macro.
                        backgroundAndTextColor[1] = StringUtils.defaultString(macroDefinition.getParameter("textColor"), DEFAULT_TEXT_COLOR);
                    }
                }
            });
        }
        // Mode defaults to the subclass's choice; the space falls back to the rendering context's
        // space key, or to an empty string when that key is blank.
        String mode            = getParam(PARAM_MODE, parameters, getDefaultMode());
        String pageParam       = getParam(PARAM_PAGE, parameters, "");
        String spaceKeyParam   = getParam(PARAM_SPACE, parameters, StringUtils.defaultIfBlank(context.getSpaceKey(), ""));
        boolean showExcerpt    = getBooleanParam(PARAM_SHOW_EXCERPT, parameters, true);
        boolean showPics       = getBooleanParam(PARAM_SHOW_PICS, parameters, true);

        // Mode matching ignores case; a mode that is neither page nor space skips all validation
        // and passes the raw page and space values through.
        if (MODE_PAGE.equalsIgnoreCase(mode)) {
            PageSpaceParam pageSpaceParam = getPageParam(pageParam, context);
            if (!pageSpaceParam.hasPage()) {
                return getErrorMessage(context, "com.zaldaria.confluence.restforum.macro.no.such.page", pageParam);
            }
            // In page mode the page value handed to the template becomes the resolved page id
            // instead of the text the user typed.
            pageParam = pageSpaceParam.getPageIdAsString();
        }
        else if (MODE_SPACE.equalsIgnoreCase(mode)) {
            Set<PageSpaceParam> spaceParams = getSpaceParams(spaceKeyParam, context);
            if (spaceParams.isEmpty()) {
                return getErrorMessage(context, "com.zaldaria.confluence.restforum.resource.space.or.page.required");
            }
            // Every listed space must exist; the first one that does not stops rendering with an
            // error naming its key.
            for (PageSpaceParam spaceParam : spaceParams) {
                if (!spaceParam.hasSpace()) {
                    return getErrorMessage(context, "com.zaldaria.confluence.restforum.resource.invalid.space.key", spaceParam.getSpaceKey());
                }
            }
        }

        // The space key passed on is the raw parameter text, not the parsed set of spaces.
        VelocityContextBuilder contextBuilder = VelocityContextBuilder.contextBuilder()
            .put(PARAM_ROOT_PAGE_ID, pageParam)
            .put(PARAM_SPACE_KEY, spaceKeyParam)
            .put(PARAM_SHOW_PICS, showPics)
            .put(PARAM_SHOW_EXCERPT, showExcerpt)
            .put("backgroundColor", backgroundAndTextColor[0])
            .put("textColor", backgroundAndTextColor[1]);

        addSpecificParams(parameters, contextBuilder);
        return resolveTemplate(getRenderedTemplateLocation()).withContext(contextBuilder);
    }

    /**
     * A blank page parameter means the page is taken from the rendering context.
     */
    private PageSpaceParam getPageParam(String pageParam, ConversionContext context) {
        return StringUtils.isNotBlank(pageParam) ?
            getParamsParser().parsePageSpaceFrom(pageParam, context)
            : getParamsParser().parsePageSpaceFrom(context);
    }

    /**
     * A blank space parameter gives a one-element set parsed from the rendering context, so the
     * emptiness check can only trip on the explicit-parameter branch.
     */
    private Set<PageSpaceParam> getSpaceParams(String spaceParam, ConversionContext context) {
        return StringUtils.isNotBlank(spaceParam) ?
            getParamsParser().parseSpacesFrom(spaceParam) :
            Collections.singleton(getParamsParser().parseSpaceFrom(context));
    }

    protected abstract void addSpecificParams(Map<String, String> parameters, VelocityContextBuilder contextBuilder);

    protected abstract String getDefaultMode();

    /**
     * Summary macros take no body and render as a block.
     */
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

}
