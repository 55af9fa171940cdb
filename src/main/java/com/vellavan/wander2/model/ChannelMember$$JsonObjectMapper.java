/*
 * Reads and writes ChannelMember as a JSON object through Jackson's streaming parser and
 * generator. parse walks the object's fields and hands each value to parseField, which matches
 * five keys and ignores the rest. serialize writes the same keys, leaves out null strings and
 * always writes id.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ChannelMember$$JsonObjectMapper extends JsonMapper<ChannelMember> {
  @Override
  public ChannelMember parse(JsonParser jsonParser) throws IOException {
    ChannelMember instance = new ChannelMember();
    // A parser that has not been advanced yet has no current token, so it is moved to the first
    // one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null or an array, is skipped whole and yields
    // null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips whatever is left of a nested value under an unmatched key, so the loop resumes at
      // the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ChannelMember instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("current_base".equals(fieldName)) {
      instance.setCurrent_base(jsonParser.getValueAsString(null));
    } else if ("fullname".equals(fieldName)) {
      instance.setFullname(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      // getValueAsInt gives 0 for a value that is not numeric, so such an id becomes 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("photo_url".equals(fieldName)) {
      instance.setPhoto_url(jsonParser.getValueAsString(null));
    } else if ("username".equals(fieldName)) {
      instance.setUsername(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(ChannelMember object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields inside an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getCurrent_base() != null) {
      jsonGenerator.writeStringField("current_base", object.getCurrent_base());
    }
    if (object.getFullname() != null) {
      jsonGenerator.writeStringField("fullname", object.getFullname());
    }
    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getPhoto_url() != null) {
      jsonGenerator.writeStringField("photo_url", object.getPhoto_url());
    }
    if (object.getUsername() != null) {
      jsonGenerator.writeStringField("username", object.getUsername());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
