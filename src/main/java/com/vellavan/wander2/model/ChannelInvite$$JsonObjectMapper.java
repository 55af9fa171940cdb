/*
 * Converts ChannelInvite objects to and from JSON for LoganSquare, using Jackson's streaming
 * parser and generator. parse walks the fields of one object and passes each key to parseField,
 * which sets the matching property. serialize writes the properties back under the same keys. The
 * nested photo and inviter_photo objects go through the shared Photo mapper in both directions.
 * Unknown keys are skipped on input. On output, null strings and null photos are left out, while
 * the int fields are always written.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

public final class ChannelInvite$$JsonObjectMapper extends JsonMapper<ChannelInvite> {
  /**
   * The Photo mapper is looked up once, when the class loads, and is reused for both photo fields
   * in parse and serialize.
   */
  private static final JsonMapper<Photo> COM_VELLAVAN_WANDER2_MODEL_PHOTO__JSONOBJECTMAPPER = LoganSquare.mapperFor(Photo.class);

  @Override
  public ChannelInvite parse(com.fasterxml.jackson.core.JsonParser jsonParser) throws java.io.IOException {
    ChannelInvite instance = new ChannelInvite();
    // A fresh parser has no current token yet, so this advances it to the first one. A nested call
    // already sits on the object's START_OBJECT and does not move.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any input that is not an object, such as JSON null or an array, is skipped whole and yields
    // null instead of a partly filled instance.
    if (jsonParser.getCurrentToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each loop step lands on a field name, and the following nextToken moves to that field's
    // value. The loop stops at the object's closing brace.
    while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // skipChildren steps over any object or array value that parseField did not consume, such as
      // an unknown nested key, so the next iteration lands on a field name. For scalars and
      // already consumed values it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ChannelInvite instance, String fieldName, com.fasterxml.jackson.core.JsonParser jsonParser) throws java.io.IOException {
    // Keys must match exactly, and an unlisted key leaves the instance untouched. getValueAsInt
    // turns a value it cannot convert into 0, and getValueAsString(null) returns null for JSON
    // null or a non-scalar value.
    if ("channel_id".equals(fieldName)) {
      instance.setChannel_id(jsonParser.getValueAsInt());
    } else if ("channel_name".equals(fieldName)) {
      instance.setChannel_name(jsonParser.getValueAsString(null));
    } else if ("channel_type".equals(fieldName)) {
      instance.setChannel_type(jsonParser.getValueAsString(null));
    } else if ("city_code".equals(fieldName)) {
      instance.setCity_code(jsonParser.getValueAsString(null));
    } else if ("count".equals(fieldName)) {
      instance.setCount(jsonParser.getValueAsInt());
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsString(null));
    } else if ("inviter_id".equals(fieldName)) {
      instance.setInviter_id(jsonParser.getValueAsInt());
    } else if ("inviter_name".equals(fieldName)) {
      instance.setInviter_name(jsonParser.getValueAsString(null));
    } else if ("inviter_photo".equals(fieldName)) {
      instance.setInviter_photo(COM_VELLAVAN_WANDER2_MODEL_PHOTO__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("name".equals(fieldName)) {
      instance.setName(jsonParser.getValueAsString(null));
    } else if ("photo".equals(fieldName)) {
      instance.setPhoto(COM_VELLAVAN_WANDER2_MODEL_PHOTO__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("place".equals(fieldName)) {
      instance.setPlace(jsonParser.getValueAsString(null));
    } else if ("subchannel_id".equals(fieldName)) {
      instance.setSubchannel_id(jsonParser.getValueAsInt());
    }
  }

  @Override
  public void serialize(ChannelInvite object, com.fasterxml.jackson.core.JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws java.io.IOException {
    // Passing false lets a caller write these fields inside an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // The int fields are written unconditionally, so an unset channel_id appears as 0 rather than
    // being omitted.
    jsonGenerator.writeNumberField("channel_id", object.getChannel_id());
    if (object.getChannel_name() != null) {
      jsonGenerator.writeStringField("channel_name", object.getChannel_name());
    }
    if (object.getChannel_type() != null) {
      jsonGenerator.writeStringField("channel_type", object.getChannel_type());
    }
    if (object.getCity_code() != null) {
      jsonGenerator.writeStringField("city_code", object.getCity_code());
    }
    jsonGenerator.writeNumberField("count", object.getCount());
    if (object.getId() != null) {
      jsonGenerator.writeStringField("id", object.getId());
    }
    jsonGenerator.writeNumberField("inviter_id", object.getInviter_id());
    if (object.getInviter_name() != null) {
      jsonGenerator.writeStringField("inviter_name", object.getInviter_name());
    }
    // A nested photo is written as a complete object with its own braces, which is why true is
    // passed.
    if (object.getInviter_photo() != null) {
      jsonGenerator.writeFieldName("inviter_photo");
      COM_VELLAVAN_WANDER2_MODEL_PHOTO__JSONOBJECTMAPPER.serialize(object.getInviter_photo(), jsonGenerator, true);
    }
    if (object.getName() != null) {
      jsonGenerator.writeStringField("name", object.getName());
    }
    if (object.getPhoto() != null) {
      jsonGenerator.writeFieldName("photo");
      COM_VELLAVAN_WANDER2_MODEL_PHOTO__JSONOBJECTMAPPER.serialize(object.getPhoto(), jsonGenerator, true);
    }
    if (object.getPlace() != null) {
      jsonGenerator.writeStringField("place", object.getPlace());
    }
    jsonGenerator.writeNumberField("subchannel_id", object.getSubchannel_id());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
