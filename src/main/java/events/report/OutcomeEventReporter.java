/*
 * Reporter for the outcome category. buildBody stores the given base object, or an empty one, as
 * baseJson, converts each event with eventToJson, drops events that fail to convert, and returns
 * buildPayload's string for the configured eventType.
 */
package events.report;

import com.ironsource.environment.c.a_2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutcomeEventReporter extends EventReporter {
    public final String outcomeUrl;

    /**
     * eventType picks the array key in buildPayload; 2 selects the interstitial key.
     */
    public OutcomeEventReporter(int EventType) {
        this.outcomeUrl = "https://outcome-ssp.supersonicads.com/mediation?adUnit=3";
        this.eventType = EventType;
    }

    @Override
    public final String buildBody(ArrayList<a_2> events, JSONObject baseEvent) {
        Iterator<a_2> it;
        // Has to be set before buildPayload runs, because buildPayload returns an empty string
        // while baseJson is null.
        this.baseJson = baseEvent == null ? new JSONObject() : baseEvent;
        JSONArray eventsArray = new JSONArray();
        if (!events.isEmpty()) {
            Iterator<a_2> it2 = events.iterator();
            while (true) {
                it = it2;
                if (!it.hasNext()) {
                    break;
                }
                JSONObject tmpObject = EventReporter.eventToJson(it.next());
                if (tmpObject != null) {
                    eventsArray.put(tmpObject);
                }
                it2 = it;
            }
        }
        return buildPayload(eventsArray);
    }

    @Override
    public final String getDefaultUrl() {
        return "https://outcome-ssp.supersonicads.com/mediation?adUnit=3";
    }

    @Override
    public final String getCategory() {
        return "outcome";
    }
}
