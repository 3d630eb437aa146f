package com.zaldaria.confluence.converter.json;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Utility class for converting data to and from a JSON representation.
 */
public class JsonConverter {

  /**
   * Converts the specified "obj" variable to a string in JSON format
   *
   * @param obj The object to be converted to JSON format
   * @return The JSON representation of the object
   */
  public static <T> String toJson(final T obj) {
    final Gson gson = GsonSingleton.getInstance();
    // Uses the runtime class of obj, so generic type arguments are lost. A null obj gives "null".
    return gson.toJson(obj);
  }

  public static <T> void toJson(final T obj, final OutputStream out) throws IOException {
    final Gson gson = GsonSingleton.getInstance();
    // getBytes uses the platform default charset, so the bytes depend on the JVM's settings. The
    // stream is not flushed or closed.
    out.write(gson.toJson(obj).getBytes());
  }

  /**
   * Converts the specified "obj" variable to a string in JSON format. The "type"
   * parameter will be treated as the static type of the class which will give
   * control over, for example, when the object is specified as simply "Object"
   * (if only "obj.getClass()" is provided as the "type" argument as opposed to
   * specifying this manually).
   *
   * @param obj  The object to be converted to JSON format
   * @param type The static type of the object provided in the "obj" parameter.
   * @return The JSON representation of the object
   */
  public static <T> String toJson(final T obj, final Type type) {
    final Gson gson = GsonSingleton.getInstance();
    // Gson serializes through the given type rather than obj's runtime class. Pass a TypeToken
    // type to keep generic arguments.
    return gson.toJson(obj, type);
  }

  /**
   * Converts the JSON formatted text in the "json" parameter into an object of
   * type derived from the static type specified in the "type" parameter.
   *
   * @param json The JSON formatted text
   * @param type The static type of the object to be returned
   * @return An object of a class derived from the static type passed in via the
   * "type" parameter.
   */
  public static <T> T fromJson(final String json, final Type type) {
    final Gson gson = GsonSingleton.getInstance();
    // Gson returns null for null or empty json. Malformed text throws Gson's unchecked
    // JsonSyntaxException.
    return gson.fromJson(json, type);
  }

  /**
   * Converts the JSON formatted text read from the "reader" parameter into an object of
   * type derived from the static type specified in the "type" parameter.
   *
   * @param reader A source containing a JSON formatted text
   * @param type   The static type of the object to be returned
   * @return An object of a class derived from the static type passed in via the
   * "type" parameter.
   */
  public static <T> T fromJson(final Reader reader, final Type type) {
    final Gson gson = GsonSingleton.getInstance();
    // The reader is read but not closed, so the caller must close it.
    return gson.fromJson(reader, type);
  }

}
