/*
 * Turns ad-unit lifecycle events into numeric event ids and publishes them with a merged payload.
 * Each tracker is bound to one ad unit and one source side. The constructor fills four lookup
 * tables, one per ad unit, each mapping an AdUnitEvent to a pair of ids, and picks a publisher by
 * ad unit. A call to reportEvent or sendEvent resolves the id through getEventId: the bound ad
 * unit selects the table, the bound source selects the slot, and a result of -1 drops the event.
 * Otherwise the extra data for the event and the caller's data are merged into one JSON object and
 * logged with the id and timestamp. The handler objects built at the end each get a reference back
 * to this tracker.
 */
package com.ironsource.mediationsdk.adunit.events;

import com.ironsource.environment.events.EventData;
import com.ironsource.mediationsdk.IronSource.AD_UNIT;
import com.ironsource.mediationsdk.events.EventPublisher;
import com.ironsource.mediationsdk.events.RewardedEventFactory;
import com.ironsource.mediationsdk.events.StandardEventFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance serves one ad unit and one source side, both fixed at construction. The tables,
 * publisher and handlers are set once by the constructor, but they are public and non-final, so
 * replacing or editing a table later changes every following lookup.
 */
public final class AdEventTracker {
    public final int eventCode = -1;

    // A pair of MediationEventId and ProviderEventId

    public static final class EventIdPair {
        /**
         * Either slot may be -1, meaning the event has no id on that side; the tracker treats -1
         * as "do not send". Troubleshooting entries put the same id in both slots, so the event is
         * reported alike from either side.
         */
        public final int mediationEventId;
        public final int providerEventId;

        public EventIdPair(int mediationEventId, int providerEventId) {
            this.mediationEventId = mediationEventId;
            this.providerEventId = providerEventId;
        }

        /**
         * Only MEDIATION selects the mediation slot. PROVIDER, and also a null source, fall to the
         * provider slot, because MEDIATION.equals(null) is false. For example, the interstitial
         * LOAD_AD pair (2001, 2002) yields 2001 for MEDIATION and 2002 for PROVIDER.
         */
        public final int getEventId(AdSourceType adSourceType) {
            return AdSourceType.MEDIATION.equals(adSourceType) ? mediationEventId : providerEventId;
        }
    }

    /**
     * Picks which slot of an EventIdPair applies; a tracker holds one value in adSource for its
     * whole lifetime.
     */
    public enum AdSourceType {
        MEDIATION, PROVIDER
    }

    /**
     * Both are consulted on every lookup: adUnit selects the table and adSource selects the slot
     * within the chosen pair.
     */
    public final AD_UNIT adUnit;
    public final AdSourceType adSource;
    /**
     * Raw maps from AdUnitEvent to EventIdPair. getEventId casts each value back to EventIdPair,
     * so a value of any other type makes that lookup throw; getEventId catches the exception and
     * turns it into -1.
     */
    public Map interstitialEventIds;
    public Map rewardedVideoEventIds;
    public Map bannerEventIds;
    public Map nativeAdEventIds;
    /**
     * Receives every event that passes the id check; chosen once in the constructor by ad unit.
     */
    public EventPublisher eventPublisher;
    /**
     * May be null, in which case events carry only the caller's data.
     */
    public ExtraDataProvider extraDataProvider;
    public MediationEventHandler mediationHandler;
    public ProviderEventHandler providerHandler;
    public InstanceEventHandler instanceHandler;
    public AdapterEventHandler adapterHandler;
    public AuctionEventHandler auctionHandler;
    public LoadEventHandler loadHandler;

    public AdEventTracker(AD_UNIT adUnit, AdSourceType adSource, ExtraDataProvider extraDataProvider) {
        this.adUnit = adUnit;
        this.adSource = adSource;
        this.extraDataProvider = extraDataProvider;
        // Rewarded video and offerwall log through the rewarded factory's instance, and every
        // other ad unit logs through the standard one. The choice is never revisited after
        // construction.
        eventPublisher = AD_UNIT.REWARDED_VIDEO.equals(adUnit) || AD_UNIT.OFFERWALL.equals(adUnit) ?
                RewardedEventFactory.getInstance() : StandardEventFactory.getInstance();

        // Interstitial EventId Map
        interstitialEventIds = new HashMap();
        // INIT_STARTED and INIT_ENDED have only a mediation id, so a provider-side tracker drops
        // them.
        interstitialEventIds.put(AdUnitEvent.INIT_STARTED, new EventIdPair(82312, -1));
        interstitialEventIds.put(AdUnitEvent.INIT_ENDED, new EventIdPair(82313, -1));
        // SESSION_CAPPED is the reverse, with a provider id only, so a mediation-side tracker
        // never sends it. PLACEMENT_CAPPED below has only a mediation id.
        interstitialEventIds.put(AdUnitEvent.SESSION_CAPPED, new EventIdPair(-1, 2401));
        interstitialEventIds.put(AdUnitEvent.PLACEMENT_CAPPED, new EventIdPair(2400, -1));
        interstitialEventIds.put(AdUnitEvent.AUCTION_REQUEST, new EventIdPair(2000, -1));
        interstitialEventIds.put(AdUnitEvent.AUCTION_SUCCESS, new EventIdPair(2301, -1));
        interstitialEventIds.put(AdUnitEvent.AUCTION_FAILED, new EventIdPair(2300, -1));
        interstitialEventIds.put(AdUnitEvent.AUCTION_REQUEST_WATERFALL, new EventIdPair(2310, -1));
        interstitialEventIds.put(AdUnitEvent.AUCTION_RESULT_WATERFALL, new EventIdPair(2311, -1));
        // INIT_SUCCESS and INIT_FAILED are present but -1 on both sides. getEventId finds the key
        // yet still returns -1, so sendEvent drops these events for either source; the same holds
        // in every table.
        interstitialEventIds.put(AdUnitEvent.INIT_SUCCESS, new EventIdPair(-1, -1));
        interstitialEventIds.put(AdUnitEvent.INIT_FAILED, new EventIdPair(-1, -1));
        interstitialEventIds.put(AdUnitEvent.SHOW_AD_SUCCESS, new EventIdPair(-1, 2202));
        interstitialEventIds.put(AdUnitEvent.AD_OPENED, new EventIdPair(-1, 2005));
        interstitialEventIds.put(AdUnitEvent.AD_CLOSED, new EventIdPair(-1, 2204));
        interstitialEventIds.put(AdUnitEvent.AD_CLICKED, new EventIdPair(-1, 2006));
        // Load and show events have ids on both sides; for example, LOAD_AD_SUCCESS resolves to
        // 2004 for mediation and 2003 for provider.
        interstitialEventIds.put(AdUnitEvent.LOAD_AD, new EventIdPair(2001, 2002));
        interstitialEventIds.put(AdUnitEvent.LOAD_AD_SUCCESS, new EventIdPair(2004, 2003));
        interstitialEventIds.put(AdUnitEvent.LOAD_AD_FAILED_WITH_REASON, new EventIdPair(2110, 2200));
        interstitialEventIds.put(AdUnitEvent.LOAD_AD_NO_FILL, new EventIdPair(-1, 2213));
        interstitialEventIds.put(AdUnitEvent.SHOW_AD, new EventIdPair(2100, 2201));
        interstitialEventIds.put(AdUnitEvent.SHOW_AD_FAILED, new EventIdPair(2111, 2203));
        interstitialEventIds.put(AdUnitEvent.AD_UNIT_CAPPED, new EventIdPair(2303, -1));
        interstitialEventIds.put(AdUnitEvent.COLLECT_TOKEN, new EventIdPair(2320, -1));
        interstitialEventIds.put(AdUnitEvent.COLLECT_TOKENS_COMPLETED, new EventIdPair(2321, -1));
        interstitialEventIds.put(AdUnitEvent.COLLECT_TOKENS_FAILED, new EventIdPair(2322, -1));
        interstitialEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN, new EventIdPair(2020, -1));
        // Unlike the rewarded, banner and native tables, the interstitial instance token results
        // carry only a mediation id, so a provider-side interstitial tracker drops them.
        interstitialEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_SUCCESS, new EventIdPair(2021, -1));
        interstitialEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_FAILED, new EventIdPair(2022, -1));
        interstitialEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_TIMED_OUT, new EventIdPair(2023, -1));
        // Troubleshooting entries use one id for both sides, so the event is reported under the
        // same id whichever source the tracker is bound to.
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_PROVIDER_SETTINGS_MISSING, new EventIdPair(82040, 82040));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_BIDDING_DATA_MISSING, new EventIdPair(82041, 82041));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_SUCCESS, new EventIdPair(82050, 82050));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_FAILED, new EventIdPair(82051, 82051));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_SUCCESS, new EventIdPair(82060, 82060));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_FAILED, new EventIdPair(82061, 82061));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_SUCCESS, new EventIdPair(82070, 82070));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_FAILED, new EventIdPair(82071, 82071));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_SHOW_FAILED, new EventIdPair(82074, 82074));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_CLOSED, new EventIdPair(82075, 82075));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_TIMEOUT, new EventIdPair(82073, 82073));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_INTERNAL_ERROR, new EventIdPair(82072, 82072));
        // 88001 appears in all four tables and 88002 in all but the rewarded one. These events
        // therefore get the same id across ad units, and only the ad unit's table decides whether
        // they exist at all.
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_ADAPTER_REPOSITORY_INTERNAL_ERROR, new EventIdPair(88001, 88001));
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_AUCTION_SUCCESSFUL_RECOVERY_ERROR, new EventIdPair(88002, 88002));
        // The notification error has only a mediation id here, as in the other three tables.
        interstitialEventIds.put(AdUnitEvent.TROUBLESHOOT_NOTIFICATION_ERROR, new EventIdPair(82317, -1));

        // RewardedVideo EventId Map
        rewardedVideoEventIds = new HashMap();
        // This table holds events that no other table has, such as AD_REWARDED, AD_STARTED,
        // AD_ENDED, AD_VISIBLE, the availability changes and SHOW_AD_CHANCE. A tracker for another
        // ad unit gets -1 for them.
        rewardedVideoEventIds.put(AdUnitEvent.INIT_STARTED, new EventIdPair(81312, -1));
        rewardedVideoEventIds.put(AdUnitEvent.INIT_ENDED, new EventIdPair(81313, -1));
        rewardedVideoEventIds.put(AdUnitEvent.SESSION_CAPPED, new EventIdPair(-1, 1401));
        rewardedVideoEventIds.put(AdUnitEvent.PLACEMENT_CAPPED, new EventIdPair(1400, -1));
        rewardedVideoEventIds.put(AdUnitEvent.AUCTION_REQUEST, new EventIdPair(1300, -1));
        rewardedVideoEventIds.put(AdUnitEvent.AUCTION_SUCCESS, new EventIdPair(1302, -1));
        rewardedVideoEventIds.put(AdUnitEvent.AUCTION_FAILED, new EventIdPair(1301, -1));
        rewardedVideoEventIds.put(AdUnitEvent.AUCTION_REQUEST_WATERFALL, new EventIdPair(1310, -1));
        rewardedVideoEventIds.put(AdUnitEvent.AUCTION_RESULT_WATERFALL, new EventIdPair(1311, -1));
        rewardedVideoEventIds.put(AdUnitEvent.INIT_SUCCESS, new EventIdPair(-1, -1));
        rewardedVideoEventIds.put(AdUnitEvent.INIT_FAILED, new EventIdPair(-1, -1));
        rewardedVideoEventIds.put(AdUnitEvent.AD_VISIBLE, new EventIdPair(-1, 1206));
        rewardedVideoEventIds.put(AdUnitEvent.AD_OPENED, new EventIdPair(-1, 1005));
        rewardedVideoEventIds.put(AdUnitEvent.AD_CLOSED, new EventIdPair(-1, 1203));
        rewardedVideoEventIds.put(AdUnitEvent.AD_STARTED, new EventIdPair(-1, 1204));
        rewardedVideoEventIds.put(AdUnitEvent.AD_ENDED, new EventIdPair(-1, 1205));
        rewardedVideoEventIds.put(AdUnitEvent.AD_CLICKED, new EventIdPair(-1, 1006));
        rewardedVideoEventIds.put(AdUnitEvent.AD_REWARDED, new EventIdPair(-1, 1010));
        // Availability changes are sent from both sides; for example, a change to true yields 1111
        // for mediation and 1207 for provider.
        rewardedVideoEventIds.put(AdUnitEvent.AD_AVAILABILITY_CHANGED_TRUE, new EventIdPair(1111, 1207));
        rewardedVideoEventIds.put(AdUnitEvent.AD_AVAILABILITY_CHANGED_FALSE, new EventIdPair(1112, 1208));
        rewardedVideoEventIds.put(AdUnitEvent.LOAD_AD, new EventIdPair(1000, 1001));
        rewardedVideoEventIds.put(AdUnitEvent.LOAD_AD_SUCCESS, new EventIdPair(1003, 1002));
        // LOAD_AD_FAILED exists only in this table and only on the provider side; the other tables
        // define LOAD_AD_FAILED_WITH_REASON alone.
        rewardedVideoEventIds.put(AdUnitEvent.LOAD_AD_FAILED, new EventIdPair(-1, 1200));
        rewardedVideoEventIds.put(AdUnitEvent.LOAD_AD_FAILED_WITH_REASON, new EventIdPair(1220, 1212));
        rewardedVideoEventIds.put(AdUnitEvent.LOAD_AD_NO_FILL, new EventIdPair(-1, 1213));
        rewardedVideoEventIds.put(AdUnitEvent.SHOW_AD, new EventIdPair(1100, 1201));
        rewardedVideoEventIds.put(AdUnitEvent.SHOW_AD_CHANCE, new EventIdPair(-1, 1209));
        rewardedVideoEventIds.put(AdUnitEvent.SHOW_AD_FAILED, new EventIdPair(1113, 1202));
        rewardedVideoEventIds.put(AdUnitEvent.AD_UNIT_CAPPED, new EventIdPair(1303, -1));
        rewardedVideoEventIds.put(AdUnitEvent.COLLECT_TOKEN, new EventIdPair(1320, -1));
        rewardedVideoEventIds.put(AdUnitEvent.COLLECT_TOKENS_COMPLETED, new EventIdPair(1321, -1));
        rewardedVideoEventIds.put(AdUnitEvent.COLLECT_TOKENS_FAILED, new EventIdPair(1322, -1));
        rewardedVideoEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN, new EventIdPair(1020, -1));
        rewardedVideoEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_SUCCESS, new EventIdPair(1021, 1021));
        rewardedVideoEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_FAILED, new EventIdPair(1022, 1022));
        rewardedVideoEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_TIMED_OUT, new EventIdPair(1023, 1023));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_PROVIDER_SETTINGS_MISSING, new EventIdPair(81040, 81040));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_BIDDING_DATA_MISSING, new EventIdPair(81041, 81041));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_SUCCESS, new EventIdPair(81050, 81050));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_FAILED, new EventIdPair(81051, 81051));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_SUCCESS, new EventIdPair(81060, 81060));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_FAILED, new EventIdPair(81061, 81061));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_SUCCESS, new EventIdPair(81070, 81070));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_FAILED, new EventIdPair(81071, 81071));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_SHOW_FAILED, new EventIdPair(81074, 81074));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_TIMEOUT, new EventIdPair(81073, 81073));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_CLOSED, new EventIdPair(81075, 81075));
        // TROUBLESHOOT_LOAD_FAILED, the waterfall overhead entry and the ad expiry entry appear
        // only in this table.
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_LOAD_FAILED, new EventIdPair(81001, 81001));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_INTERNAL_ERROR, new EventIdPair(81072, 81072));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_ADAPTER_REPOSITORY_INTERNAL_ERROR, new EventIdPair(88001, 88001));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOTING_WATERFALL_OVERHEAD, new EventIdPair(81318, 81318));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_NOTIFICATION_ERROR, new EventIdPair(81317, -1));
        rewardedVideoEventIds.put(AdUnitEvent.TROUBLESHOOT_AD_EXPIRED, new EventIdPair(81323, 81323));

        // Banner EventId Map
        bannerEventIds = new HashMap();
        // Banner has no SESSION_CAPPED entry, so that event resolves to -1 for a banner tracker.
        // It adds reload variants, SKIP_RELOAD_AD and screen-related events found in no other
        // table.
        bannerEventIds.put(AdUnitEvent.INIT_STARTED, new EventIdPair(83312, -1));
        bannerEventIds.put(AdUnitEvent.INIT_ENDED, new EventIdPair(83313, -1));
        bannerEventIds.put(AdUnitEvent.PLACEMENT_CAPPED, new EventIdPair(3400, -1));
        bannerEventIds.put(AdUnitEvent.AUCTION_REQUEST, new EventIdPair(3500, -1));
        bannerEventIds.put(AdUnitEvent.AUCTION_SUCCESS, new EventIdPair(3502, -1));
        bannerEventIds.put(AdUnitEvent.AUCTION_FAILED, new EventIdPair(3501, -1));
        bannerEventIds.put(AdUnitEvent.AUCTION_REQUEST_WATERFALL, new EventIdPair(3510, -1));
        bannerEventIds.put(AdUnitEvent.AUCTION_RESULT_WATERFALL, new EventIdPair(3511, -1));
        bannerEventIds.put(AdUnitEvent.INIT_SUCCESS, new EventIdPair(-1, -1));
        bannerEventIds.put(AdUnitEvent.INIT_FAILED, new EventIdPair(-1, -1));
        // Unlike interstitial and rewarded, banner opened and clicked events also have mediation
        // ids.
        bannerEventIds.put(AdUnitEvent.AD_OPENED, new EventIdPair(3119, 3009));
        bannerEventIds.put(AdUnitEvent.AD_CLICKED, new EventIdPair(3112, 3008));
        bannerEventIds.put(AdUnitEvent.LOAD_AD, new EventIdPair(3001, 3002));
        // Each reload event has its own pair, separate from its load counterpart, so a reload is
        // never logged under the load id.
        bannerEventIds.put(AdUnitEvent.RELOAD_AD, new EventIdPair(3011, 3012));
        bannerEventIds.put(AdUnitEvent.LOAD_AD_SUCCESS, new EventIdPair(3110, 3005));
        bannerEventIds.put(AdUnitEvent.RELOAD_AD_SUCCESS, new EventIdPair(3116, 3015));
        bannerEventIds.put(AdUnitEvent.LOAD_AD_FAILED_WITH_REASON, new EventIdPair(3111, 3300));
        bannerEventIds.put(AdUnitEvent.RELOAD_AD_FAILED_WITH_REASON, new EventIdPair(3201, 3301));
        bannerEventIds.put(AdUnitEvent.LOAD_AD_NO_FILL, new EventIdPair(-1, 3306));
        bannerEventIds.put(AdUnitEvent.RELOAD_AD_NO_FILL, new EventIdPair(-1, 3307));
        bannerEventIds.put(AdUnitEvent.AD_UNIT_CAPPED, new EventIdPair(3506, -1));
        bannerEventIds.put(AdUnitEvent.COLLECT_TOKEN, new EventIdPair(3520, -1));
        bannerEventIds.put(AdUnitEvent.COLLECT_TOKENS_COMPLETED, new EventIdPair(3521, -1));
        bannerEventIds.put(AdUnitEvent.COLLECT_TOKENS_FAILED, new EventIdPair(3522, -1));
        bannerEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN, new EventIdPair(3020, -1));
        bannerEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_SUCCESS, new EventIdPair(3021, 3021));
        bannerEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_FAILED, new EventIdPair(3022, 3022));
        bannerEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_TIMED_OUT, new EventIdPair(3023, 3023));
        bannerEventIds.put(AdUnitEvent.DESTROY_AD, new EventIdPair(3100, 3305));
        // SKIP_RELOAD_AD has only a mediation id, so a provider-side banner tracker drops it.
        bannerEventIds.put(AdUnitEvent.SKIP_RELOAD_AD, new EventIdPair(3200, -1));
        bannerEventIds.put(AdUnitEvent.AD_LEFT_APPLICATION, new EventIdPair(3115, 3304));
        bannerEventIds.put(AdUnitEvent.AD_PRESENT_SCREEN, new EventIdPair(3113, 3302));
        bannerEventIds.put(AdUnitEvent.AD_DISMISS_SCREEN, new EventIdPair(3114, 3303));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_PROVIDER_SETTINGS_MISSING, new EventIdPair(83040, 83040));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_BIDDING_DATA_MISSING, new EventIdPair(83041, 83041));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_SUCCESS, new EventIdPair(83050, 83050));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_FAILED, new EventIdPair(83051, 83051));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_SUCCESS, new EventIdPair(83060, 83060));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_FAILED, new EventIdPair(83061, 83061));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_SUCCESS, new EventIdPair(83070, 83070));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_FAILED, new EventIdPair(83071, 83071));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_RELOAD_SUCCESS, new EventIdPair(83074, 83074));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_RELOAD_FAILED, new EventIdPair(83075, 83075));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_TIMEOUT, new EventIdPair(83073, 83073));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_OPENED, new EventIdPair(83076, 83076));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_INTERNAL_ERROR, new EventIdPair(83072, 83072));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_ADAPTER_REPOSITORY_INTERNAL_ERROR, new EventIdPair(88001, 88001));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_AUCTION_SUCCESSFUL_RECOVERY_ERROR, new EventIdPair(88002, 88002));
        bannerEventIds.put(AdUnitEvent.TROUBLESHOOT_NOTIFICATION_ERROR, new EventIdPair(83317, -1));

        // NativeAd EventId Map
        nativeAdEventIds = new HashMap();
        // Native follows the banner layout but has no reload, screen-related or SKIP_RELOAD_AD
        // entries. SESSION_CAPPED is likewise missing and resolves to -1.
        nativeAdEventIds.put(AdUnitEvent.INIT_STARTED, new EventIdPair(84312, -1));
        nativeAdEventIds.put(AdUnitEvent.INIT_ENDED, new EventIdPair(84313, -1));
        nativeAdEventIds.put(AdUnitEvent.PLACEMENT_CAPPED, new EventIdPair(4400, -1));
        nativeAdEventIds.put(AdUnitEvent.AUCTION_REQUEST, new EventIdPair(4500, -1));
        nativeAdEventIds.put(AdUnitEvent.AUCTION_SUCCESS, new EventIdPair(4502, -1));
        nativeAdEventIds.put(AdUnitEvent.AUCTION_FAILED, new EventIdPair(4501, -1));
        nativeAdEventIds.put(AdUnitEvent.AUCTION_REQUEST_WATERFALL, new EventIdPair(4510, -1));
        nativeAdEventIds.put(AdUnitEvent.AUCTION_RESULT_WATERFALL, new EventIdPair(4511, -1));
        nativeAdEventIds.put(AdUnitEvent.INIT_SUCCESS, new EventIdPair(-1, -1));
        nativeAdEventIds.put(AdUnitEvent.INIT_FAILED, new EventIdPair(-1, -1));
        nativeAdEventIds.put(AdUnitEvent.AD_OPENED, new EventIdPair(4119, 4009));
        nativeAdEventIds.put(AdUnitEvent.AD_CLICKED, new EventIdPair(4112, 4008));
        nativeAdEventIds.put(AdUnitEvent.LOAD_AD, new EventIdPair(4001, 4002));
        nativeAdEventIds.put(AdUnitEvent.LOAD_AD_SUCCESS, new EventIdPair(4110, 4005));
        nativeAdEventIds.put(AdUnitEvent.LOAD_AD_FAILED_WITH_REASON, new EventIdPair(4111, 4300));
        nativeAdEventIds.put(AdUnitEvent.LOAD_AD_NO_FILL, new EventIdPair(-1, 4306));
        nativeAdEventIds.put(AdUnitEvent.AD_UNIT_CAPPED, new EventIdPair(4506, -1));
        // As in the other units, the token collection start has only a mediation id.
        nativeAdEventIds.put(AdUnitEvent.COLLECT_TOKEN, new EventIdPair(4520, -1));
        nativeAdEventIds.put(AdUnitEvent.COLLECT_TOKENS_COMPLETED, new EventIdPair(4521, -1));
        nativeAdEventIds.put(AdUnitEvent.COLLECT_TOKENS_FAILED, new EventIdPair(4522, -1));
        nativeAdEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN, new EventIdPair(4020, -1));
        nativeAdEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_SUCCESS, new EventIdPair(4021, 4021));
        nativeAdEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_FAILED, new EventIdPair(4022, 4022));
        nativeAdEventIds.put(AdUnitEvent.INSTANCE_COLLECT_TOKEN_TIMED_OUT, new EventIdPair(4023, 4023));
        // DESTROY_AD is shared only with the banner table, so interstitial and rewarded trackers
        // get -1 for it.
        nativeAdEventIds.put(AdUnitEvent.DESTROY_AD, new EventIdPair(4100, 4305));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_PROVIDER_SETTINGS_MISSING, new EventIdPair(84040, 84040));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_BIDDING_DATA_MISSING, new EventIdPair(84041, 84041));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_SUCCESS, new EventIdPair(84050, 84050));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_INIT_FAILED, new EventIdPair(84051, 84051));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_SUCCESS, new EventIdPair(84060, 84060));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_AUCTION_FAILED, new EventIdPair(84061, 84061));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_SUCCESS, new EventIdPair(84070, 84070));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_LOAD_FAILED, new EventIdPair(84071, 84071));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_TIMEOUT, new EventIdPair(84073, 84073));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_UNEXPECTED_OPENED, new EventIdPair(84076, 84076));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_INTERNAL_ERROR, new EventIdPair(84072, 84072));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_ADAPTER_REPOSITORY_INTERNAL_ERROR, new EventIdPair(88001, 88001));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_AUCTION_SUCCESSFUL_RECOVERY_ERROR, new EventIdPair(88002, 88002));
        nativeAdEventIds.put(AdUnitEvent.TROUBLESHOOT_NOTIFICATION_ERROR, new EventIdPair(84317, -1));

        // Create all events handlers
        mediationHandler = new MediationEventHandler(this);
        providerHandler = new ProviderEventHandler(this);
        instanceHandler = new InstanceEventHandler(this);
        adapterHandler = new AdapterEventHandler(this);
        auctionHandler = new AuctionEventHandler(this);
        loadHandler = new LoadEventHandler(this);

    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds since the epoch; call
     * sendEvent directly to supply another time.
     */
    public final void reportEvent(AdUnitEvent event, Map data) {
        sendEvent(event, data, System.currentTimeMillis());
    }

    /**
     * Send an ad unit event
     */
    public final void sendEvent(AdUnitEvent event, Map data, long time) {
        // Get the event id for this ad unit and source
        final int eventId = getEventId(event);
        // The id check comes first, so for an undefined event neither the extra data provider nor
        // the caller's map is touched and nothing is logged. For example, a mediation-side
        // rewarded tracker reporting AD_REWARDED gets (-1, 1010), which resolves to -1, and
        // returns here; a provider-side tracker gets 1010 and goes on.
        if (-1 == eventId) {
            // Event not defined for this ad unit and source
            return;
        }

        // A fresh map per event, so the merge changes neither the provider's map nor the caller's
        // map.
        Map finalData = new HashMap<>();
        // Add Mandatory data to event
        if (null != extraDataProvider) {
            // Extra data goes in first so that, on a duplicate key, the caller's value put below
            // overwrites it; if both supply the same key, the caller's value is the one logged.
            finalData.putAll(extraDataProvider.getExtraData(event));
        }
        // Add optional data to event
        if (null != data && !data.isEmpty()) {
            finalData.putAll(data);
        }

        // Send event
        EventData eventData = new EventData(eventId, time, new JSONObject(finalData));
        eventPublisher.log(eventData);
    }

    /**
     * Evaluate the event id, -1 if the event is not defined
     */
    public final int getEventId(AdUnitEvent event) {
        // Any exception during the lookup, such as a ClassCastException from a value that is not
        // an EventIdPair or a NullPointerException from a table set to null, is printed and the
        // method falls through to -1. Callers therefore only ever see an id or -1.
        try {
            // Case Interstitial
            if (AD_UNIT.INTERSTITIAL.equals(adUnit)) {
                // containsKey guards the get, so a missing event reaches the final return of -1
                // without going through the exception path.
                if (interstitialEventIds.containsKey(event)) {
                    return ((EventIdPair) interstitialEventIds.get(event)).getEventId(adSource);
                }

                // Case RewardedVideo
            } else if (AD_UNIT.REWARDED_VIDEO.equals(adUnit)) {
                if (rewardedVideoEventIds.containsKey(event)) {
                    return ((EventIdPair) rewardedVideoEventIds.get(event)).getEventId(adSource);
                }
            } else if (AD_UNIT.BANNER.equals(adUnit)) {
                if (bannerEventIds.containsKey(event)) {
                    return ((EventIdPair) bannerEventIds.get(event)).getEventId(adSource);
                }
            } else if (AD_UNIT.NATIVE_AD.equals(adUnit)) {
                // This is the last table. An ad unit that matches none of the four branches,
                // offerwall or a null adUnit included, falls through to -1 for every event, so
                // sendEvent logs nothing for it.
                if (nativeAdEventIds.containsKey(event)) {
                    return ((EventIdPair) nativeAdEventIds.get(event)).getEventId(adSource);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Case not found
        return -1;

    }
}
