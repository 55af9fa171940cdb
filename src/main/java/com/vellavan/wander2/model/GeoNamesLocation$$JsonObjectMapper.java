/*
 * Reads and writes GeoNamesLocation as a JSON object with Jackson's streaming API. parse steps to
 * the object and passes each field to parseField, which fills seven known keys directly on the
 * instance and ignores the rest. serialize writes the strings only when they are non-null and
 * always writes geonameId. adminName1 and countryName are read and written through the fields, the
 * others through getters.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class GeoNamesLocation$$JsonObjectMapper extends JsonMapper<GeoNamesLocation> {
  @Override
  public GeoNamesLocation parse(JsonParser jsonParser) throws IOException {
    GeoNamesLocation instance = new GeoNamesLocation();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // Anything but an object gives null after being skipped, so the stream stays in step for the
      // caller.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips nested content under keys that parseField does not handle.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(GeoNamesLocation instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("adminName1".equals(fieldName)) {
      instance.adminName1 = jsonParser.getValueAsString(null);
    } else if ("countryName".equals(fieldName)) {
      instance.countryName = jsonParser.getValueAsString(null);
    } else if ("fcodeName".equals(fieldName)) {
      instance.fcodeName = jsonParser.getValueAsString(null);
    } else if ("geonameId".equals(fieldName)) {
      // A missing or non-numeric geonameId becomes 0.
      instance.geonameId = jsonParser.getValueAsInt();
    } else if ("lat".equals(fieldName)) {
      // lat and lng are kept as text; getValueAsString returns the text form of a numeric token,
      // so a number arrives as its digits.
      instance.lat = jsonParser.getValueAsString(null);
    } else if ("lng".equals(fieldName)) {
      instance.lng = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(GeoNamesLocation object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.adminName1 != null) {
      jsonGenerator.writeStringField("adminName1", object.adminName1);
    }
    if (object.countryName != null) {
      jsonGenerator.writeStringField("countryName", object.countryName);
    }
    if (object.getFcodeName() != null) {
      jsonGenerator.writeStringField("fcodeName", object.getFcodeName());
    }
    // geonameId has no null case, so it is always written, as 0 when never set.
    jsonGenerator.writeNumberField("geonameId", object.getGeonameId());
    if (object.getLat() != null) {
      jsonGenerator.writeStringField("lat", object.getLat());
    }
    if (object.getLng() != null) {
      jsonGenerator.writeStringField("lng", object.getLng());
    }
    if (object.getName() != null) {
      jsonGenerator.writeStringField("name", object.getName());
    }
    // Closes the object only if this call opened it, matching writeStartAndEnd above.
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
