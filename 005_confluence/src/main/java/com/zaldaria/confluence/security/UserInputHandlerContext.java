package com.zaldaria.confluence.security;

/**
 * Carries one user input value through a handler, which may replace it.
 */
public class UserInputHandlerContext {

  private String inputValue;

  public UserInputHandlerContext(String inputValue) {
    this.inputValue = inputValue;
  }

  public String getInputValue() {
    return inputValue;
  }

  public void setInputValue(String inputValue) {
    this.inputValue = inputValue;
  }
}
