/*
 * User-input handler step that replaces the context's input value with its URL-encoded form, using
 * the OWASP ESAPI encoder supplied to the superclass. If encoding fails, the error is logged and
 * the value stays unchanged.
 */
package com.zaldaria.confluence.security;

import org.owasp.esapi.Encoder;
import org.owasp.esapi.errors.EncodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User input handler that URL encodes the parameter.
 */
public class URLEncoder extends UserInputHandler {

  private static Logger LOG = LoggerFactory.getLogger(URLEncoder.class);

  public URLEncoder(Encoder encoder) {
    super(encoder);
  }

  @Override
  public void handleImpl(UserInputHandlerContext input) {

    LOG.debug("URL Encoding macro input");

    final String inputValue = input.getInputValue();
    try {
        input.setInputValue(getEncoder().encodeForURL(inputValue));
    } catch (EncodingException ex) {
      LOG.error("OWASP URL encoding error", ex);
    }

  }
}
