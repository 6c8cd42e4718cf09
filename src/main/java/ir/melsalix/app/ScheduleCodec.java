/*
 * Serializes schedule groups to a JSON object with version 1 and a groups array, and reads that
 * form back into an id-keyed map in array order. Dates are written as ISO strings and parsed with
 * LocalDate.parse; sets and lists become JSON arrays.
 */
package ir.melsalix.app;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Versioned JSON form of the schedule groups. */
public final class ScheduleCodec {
  /**
   * Any JSONException while building the document is wrapped in an IllegalStateException, so
   * callers need not handle the checked exception.
   */
  public static String encode(Collection<ScheduleBook.Group> groups) {
    JSONArray array = new JSONArray();
    try { for (ScheduleBook.Group g : groups) array.put(new JSONObject().put("id", g.id).put("title", g.title).put("mode", g.mode).put("zone", g.zoneId)
        .put("from", g.from.toString()).put("until", g.until.toString()).put("weekdays", new JSONArray(g.weekdays)).put("times", new JSONArray(g.times))
        .put("apps", new JSONArray(g.apps)).put("sessions", new JSONArray(g.sessionIds)).put("minutes", g.minutes).put("breakMinutes", g.breakMinutes)
        .put("cycles", g.cycles).put("penalty", g.penalty).put("cancelled", g.cancelled));
      return new JSONObject().put("version", 1).put("groups", array).toString(); } catch (JSONException e) { throw new IllegalStateException("ذخیرهٔ گروه‌ها ناموفق بود.", e); }
  }
  public static LinkedHashMap<String, ScheduleBook.Group> decode(String text) throws JSONException {
    // Null or empty text yields an empty map.
    LinkedHashMap<String, ScheduleBook.Group> out = new LinkedHashMap<>(); if (text == null || text.isEmpty()) return out;
    // Any version other than 1 is rejected.
    JSONObject root = new JSONObject(text); if (root.getInt("version") != 1) throw new JSONException("Unknown schedule version");
    JSONArray array = root.getJSONArray("groups"); for (int i = 0; i < array.length(); i++) { JSONObject j = array.getJSONObject(i); ScheduleBook.Group g = new ScheduleBook.Group();
      g.id = j.getString("id"); g.title = j.getString("title"); g.mode = j.getString("mode"); g.zoneId = j.getString("zone"); g.from = LocalDate.parse(j.getString("from"));
      // cycles and cancelled are read with opt calls, so objects without them load as 0 and false;
      // the other fields are required.
      g.until = LocalDate.parse(j.getString("until")); g.minutes = j.getInt("minutes"); g.breakMinutes = j.getInt("breakMinutes"); g.cycles = j.optInt("cycles"); g.penalty = j.getLong("penalty"); g.cancelled = j.optBoolean("cancelled");
      JSONArray a = j.getJSONArray("weekdays"); for (int k = 0; k < a.length(); k++) g.weekdays.add(a.getInt(k)); a = j.getJSONArray("times"); for (int k = 0; k < a.length(); k++) g.times.add(a.getInt(k));
      a = j.getJSONArray("apps"); for (int k = 0; k < a.length(); k++) g.apps.add(a.getString(k)); a = j.getJSONArray("sessions"); for (int k = 0; k < a.length(); k++) g.sessionIds.add(a.getString(k));
      // A repeated id fails the whole decode instead of one group replacing another.
      if (out.put(g.id, g) != null) throw new JSONException("Duplicate group id"); }
    return out;
  }
}
