/*
 * Represents a signal measurement stored as a Parse object of class "Measurment", whose payload
 * stays in a local file until upload. UploadTask receives its MeasurementStore through
 * onStoreReady. getCount then walks every pinned id under that class name. For each dirty
 * measurement it uploads the file as a ParseFile named signal.zip through exportToParse and saves
 * the object, and only then unpins it and deletes the local file.
 */
package pl.rendator.rfcore.parse;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import pl.rendator.SdkLog;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.database.MeasurementCallback;
import pl.rendator.rfcore.database.MeasurementStore;
import pl.rendator.rfcore.database.ParseExporter;
import pl.rendator.rfcore.holder.ValueHolder;

@ParseClassName("Measurment")
public class Measurement extends BaseParseReport {
    public static final String TAG = Measurement.class.getSimpleName();
    /**
     * The data field receives the uploaded ParseFile from setData; dataFilePath keeps the local
     * file until a successful upload clears it.
     */
    private ParseField.ParseAclField data = new ParseField.ParseAclField(this, "data");
    private ParseField.IntegerField dataVersion = new ParseField.IntegerField(this, "dataVersion");
    private ParseField.FileField dataFilePath = new ParseField.FileField(this, "dataFilePath");
    private ParseField.IntegerField count = new ParseField.IntegerField(this, "count");
    private ParseField.DateField preparedAt = new ParseField.DateField(this, "preparedAt");
    private ParseField.BooleanField orphaned = new ParseField.BooleanField(this, "orphaned");

    public static ValueHolder<Measurement> createExporter() {
        return new UploadTask();
    }

    /**
     * Returns without setting data when no path is set or the file is missing or empty, and
     * getCount then saves the object without a file. A ParseException from saving the file
     * propagates and leaves data unset.
     */
    public static void exportToParse(Measurement measurement) throws ParseException {
        File file = measurement.getDataFilePath();
        if (file == null) {
            return;
        }
        Log.d(TAG, "Exporting file " + file.getAbsolutePath());
        byte[] bytes = readFileBytes(file);
        if (bytes == null) {
            Log.d(TAG, "File is empty!");
            return;
        }
        ParseFile parseByteFile = new ParseFile("signal.zip", bytes);
        ParseHelper.saveFile(parseByteFile);
        measurement.setData(parseByteFile);
        Log.d(TAG, "File saved to Parse " + parseByteFile.getUrl());
    }

    /**
     * Returns null for a missing, zero-length or unreadable file, so callers handle all three the
     * same way; the buffer is sized from file.length().
     */
    private static byte[] readFileBytes(File file) {
        if (!file.exists()) {
            return null;
        }
        int bytesCount = (int) file.length();
        if (bytesCount == 0) {
            return null;
        }
        InputStream input = null;
        byte[] bytes = new byte[bytesCount];
        try {
            input = new BufferedInputStream(new FileInputStream(file));
            input.read(bytes, 0, bytes.length);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bytes;
        } catch (FileNotFoundException e2) {
            SdkLog.logWarning(TAG, "File not found: ", e2);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        } catch (IOException e3) {
            SdkLog.logWarning(TAG, "IO error: ", e3);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        } catch (Throwable th) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
    }

    public void setData(ParseFile data) {
        this.data.setValue(data);
    }

    public void setDataFilePath(File filePath) {
        this.dataFilePath.setValue(filePath);
    }

    public File getDataFilePath() {
        return (File) this.dataFilePath.getValue();
    }

    public void setCount(Integer count) {
        this.count.setValue(count);
    }

    /**
     * Also copies the date's epoch milliseconds into the created time, so a Date of 1000 ms sets a
     * created time of 1000; a null date leaves the created time unchanged.
     */
    public void setPreparedAt(Date date) {
        this.preparedAt.setValue(date);
        if (date != null) {
            setCreatedTime(Long.valueOf(date.getTime()));
        }
    }

    public void setDataVersion(Integer version) {
        this.dataVersion.setValue(version);
    }

    /**
     * onStoreReady must deliver a store before getCount can upload anything.
     */
    public static class UploadTask extends ParseExporter<Measurement> implements MeasurementCallback {
        private MeasurementStore store;

        public UploadTask() {
            // The class name passed here matches the @ParseClassName value and the key given to
            // findIdsForKey.
            super(Measurement.class, "Measurment");
        }

        private static boolean hasStore(MeasurementStore store) {
            return store != null;
        }

        /**
         * A null store sets the task state to -1, and getCount then returns -1 without touching
         * any record.
         */
        @Override
        public void onStoreReady(MeasurementStore store) {
            this.store = store;
            if (this.store == null) {
                setState(-1);
            }
        }

        /**
         * Returns how many measurements this pass uploaded, or -1 when there is no store, the id
         * list is null, or a NullPointerException escapes. Example: with ids 1, 2 and 3, where 1
         * is dirty and saves, 2 is clean and stays pinned, and 3 fails to save, the result is 1
         * and 3 stays pinned for a later pass.
         */
        @Override
        public int getCount() {
            try {
                int savedCount = 0;
                MeasurementStore store = this.store;
                if (!hasStore(store)) {
                    return -1;
                }
                List<Long> keys = store.findIdsForKey("Measurment");
                if (keys == null) {
                    return -1;
                }
                // Null ids and entries that don't load as a Measurement are logged and skipped,
                // and the loop continues with the next id.
                for (Long key : keys) {
                    if (key == null) {
                        SdkLog.logWarning(TAG, "Corrupted pinned object Measurement with null pinId");
                    } else if (!hasStore(store)) {
                        return -1;
                    } else {
                        Measurement measurement = ParseHelper.castOrNull(store.findById(key.longValue()), Measurement.class);
                        if (measurement == null) {
                            SdkLog.logWarning(TAG, "Corrupted pinned object Measurement at pinId " + key);
                        } else if (measurement.isDirty()) {
                            try {
                                Measurement.exportToParse(measurement);
                                ParseHelper.saveObject(measurement);
                            } catch (ParseException e) {
                                SdkLog.logError(TAG, "Save Measurement failed (" + e.getCode() + ")", e);
                                // Stop at the first failed upload; the remaining objects stay pinned
                                break;
                            } catch (Exception e) {
                                SdkLog.logError(TAG, "Save Measurement failed with unexpected exception", e);
                                break;
                            }
                            // Unpinning and file deletion happen only after both the file upload
                            // and the object save succeed, so a failure leaves the record and its
                            // file in place.
                            ParseHelper.unpinObject(measurement);
                            File path = measurement.getDataFilePath();
                            if (path != null && path.exists()) {
                                path.delete();
                            }
                            measurement.setDataFilePath(null);
                            savedCount++;
                        }
                    }
                }
                // update() also runs when the loop stopped early on a failed save.
                update();
                return savedCount;
            } catch (NullPointerException ex) {
                SdkLog.logError(TAG, "Error exporting:", ex);
                return -1;
            }
        }
    }
}
