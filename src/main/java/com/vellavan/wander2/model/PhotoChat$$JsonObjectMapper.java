/*
 * Converts PhotoChat objects to and from JSON by handing every key to Photo's mapper, as PhotoChat
 * declares no fields of its own. Only creating the instance and writing the enclosing braces
 * happen here.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class PhotoChat$$JsonObjectMapper extends JsonMapper<PhotoChat> {
  /**
   * Looked up once when the class loads and shared by all calls.
   */
  private static final JsonMapper<Photo> parentObjectMapper = LoganSquare.mapperFor(Photo.class);

  @Override
  public PhotoChat parse(JsonParser jsonParser) throws IOException {
    PhotoChat instance = new PhotoChat();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(PhotoChat instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Photo's parseField fills the inherited fields on this PhotoChat instance.
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  @Override
  public void serialize(PhotoChat object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Passing false keeps Photo's mapper from opening its own object, so its fields are written
    // inside the object started here.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
