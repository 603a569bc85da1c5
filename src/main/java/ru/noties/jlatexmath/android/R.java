package ru.noties.jlatexmath.android;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int jlmv_alignHorizontal = 0x7f010028,
                jlmv_alignVertical = 0x7f010029,
                jlmv_background = 0x7f01002a,
                jlmv_latex = 0x7f01002b,
                jlmv_textColor = 0x7f01002c,
                jlmv_textSize = 0x7f01002d;
    }

    public static final class id {

        private id() {
        }

        public static int center = 0x7f050034, end = 0x7f050044,
                start = 0x7f050069;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int JLatexMathView_jlmv_alignHorizontal = 0,
                JLatexMathView_jlmv_alignVertical = 1,
                JLatexMathView_jlmv_background = 2,
                JLatexMathView_jlmv_latex = 3,
                JLatexMathView_jlmv_textColor = 4,
                JLatexMathView_jlmv_textSize = 5;
        public static int[] JLatexMathView =
                {0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d};
    }
}
