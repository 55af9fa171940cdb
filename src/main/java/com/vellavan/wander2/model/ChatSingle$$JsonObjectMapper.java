/*
 * Reads and writes ChatSingle as a JSON object with Jackson's streaming API. parse loops over the
 * object's fields, and parseField stores each known key, mostly straight into the fields because
 * ChatSingle has few setters. The nested photo_url object is handed to Photo's mapper both ways.
 * serialize always writes the number and boolean keys and leaves out null strings and a null
 * photo.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ChatSingle$$JsonObjectMapper extends JsonMapper<ChatSingle> {
  /**
   * Looked up once for the class and shared by every parse and serialize call.
   */
  private static final JsonMapper<Photo> photoMapper = LoganSquare.mapperFor(Photo.class);

  @Override
  public ChatSingle parse(JsonParser jsonParser) throws IOException {
    ChatSingle instance = new ChatSingle();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A non-object value, including JSON null, is skipped and gives no instance.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested value that parseField did not consume, so the loop resumes at the next
      // field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ChatSingle instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("block_status".equals(fieldName)) {
      instance.block_status = jsonParser.getValueAsInt();
    } else if ("delete_ts".equals(fieldName)) {
      instance.delete_ts = jsonParser.getValueAsLong();
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsInt());
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("photo_url".equals(fieldName)) {
      // The value is itself an object read by Photo's mapper, which returns null if it is not an
      // object.
      instance.photo_url = photoMapper.parse(jsonParser);
    } else if ("removed".equals(fieldName)) {
      // A missing key leaves removed false.
      instance.removed = jsonParser.getValueAsBoolean();
    } else if ("username".equals(fieldName)) {
      instance.username = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(ChatSingle object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // block_status, delete_ts, id and removed are always written, as 0 or false when they were
    // never set.
    jsonGenerator.writeNumberField("block_status", object.getBlock_status());
    jsonGenerator.writeNumberField("delete_ts", object.getDelete_ts());
    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getName() != null) {
      jsonGenerator.writeStringField("name", object.getName());
    }
    if (object.getPhoto_url() != null) {
      jsonGenerator.writeFieldName("photo_url");
      // true makes Photo's mapper open and close its own object after the field name.
      photoMapper.serialize(object.getPhoto_url(), jsonGenerator, true);
    }
    jsonGenerator.writeBooleanField("removed", object.isRemoved());
    if (object.getUsername() != null) {
      jsonGenerator.writeStringField("username", object.getUsername());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
