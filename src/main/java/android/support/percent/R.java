package android.support.percent;

public final class R
{

    public static final class styleable
    {

        public static final int PercentLayout_Layout[] = {
            2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012
        };
        public static final int PercentLayout_Layout_layout_aspectRatio = 9;
        public static final int PercentLayout_Layout_layout_heightPercent = 1;
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 6;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 8;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 3;
        public static final int PercentLayout_Layout_layout_marginPercent = 2;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 5;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 4;
        public static final int PercentLayout_Layout_layout_widthPercent = 0;

        public styleable()
        {
        }
    }

    public static final class attr
    {

        public static final int layout_aspectRatio = 0x7f01002c;
        public static final int layout_heightPercent = 0x7f010024;
        public static final int layout_marginBottomPercent = 0x7f010029;
        public static final int layout_marginEndPercent = 0x7f01002b;
        public static final int layout_marginLeftPercent = 0x7f010026;
        public static final int layout_marginPercent = 0x7f010025;
        public static final int layout_marginRightPercent = 0x7f010028;
        public static final int layout_marginStartPercent = 0x7f01002a;
        public static final int layout_marginTopPercent = 0x7f010027;
        public static final int layout_widthPercent = 0x7f010023;

        public attr()
        {
        }
    }


    public R()
    {
    }
}
