package com.zaldaria.confluence.security;

import org.owasp.esapi.Encoder;

/**
 * Base for handlers that clean up one user input value with an ESAPI encoder. Callers use handle;
 * subclasses put their work in handleImpl.
 */
public abstract class UserInputHandler {

  private final Encoder encoder;

  public UserInputHandler(Encoder encoder) {
    this.encoder = encoder;
  }

  public Encoder getEncoder() {
    return encoder;
  }

  public void handle(UserInputHandlerContext input) {
    handleImpl(input);
  }

  protected abstract void handleImpl(UserInputHandlerContext input);
}
