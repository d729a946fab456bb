/*
 * Holds shared text formatters for snapshot data. DateFormatter turns epoch milliseconds or Date
 * values into text through a DateFormat that each subclass supplies, and returns an empty string
 * for null input instead of throwing. The two ready instances differ only in style: short date
 * plus medium time, or short date alone, both in the default locale.
 */
package pl.rendator.rfcore.snapshot;

import java.text.DateFormat;
import java.util.Date;

import pl.rendator.rfcore.convert.Converter;

public class Formatters {
    public static final Converter<Snapshot, String> cdmaTextConverter = new Converter<Snapshot, String>() {

    };

    public static final Converter<Snapshot, String> evdoTextConverter = new Converter<Snapshot, String>() {

    };

    public static final Converter<Snapshot, String> gsmTextConverter = new Converter<Snapshot, String>() {


    };

    public static final Converter<Snapshot, String> lteTextConverter = new Converter<Snapshot, String>() {

    };
    public static final Converter<Snapshot, String> cellTextConverter = new Converter<Snapshot, String>() {

    };

    public static final DateFormatter dateTimeFormatter = new DateFormatter() {
        // Built once when the instance is created and reused on every call, so the default locale
        // at that moment is the one used.
        private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        @Override
        protected DateFormat dateFormat() {
            return format;
        }
    };

    public static final DateFormatter dateFormatter = new DateFormatter() {
        private final DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

        @Override
        protected DateFormat dateFormat() {
            return format;
        }
    };

    public static abstract class DateFormatter implements Converter<Date, String> {
        /**
         * Null gives an empty string; otherwise the millis are wrapped in a Date and passed to
         * formatDate, so both entry points follow the same null rule.
         */
        public String formatMillis(Long millis) {
            if (millis == null) {
                return "";
            }
            return formatDate(new Date(millis));
        }

        public String formatDate(Date dt) {
            if (dt == null) {
                return "";
            }
            return dateFormat().format(dt);
        }

        /**
         * Each subclass returns the DateFormat it wants used; formatDate calls this on every
         * non-null date.
         */
        protected abstract DateFormat dateFormat();
    }
}
