/*
 * Mutable label options holding a magnification ratio, which defaults to 2.0, and a focus mode,
 * which defaults to Magnification. setImageCorrectionRatio writes the magnificationRatio field,
 * and setters return this so calls can chain.
 */
package com.kt.maps.util;

public class GMapLabelOption {
    private float magnificationRatio = 2.0f;
    private FocusMode mode = FocusMode.Magnification;

    public GMapLabelOption setImageCorrectionRatio(float imageCorrectionRatio) {
        this.magnificationRatio = imageCorrectionRatio;
        return this;
    }

    public float getImageCorrectionRatio() {
        return this.magnificationRatio;
    }

    public GMapLabelOption setMode(FocusMode mode) {
        this.mode = mode;
        return this;
    }

    public FocusMode getMode() {
        return this.mode;
    }

    /**
     * Each mode carries an int code: 0 for None, 1 for Magnification.
     */
    public enum FocusMode {
        None(0),
        Magnification(1);

        private int value;

        FocusMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
