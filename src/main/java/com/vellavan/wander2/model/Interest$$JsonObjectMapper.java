/*
 * Converts Interest objects to and from JSON with Jackson's streaming API. parse walks one object
 * key by key and passes each value to parseField, and serialize writes id and text back under the
 * same keys.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Interest$$JsonObjectMapper extends JsonMapper<Interest> {
  @Override
  public Interest parse(JsonParser jsonParser) throws IOException {
    Interest instance = new Interest();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any other value, such as a JSON null or an array, is skipped whole and gives null instead of
    // an Interest.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the nested object or array under a key that parseField ignored; after a scalar value
      // it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Interest instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("id".equals(fieldName)) {
      // A non-numeric id reads as 0, which Interest.equals treats as not yet numbered, so such
      // interests are compared by text.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("text".equals(fieldName)) {
      instance.setText(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(Interest object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getText() != null) {
      jsonGenerator.writeStringField("text", object.getText());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
