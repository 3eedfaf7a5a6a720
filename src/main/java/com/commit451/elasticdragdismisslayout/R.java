package com.commit451.elasticdragdismisslayout;

public final class R {
    public static final class attr {
        /**
         * @attr name com.commit451.elasticdragdismisslayout:dragDismissDistance
         */
        public static final int dragDismissDistance = 0x7f0100e1;
        /**
         * @attr name com.commit451.elasticdragdismisslayout:dragDismissFraction
         */
        public static final int dragDismissFraction = 0x7f0100e2;
        /**
         * @attr name com.commit451.elasticdragdismisslayout:dragDismissScale
         */
        public static final int dragDismissScale = 0x7f0100e3;
        /**
         * @attr name com.commit451.elasticdragdismisslayout:dragElasticity
         */
        public static final int dragElasticity = 0x7f0100e4;
        /**
         * @attr name com.commit451.elasticdragdismisslayout:ignoreNestedScrollWarnings
         */
        public static final int ignoreNestedScrollWarnings = 0x7f0100e5;
    }
    public static final class styleable {
        public static final int[] ElasticDragDismissFrameLayout = {
            0x7f0100e1, 0x7f0100e2, 0x7f0100e3,
            0x7f0100e4, 0x7f0100e5
        };
        public static final int ElasticDragDismissFrameLayout_dragDismissDistance = 0;
        public static final int ElasticDragDismissFrameLayout_dragDismissFraction = 1;
        public static final int ElasticDragDismissFrameLayout_dragDismissScale = 2;
        public static final int ElasticDragDismissFrameLayout_dragElasticity = 3;
        public static final int ElasticDragDismissFrameLayout_ignoreNestedScrollWarnings = 4;
    }
}
