/*
 * Checks that JsonConverter's string and stream forms both round-trip a generic map when given the
 * full type.
 */
package com.zaldaria.confluence.converter.json;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonConverterTest {

  @Test
  public void roundTrip() throws Exception {
    // The anonymous TypeToken subclass keeps the generic type, so parsing builds lists of integers
    // rather than doubles.
    final Type type = new TypeToken<Map<String, List<Integer>>>() {}.getType();
    final Map<String, List<Integer>> views = Map.of("topic-1", List.of(3, 5));

    final String json = JsonConverter.toJson(views, type);
    assertEquals("{\"topic-1\":[3,5]}", json);
    assertEquals(views, JsonConverter.fromJson(json, type));

    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    JsonConverter.toJson(views, out);
    // The stream form writes to the byte buffer, which is read back through a Reader.
    assertEquals(views, JsonConverter.fromJson(new StringReader(out.toString()), type));
  }
}
