/*
 * Checks that URLEncoder replaces the context's value with its URL-encoded form.
 */
package com.zaldaria.confluence.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.owasp.esapi.reference.DefaultEncoder;

public class URLEncoderTest {

  @Test
  public void encodesTheInput() {
    final UserInputHandlerContext input = new UserInputHandlerContext("a b&c");
    new URLEncoder(DefaultEncoder.getInstance()).handle(input);
    // Space becomes + and & becomes %26, as in form encoding.
    assertEquals("a+b%26c", input.getInputValue());
  }
}
