/*
 * Reads and writes Photo as JSON for LoganSquare, using a Jackson streaming parser and generator.
 * parse checks that it is at an object, walks its fields and hands each value to parseField, which
 * sets Photo's package-private fields directly. serialize writes the same four keys back.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Photo$$JsonObjectMapper extends JsonMapper<Photo> {


    public Photo parse(JsonParser jsonParser) throws IOException {
      Photo instance = new Photo();

      // A parser that has not been advanced yet has no current token, so it is moved onto the
      // first one.
      if (jsonParser.getCurrentToken() == null) {
          jsonParser.nextToken();
      }
      // Any value other than an object, such as a JSON null or an array, is skipped whole and
      // yields null instead of a Photo.
      if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
          jsonParser.skipChildren();
          return null;
      }
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String fieldName = jsonParser.getCurrentName();
          // Moves from the field name onto its value before parseField reads it.
          jsonParser.nextToken();

          parseField(instance, fieldName, jsonParser);
          // If the value was an object or an array, this skips its contents so the loop resumes at
          // the next key. For a plain value it does nothing.
          jsonParser.skipChildren();
      }
      return instance;
  }


    /**
     * Keys other than these four are ignored.
     */
    public void parseField(Photo instance, String fieldName, JsonParser jsonParser) throws IOException {
      if ("basename".equals(fieldName)) {
                  instance.basename = jsonParser.getValueAsString(null);
              }
      else if ("ext".equals(fieldName)) {
                  instance.ext = jsonParser.getValueAsString(null);
              }
      else if ("id".equals(fieldName)) {
                  // Jackson's getValueAsInt gives 0 when the value cannot be read as a number.
                  instance.id = jsonParser.getValueAsInt();
              }
      else if ("no".equals(fieldName)) {
                  instance.no = jsonParser.getValueAsString(null);
              }
  }


    /**
     * When writeStartAndEnd is false, only the fields are written, into an object the caller has
     * already opened.
     */
    public void serialize(Photo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
      if (writeStartAndEnd) {
          jsonGenerator.writeStartObject();
      }

            // Null strings are left out, but id is always written because an int cannot be null.
            if (object.basename != null) {
                jsonGenerator.writeStringField("basename", object.basename);
            }

            if (object.ext != null) {
                jsonGenerator.writeStringField("ext", object.ext);
            }

            jsonGenerator.writeNumberField("id", object.getId());

            if (object.no != null) {
                jsonGenerator.writeStringField("no", object.no);
            }

          if (writeStartAndEnd) {
                  jsonGenerator.writeEndObject();
              }
  }

}
