/*
 * Converts UserSetting objects to and from JSON with Jackson's streaming API, using Location's
 * mapper for each element of the "place" array. parse reads one object and passes each key to
 * parseField; serialize writes gender, lat, lng, max_age, min_age and place, in that order.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UserSetting$$JsonObjectMapper extends JsonMapper<UserSetting> {
  private static final JsonMapper<Location> locationMapper = LoganSquare.mapperFor(Location.class);

  @Override
  public UserSetting parse(JsonParser jsonParser) throws IOException {
    // Keys missing from the input keep UserSetting's defaults: "both", ages 18 to 99 and an empty
    // place list.
    UserSetting instance = new UserSetting();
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
  public void parseField(UserSetting instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("gender".equals(fieldName)) {
      instance.setGender(jsonParser.getValueAsString(null));
    } else if ("lat".equals(fieldName)) {
      instance.lat = jsonParser.getValueAsString(null);
    } else if ("lng".equals(fieldName)) {
      instance.lng = jsonParser.getValueAsString(null);
    } else if ("max_age".equals(fieldName)) {
      // A non-numeric age reads as 0.
      instance.setMax_age(jsonParser.getValueAsInt());
    } else if ("min_age".equals(fieldName)) {
      instance.setMin_age(jsonParser.getValueAsInt());
    } else if ("place".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Location> collection = new ArrayList<Location>();
      // nextToken moves onto each element before Location's mapper reads it; a JSON null element
      // parses to null and is added to the list as null.
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Location value = locationMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.place = collection;
      } else {
        // Any non-array value, such as null, stores null, and UserSetting.getPlace later replaces
        // that with an empty list.
        instance.place = null;
      }
    }
  }

  @Override
  public void serialize(UserSetting object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getGender() != null) {
      jsonGenerator.writeStringField("gender", object.getGender());
    }
    if (object.getLat() != null) {
      jsonGenerator.writeStringField("lat", object.getLat());
    }
    if (object.getLng() != null) {
      jsonGenerator.writeStringField("lng", object.getLng());
    }
    // Both ages are always written, even when they are 0.
    jsonGenerator.writeNumberField("max_age", object.getMax_age());
    jsonGenerator.writeNumberField("min_age", object.getMin_age());
    // getPlace replaces a null list with an empty one, so "place" is written on every call, as []
    // when the list is empty.
    List<Location> lplace = object.getPlace();
    if (lplace != null) {
      jsonGenerator.writeFieldName("place");
      jsonGenerator.writeStartArray();
      for (Location element : lplace) {
        // Null elements are dropped, so a parsed [null, {"id":5}] is written back as [{"id":5}].
        if (element != null) {
          locationMapper.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
