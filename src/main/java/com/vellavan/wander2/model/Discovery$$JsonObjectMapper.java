/*
 * Reads and writes Discovery as a JSON object with Jackson's streaming API. parse advances to the
 * opening brace and then hands each field to parseField. parseField assigns the nine known keys
 * straight into Discovery's fields, since the class has no setters. serialize writes them back in
 * name order, always writing the four ints and leaving out null strings.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Discovery$$JsonObjectMapper extends JsonMapper<Discovery> {
  @Override
  public Discovery parse(JsonParser jsonParser) throws IOException {
    Discovery instance = new Discovery();
    // A parser given before its first token is advanced once so the object check below sees the
    // opening brace.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A value that is not an object is skipped whole, so a caller gets null and the parser ends
      // past that value.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Moves past any nested object or array under a key that parseField ignored; for scalar
      // values it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Discovery instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("channel_name".equals(fieldName)) {
      // getValueAsString(null) gives null for a JSON null or a nested structure, so such a value
      // leaves the string unset.
      instance.channel_name = jsonParser.getValueAsString(null);
    } else if ("chatter_count".equals(fieldName)) {
      // A count that is missing or not numeric stays 0.
      instance.chatter_count = jsonParser.getValueAsInt();
    } else if ("description".equals(fieldName)) {
      instance.description = jsonParser.getValueAsString(null);
    } else if ("destination_photo".equals(fieldName)) {
      instance.destination_photo = jsonParser.getValueAsString(null);
    } else if ("destination_photo_credit".equals(fieldName)) {
      instance.destination_photo_credit = jsonParser.getValueAsString(null);
    } else if ("local_count".equals(fieldName)) {
      instance.local_count = jsonParser.getValueAsInt();
    } else if ("place_id".equals(fieldName)) {
      // A missing place_id leaves 0, which serialize then writes out.
      instance.place_id = jsonParser.getValueAsInt();
    } else if ("title".equals(fieldName)) {
      instance.title = jsonParser.getValueAsString(null);
    } else if ("traveller_count".equals(fieldName)) {
      instance.traveller_count = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(Discovery object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getChannel_name() != null) {
      jsonGenerator.writeStringField("channel_name", object.getChannel_name());
    }
    // The counts and place_id are written even when 0, so a parse followed by serialize always
    // emits these four keys.
    jsonGenerator.writeNumberField("chatter_count", object.getChatter_count());
    if (object.getDescription() != null) {
      jsonGenerator.writeStringField("description", object.getDescription());
    }
    if (object.getDestination_photo() != null) {
      jsonGenerator.writeStringField("destination_photo", object.getDestination_photo());
    }
    if (object.getDestination_photo_credit() != null) {
      jsonGenerator.writeStringField("destination_photo_credit", object.getDestination_photo_credit());
    }
    jsonGenerator.writeNumberField("local_count", object.getLocal_count());
    jsonGenerator.writeNumberField("place_id", object.getPlace_id());
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("title", object.getTitle());
    }
    jsonGenerator.writeNumberField("traveller_count", object.getTraveller_count());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
