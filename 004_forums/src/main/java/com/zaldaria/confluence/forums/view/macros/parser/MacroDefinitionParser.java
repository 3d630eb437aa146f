package com.zaldaria.confluence.forums.view.macros.parser;

import com.atlassian.confluence.pages.AbstractPage;
import com.zaldaria.confluence.forums.ForumConstants;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.List;

/**
 * Parsing provider for Confluence macros using {@link MacroDefinition}
 */
public interface MacroDefinitionParser {

    /**
     * Parse all macros associated with the content of the given <code>page</code>
     *
     * @param page macro's page
     * @return list of macro definitions
     */
    List<MacroDefinition> parseAllMacroDefinitions(Page page);

    /**
     * Parse a given list of macros associated with the content of the given <code>page</code>
     *
     * @param page  macro's page
     * @param macro specific ForumMacro which should be parsed
     * @return list of macro definitions
     */
    List<MacroDefinition> parseMacroDefinitions(AbstractPage page, ForumConstants.ForumMacro macro);

    /**
     * Parse all macros associated with the content
     *
     * @param content content for parsing macros
     * @return list of macro definitions
     */
    List<MacroDefinition> parseAllMacroDefinitions(String content);

    /**
     * Parse a given list of macros associated with the content
     *
     * @param content content for parsing macros
     * @param macro   specific ForumMacro which should be parsed
     * @return list of macro definitions
     */
    List<MacroDefinition> parseMacroDefinitions(String content, ForumConstants.ForumMacro macro);

}
