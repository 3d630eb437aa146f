/*
 * Checks that CSSURLValidator returns CSS unchanged when its URLs pass the allowlist, and throws
 * CSSValidationException for url(), @import and @font-face sources outside it.
 */
package com.zaldaria.confluence.security.css;

import static org.junit.Assert.assertEquals;

import com.atlassian.plugins.whitelist.SimpleWhitelist;
import com.zaldaria.confluence.exception.CSSValidationException;
import com.zaldaria.confluence.security.ConfluenceWhitelistValidator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CSSURLValidatorTest {

    /**
     * JUnit makes a new instance for each test, so each one starts from a fresh allowlist and
     * validator.
     */
    private final SimpleWhitelist whitelist = new SimpleWhitelist();
    /**
     * The same allowlist object is passed as both arguments.
     */
    private final CSSURLValidator validator = new CSSURLValidator(new ConfluenceWhitelistValidator(whitelist, whitelist));

    @Before
    public void allowOneHost() {
        // Every test starts with the allowlist on and one allowed host. A test can turn it off
        // afterwards.
        whitelist.setWhitelistEnabled(true);
        whitelist.setAllowed(List.of("cdn.example.com"));
    }

    @Test
    public void allowlistOffReturnsCssUnchecked() throws Exception {
        whitelist.setWhitelistEnabled(false);
        String css = "a { background: url(https://evil.example.org/x.png) }";
        // With the allowlist off, even a host that is not listed comes back unchanged.
        assertEquals(css, validator.validateCssString(css));
    }

    @Test
    public void allowedHostAndSameSitePathPass() throws Exception {
        // A quoted URL to the allowed host and a same-site path both pass, and the CSS is returned
        // as given.
        String css = "a { background: url('https://cdn.example.com/x.png') } b { background: url(/img/y.png) }";
        assertEquals(css, validator.validateCssString(css));
    }

    @Test(expected = CSSValidationException.class)
    public void urlOffTheAllowlist() throws Exception {
        validator.validateCssString("a { background: url(https://evil.example.org/x.png) }");
    }

    @Test(expected = CSSValidationException.class)
    public void importOffTheAllowlist() throws Exception {
        validator.validateCssString("@import url(https://evil.example.org/a.css);");
    }

    @Test(expected = CSSValidationException.class)
    public void fontFaceOffTheAllowlist() throws Exception {
        validator.validateCssString("@font-face { font-family: f; src: url(https://evil.example.org/f.woff) }");
    }
}
