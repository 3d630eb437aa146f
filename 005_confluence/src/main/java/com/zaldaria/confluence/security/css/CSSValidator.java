/*
 * Parses CSS text into a W3C DOM stylesheet with a CSS3 SAC parser, reporting syntax problems only
 * to the log rather than to the caller. Concrete subclasses supply the string-returning validation
 * step and share the protected stylesheet field.
 */
package com.zaldaria.confluence.security.css;

import com.zaldaria.confluence.exception.CSSValidationException;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleSheet;

public abstract class CSSValidator {

    /**
     * Not assigned by parseCssString, which returns its result instead, so any subclass that needs
     * this field must store the result itself.
     */
    protected CSSStyleSheet stylesheet;
    private static Logger LOG = LoggerFactory.getLogger(CSSValidator.class);

    CSSStyleSheet parseCssString(String css) throws IOException {

        InputSource source = new InputSource(new StringReader(css));
        CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
        // None of these callbacks throws, so warnings, errors and fatal errors go only to the log,
        // at debug level for the first two and error level for fatal ones.
        parser.setErrorHandler(new ErrorHandler() {

            @Override
            public void warning(CSSParseException exception) throws CSSException {
                LOG.debug("CSS syntax likely incorrect", exception);
            }

            @Override
            public void error(CSSParseException exception) throws CSSException {
                LOG.debug("CSS syntax likely incorrect", exception);
            }

            @Override
            public void fatalError(CSSParseException exception) throws CSSException {
                LOG.error("CSS parsing failed", exception);
            }
        });

        // No owner node or base href is given.
        return parser.parseStyleSheet(source, null, null);
    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract String validateCssString(String css) throws IOException, URISyntaxException, CSSValidationException;

}
