/*
 * Turns macro parameters and the rendering context into PageSpaceParam values, finding pages by
 * title and space key through PageManager and spaces through SpaceManager. A page parameter may be
 * "SPACEKEY:Title", split on the colon, or a bare title looked up in the context's space; blank
 * input yields the shared empty params. Space lists may be separated by commas or semicolons. A
 * bare title that is not found gives empty params, while an explicit key keeps its key with a null
 * page or space.
 */
package com.zaldaria.confluence.forums.view.macros.params;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam.emptyParams;
import static com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam.pageSpaceKeyParam;
import static com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam.spaceParam;
import static com.google.common.collect.Sets.difference;
import static com.google.common.collect.Sets.newHashSet;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

@Component
public class ParamsParser {
    /**
     * Exactly one colon with text on both sides: "DOC:Home" matches, while "Home" and "a:b:c" do
     * not and are treated as bare titles.
     */
    private static final String PAGE_AND_SPACE = "[^:]+:[^:]+";
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    @Autowired
    public ParamsParser(@ComponentImport PageManager pageManager,
                        @ComponentImport SpaceManager spaceManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    public PageSpaceParam parsePageSpaceFrom(String pageParam, ConversionContext context) {
        if (isBlank(pageParam)) {
            return emptyParams();
        }

        if (pageParam.matches(PAGE_AND_SPACE)) {
            return parsePageAndSpaceKey(pageParam);
        }

        Page page = getPage(pageParam, context.getSpaceKey());
        // A title not found in the context space gives empty params, so the context space key is
        // dropped too.
        return page != null ? pageSpaceKeyParam(page, context.getSpaceKey()) : emptyParams();
    }

    public PageSpaceParam parsePageSpaceFrom(ConversionContext context) {
        ContentEntityObject entity = context.getEntity();
        // Only Page entities count; any other kind of content entity gives empty params.
        if (entity instanceof Page) {
            return pageSpaceKeyParam((Page) entity, context.getSpaceKey());
        }
        return emptyParams();
    }

    public PageSpaceParam parsePageSpaceFrom(AbstractPage contextPage, String pageParam) {
        if (isBlank(pageParam)) {
            // A blank parameter falls back to the context page itself when it is a Page.
            return contextPage instanceof Page ? pageSpaceKeyParam((Page) contextPage, contextPage.getSpaceKey()) : emptyParams();
        }

        if (pageParam.matches(PAGE_AND_SPACE)) {
            return parsePageAndSpaceKey(pageParam);
        }

        // contextPage is dereferenced here, so it must be non-null whenever a parameter is given.
        Page page = getPage(pageParam, contextPage.getSpaceKey());
        return page != null ? pageSpaceKeyParam(page, contextPage.getSpaceKey()) : emptyParams();
    }


    public PageSpaceParam parseSpaceFrom(String spaceKey) {
        if (isBlank(spaceKey)) {
            return emptyParams();
        }
        // The Space is null when the key is unknown, but the key is still kept.
        return spaceParam(spaceKey, spaceManager.getSpace(spaceKey));
    }

    public Set<PageSpaceParam> parseSpacesFrom(String spaceKeys) {
        if (isBlank(spaceKeys)) {
            return Collections.emptySet();
        }

        // Splits on commas or semicolons, trimming whitespace around them; the set removes
        // duplicates and empty pieces, so "A, B;;A" becomes {"A", "B"}. Whitespace at the very
        // start or end of the whole string is not trimmed.
        Set<String> spaceKeysSet = difference(newHashSet(spaceKeys.split("\\s*[,;]\\s*")), newHashSet(""));
        Set<PageSpaceParam> spacesParams = new HashSet<PageSpaceParam>();
        for (String spaceKey: spaceKeysSet) {
            spacesParams.add(spaceParam(spaceKey, spaceManager.getSpace(spaceKey)));
        }
        return spacesParams;
    }

    public PageSpaceParam parseSpaceFrom(ConversionContext context) {
        String spaceKey = context.getSpaceKey();
        // The key comes from the looked-up Space, so an unknown key yields a param with a null
        // space and an empty key.
        return isNotBlank(spaceKey) ? spaceParam(spaceManager.getSpace(spaceKey)) : emptyParams();
    }

    private Page getPage(String pageTitle, String spaceKey) {
        return pageManager.getPage(spaceKey, pageTitle);
    }

    private PageSpaceParam parsePageAndSpaceKey(String pageAndSpace) {
        // Whitespace around the colon is removed, so "DOC : Home" yields "DOC" and "Home"; the
        // pattern check guarantees both parts exist.
        String[] pageAndSpaceKey = pageAndSpace.split("\\s*[:]\\s*");

        String spaceKey = pageAndSpaceKey[0];
        String pageTitle = pageAndSpaceKey[1];

        // The page is null when not found, yet the space key is still kept, unlike the bare-title
        // path.
        return pageSpaceKeyParam(getPage(pageTitle, spaceKey), spaceKey);
    }
}
