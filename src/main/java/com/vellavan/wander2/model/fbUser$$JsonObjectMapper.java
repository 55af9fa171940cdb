/*
 * Converts fbUser objects to and from JSON using Jackson's streaming parser and generator, acting
 * as the LoganSquare JsonMapper for that class. parse walks the keys of one JSON object and hands
 * each key to parseField. parseField matches the key against a fixed set of names and stores the
 * value through the fbUser setters, handing nested objects and list elements to static per-type
 * mappers. serialize works in the other direction: it reads through the fbUser getters and writes
 * the keys in the same alphabetical order. Because it goes through accessors rather than fields,
 * any defaulting or null filtering in those accessors also shapes what is read and written.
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

public final class fbUser$$JsonObjectMapper extends JsonMapper<fbUser> {
  /**
   * These element and nested-object mappers are looked up once from LoganSquare's registry and
   * shared by every call. The Photo mapper serves photo, photo_url and photos; the Location mapper
   * serves current_base, favourites and wannagos; the Interest mapper serves interests and
   * pending_interests.
   */
  private static final JsonMapper<Interest> interestMapper = LoganSquare.mapperFor(Interest.class);
  private static final JsonMapper<Photo> photoMapper = LoganSquare.mapperFor(Photo.class);
  private static final JsonMapper<UserSetting> userSettingMapper = LoganSquare.mapperFor(UserSetting.class);
  private static final JsonMapper<CoverPhoto> coverPhotoMapper = LoganSquare.mapperFor(CoverPhoto.class);
  private static final JsonMapper<UserFlags> userFlagsMapper = LoganSquare.mapperFor(UserFlags.class);
  private static final JsonMapper<Location> locationMapper = LoganSquare.mapperFor(Location.class);
  private static final JsonMapper<Language> languageMapper = LoganSquare.mapperFor(Language.class);

  @Override
  public fbUser parse(JsonParser jsonParser) throws IOException {
    // The instance is built before the token check and is thrown away when the value turns out not
    // to be an object.
    fbUser instance = new fbUser();
    // A parser fresh from a factory has no current token yet, so it is advanced once. A parser
    // that a caller has already positioned, such as on an element inside an array loop, is used
    // where it stands.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value other than an object yields null, for example a JSON null or a number where a user
    // was expected. skipChildren consumes the whole value when it is an array, so the caller's
    // stream stays aligned.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a FIELD_NAME token, moves to its value and dispatches it. The loop stops at
    // the matching END_OBJECT, which stays the current token so an enclosing parser continues
    // after it.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // For a key parseField did not recognise, this skips the value when it is an object or
      // array, for example {"extra":{"a":1}}. For handled values the parser already sits on a
      // scalar or end token, where skipChildren does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(fbUser instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("about_me".equals(fieldName)) {
      instance.setAbout_me(jsonParser.getValueAsString(null));
    } else if ("about_me_short".equals(fieldName)) {
      instance.setAbout_me_short(jsonParser.getValueAsString(null));
    } else if ("birthdate".equals(fieldName)) {
      // setBirthdate ignores null, so a JSON null keeps the value already on the instance.
      // setFirstname, setLastname and setUsername behave the same way.
      instance.setBirthdate(jsonParser.getValueAsString(null));
    } else if ("block_status".equals(fieldName)) {
      instance.setBlock_status(jsonParser.getValueAsInt());
    } else if ("can_change".equals(fieldName)) {
      instance.setCan_change(userFlagsMapper.parse(jsonParser));
    } else if ("cover_url".equals(fieldName)) {
      instance.setCover_url(coverPhotoMapper.parse(jsonParser));
    } else if ("current_base".equals(fieldName)) {
      instance.setCurrent_base(locationMapper.parse(jsonParser));
    } else if ("email".equals(fieldName)) {
      instance.setEmail(jsonParser.getValueAsString(null));
    } else if ("favourite_status".equals(fieldName)) {
      instance.setFavourite_status(jsonParser.getValueAsInt());
    } else if ("favourites".equals(fieldName)) {
      // Only a real array becomes a list. Any other value, including JSON null, sets the list to
      // null and replaces the empty default. Each nextToken moves onto an element's first token
      // before the element mapper parses it, so an array of N objects gives N entries in order.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Location> collection = new ArrayList<Location>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Location value = locationMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.setFavourites(collection);
      } else {
        instance.setFavourites(null);
      }
    } else if ("firebase_token".equals(fieldName)) {
      instance.setFirebase_token(jsonParser.getValueAsString(null));
    } else if ("firstname".equals(fieldName)) {
      instance.setFirstname(jsonParser.getValueAsString(null));
    } else if ("gender".equals(fieldName)) {
      instance.setGender(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsInt());
    } else if ("interests".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Interest> collection = new ArrayList<Interest>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Interest value = interestMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.setInterests(collection);
      } else {
        instance.setInterests(null);
      }
    } else if ("languages".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Language> collection = new ArrayList<Language>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Language value = languageMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.setLanguages(collection);
      } else {
        instance.setLanguages(null);
      }
    } else if ("lastname".equals(fieldName)) {
      instance.setLastname(jsonParser.getValueAsString(null));
    } else if ("onboarded".equals(fieldName)) {
      instance.setOnboarded(jsonParser.getValueAsBoolean());
    } else if ("pending_interests".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Interest> collection = new ArrayList<Interest>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Interest value = interestMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.setPending_interests(collection);
      } else {
        instance.setPending_interests(null);
      }
    } else if ("photo".equals(fieldName)) {
      instance.setPhoto(photoMapper.parse(jsonParser));
    } else if ("photo_url".equals(fieldName)) {
      // photo_url is read as a nested Photo object, not as a string, using the same mapper as
      // photo.
      instance.setPhoto_url(photoMapper.parse(jsonParser));
    } else if ("photos".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Photo> collection = new ArrayList<Photo>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Photo value = photoMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.setPhotos(collection);
      } else {
        instance.setPhotos(null);
      }
    } else if ("removed".equals(fieldName)) {
      instance.setRemoved(jsonParser.getValueAsBoolean());
    } else if ("settings".equals(fieldName)) {
      instance.setSettings(userSettingMapper.parse(jsonParser));
    } else if ("travel_because".equals(fieldName)) {
      instance.setTravel_because(jsonParser.getValueAsString(null));
    } else if ("uid".equals(fieldName)) {
      instance.setUid(jsonParser.getValueAsString(null));
    } else if ("username".equals(fieldName)) {
      instance.setUsername(jsonParser.getValueAsString(null));
    } else if ("wannagos".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
      ArrayList<Location> collection = new ArrayList<Location>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY)  {
        Location value = locationMapper.parse(jsonParser);
        collection.add(value);
      }
      instance.setWannagos(collection);
      } else {
        instance.setWannagos(null);
      }
    }
  }

  @Override
  public void serialize(fbUser object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // String and object keys are written only when the getter returns non-null, so absent values
    // are left out rather than written as JSON null.
    if (object.getAbout_me() != null) {
      jsonGenerator.writeStringField("about_me", object.getAbout_me());
    }
    if (object.getAbout_me_short() != null) {
      jsonGenerator.writeStringField("about_me_short", object.getAbout_me_short());
    }
    // getBirthdate returns today's date, formatted by Function.DateToStringMySql, when the field
    // is blank, so birthdate is always written.
    if (object.getBirthdate() != null) {
      jsonGenerator.writeStringField("birthdate", object.getBirthdate());
    }
    // Primitive fields have no null state and are always written. block_status, favourite_status
    // and id default to 0, and onboarded and removed default to false.
    jsonGenerator.writeNumberField("block_status", object.getBlock_status());
    if (object.getCan_change() != null) {
      jsonGenerator.writeFieldName("can_change");
      userFlagsMapper.serialize(object.getCan_change(), jsonGenerator, true);
    }
    if (object.getCover_url() != null) {
      jsonGenerator.writeFieldName("cover_url");
      coverPhotoMapper.serialize(object.getCover_url(), jsonGenerator, true);
    }
    // getCurrent_base creates and stores an empty Location when the field is null, so this test
    // always passes and current_base is always written. Serializing can therefore change the
    // object.
    if (object.getCurrent_base() != null) {
      jsonGenerator.writeFieldName("current_base");
      locationMapper.serialize(object.getCurrent_base(), jsonGenerator, true);
    }
    if (object.getEmail() != null) {
      jsonGenerator.writeStringField("email", object.getEmail());
    }
    jsonGenerator.writeNumberField("favourite_status", object.getFavourite_status());
    // A null list leaves out the key, an empty list writes [], and null elements are dropped, so
    // [a, null, b] is written as two entries. A new fbUser starts with all six lists empty, so
    // every list key appears unless parsing or a setter has set it to null.
    List<Location> lfavourites = object.getFavourites();
    if (lfavourites != null) {
      jsonGenerator.writeFieldName("favourites");
      jsonGenerator.writeStartArray();
      for (Location element : lfavourites) {
        if (element != null) {
          locationMapper.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getFirebase_token() != null) {
      jsonGenerator.writeStringField("firebase_token", object.getFirebase_token());
    }
    // getFirstname substitutes the text Name is not set for a null or empty name, and getLastname
    // and getUsername substitute an empty string. These three keys are therefore always written.
    if (object.getFirstname() != null) {
      jsonGenerator.writeStringField("firstname", object.getFirstname());
    }
    if (object.getGender() != null) {
      jsonGenerator.writeStringField("gender", object.getGender());
    }
    jsonGenerator.writeNumberField("id", object.getId());
    List<Interest> linterests = object.getInterests();
    if (linterests != null) {
      jsonGenerator.writeFieldName("interests");
      jsonGenerator.writeStartArray();
      for (Interest element : linterests) {
        if (element != null) {
          interestMapper.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    List<Language> llanguages = object.getLanguages();
    if (llanguages != null) {
      jsonGenerator.writeFieldName("languages");
      jsonGenerator.writeStartArray();
      for (Language element : llanguages) {
        if (element != null) {
          languageMapper.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getLastname() != null) {
      jsonGenerator.writeStringField("lastname", object.getLastname());
    }
    jsonGenerator.writeBooleanField("onboarded", object.isOnboarded());
    List<Interest> lpending_interests = object.getPending_interests();
    if (lpending_interests != null) {
      jsonGenerator.writeFieldName("pending_interests");
      jsonGenerator.writeStartArray();
      for (Interest element : lpending_interests) {
        if (element != null) {
          interestMapper.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    // getPhoto falls back to photo_url when photo is null, so a user with only photo_url gets the
    // same object written under both photo and photo_url.
    if (object.getPhoto() != null) {
      jsonGenerator.writeFieldName("photo");
      photoMapper.serialize(object.getPhoto(), jsonGenerator, true);
    }
    if (object.getPhoto_url() != null) {
      jsonGenerator.writeFieldName("photo_url");
      photoMapper.serialize(object.getPhoto_url(), jsonGenerator, true);
    }
    List<Photo> lphotos = object.getPhotos();
    if (lphotos != null) {
      jsonGenerator.writeFieldName("photos");
      jsonGenerator.writeStartArray();
      for (Photo element : lphotos) {
        if (element != null) {
          photoMapper.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    jsonGenerator.writeBooleanField("removed", object.isRemoved());
    if (object.getSettings() != null) {
      jsonGenerator.writeFieldName("settings");
      userSettingMapper.serialize(object.getSettings(), jsonGenerator, true);
    }
    if (object.getTravel_because() != null) {
      jsonGenerator.writeStringField("travel_because", object.getTravel_because());
    }
    if (object.getUid() != null) {
      jsonGenerator.writeStringField("uid", object.getUid());
    }
    if (object.getUsername() != null) {
      jsonGenerator.writeStringField("username", object.getUsername());
    }
    List<Location> lwannagos = object.getWannagos();
    if (lwannagos != null) {
      jsonGenerator.writeFieldName("wannagos");
      jsonGenerator.writeStartArray();
      for (Location element : lwannagos) {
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
