package com.lanviza;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An event: its type (1 a log line, 3 log capture lost, 18 a checkpoint), its data and when it happened.
 */
final class Event {
   final int type;
   final Map<?, ?> data;
   final long time = System.currentTimeMillis();

   Event(int type, Map<?, ?> data) {
      this.type = type;
      this.data = data;
   }

   /** {"type": int, "time": ms, "data": {...}} */
   final JSONObject json() {
      Map<String, Object> json = new HashMap<String, Object>(4);
      json.put("type", this.type);
      json.put("time", this.time);
      json.put("data", new JSONObject(this.data));
      return new JSONObject(json);
   }
}
