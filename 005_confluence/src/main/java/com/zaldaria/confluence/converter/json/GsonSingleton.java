package com.zaldaria.confluence.converter.json;

import com.google.gson.Gson;

/**
* A singleton class that encapsulates a method that returns the single global
* instance of the gson object for use in serializing and deserializing JSON
* data
*/
class GsonSingleton {

  /**
   * One Gson instance is shared by every JsonConverter call, and Gson is thread-safe.
   */
  private static Gson gson = new Gson();

  private GsonSingleton() {
    // Throwing here also blocks instantiation through reflection.
    throw new IllegalStateException("Gson object already exists. Use getInstance() to get the single instance");
  }

  static Gson getInstance() {
    return gson;
  }
}
