package com.ixderex.music;

/**
 * Ids the SDK uses without resources of its own.
 */
public final class Re {

    public static final class id {

        /**
         * Key of the view tag that ties an ImageView to the picture requested for it. View.setTag
         * takes only ids in the application range.
         */
        public static final int img_tag = 0x7f0a0001;
    }
}
