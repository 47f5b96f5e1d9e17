/*
 * Converts between plain Java values and org.json objects in both directions. Building goes
 * through toJsonValue, which getJSONObject, both getJSONArray overloads and nested maps call
 * recursively. Reading goes through map and list, which turn JSONObject and JSONArray into HashMap
 * and ArrayList at every depth. get and readJsonFile parse text and pick object or array by its
 * first character, readJsonFile first passing the text through JSMin. replaceAllValues edits a
 * tree of maps and lists in place.
 */
package com.gb.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSMin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {

  /**
   * Null, numbers, strings, booleans and JSONObject pass through; a Date becomes DateTimeTools'
   * ISO text; List and Map convert recursively, map keys via toString(); anything else, JSONArray
   * included, becomes its toString() text.
   */
  private static Object toJsonValue(Object value) {
    if ((value == null) ||
        (value instanceof Number) ||
        (value instanceof String) ||
        (value instanceof Boolean) ||
        (value instanceof JSONObject)
    ) return value;
    else if(value instanceof Date) {
      return DateTimeTools.dateTimeIsoMillis((Date)value);
    }
  	else if(value instanceof List<?>) {
  		// The cast picks the List overload; the varargs one would wrap the whole list as a single
  		// element.
  		return getJSONArray((List<? extends Object>) value);
  	}
  	else if (value instanceof Map<?,?>) {
      JSONObject obj = new JSONObject();

  		Iterator<Map.Entry> it = ((Map)value).entrySet().iterator();

  		while(it.hasNext()) {
  			Map.Entry e = it.next();
  			obj.put(e.getKey().toString(), toJsonValue(e.getValue()));
  		}

  		return obj;
    }

    return value.toString();
  }

  public static final Object get(String json) {
    if (UTL.isBlank(json)) return null;
    json = json.trim();
    // Any other text throws below, including strings shorter than two characters such as "5".
    if (json.length() >= 2){
      if ((json.charAt(0) == '{')) return new JSONObject(json);
      else if (json.charAt(0) == '[') return new JSONArray(json);
    }

    throw new JSONException("Invalid JSON string '" + json + "'");
  }

  public static final JSONObject getJSONObject(Object ... keyValues) {
    JSONObject ret = new JSONObject();

    // Arguments are key, value pairs: ("a", 1, "b", date) gives {"a":1,"b":ISO date text}. An odd
    // count throws ArrayIndexOutOfBoundsException at the last key.
    for (int i = 0 ; i < keyValues.length; i += 2) {
      ret.put(keyValues[i].toString(), toJsonValue(keyValues[i + 1]));
    }

    return ret;
  }

  public static final JSONArray getJSONArray(Object ... values) {
    JSONArray ret = new JSONArray();
    for (int i = 0; i < values.length; i++) {
      ret.put(toJsonValue(values[i]));
    }

    return ret;
  }

  @SuppressWarnings("unchecked")
  public static JSONArray getJSONArray(List<? extends Object> list) {
  	JSONArray ret = new JSONArray();
  	if (list != null) {
  		for (Object obj: list)
  			ret.put(toJsonValue(obj));
  	}
  	return ret;
  }

  public static final Map<String, Object> map(String json) {
    // Blank or null text gives an empty map instead of a parse error.
    if (UTL.isBlank(json)) return new HashMap<String, Object>();
    return map(new JSONObject(json));
  }

  public static final Map<String, Object> map(JSONObject json) {
    HashMap<String, Object> ret = new HashMap<String, Object>();
    if (json == null) return ret;

    Iterator<String> it = json.keys();
    while(it.hasNext()) {
      String key = it.next();
      Object val = json.get(key);

      // Nested arrays and objects are converted too, so the result holds Java collections and
      // scalar values only.
      if (val instanceof JSONArray) {
        ret.put(key, list((JSONArray)val));
      } else if (val instanceof JSONObject) {
        ret.put(key, map((JSONObject)val));
      } else ret.put(key, val);
    }

    return ret;
  }

  public static final List<Object> list(String json) {
    if (UTL.isBlank(json)) return new ArrayList<Object>();
    return list(new JSONArray(json));
  }

  public static final List<Object> list(JSONArray arr) {
    ArrayList<Object> ret = new ArrayList<Object>();
    if (arr == null) return ret;

    for (int i = 0; i < arr.length(); i++) {
      Object val = arr.get(i);
      if (val == null) continue;

      if (val instanceof JSONArray) {
        ret.add(list((JSONArray)val));
      } else if (val instanceof JSONObject) {
        ret.add(map((JSONObject)val));
      } else ret.add(val);
    }

    return ret;
  }

  public static final JSONObject jsonObject(String json) {
    if (UTL.isBlank(json)) return new JSONObject();
    return new JSONObject(json);
  }

  public static final JSONArray jsonArray(String json) {
  if (UTL.isBlank(json)) return new JSONArray();
    return new JSONArray(json);
  }

  /**
   * Map and List are wrapped through the org.json constructors; null input returns null, not the
   * text "null".
   */
  public static final String toString(Object source) {
    if (source instanceof JSONObject) return ((JSONObject)source).toString();
    else if (source instanceof JSONArray) return ((JSONArray)source).toString();
    else if (source instanceof Map) return new JSONObject((Map<?,?>)source).toString();
    else if (source instanceof List) return new JSONArray((List<?>)source).toString();
    else if (source != null) return source.toString();
    else {
      return null;
    }
  }

  // -------------------------------------------------------------------------------------

  public static final Object readJsonFile(String file) throws Throwable {
    return readJsonFile(new File(file));
  }

  public static final Object readJsonFile(File file) throws Throwable {
    String text = UTL.readString(file);
    // JSMin strips comments and whitespace first, so commented JSON files can be read.
    return get(JSMin.jsmin(text));
  }

  public static final Object readJsonFile(InputStream stream) throws IOException {
    String text = UTL.readString(stream);
    return get(JSMin.jsmin(text));
  }

  /**
   * Replaces all the descendant's JSON properties 'tag' by the given value
   *
   * @param obj
   * @param tag
   * @param newValue
   */
  @SuppressWarnings("rawtypes")
  public static void replaceAllValues(Object obj, String tag, Object newValue) {
    // Only List and Map are walked; a JSONObject or JSONArray inside is left untouched.
    if (obj instanceof List) {
      for(Object o: (List) obj)
        replaceAllValues(o, tag, newValue);
    } else if (obj instanceof Map) {
      Map m = (Map)obj;
      // Replacing an existing key leaves the key set unchanged, so iterating keySet below stays
      // valid; the new value is then visited too.
      if (m.containsKey(tag))
        m.put(tag, newValue);
      for (Object key: m.keySet())
        replaceAllValues(m.get(key), tag, newValue);
    }
  }

}
