/*
 * Checks CSS text against a URL allowlist when the allowlist is enabled. It returns the input
 * unchanged or throws CSSValidationException. validateCssString parses the text with the inherited
 * parseCssString and hands the rules to validateCssRuleList. That method first rejects
 * attribute-value selectors that fetch remote URLs, checks @import hrefs, recurses into @media
 * blocks and scans declaration values and other rules' raw text for URLs. Every extracted URL goes
 * through validateUrl, which passes empty strings and root-relative paths and sends the rest to
 * ConfluenceWhitelistValidator.
 */
package com.zaldaria.confluence.security.css;

import com.zaldaria.confluence.exception.CSSValidationException;
import com.zaldaria.confluence.security.ConfluenceWhitelistValidator;
import com.steadystate.css.dom.CSSImportRuleImpl;
import com.steadystate.css.dom.CSSMediaRuleImpl;
import com.steadystate.css.dom.CSSRuleListImpl;
import com.steadystate.css.dom.CSSStyleDeclarationImpl;
import com.steadystate.css.dom.CSSStyleRuleImpl;
import com.steadystate.css.dom.Property;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

@Component
public class CSSURLValidator extends CSSValidator {

    private static Logger LOG = LoggerFactory.getLogger(CSSURLValidator.class);

    /**
     * Group 1 is the text inside url(...) without surrounding quotes; the lazy capture lets the
     * optional closing quote match, so url("a/b.png") yields a/b.png.
     */
    private static final String URL_VALUE_REGEX = "url\\([\"']?(.*?)[\"']?\\)";
    private static final Pattern URL_VALUE_REGEX_PATTERN = Pattern.compile(URL_VALUE_REGEX);
    private static final String SUPPORTS_RULE_REGEX = "^@supports(.|\\n)*";
    private static final String URL_REGEX =
            "(https?:\\/\\/(www\\.)?)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,4}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)";
    private static final Pattern URL_REGEX_PATTERN = Pattern.compile(URL_REGEX);
    private final ConfluenceWhitelistValidator confluenceWhitelistValidator;

    @Autowired
    public CSSURLValidator(ConfluenceWhitelistValidator confluenceWhitelistValidator) {
        this.confluenceWhitelistValidator = confluenceWhitelistValidator;
    }

    @Override
    public String validateCssString(String css) throws IOException, URISyntaxException, CSSValidationException {
        // With the allowlist disabled the CSS is returned without being parsed, so malformed CSS
        // passes here too.
        if(!confluenceWhitelistValidator.isWhitelistEnabled()) {
            return css;
        }

        // The casts rely on the parser returning its own implementation classes; any other rule
        // list type would fail with ClassCastException.
        List<CSSRule> ruleList = ((CSSRuleListImpl) parseCssString(css).getCssRules()).getRules();

        validateCssRuleList(ruleList);

        // The original string is returned unchanged; validation only signals failure by throwing.
        return css;
    }

    private void validateCssRuleList(List<CSSRule> cssRuleList) throws CSSValidationException, URISyntaxException {

        // rejects attribute-value selectors whose rules load a URL
        checkInputValueSelectors(cssRuleList);


        // Style and font-face declarations are gathered here and checked after the loop, so
        // @import and raw-text URLs at this level fail first; nested @media rules are checked
        // fully by the recursive call before the loop continues.
        List<Property> properties = new ArrayList<Property>();
        for (CSSRule cssRule: cssRuleList) {
            switch (cssRule.getType()) {
                case CSSRule.STYLE_RULE:
                    CSSStyleDeclaration styleRuleStyleDecl = ((CSSStyleRuleImpl) cssRule).getStyle();
                    properties.addAll(((CSSStyleDeclarationImpl) styleRuleStyleDecl).getProperties());
                    break;
                case CSSRule.IMPORT_RULE:
                    validateUrl(((CSSImportRuleImpl) cssRule).getHref());
                    break;
                case CSSRule.MEDIA_RULE:
                    List<CSSRule> mediaRuleList = ((CSSRuleListImpl) ((CSSMediaRuleImpl) cssRule).getCssRules()).getRules();
                    validateCssRuleList(mediaRuleList);
                    break;
                case CSSRule.FONT_FACE_RULE:
                    CSSStyleDeclaration fontRuleStyleDecl = ((CSSFontFaceRule) cssRule).getStyle();
                    properties.addAll(((CSSStyleDeclarationImpl) fontRuleStyleDecl).getProperties());
                    break;
                // @supports rules are scanned for URLs in their raw text; other rules have their
                // raw text scanned for url() values
                default:
                    if(cssRule.getCssText().matches(SUPPORTS_RULE_REGEX)) {
                        matchSupportRuleUrlsToValidate(cssRule);
                    } else {
                        Matcher otherRuleMatcher = URL_VALUE_REGEX_PATTERN.matcher(cssRule.getCssText());
                        while (otherRuleMatcher.find()) {
                            validateUrl(otherRuleMatcher.group(1));
                        }
                    }
                    break;
            }
        }

        // Each property value's CSS text is scanned with the url() pattern, and each capture is
        // validated in order; the first rejected URL stops the check.
        for (Property property : properties) {
            List<String> urlsToValidate = matchUrlsToValidate(property.getValue());
            validateUrls(urlsToValidate);
        }
    }

    private void checkInputValueSelectors(List<CSSRule> cssRuleList) throws CSSValidationException {
        // if - the selector text contains "value" and "="
        // and - the style rule has a property which leverages a url call
        // then - throw exception

        for (CSSRule cssRule: cssRuleList) {
            // Rules that are not style rules fail the cast and are skipped, so only plain
            // selectors are examined here.
            CSSStyleRuleImpl styleRule = null;
            try {
                styleRule = (CSSStyleRuleImpl) cssRule;
            } catch (ClassCastException e) {
                LOG.debug("CSS Style rule could not be cast");
                continue;
            }

            String selectorText = "";
            if (!styleRule.getSelectorText().isEmpty()) {
                selectorText = styleRule.getSelectorText().toLowerCase();
            }

            String cssText = "";
            if (!styleRule.getCssText().isEmpty()) {
                cssText = styleRule.getCssText().toLowerCase();
            }

            if (!selectorText.isEmpty() && !cssText.isEmpty() && selectorText.contains("value") && selectorText.contains("=")
                    && cssText.contains("url") && (cssText.contains("https://") || cssText.contains("http://") || (cssText.contains("//") && !cssText.contains(";base64,")))
                    &&  !cssText.contains("xmlns='http://")) {
                throw new CSSValidationException("Input value selectors which call a URL are not supported");
            }
        }
    }

    private void validateUrls(List<String> urls) throws CSSValidationException, URISyntaxException {
        for (String url : urls) {
            validateUrl(url);
        }
    }

    private void validateUrl(String url) throws URISyntaxException, CSSValidationException {
        // An empty capture, as from url(""), is ignored rather than checked.
        if (!url.equals("")) {
            // A path starting with one slash not followed by whitespace, slash or backslash, such
            // as /img/a.png, passes without an allowlist lookup; //host/x is not matched and goes
            // to the allowlist.
            if(!url.matches("^\\/(?![\\s\\/\\\\]).*") && !confluenceWhitelistValidator.validateUrl(url)) {
                throw new CSSValidationException("URL '" + url + "' is not on the allowlist.");
            }
        }
    }

    private List<String> matchUrlsToValidate(CSSValue cssValue) {

        List<String> urlsToValidate = new ArrayList<String>();

        String cssText = cssValue.getCssText();

        Matcher matcher = URL_VALUE_REGEX_PATTERN.matcher(cssText);
        while (matcher.find()) {
            urlsToValidate.add(matcher.group(1));
        }

        return urlsToValidate;
    }

    private void matchSupportRuleUrlsToValidate(CSSRule rule) throws CSSValidationException, URISyntaxException {
        String cssText = rule.getCssText();

        Matcher matcher = URL_REGEX_PATTERN.matcher(cssText);
        while (matcher.find()) {
            validateUrl(matcher.group());
        }
    }

}
