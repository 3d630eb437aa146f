/*
 * Collects the Confluence macro definitions found in page or storage-format content, optionally
 * keeping only one forum macro kind. Every public method funnels into parseMacroDefinitionsFor:
 * the page overloads first read the page body, and a null macro filter means keep everything. The
 * XhtmlContent service walks the content and passes each macro definition it finds to a
 * ForumMacroDefinitionHandler, which appends matches to a list owned by the current call. Failures
 * during the scan are logged rather than thrown, so the caller gets back whatever list was filled.
 */
package com.zaldaria.confluence.forums.view.macros.parser.impl;

import com.atlassian.confluence.pages.AbstractPage;
import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.view.macros.parser.MacroDefinitionParser;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultMacroDefinitionParser implements MacroDefinitionParser {

    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultMacroDefinitionParser.class);

    /**
     * Confluence service that does the actual macro scanning; it is imported as a component and
     * supplied through the constructor.
     */
    private final XhtmlContent xhtmlContent;

    @Autowired
    public DefaultMacroDefinitionParser(@ComponentImport XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public List<MacroDefinition> parseAllMacroDefinitions(Page page) {
        return parseAllMacroDefinitions(getPageContent(page));
    }

    @Override
    public List<MacroDefinition> parseMacroDefinitions(AbstractPage page, ForumConstants.ForumMacro macro) {
        return parseMacroDefinitions(getPageContent(page), macro);
    }

    @Override
    public List<MacroDefinition> parseAllMacroDefinitions(String content) {
        // A null filter makes the handler accept every macro definition it is given.
        return parseMacroDefinitions(content, null);
    }

    @Override
    public List<MacroDefinition> parseMacroDefinitions(String pageContent, ForumConstants.ForumMacro macro) {
        return parseMacroDefinitionsFor(pageContent, macro);
    }

    /**
     * Blank or null content yields a new empty list without any scan; a null page reaches here as
     * null content. A fresh list is made per call, so results are never shared between calls.
     */
    private List<MacroDefinition> parseMacroDefinitionsFor(String pageContent, ForumConstants.ForumMacro forumMacro) {
        List<MacroDefinition> macroDefinitions = new ArrayList<MacroDefinition>();
        if (StringUtils.isNotBlank(pageContent)) {
            parseAndCollectMacroDefinitions(pageContent, forumMacro, macroDefinitions);
        }
        return macroDefinitions;
    }

    private void parseAndCollectMacroDefinitions(String content, ForumConstants.ForumMacro macro, List<MacroDefinition> collector) {
        // The handler adds straight into collector, so if the scan fails midway the caller still
        // receives the definitions gathered before the failure.
        ForumMacroDefinitionHandler definitionHandler = new ForumMacroDefinitionHandler(macro, collector);
        // A default conversion context built on an empty render context; no page is attached to it
        // for the scan.
        ConversionContext conversionContext = new DefaultConversionContext(new RenderContext());
        try {
            xhtmlContent.handleMacroDefinitions(content, conversionContext, definitionHandler);
        } catch (XhtmlException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (Exception e) {
            // Any other exception is logged together with the full content; none propagate to the
            // caller.
            LOGGER.error("Unable to parse macro definitions from content: " + content, e);
        }
    }

    private String getPageContent(AbstractPage page) {
        // Returning null for a missing page lets the blank check in parseMacroDefinitionsFor turn
        // it into an empty result.
        return page == null ? null : page.getBodyAsString();
    }

    /**
     * Callback run for each macro definition found; it keeps those matching the filter.
     */
    private static class ForumMacroDefinitionHandler implements MacroDefinitionHandler {

        private final ForumConstants.ForumMacro filteredMacro;
        private final List<MacroDefinition> macroDefinitionsCollector;

        private ForumMacroDefinitionHandler(ForumConstants.ForumMacro filteredMacro, List<MacroDefinition> macroDefinitionsCollector) {
            this.filteredMacro = filteredMacro;
            this.macroDefinitionsCollector = macroDefinitionsCollector;
        }

        @Override
        public void handle(MacroDefinition macroDefinition) {
            // Maps the raw macro name to a ForumMacro so it can be compared with the filter. For
            // example, with filter X a definition whose name maps to X is kept and any other is
            // dropped, while with a null filter every definition is kept.
            ForumConstants.ForumMacro macro = ForumConstants.ForumMacro.fromMacroName(macroDefinition.getName());
            if (filteredMacro == null || filteredMacro.equals(macro)) {
                macroDefinitionsCollector.add(macroDefinition);
            }
        }

    }

}
