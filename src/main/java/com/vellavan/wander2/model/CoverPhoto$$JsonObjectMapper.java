/*
 * Maps CoverPhoto to and from JSON by handing every field to Photo's mapper, so it reads and
 * writes exactly Photo's keys. Only the outer object handling is done here.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class CoverPhoto$$JsonObjectMapper extends JsonMapper<CoverPhoto> {
  /**
   * CoverPhoto extends Photo, so Photo's mapper can fill and write a CoverPhoto instance.
   */
  private static final JsonMapper<Photo> parentObjectMapper = LoganSquare.mapperFor(Photo.class);

  @Override
  public CoverPhoto parse(JsonParser jsonParser) throws IOException {
    CoverPhoto instance = new CoverPhoto();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A non-object value is skipped and gives null instead of an empty cover photo.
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
  public void parseField(CoverPhoto instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Each key goes to Photo's parseField, which fills the inherited fields; unknown keys are left
    // to the skip that follows in parse.
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  @Override
  public void serialize(CoverPhoto object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // false makes Photo's mapper write only its fields, inside the braces that this method
    // controls.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
