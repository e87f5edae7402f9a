/*
 * Base for reporters that turn a list of events into a JSON request body and pick the URL it is
 * sent to. buildPayload reads baseJson, so a subclass's buildBody must set it first, as
 * OutcomeEventReporter does. getUrl prefers customUrl over the subclass default.
 */
package events.report;

import android.text.TextUtils;

import com.ironsource.environment.c.a_2;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventReporter {
    public final String defaultEventsKey;
    public final String eventIdKey;
    public final String eventsKey;
    public final String interstitialEventsKey;
    public JSONObject baseJson;
    public String customUrl;
    public int eventType;
    public final String timestampKey;

    public EventReporter() {
        this.eventIdKey = "eventId";
        this.timestampKey = "timestamp";
        this.interstitialEventsKey = "InterstitialEvents";
        this.eventsKey = "events";
        this.defaultEventsKey = "events";
    }

    /**
     * Starts from the event's c() string parsed as a JSON object when it is non-empty, or an empty
     * object otherwise, then stores a() under eventId and b() under timestamp. A parse or put
     * failure returns null, which callers skip.
     */
    public static JSONObject eventToJson(a_2 eventData) {
        JSONObject tmpJson;
        try {
            tmpJson = !TextUtils.isEmpty(eventData.c()) ? new JSONObject(eventData.c()) : new JSONObject();
            tmpJson.put("eventId", eventData.a());
            tmpJson.put("timestamp", eventData.b());
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
            tmpJson = null;
        }
        return tmpJson;
    }

    /**
     * Copies baseJson through its string form so the shared base object is not changed, then adds
     * the current timestamp and the events array. The array goes under InterstitialEvents when
     * eventType is 2 and under events otherwise. Returns the empty str value when baseJson is null
     * or anything throws.
     */
    public final String buildPayload(JSONArray tmpEventsArray) {
        String str = "";
        try {
            if (this.baseJson != null) {
                JSONObject toEncrypt = new JSONObject(this.baseJson.toString());
                toEncrypt.put("timestamp", IronSourceUtils.getTimestamp());
                toEncrypt.put(this.eventType == 2 ? this.interstitialEventsKey : this.eventsKey, tmpEventsArray);
                return toEncrypt.toString();
            }
        } catch (Exception e) {
        }
        return str;
    }

    public abstract String buildBody(ArrayList<a_2> arrayList, JSONObject jSONObject);

    public abstract String getCategory();

    public abstract String getDefaultUrl();

    /**
     * A null or empty customUrl falls back to the subclass's getDefaultUrl().
     */
    public final String getUrl() {
        return TextUtils.isEmpty(this.customUrl) ? getDefaultUrl() : this.customUrl;
    }
}
