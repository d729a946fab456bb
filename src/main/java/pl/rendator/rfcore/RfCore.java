/*
 * Holds the SDK's single process-wide RfCore and its SessionState, which owns the measurement
 * components, monitors, scheduler and settings backed by preferences. initialize wires a Context
 * into that state in a fixed order, opens the MeasurementStore, builds the Device and saves the
 * Parse installation. Per-subscriber switches (ping, stats, subscriber, disabled filter, YouTube
 * link) come from matching the subscriber id against regex patterns in the current ParseConfig.
 * fetchParseConfig refreshes that config at most once an hour and also sets the update interval.
 * Auto-save and export dates, the EULA state and the device resave level are kept in the
 * "ServicePreferences" file.
 */
package pl.rendator.rfcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import pl.rendator.SdkConfig;
import pl.rendator.SdkLog;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.check.Check;
import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.database.MeasurementCallback;
import pl.rendator.rfcore.database.MeasurementExporter;
import pl.rendator.rfcore.database.MeasurementStore;
import pl.rendator.rfcore.database.ParseExporter;
import pl.rendator.rfcore.identity.InstallationIdSource;
import pl.rendator.rfcore.identity.ParseInstallationIdSource;
import pl.rendator.rfcore.live.LiveController;
import pl.rendator.rfcore.live.LiveUpdater;
import pl.rendator.rfcore.snapshot.NetworkState;
import pl.rendator.rfcore.snapshot.Snapshot;
import pl.rendator.rfcore.snapshot.TelephonyMonitor;
import pl.rendator.rfcore.snapshot.connection.ConnectionInfo;
import pl.rendator.rfcore.snapshot.network.NetworkInfoProvider;
import pl.rendator.rfcore.listener.Listener;
import pl.rendator.rfcore.listener.Receiver;
import pl.rendator.rfcore.location.LocationTracker;
import pl.rendator.rfcore.traffic.SpeedMeterProvider;
import pl.rendator.rfcore.parse.AppUsage;
import pl.rendator.rfcore.parse.Device;
import pl.rendator.rfcore.parse.Installation;
import pl.rendator.rfcore.parse.Measurement;
import pl.rendator.rfcore.parse.ParseRecordBase;
import pl.rendator.rfcore.parse.Report;
import pl.rendator.rfcore.parse.check.BaseParseTest;
import pl.rendator.rfcore.parse.check.BestTarget;
import pl.rendator.rfcore.parse.check.Composite;
import pl.rendator.rfcore.parse.check.Download;
import pl.rendator.rfcore.parse.check.Latency;
import pl.rendator.rfcore.parse.check.Streaming;
import pl.rendator.rfcore.parse.check.Upload;
import pl.rendator.rfcore.parse.check.WarmUp;
import pl.rendator.rfcore.parse.check.Youtube;
import pl.rendator.rfcore.parse.check.template.TestTemplateFactory;
import pl.rendator.rfcore.parse.target.CachedTargetProvider;
import pl.rendator.rfcore.parse.target.TargetProvider;
import pl.rendator.rfcore.permission.PermissionHelper;
import pl.rendator.rfcore.scheduler.SchedulerControl;
import pl.rendator.rfcore.scheduler.TestSchedule;
import pl.rendator.rfcore.scheduler.TestScheduler;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.usage.StatManager;
import pl.rendator.rfcore.usage.UsageCollector;
import pl.rendator.rfcore.usage.UsageProvider;
import pl.rendator.sdk.BuildConfig;

public class RfCore {

    /**
     * Resolves to "RfCore"; also used by SessionState and the async callbacks.
     */
    public static final String tag = RfCore.class.getSimpleName();

    private static RfCore instance;

    private SessionState state = new SessionState();

    private SdkConfig sdkConfig = new SdkConfig();

    /**
     * Lazily creates the single instance. synchronized means concurrent first calls cannot build
     * two, and each instance creates its own SessionState and SdkConfig.
     */
    public static synchronized RfCore getInstance() {
        if (instance == null)
            instance = new RfCore();
        return instance;
    }

    private RfCore() {
    }

    /**
     * The include pattern is tried first and a match returns true; otherwise an exclude match
     * returns false; otherwise defaultValue. Example: id 25701234 with include ^2570.* and exclude
     * .* gives true; id 26001234 fails the include, matches the exclude and gives false.
     */
    private static boolean isOptionEnabled(String id, String include, String exclude, boolean defaultValue) {
        // A null or empty id skips both patterns and yields defaultValue.
        if (id != null && !id.isEmpty()) {
            if (include != null) {
                try {
                    // String.matches must match the whole id. An invalid pattern throws, and the
                    // catch logs it and carries on as if it had not matched.
                    if (id.matches(include))
                        return true;
                } catch (Exception ex) {
                    SdkLog.logError(tag, "optionEnabled: ", ex);
                }
            }
            if (exclude != null) {
                try {
                    if (id.matches(exclude))
                        return false;
                } catch (Exception ex) {
                    SdkLog.logError(tag, "optionEnabled: ", ex);
                }
            }
        }
        return defaultValue;
    }

    /**
     * Raw stored EULA state; 0 when there are no preferences or no stored value.
     */
    private static int readEulaState(SharedPreferences preferences) {
        if (preferences == null) return 0;
        return preferences.getInt("eula", 0);
    }

    /**
     * Only the value 1 counts as accepted; 0 and any other number do not.
     */
    private static boolean isEulaAccepted(SharedPreferences preferences) {
        if (preferences == null) return false;
        return preferences.getInt("eula", 0) == 1;
    }

    /**
     * Every preference read and write in this class goes through this one private file.
     */
    public static SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences("ServicePreferences", Context.MODE_PRIVATE);
    }

    public static void disableStartOnBoot(Context context){
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("startOnBoot", false);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }

    private void shutdownComponents(SessionState state) {
        // Calls reset on each registered component and skips null slots.
        for (ValueHolder holder : state.getComponents().getAll()) {
            if (holder != null)
                holder.reset();
        }
    }

    public static boolean isStartOnBoot(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Start on boot is refused while the EULA is not accepted, even if the flag is set.
        if (!isEulaAccepted(preferences)) return false;
        return preferences.getBoolean("startOnBoot", false);
    }

    /**
     * Copies stored values into the state, using a default for each missing key, then sets
     * startOnBoot to true. Every session start therefore turns boot start back on after
     * disableStartOnBoot.
     */
    private void loadPreferences(Context context) {
        SharedPreferences preferences = getPreferences(context);
        state.preferences = preferences;
        state.autoSaveEnabled = preferences.getBoolean("autoSaveEnabled", true);
        state.autoSaveDate = preferences.getLong("autoSaveDate", 0);
        // With no stored value the export date starts 4*3600*1000 - 60*1000 = 14,340,000 ms (3 h
        // 59 min) before now.
        state.exportDate = preferences.getLong("exportDate", new Date().getTime() - 4 * 3600 * 1000 + 60 * 1000);
        state.eulaState = readEulaState(preferences);
        state.mapSignalLayer = preferences.getBoolean("mapSignalLayer", true);
        state.deviceResave = preferences.getInt("deviceResave", 0);
        state.liveEnabled = preferences.getBoolean("liveEnabled", true);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("startOnBoot", true);
        editor.commit();
    }

    private void startComponents(SessionState state) {
        for (ValueHolder holder : state.getComponents().getAll()) {
            if (holder != null)
                holder.update();
        }
    }

    /**
     * Auto-save triggers only the components that are ParseExporter instances; other holders are
     * left untouched.
     */
    private void startHeavyComponents(SessionState state) {
        for (ValueHolder holder : state.getComponents().getAll()) {
            if (holder != null && holder instanceof ParseExporter)
                holder.update();
        }
    }

    /**
     * Ends the whole process, not just the service, when neither keepAlive nor serviceRunning is
     * set.
     */
    private void exitIfUnused() {
        if (!state.keepAlive && !state.serviceRunning) {
            System.exit(0);
        }
    }

    /**
     * Returns the index after the first entry whose pattern matches, or -1 for a null array, no
     * match or an unreadable entry. The bound length - 1 keeps i + 1 inside the array: in a
     * two-entry array only index 0 is tested, and a match returns 1. A null subscriber id never
     * matches, so the result is -1.
     */
    private static int findYoutubeIndex(JSONArray youtube, String subscriberId) {
        if (youtube == null) return -1;
        try {
            for (int i = 0; i < youtube.length() - 1; i++) {
                String include = youtube.getString(i);
                // the link is the entry right after the matching pattern
                if (isOptionEnabled(subscriberId, include, null, false)) return i + 1;
            }
        } catch (JSONException ex) {
            SdkLog.logDebug(tag, "Error parsing youtube link", ex);
        }
        return -1;
    }

    /**
     * Order matters here. Preferences and the location tracker come first. connectionInfo must exist before
     * its type feeds the telephony monitor and the usage provider. Storage must be open before
     * onStoreReady is called and before createSession, and the usage is loaded after both.
     */
    public SessionState initialize(Context context, TaskSink<BaseParseTest<? extends Check>> checkFilter) {
        // Set here and set again by loadPreferences inside initSession.
        state.preferences = getPreferences(context);
        state.locationTracker.initialize(context);
        // initSession starts the throttled config fetch and loads the stored values into the
        // state.
        initSession(context, null);
        state.checkFilter = checkFilter;
        state.connectionInfo = new ConnectionInfo(context);
        // The connection type is read once; the telephony monitor and the usage provider both get
        // this same value.
        int connType = state.connectionInfo.getType();
        state.telephonyMonitor.start(context, connType);
        state.viewHost.attach(context);
        state.usageTracker = new UsageCollector(context, state.getNetworkInfo().createUsageProvider(context, connType));
        state.scheduler.init(context, state.preferences);
        state.liveUpdater.registerReceiver(context);
        initStorage(context);
        // Components implementing MeasurementCallback receive the opened store. This loop must
        // follow initStorage, or they would be handed a null store on first start.
        for (ValueHolder holder : state.getComponents().getAll()) {
            if (holder != null && holder instanceof MeasurementCallback)
                ((MeasurementCallback) holder).onStoreReady(state.dataStore);
        }
        createSession(context);
        state.usageData.load(context);
        startComponents(state);
        shutdownComponents(state);
        Log.d(tag, "Context initialized");
        // Assigned last, and the field is volatile, so a thread that reads true also sees every
        // field assigned above.
        state.contextInitialized = true;
        return state;
    }

    /**
     * Together with keepAlive, this flag stops exitIfUnused from ending the process.
     */
    public void markServiceActive() {
        state.serviceRunning = true;
    }

    private void afterInstallationSave() {
    }

    public void onSessionStarted(final SessionState state) {
    }

    /**
     * Starts the throttled config fetch and loads preferences. Only when a user is logged in does
     * it set the log tag to the user's object id and refresh the user in the background with the
     * given callback. Returns the shared state.
     */
    public SessionState initSession(Context context, final GetCallback<ParseUser> callback) {
        fetchParseConfig();
        loadPreferences(context);
        ParseUser user = ParseHelper.currentUser();
        if (user != null) {
            SdkLog.setTag(user.getObjectId());
            user.fetchInBackground(callback);
        }
        return state;
    }

    public void stopScheduler() {
        state.scheduler.stop();
    }

    public void initStorage(Context context) {
        // Opens the store once; later calls keep the existing store.
        if (state.dataStore == null) {
            state.dataStore = new MeasurementStore(context);
            state.dataStore.open();
        }
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public SessionState getState() {
        return state;
    }

    public void saveInstallation(SessionState state) {
        Installation installation = state.getInstallation();
        installation.setUser(state.getCurrentUser());

        // The device pinned locally is adopted when it is the same device, so its stored identity
        // is kept. Otherwise the new device is attached to the installation and pinned.
        Device device = ParseHelper.getPinnedObject("Device", Device.class);
        if (Device.isSameDevice(state.device, device))
            state.device = device;
        else {
            installation.setDevice(state.device);
            ParseHelper.pinObject((ParseRecordBase) state.device);
        }
        // compareParseObjects may return null, which is treated as different, so the device is set
        // again.
        Boolean equal = ParseHelper.compareParseObjects(installation.getDevice(), state.device);
        if (equal == null || !equal)
            installation.setDevice(state.device);
        // Device id and serial are copied only when they are non-null and differ, so a null value
        // never clears what the installation holds.
        if (state.device != null) {
            String deviceId = state.device.getDeviceId();
            if (deviceId != null && !deviceId.equals(installation.getDeviceId()))
                installation.setDeviceId(deviceId);
            String serial = state.device.getSerial();
            if (serial != null && !serial.equals(installation.getSerial()))
                installation.setSerial(serial);
        }
        // Keeps the installation's EULA version in step with the state loaded from preferences.
        if (installation.getEulaVersion() != this.state.eulaState)
            installation.setEulaVersion(this.state.eulaState);
        // Both the check and the assignment use the SDK's version name.
        if (!BuildConfig.VERSION_NAME.equals(installation.getRfSdkVersion()))
            installation.setRfSdkVersion(BuildConfig.VERSION_NAME);
        // The language comes from the JVM's default locale and is written only when it changes.
        String language = Locale.getDefault().getLanguage();
        if (language != null && !language.equals(installation.getLanguage()))
            installation.setLanguage(language);
        // Only when n() returns true is deviceType set and a save queued with saveEventually; the
        // continuation runs once that save succeeds or fails.
        if (installation.n()) {
            installation.put("deviceType", "android");
            installation.saveEventually().continueWith(new Continuation<Void, Object>() {
                @Override
                public Void then(Task<Void> task) {
                    // On failure only a log line is written and installationSaved stays false. On
                    // success the flag is set and the installation's device is pinned again.
                    if (task.isFaulted()) {
                        Log.d(tag, "Installation not saved beacause: " + task.getError().getMessage());
                    } else {
                        Log.d(tag, "Installation saved");
                        RfCore.this.state.installationSaved = true;
                        Device device = RfCore.this.state.getInstallation().getDevice();
                        if (device != null)
                            ParseHelper.pinObject((ParseRecordBase) device);
                    }
                    return null;
                }
            });
        }
        // Runs at once, without waiting for the queued save.
        afterInstallationSave();
    }

    /**
     * Marks the state dirty and stamps the auto-save date and ACL on the installation; nothing is
     * saved here.
     */
    public void applyInstallation(SessionState state, ParseACL acl) {
        state.dirty = true;
        Installation installation = state.getInstallation();
        installation.setAutoSave(new Date());
        installation.setACL(acl);
    }

    public void markDirty(SessionState state) {
        state.dirty = true;
    }

    /**
     * Needs state.preferences to be set, which initSession does. Records the time in memory and in
     * preferences, runs the ParseExporter components, then clears dirty.
     */
    public void autoSave(SessionState state) {
        SharedPreferences preferences = state.preferences;
        state.autoSaveDate = new Date().getTime();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("autoSaveDate", state.autoSaveDate);
        editor.commit();
        startHeavyComponents(state);
        state.dirty = false;
    }

    public boolean isPingAllowed(String subscriberId) {
        ParseConfig config = ParseConfig.getCurrentConfig();
        String include = config == null ? null : config.getString("pingInclude");
        // When there is no config or the key is missing, the include pattern falls back to
        // "^2570.*", which matches ids starting with 2570 (patterns must match the whole id). The
        // exclude pattern is consulted only when the include does not match.
        return isOptionEnabled(subscriberId, include == null ? "^2570.*" : include,
                config == null ? null : config.getString("pingExclude"), false);
    }

    /**
     * Same rule as isPingAllowed, with statInclude and statExclude and the same fallback include.
     */
    public boolean isStatAllowed(String subscriberId) {
        ParseConfig config = ParseConfig.getCurrentConfig();
        String include = config == null ? null : config.getString("statInclude");
        return isOptionEnabled(subscriberId, include == null ? "^2570.*" : include,
                config == null ? null : config.getString("statExclude"), false);
    }

    /**
     * Same rule as isPingAllowed, with subscriberInclude and subscriberExclude and the same
     * fallback include.
     */
    public boolean isSubscriberAllowed(String subscriberId) {
        ParseConfig config = ParseConfig.getCurrentConfig();
        String include = config == null ? null : config.getString("subscriberInclude");
        return isOptionEnabled(subscriberId, include == null ? "^2570.*" : include,
                config == null ? null : config.getString("subscriberExclude"), false);
    }

    /**
     * Needs a current ParseConfig, because config is dereferenced without a check. A configured
     * value of 0 becomes 4.
     */
    public int getDeviceResaveInterval() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        int res = config.getInt("deviceResave");
        if (res == 0) return 4;
        return res;
    }

    /**
     * There is no fallback include, so without a config both patterns are null and the answer is
     * false. Since the default is false, only a matching filterDisabledInclude returns true.
     */
    public boolean isFilterDisabledAllowed(String subscriberId) {
        ParseConfig config = ParseConfig.getCurrentConfig();
        return isOptionEnabled(subscriberId, config == null ? null : config.getString("filterDisabledInclude"),
                config == null ? null : config.getString("filterDisabledExclude"), false);
    }

    /**
     * The config's youtube array holds patterns, each followed by its link; the first matching
     * entry picks the link right after it. A missing config, array or match, or an unreadable
     * entry, returns the fixed fallback. Example: for [^2570.*, A] and id 25701234, index 0
     * matches, findYoutubeIndex returns 1, and A is returned.
     */
    public String getYoutubeLink(String subscriberId) {
        final String fallback = "http://www.youtube.com/get_video_info?&video_id=bFqsohh1sCI&asv=3&el=detailpage&hl=en_US";
        ParseConfig config = ParseConfig.getCurrentConfig();
        if (config == null) return fallback;
        JSONArray youtube = config.getJSONArray("youtube", (JSONArray) null);
        int index = findYoutubeIndex(youtube, subscriberId);
        if (index < 0) return fallback;
        try {
            return youtube.getString(index);
        } catch (JSONException ex) {
            return fallback;
        }
    }

    public void onServiceStopped() {
        // Cleared first so that exitIfUnused sees the service as gone.
        state.serviceRunning = false;
        exitIfUnused();
    }

    public void createSession(Context context) {
        // The device is built from the installation, the latest network (null while the telephony
        // monitor has no snapshot) and the subscriber check. saveInstallation then attaches it and
        // may queue the save.
        state.device = ParseHelper.createDevice(context, state.getInstallation(), state.currentNetwork(),
                state.isSubscriberAllowed());
        saveInstallation(state);
    }

    public boolean shouldResave() {
        // Example: config interval 6 and stored value 4 give true; after saveDeviceResave stores
        // 6, it gives false until the config value rises.
        return getDeviceResaveInterval() > state.deviceResave;
    }

    public void saveDeviceResave() {
        // Stores the current config interval in memory and in preferences, so shouldResave turns
        // false.
        int interval = getDeviceResaveInterval();
        state.deviceResave = interval;
        SharedPreferences.Editor editor = state.preferences.edit();
        editor.putInt("deviceResave", interval);
        editor.commit();
    }

    /**
     * Time of the last fetch attempt in ms. It starts at 0, so the first call always fetches.
     */
    private long lastParseConfigDate;

    public void fetchParseConfig() {
        long timestamp = System.currentTimeMillis();
        // 3600 * 1000 ms allows one attempt per hour. The timestamp is set before the async call,
        // so repeat calls within the hour do nothing while a fetch is pending.
        if (timestamp - lastParseConfigDate < 3600 * 1000) return;
        lastParseConfigDate = timestamp;
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e == null) {
                    Log.d(tag, "Parse config fetched");
                    // Only the update interval is taken from the fetched config here; the pattern
                    // checks read ParseConfig.getCurrentConfig on each call.
                    state.applyParseConfig(config);
                } else {
                    // Resetting to 0 after a failure lets the next call retry at once instead of
                    // waiting an hour.
                    lastParseConfigDate = 0;
                    Log.e(tag, "Parse config fetch failed", e);
                }
            }
        });
    }

    /**
     * Shared mutable state of the SDK, one per RfCore. connectionInfo, usageTracker, dataStore and
     * checkFilter stay null until initialize sets them.
     */
    public static class SessionState {
        private ConnectionInfo connectionInfo;
        private NetworkInfoProvider networkInfo;
        private SpeedMeterProvider speedMeterProvider;
        private ViewHost viewHost;
        private LocationTracker locationTracker;
        private int eulaState;
        /**
         * volatile so that reads on other threads see the latest write; the save continuation sets
         * installationSaved outside the calling thread.
         */
        private volatile boolean contextInitialized = false;
        private volatile boolean installationSaved = false;
        private boolean active = true;
        private Device device = null;
        private SharedPreferences preferences = null;
        private long autoSaveDate = 0;
        private long exportDate = 0;
        private int deviceResave = 0;
        private boolean autoSaveEnabled = true;
        /**
         * Registry of measurement components that initialize, autoSave and the start and reset
         * loops walk through.
         */
        private ComponentStore components = new MapComponentStore();
        private boolean dirty = false;
        private boolean mapSignalLayer;
        private boolean serviceRunning;
        private boolean keepAlive;
        private TargetProvider targetProvider;
        private boolean scheduleEnabled;
        private TestScheduler scheduler;
        private int updateInterval;
        private TestSchedule testSchedule;
        private MeasurementStore dataStore;
        private PermissionHelper permissionHelper;
        private TestRunner checkManager;
        private InstallationIdSource installationIdSource;
        private LiveUpdater liveUpdater;
        private UsageProvider usageTracker;
        private StatManager usageData;
        private TelephonyMonitor telephonyMonitor;
        private boolean logEnabled;
        private boolean liveEnabled;
        private TaskSink<BaseParseTest<? extends Check>> checkFilter;
        private TestTemplateFactory checkTemplate;
        private Listener eventBus;

        /**
         * Construction order follows the dependencies. permissionHelper comes before eventBus and
         * viewHost. locationTracker and checkManager come before scheduler. installationIdSource,
         * checkManager and scheduler come before liveUpdater.
         */
        private SessionState() {
            components.put(Download.createTest());
            components.put(Upload.createTest());
            components.put(Report.createExporter());
            components.put(Latency.createTest());
            components.put(Composite.create());
            components.put(BestTarget.create());
            components.put(WarmUp.createTest());
            components.put(Streaming.createTest());
            components.put(Youtube.createTest());
            components.put(AppUsage.getQuery());
            components.put(Measurement.createExporter());
            components.put(new MeasurementExporter());
            checkTemplate = new TestTemplateFactory(this, false);
            permissionHelper = new PermissionHelper();
            eventBus = new Receiver(permissionHelper);
            usageData = new StatManager(this);
            telephonyMonitor = new TelephonyMonitor();
            networkInfo = new NetworkInfoProvider();
            // Stays null until initialize builds it from a Context.
            connectionInfo = null;
            speedMeterProvider = new SpeedMeterProvider();
            installationIdSource = new ParseInstallationIdSource();
            locationTracker = new LocationTracker();
            checkManager = new TestRunner(this);
            scheduler = new TestScheduler(checkManager, locationTracker);
            liveUpdater = new LiveUpdater(installationIdSource, checkManager, scheduler);
            viewHost = new ViewHostManager(permissionHelper);
            targetProvider = new CachedTargetProvider(locationTracker, telephonyMonitor);
            keepAlive = false;
            serviceRunning = false;
            logEnabled = true;
            scheduleEnabled = true;
            testSchedule = new TestSchedule.Builder().build();
            // Default update interval of 1000 until a config fetch replaces it.
            updateInterval = 1000;
        }

        private NetworkState currentNetwork() {
            Snapshot snap = telephonyMonitor.getSnapshot();
            // Null when the telephony monitor has no snapshot yet.
            return snap == null ? null : snap.getNetwork();
        }

        private String currentSubscriberId() {
            NetworkState ns = currentNetwork();
            // A null network gives a null id, which makes each allowed check false and selects the
            // YouTube fallback.
            return ns == null ? null : (String) ns.getSubscriberId().getValue();
        }

        /**
         * Commits at once and returns the value so the caller can assign it in one step;
         * preferences must already be set.
         */
        private long saveLong(String key, long value) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.commit();
            return value;
        }

        private void applyParseConfig(ParseConfig config) {
            updateInterval = readUpdateInterval(config);
        }

        private int readUpdateInterval(ParseConfig config) {
            // A null config or a missing key both give 1000.
            return config == null ? 1000 : config.getInt("sdkMinUpdateInterval", 1000);
        }

        public ConnectionInfo getConnectionInfo() {
            return connectionInfo;
        }

        public NetworkInfoProvider getNetworkInfo() {
            return networkInfo;
        }

        public SpeedMeterProvider getSpeedMeterProvider() {
            return speedMeterProvider;
        }

        public ViewHost getViewHost() {
            return viewHost;
        }

        public LocationTracker getLocationTracker() {
            return locationTracker;
        }

        /**
         * Exposes the scheduler only through its SchedulerControl interface.
         */
        public SchedulerControl getScheduler() {
            return scheduler;
        }

        public void refreshExportDate() {
            // Updates the export date in memory and in preferences together.
            exportDate = saveLong("exportDate", new Date().getTime());
        }

        public boolean isInstallationSaved() {
            return installationSaved;
        }

        public SharedPreferences getPreferences() {
            return preferences;
        }

        public boolean isContextInitialized() {
            return contextInitialized;
        }

        public ParseUser getCurrentUser() {
            return ParseHelper.currentUser();
        }

        public Device getDevice() {
            return device;
        }

        public Installation getInstallation() {
            // The cast holds only if the current installation object is an Installation.
            return (Installation) ParseInstallation.getCurrentInstallation();
        }

        public boolean isScheduleEnabled() {
            return scheduleEnabled;
        }

        public MeasurementStore getDataStore() {
            return dataStore;
        }

        public long getExportDate() {
            return exportDate;
        }

        public long getAutoSaveDate() {
            return autoSaveDate;
        }

        public boolean isDirty() {
            return dirty;
        }

        public ComponentStore getComponents() {
            return components;
        }

        public TestTemplateFactory getCheckTemplate() {
            return checkTemplate;
        }

        public TaskSink<BaseParseTest<? extends Check>> getCheckFilter() {
            return checkFilter;
        }

        public TestRunner getCheckManager() {
            return checkManager;
        }

        public TargetProvider getTargetProvider() {
            return targetProvider;
        }

        public PermissionHelper getPermissionHelper() {
            return permissionHelper;
        }

        /**
         * Delegates to the singleton with the current subscriber id; before any snapshot the id is
         * null and the answer is false.
         */
        public boolean isSubscriberAllowed() {
            return RfCore.getInstance().isSubscriberAllowed(currentSubscriberId());
        }

        public boolean isStatAllowed() {
            return RfCore.getInstance().isStatAllowed(currentSubscriberId());
        }

        public boolean isFilterDisabledAllowed() {
            return RfCore.getInstance().isFilterDisabledAllowed(currentSubscriberId());
        }

        public String getYoutubeLink() {
            // With no subscriber id yet, this returns the fixed fallback link.
            return RfCore.getInstance().getYoutubeLink(currentSubscriberId());
        }

        public int getUpdateInterval() {
            return updateInterval;
        }

        public TelephonyMonitor getTelephonyMonitor() {
            return telephonyMonitor;
        }

        public UsageProvider getUsageTracker() {
            return usageTracker;
        }

        public StatManager getUsageData() {
            return usageData;
        }

        public LiveController getLiveController() {
            // Exposes the live updater only through its LiveController interface.
            return liveUpdater;
        }
    }
}
