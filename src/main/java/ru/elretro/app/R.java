package ru.elretro.app;

/** Ресурсы. */
public final class R {
    private R() {}

    /** Строки. */
    public static final class string {
        private string() {}
        public static int widget_name = 0x7f09000c;
        public static int sc_tasks = 0x7f09000a;
        public static int sc_objects = 0x7f090009;
        public static int sc_messenger = 0x7f090008;
    }

    /** Стили. */
    public static final class style {
        private style() {}
        public static int Impulse = 0x7f0a0000;
        public static int WidgetLine = 0x7f0a0008;
    }

    /** Иконки. */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    /** Идентификаторы. */
    public static final class id {
        private id() {}
        public static int root = 0x7f05003a;
        public static int head = 0x7f05002c;
        public static int t0 = 0x7f05003b;
        public static int t1 = 0x7f05003c;
        public static int t2 = 0x7f05003d;
        public static int t3 = 0x7f05003e;
        public static int t4 = 0x7f05003f;
    }

    /** XML-ресурсы. */
    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f0c0001;
        public static int file_paths = 0x7f0c0000;
        public static int tasks_widget = 0x7f0c0002;
    }

    /** Графика. */
    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 0x7f040006;
        public static int widget_bg = 0x7f040014;
    }

    /** Макеты. */
    public static final class layout {
        private layout() {}
        public static int tasks_widget = 0x7f070009;
    }
}
