/*
 * Video resolutions ranked from 0 to 6, each with the label that toString returns and fromLabel
 * matches.
 */
package pl.rendator.rfcore.parse.check;

public enum  VideoQuality {
        UNKNOWN(0, ""),
        P144(1, "144p"),
        P240(2 , "240p"),
        P360(3, "360p"),
        P480(4, "480p"),
        P720(5, "720p"),
        P1080(6, "1080p");

        private String label;
        private int rank;

        VideoQuality(int r, String l) {
            this.rank = r;
            this.label = l;
        }

        public static VideoQuality fromLabel(String l) {
            if (l == null) return UNKNOWN;
            // Trims and lowercases first, so " 720P " maps to P720; a null label, or one that
            // matches no label, gives UNKNOWN.
            l = l.trim().toLowerCase();
            for (VideoQuality q : values()) {
                if (q.label.equals(l)) {
                    return q;
                }
            }
            return UNKNOWN;
        }

        public int getRank() {
            return rank;
        }

        @Override
        public String toString() {
            return label;
        }


    }
