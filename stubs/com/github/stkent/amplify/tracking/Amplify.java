/*
 * Checks the environment rules first, then the install and update cooldowns, then each count and
 * version rule against the "amplify" preferences, and promptIfReady only shows or hides the view
 * by the result. This stub writes none of those event keys, unlike Amplify, which records the
 * user's prompt interactions itself.
 */
package com.github.stkent.amplify.tracking;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import com.github.stkent.amplify.IEnvironment;
import com.github.stkent.amplify.feedback.IFeedbackCollector;
import com.github.stkent.amplify.prompt.CustomLayoutPromptView;
import com.github.stkent.amplify.tracking.interfaces.IEnvironmentBasedRule;
import com.github.stkent.amplify.tracking.interfaces.IEventBasedRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for Amplify (com.github.stkent:amplify 2.x, not served), the rating prompt's rules: the
 * shared instance holds the feedback collectors, the environment rules, the cooldowns after install
 * and update, and per prompt event a rule on how often (count) or in which version (name) it
 * happened; shouldPrompt passes only when all of them allow it, and then the prompt view
 * handed to promptIfReady is shown. Event data is kept in the
 * preferences "amplify" as "<event>_count" and "<event>_version".
 */
public class Amplify {
    private static final long DAY = 24L * 60 * 60 * 1000;
    public static Amplify sharedInstance;

    public final Application application;
    public IFeedbackCollector[] positiveCollectors = new IFeedbackCollector[0];
    public IFeedbackCollector[] criticalCollectors = new IFeedbackCollector[0];
    public final List<IEnvironmentBasedRule> environmentRules = new ArrayList<IEnvironmentBasedRule>();
    public final Map<PromptInteractionEvent, IEventBasedRule<Integer>> countRules = new LinkedHashMap<PromptInteractionEvent, IEventBasedRule<Integer>>();
    public final Map<PromptInteractionEvent, IEventBasedRule<String>> versionRules = new LinkedHashMap<PromptInteractionEvent, IEventBasedRule<String>>();
    public int installCooldownDays;
    public int updateCooldownDays;

    public Amplify(Application application) {
        this.application = application;
    }

    public static synchronized Amplify initSharedInstance(Application application) {
        if (sharedInstance == null) {
            sharedInstance = new Amplify(application);
        }
        return sharedInstance;
    }

    public static Amplify getSharedInstance() {
        return sharedInstance;
    }

    public void promptIfReady(CustomLayoutPromptView promptView) {
        promptView.setVisibility(shouldPrompt() ? View.VISIBLE : View.GONE);
    }

    public Amplify setPositiveFeedbackCollectors(IFeedbackCollector... collectors) {
        positiveCollectors = collectors;
        return this;
    }

    public Amplify setCriticalFeedbackCollectors(IFeedbackCollector... collectors) {
        criticalCollectors = collectors;
        return this;
    }

    public Amplify addEnvironmentBasedRule(IEnvironmentBasedRule rule) {
        environmentRules.add(rule);
        return this;
    }

    public Amplify setInstallTimeCooldownDays(int days) {
        installCooldownDays = days;
        return this;
    }

    public Amplify setLastUpdateTimeCooldownDays(int days) {
        updateCooldownDays = days;
        return this;
    }

    public Amplify addTotalEventCountRule(PromptInteractionEvent event, IEventBasedRule<Integer> rule) {
        countRules.put(event, rule);
        return this;
    }

    public Amplify addLastEventVersionNameRule(PromptInteractionEvent event, IEventBasedRule<String> rule) {
        versionRules.put(event, rule);
        return this;
    }

    public boolean shouldPrompt() {
        IEnvironment environment = new IEnvironment(application);
        for (IEnvironmentBasedRule rule : environmentRules) {
            if (!rule.shouldAllowFeedbackPrompt(environment)) {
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
        for (Map.Entry<PromptInteractionEvent, IEventBasedRule<Integer>> rule : countRules.entrySet()) {
            if (!rule.getValue().shouldAllowFeedbackPrompt(events.getInt(rule.getKey().name() + "_count", 0))) {
                return false;
            }
        }
        for (Map.Entry<PromptInteractionEvent, IEventBasedRule<String>> rule : versionRules.entrySet()) {
            if (!rule.getValue().shouldAllowFeedbackPrompt(events.getString(rule.getKey().name() + "_version", null))) {
                return false;
            }
        }
        return true;
    }
}
