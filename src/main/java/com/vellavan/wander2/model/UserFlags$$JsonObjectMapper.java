/*
 * Converts UserFlags to and from JSON for LoganSquare, using Jackson streaming. parse checks that
 * it is at an object, loops over its fields and passes each value to parseField, which updates the
 * flags through their setters. serialize always writes all three flags.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class UserFlags$$JsonObjectMapper extends JsonMapper<UserFlags> {


    public UserFlags parse(JsonParser jsonParser) throws IOException {
      UserFlags instance = new UserFlags();

      // A parser that has not been advanced yet is moved onto its first token.
      if (jsonParser.getCurrentToken() == null) {
          jsonParser.nextToken();
      }
      // Anything other than an object is skipped and yields null.
      if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
          jsonParser.skipChildren();
          return null;
      }
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String fieldName = jsonParser.getCurrentName();
          jsonParser.nextToken();

          parseField(instance, fieldName, jsonParser);
          // Skips the contents of a nested object or array so the loop stays on this object's
          // keys.
          jsonParser.skipChildren();
      }
      return instance;
  }


    /**
     * Unknown keys are ignored, and keys that are absent leave the flags at their defaults of
     * true.
     */
    public void parseField(UserFlags instance, String fieldName, JsonParser jsonParser) throws IOException {
      if ("birthdate".equals(fieldName)) {
                  // Jackson's getValueAsBoolean gives false for a value it cannot read as a
                  // boolean, unlike a missing key, which keeps true.
                  instance.setBirthdate(jsonParser.getValueAsBoolean());
              }
      else if ("fullname".equals(fieldName)) {
                  instance.setFullname(jsonParser.getValueAsBoolean());
              }
      else if ("username".equals(fieldName)) {
                  instance.setUsername(jsonParser.getValueAsBoolean());
              }
  }


    /**
     * When writeStartAndEnd is false, only the three fields are written, into an object the caller
     * has already opened.
     */
    public void serialize(UserFlags object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
      if (writeStartAndEnd) {
          jsonGenerator.writeStartObject();
      }

        jsonGenerator.writeBooleanField("birthdate", object.isBirthdate());
          jsonGenerator.writeBooleanField("fullname", object.isFullname());
          jsonGenerator.writeBooleanField("username", object.isUsername());
        if (writeStartAndEnd) {
          jsonGenerator.writeEndObject();
      }
}

}
