package com.jalnerex.mixplayer;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int backgroundContainer = 0x7f020000;
        public static final int backgroundViewA = 0x7f020001;
        public static final int backgroundViewB = 0x7f020002;
        public static final int visualizerView = 0x7f020004;
        public static final int nowPlayingTextView = 0x7f020003;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int ouya_icon = 0x7f010000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f050000;

        private xml() {
        }
    }
}
