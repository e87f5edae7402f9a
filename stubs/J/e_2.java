package J;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import com.github.stkent.amplify.prompt.CustomLayoutPromptView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for Amplify (com.github.stkent:amplify 2.x, not served), the rating prompt's rules: the
 * shared instance holds the feedback collectors, the environment rules, the cooldowns after install
 * and update, and per prompt event a rule on how often (count) or in which version (name) it
 * happened; shouldPrompt (d) passes only when all of them allow it, and then the prompt view
 * handed to L is shown. Event data is kept in the
 * preferences "amplify" as "<event>_count" and "<event>_version".
 */
public class e_2 {
    private static final long DAY = 24L * 60 * 60 * 1000;
    public static e_2 sharedInstance;

    public final Application application;
    public z.FeedbackCollector[] positiveCollectors = new z.FeedbackCollector[0];
    public z.FeedbackCollector[] criticalCollectors = new z.FeedbackCollector[0];
    public final List<r.p_2> environmentRules = new ArrayList<r.p_2>();
    public final Map<p_2, d.EventRule<Integer>> countRules = new LinkedHashMap<p_2, d.EventRule<Integer>>();
    public final Map<p_2, d.EventRule<String>> versionRules = new LinkedHashMap<p_2, d.EventRule<String>>();
    public int installCooldownDays;
    public int updateCooldownDays;

    public e_2(Application application) {
        this.application = application;
    }

    /** initSharedInstance */
    public static synchronized e_2 u(Application application) {
        if (sharedInstance == null) {
            sharedInstance = new e_2(application);
        }
        return sharedInstance;
    }

    /** getSharedInstance */
    public static e_2 T() {
        return sharedInstance;
    }

    /** promptIfReady */
    public void L(CustomLayoutPromptView promptView) {
        promptView.setVisibility(d() ? View.VISIBLE : View.GONE);
    }

    /** setPositiveFeedbackCollectors */
    public e_2 l(z.FeedbackCollector... collectors) {
        positiveCollectors = collectors;
        return this;
    }

    /** setCriticalFeedbackCollectors */
    public e_2 j(z.FeedbackCollector... collectors) {
        criticalCollectors = collectors;
        return this;
    }

    /** addEnvironmentBasedRule */
    public e_2 H(r.p_2 rule) {
        environmentRules.add(rule);
        return this;
    }

    /** setInstallTimeCooldownDays */
    public e_2 q(int days) {
        installCooldownDays = days;
        return this;
    }

    /** setLastUpdateTimeCooldownDays */
    public e_2 W(int days) {
        updateCooldownDays = days;
        return this;
    }

    /** addTotalEventCountRule */
    public e_2 m(p_2 event, d.EventRule<Integer> rule) {
        countRules.put(event, rule);
        return this;
    }

    /** addLastEventVersionNameRule */
    public e_2 n(p_2 event, d.EventRule<String> rule) {
        versionRules.put(event, rule);
        return this;
    }

    /** shouldPrompt */
    public boolean d() {
        j.z_2 environment = new j.z_2(application);
        for (r.p_2 rule : environmentRules) {
            if (!rule.k(environment)) {
                return false;
            }
        }
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            long now = System.currentTimeMillis();
            if (now - info.firstInstallTime < installCooldownDays * DAY || now - info.lastUpdateTime < updateCooldownDays * DAY) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        SharedPreferences events = application.getSharedPreferences("amplify", Context.MODE_PRIVATE);
        for (Map.Entry<p_2, d.EventRule<Integer>> rule : countRules.entrySet()) {
            if (!rule.getValue().allows(events.getInt(rule.getKey().name() + "_count", 0))) {
                return false;
            }
        }
        for (Map.Entry<p_2, d.EventRule<String>> rule : versionRules.entrySet()) {
            if (!rule.getValue().allows(events.getString(rule.getKey().name() + "_version", null))) {
                return false;
            }
        }
        return true;
    }
}
