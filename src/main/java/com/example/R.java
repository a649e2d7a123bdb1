package com.example;

/**
 * A small {@code R}-style namespace containing build-time resource identifiers.
 */
public final class R {
    /**
     * Prevents instantiation of the symbolic resource namespace.
     */
    private R() {
    }

    /**
     * Container for string-related resource identifiers.
     */
    public static final class string {

        /**
         * Symbolic resource identifier for the application name.
         */
        public static int app_name = 2131361793;

        /**
         * Prevents instantiation of the string identifier namespace.
         */
        private string() {
        }
    }

    /**
     * Container for style-related resource identifiers.
     */
    public static final class style {

        /**
         * Symbolic resource identifier for the application theme.
         */
        public static int Theme_MyApplication = 2131427338;

        /**
         * Prevents instantiation of the style identifier namespace.
         */
        private style() {
        }
    }

    /**
     * Container for drawable-related resource identifiers.
     */
    public static final class drawable {

        /**
         * Symbolic resource identifier for the launcher icon background drawable.
         */
        public static int ic_launcher_background = 2131034119;

        /**
         * Symbolic resource identifier for the launcher icon foreground drawable.
         */
        public static int ic_launcher_foreground = 2131034120;

        /**
         * Prevents instantiation of the drawable identifier namespace.
         */
        private drawable() {
        }
    }

    /**
     * Container for mipmap-related resource identifiers.
     */
    public static final class mipmap {

        /**
         * Symbolic resource identifier for the standard application launcher icon.
         */
        public static int ic_launcher = 2131296256;

        /**
         * Symbolic resource identifier for the launcher icon foreground mipmap.
         */
        public static int ic_launcher_foreground = 2131296257;

        /**
         * Symbolic resource identifier for the round variant of the application launcher icon.
         */
        public static int ic_launcher_round = 2131296258;

        /**
         * Prevents instantiation of the mipmap identifier namespace.
         */
        private mipmap() {
        }
    }

    /**
     * Container for XML-related resource identifiers.
     */
    public static final class xml {

        /**
         * Symbolic resource identifier for the backup rules.
         */
        public static int backup_rules = 2131558400;

        /**
         * Symbolic resource identifier for the data extraction rules.
         */
        public static int data_extraction_rules = 2131558401;

        /**
         * Prevents instantiation of the XML identifier namespace.
         */
        private xml() {
        }
    }

    /**
     * Container for color-related resource identifiers.
     */
    public static final class color {

        /**
         * Symbolic resource identifier for the {@code purple_200} resource.
         */
        public static int purple_200 = 2130903048;

        /**
         * Symbolic resource identifier for the {@code purple_500} resource.
         */
        public static int purple_500 = 2130903049;

        /**
         * Symbolic resource identifier for the {@code purple_700} resource.
         */
        public static int purple_700 = 2130903050;

        /**
         * Symbolic resource identifier for the {@code teal_200} resource.
         */
        public static int teal_200 = 2130903051;

        /**
         * Symbolic resource identifier for the {@code teal_700} resource.
         */
        public static int teal_700 = 2130903052;

        /**
         * Symbolic resource identifier for the {@code white} resource.
         */
        public static int white = 2130903055;

        public static int black = 2130903042;

        public static int ic_launcher_bg = 2130903045;

        /**
         * Prevents instantiation of the color identifier namespace.
         */
        private color() {
        }
    }
}
