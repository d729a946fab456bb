package pl.rendator.rfcore;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;

import pl.rendator.rfcore.RfCore.SessionState;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.holder.ValueHolder;
import pl.rendator.rfcore.parse.AppUsage;
import pl.rendator.rfcore.parse.Device;
import pl.rendator.rfcore.parse.Installation;
import pl.rendator.rfcore.parse.Measurement;
import pl.rendator.rfcore.parse.ParseRecordBase;
import pl.rendator.rfcore.parse.Report;
import pl.rendator.rfcore.parse.check.BestTarget;
import pl.rendator.rfcore.parse.check.Composite;
import pl.rendator.rfcore.parse.check.Download;
import pl.rendator.rfcore.parse.check.Latency;
import pl.rendator.rfcore.parse.check.Streaming;
import pl.rendator.rfcore.parse.check.Upload;
import pl.rendator.rfcore.parse.check.Youtube;
import pl.rendator.rfcore.task.BackgroundTask;

/**
 * Background task that runs exportAll on each tick. The data passed to getTimeout, getTaskProgress
 * and executeCheck must be an ExportState, or the cast throws.
 */
public class InstallationExporter extends BackgroundTask {

    private int exportedCount;

    /**
     * Holders are visited and logged in this order. A type with no holder in the session's store
     * is skipped, not treated as an error.
     */
    private static final Class<?>[] exportedTypes = new Class<?>[]{
        Measurement.class,
        BestTarget.class,
        Composite.class,
        Latency.class,
        Download.class,
        Upload.class,
        Report.class,
        Youtube.class,
        Streaming.class,
        AppUsage.class
    };

    /**
     * Per-session export state. The flag is set true when a run starts and false once the holder
     * loop completes.
     */
    public static class ExportState {
        private SessionState owner;

        private boolean exporting;

        public ExportState(SessionState owner){
            this.owner = owner;
            this.exporting = false;
        }

        public boolean isExporting(){
            return exporting;
        }
    }

    // Resaves devices; the core is notified unless the result is -1.
    private int resaveDevices(int resaveVersion){
        int resaved = ParseHelper.updatePinnedDevices(resaveVersion);

        if (resaved != -1)
        {
            RfCore.getInstance().saveDeviceResave();
        }

        return resaved;
    }

    public InstallationExporter() {
    }

    @Override
    protected int getTimeout(Object data) {
        ExportState exportState = (ExportState) data;
        return getTimeoutMs(exportState);
    }

    /**
     * Returns at once when n() is false. Both catches only log, so a failure here never stops
     * exportAll from going on to devices and holders.
     */
    public void exportInstallation(){
        Installation installation = (Installation)ParseInstallation.getCurrentInstallation();

        if (!installation.n())
            return;

        try {
            installation.save();
            Device device = installation.getDevice();
            if (device != null) {
                ParseHelper.pinObject((ParseRecordBase) device);
            }
        } catch (ParseException ex){
            Log.d(TAG, "Exporting installation failed.");
        } catch (NullPointerException ex){
            Log.d(TAG, "Unexpected error during installation export");
        }
    }

    protected void exportAll(ExportState exportState) {
        // Set before any work, so isExporting reads true for the whole run.
        exportState.exporting = true;
        Log.d(TAG, "Exporting installation");
        exportedCount = 0;
        exportInstallation();

        RfCore core = RfCore.getInstance();

        // Devices are re-saved only when the core asks. Its resave interval is passed on as the
        // resave version.
        if (core.shouldResave())
        {
            Log.d(TAG, "Exporting devices");
            int resavedCount = resaveDevices(core.getDeviceResaveInterval());
            Log.d(TAG, "Exported: " + resavedCount);
        }

        // The owner must be non-null. The store returns null for types never put, which the loop
        // below skips.
        ComponentStore store = exportState.owner.getComponents();
        for(Class<?> type: exportedTypes) {
            ValueHolder<?> holder = store.get(type);
            if (holder == null)
                continue;

            Log.d(TAG, "Exporting " + type.getSimpleName());
            int count = holder.getCount();
            Log.d(TAG, "Exported: " + count);
            // -1 means the store was not available, so nothing was exported.
            exportedCount += Math.max(count, 0);
        }

        exportState.exporting = false;

    }

    @Override
    protected int getTaskProgress(Object data) {
        return readExportedCount((ExportState) data);
    }
    /**
     * Returns the field zeroed at the start of each exportAll. The state argument is not
     * consulted.
     */
    protected int readExportedCount(ExportState exportState) {
        return exportedCount;
    }

    /**
     * 1800 * 1000 = 1,800,000, the same for every state.
     */
    protected int getTimeoutMs(ExportState exportState) {
        return 1800 * 1000;
    }

    @Override
    protected void executeCheck(Object data) {
        exportAll((ExportState) data);
    }
}
