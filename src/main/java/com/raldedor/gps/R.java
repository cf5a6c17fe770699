package com.raldedor.gps;

public final class R {

    private R() { } 

    public static final class drawable {
        public static int ecosustental_background = 0x7f040003;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ecosustental = 0x7f080000;
        public static int ecosustental_foreground = 0x7f080001;
        public static int ecosustental_round = 0x7f080002;

        private mipmap() { }
    }

    public static final class style {
        public static int Theme_RaldedorGPS = 0x7f0a000a;

        private style() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() { }
    }

}
