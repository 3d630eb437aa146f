/*
 * Checks how MacroNameRetriever loads macro names from a plug-in descriptor chosen through a
 * static file name.
 */
package com.zaldaria.confluence.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MacroNameRetrieverTest {

    /**
     * The descriptor name is static, so it is reset after each test to keep later tests on the
     * default.
     */
    @After
    public void restoreFileName() {
        MacroNameRetriever.setPluginDescriptorFileName("atlassian-plugin.xml");
    }

    @Test
    public void readsXhtmlMacros() {
        MacroNameRetriever.setPluginDescriptorFileName("test-plugin.xml");
        new MacroNameRetriever().afterPropertiesSet();
        assertEquals(Map.of("ForumMacro", "forum"), MacroNameRetriever.getMacroNames());
    }

    @Test
    public void startsWithoutADescriptor() {
        Map<String, String> before = MacroNameRetriever.getMacroNames();
        MacroNameRetriever.setPluginDescriptorFileName("no-such-plugin.xml");
        new MacroNameRetriever().afterPropertiesSet();
        // A missing descriptor raises nothing and leaves the very same map in place.
        assertSame(before, MacroNameRetriever.getMacroNames());
    }
}
