/*
 * Reads and writes ChannelOption as JSON for LoganSquare with Jackson streaming calls. parse loops
 * over the fields of one object and hands each to parseField. serialize emits channel_id,
 * cityCode, isMute and subchannel_id.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.JsonMapper;

public final class ChannelOption$$JsonObjectMapper extends JsonMapper<ChannelOption> {
  @Override
  public ChannelOption parse(com.fasterxml.jackson.core.JsonParser jsonParser) throws java.io.IOException {
    ChannelOption instance = new ChannelOption();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not an object is skipped and gives null.
    if (jsonParser.getCurrentToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ChannelOption instance, String fieldName, com.fasterxml.jackson.core.JsonParser jsonParser) throws java.io.IOException {
    if ("channel_id".equals(fieldName)) {
      instance.setChannel_id(jsonParser.getValueAsInt());
    } else if ("cityCode".equals(fieldName)) {
      instance.setCityCode(jsonParser.getValueAsString(null));
    } else if ("isMute".equals(fieldName)) {
      // The field is assigned directly because its setter is named setMute. getValueAsBoolean
      // turns a value it cannot read as a boolean into false.
      instance.isMute = jsonParser.getValueAsBoolean();
    } else if ("subchannel_id".equals(fieldName)) {
      instance.setSubchannel_id(jsonParser.getValueAsInt());
    }
  }

  @Override
  public void serialize(ChannelOption object, com.fasterxml.jackson.core.JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws java.io.IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("channel_id", object.getChannel_id());
    // cityCode is omitted when it is null. Both ids and the mute flag are always written.
    if (object.getCityCode() != null) {
      jsonGenerator.writeStringField("cityCode", object.getCityCode());
    }
    jsonGenerator.writeBooleanField("isMute", object.isMute());
    jsonGenerator.writeNumberField("subchannel_id", object.getSubchannel_id());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
