package androidx.wear.watchface.complications;

public final class R {
    public static final class attr {
        public static int bottom = 2130903100;
        public static int center_x = 2130903115;
        public static int center_y = 2130903116;
        public static int complicationType = 2130903138;
        public static int left = 2130903241;
        public static int marginBottom = 2130903260;
        public static int marginLeft = 2130903261;
        public static int marginRight = 2130903262;
        public static int marginTop = 2130903263;
        public static int right = 2130903312;
        public static int size_x = 2130903332;
        public static int size_y = 2130903333;
        public static int top = 2130903398;

        private attr() {}
    }

    public static final class styleable {
        public static int ComplicationSlotBounds_bottom = 0;
        public static int ComplicationSlotBounds_center_x = 1;
        public static int ComplicationSlotBounds_center_y = 2;
        public static int ComplicationSlotBounds_complicationType = 3;
        public static int ComplicationSlotBounds_left = 4;
        public static int ComplicationSlotBounds_marginBottom = 5;
        public static int ComplicationSlotBounds_marginLeft = 6;
        public static int ComplicationSlotBounds_marginRight = 7;
        public static int ComplicationSlotBounds_marginTop = 8;
        public static int ComplicationSlotBounds_right = 9;
        public static int ComplicationSlotBounds_size_x = 10;
        public static int ComplicationSlotBounds_size_y = 11;
        public static int ComplicationSlotBounds_top = 12;

        public static int[] ComplicationSlotBounds = {
                attr.bottom,
                attr.center_x,
                attr.center_y,
                attr.complicationType,
                attr.left,
                attr.marginBottom,
                attr.marginLeft,
                attr.marginRight,
                attr.marginTop,
                attr.right,
                attr.size_x,
                attr.size_y,
                attr.top
        };

        private styleable() {}
    }

    private R() {}
}
