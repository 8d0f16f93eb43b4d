package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.UidReadyCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TracebackCore extends DralatecTraceback {
    // Unpacks the character table used by decodeString.
    static void initDecodeTable() {
        try {
            char[] chars = new char[1601];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) i;
            }
            decodeChars = chars;
            decodeKey = -2977300364753023219L;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes a string from the packed character table.
    static String decodeString(int startIndex, int length, char xorMask) {
        char[] decodedString = new char[length];
        for (int i = 0; i < length; i++) {
            decodedString[i] = (char) ((decodeChars[startIndex + i] ^ i * decodeKey) ^ xorMask);
        }
        return new String(decodedString);
    }

    static {
        initDecodeTable();
    }
    private static TracebackCore instance = null;
    private static long decodeKey;
    private static char decodeChars[];
    boolean initialized;
    EventTracker eventTracker;
    ValueLoader valueLoader;
    EndpointProvider endpoints;
    KeevaStore keevaStore;
    private EncodedSettings userSettings;
    private boolean isShutdownFlag;
    private boolean testMode;
    private PurchaseTracker purchaseTracker;
    private TagManager tagManager;
    private boolean tagsLocked;
    AdListener adListener;
    TrackingSession session;
    private CrossPromotion crossPromotion;
    ConnectorManager connectorManager;
    AttributionManager attributionManager;
    ReportSender reportSender;
    Context context;

    private TracebackCore() {
        initialized = false;
        isShutdownFlag = false;
        testMode = false;
        tagsLocked = false;
        crossPromotion = null;
        purchaseTracker = null;
        tagManager = null;
        userSettings = new EncodedSettings();
        endpoints = new EndpointProvider();
    }

    public static TracebackCore getInstance() {
        synchronized (TracebackCore.class) {
            if (instance == null) {
                instance = new TracebackCore();
            }
        }
        return instance;
    }

    @Override
    public void initialize(Application application, String appKey) {
        initializeInternal(application, null, appKey, null);
    }

    @Override
    public void initialize(Application application, String appKey, DralatecConfig config) {
        initializeInternal(application, null, appKey, config);
    }

    @Override
    public void initialize(Activity activity, String appKey) {
        initializeInternal(activity.getApplication(), activity, appKey, null);
    }

    @Override
    public void initialize(Activity activity, String appKey, DralatecConfig config) {
        initializeInternal(activity.getApplication(), activity, appKey, config);
    }

    private void initializeInternal(Application application, Activity activity, String appKey, @Nullable DralatecConfig config) {
        boolean autoUserId = true;
        if (config == null) {
            config = new DralatecConfig.Builder().build();
        }
        String uid = config.getUserId();
        if (config.isUserIdSet()) {
            autoUserId = false;
        }
        startSession(application, activity, appKey, uid, autoUserId, config.isTestMode(), config.isCollectAdvertisingId(), config.shouldValidateVersions(), config.shouldSendAttributionData());
    }

    private void startSession(Application application, Activity activity, String appKey, String uid, boolean autoUserId, boolean isTestMode, boolean collectAdvertisingId, boolean validateVersions, boolean sendAttributionData) {
        String tag = decodeString(0, 16, '\ue706').intern();
        if (isShutdown()) {
            LogUtils.ExtLogError(tag, decodeString(16, 48, '\u84a7').intern());
            return;
        }

        if (this.initialized) {
            LogUtils.LogDebug(tag, decodeString(64, 39, '\u7f2f').intern());
            return;
        }

        if (autoUserId && !collectAdvertisingId) {
            LogUtils.ExtLogError(tag, decodeString(103, 80, '\u0000').intern());
            return;
        }

        if (TextUtils.isEmpty(uid) && !autoUserId) {
            LogUtils.ExtLogError(tag, decodeString(183, 51, '\u0d2f').intern());
            return;
        }

        ActivityTracker.getInstance().initialize(application, activity);
        SessionInitializer.getInstance().start();
        ServiceInitializer.getInstance().start();
        if (autoUserId) {
            getUserSettings().setAutoUserId(autoUserId);
            // Restart the session once the advertising id is known, using autoUserId as the user id
            getGAIDWithFallbackAsync(application.getApplicationContext(), (new UidReadyCallback() {
                @Override
                public final void onUidReady(String id) {
                    startSession(application, activity, appKey, id, false, isTestMode, collectAdvertisingId, validateVersions, sendAttributionData);
                }
            }));
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            LogUtils.ExtLogError(tag, decodeString(234, 49, '\uaf9b').intern());
            return;
        }

        BackgroundExecutor.postToBackground((new StartSessionTask(this, application, isTestMode, activity, appKey, collectAdvertisingId, validateVersions, sendAttributionData, uid)));
    }

    // The start is complete: the API calls are accepted from now on
    final synchronized void finishStartup() {
        this.initialized = true;
    }

    final synchronized EncodedSettings getUserSettings() {
        return this.userSettings;
    }

    @Override
    public synchronized void shutdown() {
        shutdownServices(false);
    }

    @Override
    public void setUserConsent(boolean userConsent) {
        getUserSettings().setUserConsent(userConsent);
    }

    @Override
    public void getGAIDWithFallbackAsync(final Context ctx, final UidReadyCallback completion) {
        new Thread((new DeviceIdLookupTask(this, ctx, completion))).start();
    }

    final synchronized void shutdownServices(boolean sendEventsSync) {
        try {
            if (isShutdown()) {
                LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(283, 37, '\ud6b8').intern());
                return;
            }

            if (!initialized) {
                LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(320, 60, '\u0000').intern());
                return;
            }

            if (!sendEventsSync) {
                eventTracker.logEvent(decodeString(380, 11, '\u0000').intern(), new JSONObject());
            }

            isShutdownFlag = true;
            DataLogger.getInstance(context).stop();
            connectorManager.stop();
            reportSender.flush();
            eventTracker.stop();
        }
        catch (Exception e) {
            ErrorReporter.report(decodeString(0, 16, '\ue706').intern(), decodeString(391, 19, '\u0000').intern(), e, true);
        }
    }

    private synchronized boolean isShutdown() {
        return this.isShutdownFlag;
    }

    @Override
    public void changeUserId(String uid) {
        try {
            if (!isValidUserId(uid)) { return; }

            boolean userChanged = !uid.equals(getUserSettings().getUserId());
            boolean appInForeground = ActivityTracker.getInstance().isAppInForeground();

            if (userChanged && appInForeground) {
                eventTracker.sendEvents();
            }

            registerUserId(this.context, uid, userChanged, true, appInForeground);
        } catch (Exception e) {
            ErrorReporter.report(decodeString(0, 16, '\ue706').intern(), (decodeString(410, 21, '\0').intern() + uid), e, true);
        }
    }

    @Override
    public void addExtraUserId(final String userId) {
        if (!isValidUserId(userId)) { return; }
        String key = (getUserSettings().getUserId() + decodeString(1585, 16, '\ud4da').intern() + userId);

        // Report the extra user id only once
        keevaStore.getPlainAsync(key, (new KeevaStore.StringCallback() {
            @Override
            public final void onString(String s) {
                if (s == null) {
                    ExtraUserIdReporter.report(userId, eventTracker);
                    keevaStore.storePlain(key, userId);
                }
            }

        }));
    }

    private boolean isValidUserId(String userId) {
        if (isShutdown()) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(431, 52, '\u0000').intern());
            return false;
        }

        if (!initialized) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(483, 65, '\u0000').intern());
            return false;
        }

        if (TextUtils.isEmpty(userId)) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(548, 34, '\u2090').intern());
            return false;
        }
        return true;
    }

    final void registerUserId(Context context, String userId, boolean force, boolean restartServices, boolean activityInForeground) {
        String tag = decodeString(0, 16, '\ue706').intern();
        String previousUserId = getUserSettings().getUserId();

        getUserSettings().setUserId(userId);

        if (userId == null) {
            LogUtils.ExtLogError(tag, decodeString(582, 93, '\u597f').intern());
        } else if (userId.equals(decodeString(675, 17, '\u0000').intern())) {
            LogUtils.ExtLogError(tag, decodeString(692, 40, '\uc002').intern() + userId + decodeString(732, 77, '\ud6b4').intern());
        } else if (!userId.matches(decodeString(809, 15, '\u497d').intern())) {
            LogUtils.ExtLogError(tag, decodeString(824, 15, '\u0000').intern() + userId + decodeString(839, 126, '\u0000').intern());
        } else {
            LogUtils.ExtLogInfo(tag, decodeString(965, 24, '\u7fc6').intern() + userId);
            LogUtils.ExtLogInfo(tag, decodeString(989, 120, '\u0000').intern());
        }

        if (!force) {
            return;
        }

        this.connectorManager.start(context, (new ConnectorsStartedTask(this, activityInForeground, previousUserId, restartServices)));
    }

    public final synchronized void setTagsLocked(boolean val) {
        if (isShutdown()) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1228, 60, '\u0000').intern());
        }
        else if (this.initialized) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1288, 48, '\u0000').intern());
        }
        else {
            this.tagsLocked = val;
        }
    }

    public final synchronized boolean isTagsLocked() {
        return tagsLocked;
    }

    final synchronized void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    final synchronized boolean isTestMode() {
        return testMode;
    }

    @Override
    public void setAdListener(AdListener listener) {
        if (isShutdown()) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1373, 53, '\u0000').intern());
            return;
        }

        this.adListener = listener;
    }

    @Override
    public void overrideCountryCode(String countryCode) {
        getUserSettings().setCountryCode(countryCode);
    }

    @Override
    public synchronized void addTags(List<String> tags) {
        if (isShutdown()) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1426, 46, '\u36cc').intern());
            return;
        }

        if (!this.initialized) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1426, 46, '\u36cc').intern());
        }
        else {
            TagManager.addTags(tags, eventTracker);
        }
    }

    @Override
    public synchronized void removeTags(List<String> tags) {
        if (isShutdown()) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1472, 49, '\ubdb0').intern());
            return;
        }

        if (!this.initialized) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1472, 49, '\ubdb0').intern());
        }
        else {
            TagManager.removeTags(tags, eventTracker);
        }
    }

    @Override
    public void onInAppPurchaseCompleted(String productId, double amount, String currency) {
        if (isShutdown()) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1521, 64, '\u0000').intern());
            return;
        }

        if (!this.initialized) {
            LogUtils.ExtLogError(decodeString(0, 16, '\ue706').intern(), decodeString(1521, 64, '\u0000').intern());
        }
        else {
            PurchaseTracker.trackPurchase(productId, amount, currency, eventTracker);
        }
    }

    @Override
    public void onCrossPromotionAdDisplayed(Object ad, Advertising.AdType adType, String country) {
        CrossPromotion crossPromo = this.getCrossPromotion();
        if (crossPromo != null) {
            crossPromo.onAdDisplayed(ad, adType, country);
        }
    }

    @Override
    public void onCrossPromotionAdClicked(Object ad, Advertising.AdType adType, String country) {
        CrossPromotion crossPromo = this.getCrossPromotion();
        if (crossPromo != null) {
            crossPromo.onAdClicked(ad, adType, country);
        }
    }

    @Override
    public void onCrossPromotionAdClosed(Object ad, Advertising.AdType adType, String country) {
        CrossPromotion crossPromo = this.getCrossPromotion();
        if (crossPromo != null) {
            crossPromo.onAdClosed(ad, adType, country);
        }
    }

    // Created lazily once a context is available
    private synchronized CrossPromotion getCrossPromotion() {
        if (this.crossPromotion == null && this.context != null) {
            this.crossPromotion = new CrossPromotion(connectorManager.getAdEventSender());
        }
        return this.crossPromotion;
    }

    public final void addSegment(String s) {
        endpoints.add(s);
    }

    public final void removeSegment(String s) {
        this.endpoints.remove(s);
    }

    // Moves a single stored value into a separate store
    static void migrateStoredValue(TracebackCore core, Context context) {
        String value = core.keevaStore.getPlain(decodeString(1109, 10, '\u0000').intern());
        if (!TextUtils.isEmpty(value)) {
            new KeevaStore(context, decodeString(1119, 25, '\u0000').intern(), decodeString(1144, 24, '\u0000').intern())
                    .storePlain(decodeString(1109, 10, '\u0000').intern(), value);
            core.keevaStore.removePlain(decodeString(1109, 10, '\u0000').intern());
        }
    }

    // Moves all matching stored entries into a separate store
    static void migrateStoredEntries(TracebackCore core, Context context) {
        Map map = core.keevaStore.queryNonEncrypted(decodeString(1168, 1, '\u0000').intern());
        if (!map.isEmpty()) {
            KeevaStore target = new KeevaStore(context, decodeString(1169, 30, '\u0000').intern(), decodeString(1199, 29, '\u0000').intern());
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                target.storePlain(key, (String) map.get(key));
                core.keevaStore.removePlain(key);
            }
        }
    }

    static void registerActionReceiver(TracebackCore core, Context context) {
        context.registerReceiver(new ActionReceiver(core), new IntentFilter(decodeString(1336, 37, '\u0000').intern()));
    }

}
