/*
 * Exports the measurement table to a gzip-compressed CSV file, records the result on a
 * Measurement, then prunes exported rows. executeCheck casts the task to ExportRequest and runs
 * export, whose outcome is stored in the request's sent flag; the request also gathers the row
 * count and output file as export proceeds. On a write failure nothing is saved or deleted; if
 * saving the Measurement fails, the written file is removed and the rows stay.
 */
package pl.rendator.rfcore.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.parse.Measurement;
import pl.rendator.rfcore.task.BackgroundTask;
import pl.rendator.rfcore.holder.ValueHolder;

public class ExportJob extends BackgroundTask {

    /**
     * Per-export state: the inputs plus the output file, row count and sent flag that export fills
     * in.
     */
    public static class ExportRequest {
        private Measurement measurement;
        private RfCore.SessionState context;
        private File file;
        private File zipFile;
        private int rowCount;
        private boolean sent;

        /**
         * file is used as the directory in which the temporary output file is created.
         */
        public ExportRequest(Measurement measurement, RfCore.SessionState context, File file) {
            this.measurement = measurement;
            this.context = context;
            this.file = file;

            this.rowCount = 0;
            this.zipFile = null;
            this.sent = false;
        }

        public Measurement getMeasurement() {
            return measurement;
        }

        public void setZipFile(File zipFile) {
            this.zipFile = zipFile;
        }

        public void setSent(boolean sent) {
            this.sent = sent;
        }

        public RfCore.SessionState getContext() {
            return context;
        }

        public File getFile() {
            return file;
        }

        public File getZipFile() {
            return zipFile;
        }

        public boolean isSent() {
            return sent;
        }

        public int getRowCount() {
            return rowCount;
        }

        public void incrementRowCount() {
            rowCount += 1;
        }
    }

    private void onExportComplete(File path, RfCore.SessionState context) {
    }

    /**
     * Returns true only after the file is written, the Measurement saved and old rows deleted.
     * lastId tracks the highest id read and stays -1 for an empty table.
     */
    private Boolean export(ExportRequest request) {
        long lastId = -1;
        FileOutputStream fileOut = null;
        Cursor c = null;

        try {
            // createTempFile adds a generated part between "measurement" and ".zip", so repeated
            // exports do not overwrite each other; the file goes on the request before writing so
            // the later steps can find it.
            File zipTempFile = File.createTempFile("measurement", ".zip", request.getFile());
            request.setZipFile(zipTempFile);

            fileOut = new FileOutputStream(zipTempFile);
            GZIPOutputStream zipOut = new GZIPOutputStream(new BufferedOutputStream(fileOut));
            CSVWriter writer = new CSVWriter(new OutputStreamWriter(zipOut));

            // Header row first, then one CSV row per database row.
            writer.writeNext(MeasurementTable.PROJECTION);

            SQLiteDatabase database = request.getContext().getDataStore().getDatabase();
            c = database.rawQuery("select * from measurment", null);

            if (c != null) {
                while (c.moveToNext()) {
                    writer.writeNext(MeasurementTable.readColumns(c));
                    long id = MeasurementTable.readId(c);
                    // Keeps the maximum id, not the last one read, so the result does not depend
                    // on the row order of the unordered select.
                    if (id > lastId) {
                        lastId = id;
                    }

                    request.incrementRowCount();
                }

                c.close();
            }

            // Closing the writer closes the gzip stream, which writes its trailer; without it the
            // file would be an incomplete gzip stream.
            writer.flush();
            writer.close();
        } catch (Exception e) {
            SdkLog.logError(TAG, "Error exporting: ", e);
            // Closing the file's own stream releases it, whichever writer around it failed.
            if (c != null) c.close();
            try {
                if (fileOut != null) fileOut.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        Measurement measurement = request.getMeasurement();
        File exportFile = request.getZipFile();

        measurement.setDataFilePath(exportFile);
        // The database version, so the exported rows are tagged with the
        // schema they were read under.
        measurement.setDataVersion(StoreHelper.DATABASE_VERSION);
        measurement.setCount(request.getRowCount());

        try {
            measurement.save(request.getContext().getComponents());
        } catch (ValueHolder.HolderException e) {
            // A file with no saved Measurement is removed so it is not left behind.
            if (exportFile != null && exportFile.exists()) {
                exportFile.delete();
            }
            return false;
        }

        SQLiteDatabase database = request.getContext().getDataStore().getDatabase();
        // Deletes rows with an id strictly below the highest exported id, so the row holding
        // lastId stays in the table; with an empty table lastId is -1 and nothing is deleted.
        int count = database.delete("measurment", MeasurementTable.ID.getName() + " < " + lastId, null);
        Log.i(TAG, "Deleted " + count + " rows");

        onExportComplete(request.getFile(), request.getContext());
        return true;
    }

    @Override
    protected int getTimeout(Object task) {
        return getTimeoutMs((ExportRequest) task);
    }

    /**
     * Stores the outcome on the request, so a caller reads isSent() to learn whether the export
     * succeeded.
     */
    protected void runExport(ExportRequest task) {
        boolean done = export(task).booleanValue();
        task.setSent(done);
    }

    @Override
    protected int getTaskProgress(Object task) {
        return getExportProgress((ExportRequest) task);
    }

    /**
     * Reports 0 unless a subclass overrides it.
     */
    protected int getExportProgress(ExportRequest task) {
        return 0;
    }

    /**
     * Each task gets 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
     */
    protected int getTimeoutMs(ExportRequest task) {
        return 30 * 60 * 1000;
    }

    @Override
    protected void executeCheck(Object task) {
        runExport((ExportRequest) task);
    }
}
