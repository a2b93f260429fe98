// Stand-in for the Places SDK's AutocompletePrediction (texts are unstyled).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String primary;
    private final String secondary;

    public AutocompletePrediction(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * The style is ignored; the real prediction applies it to matched text.
     */
    public SpannableString getFullText(CharacterStyle style) {
        return new SpannableString(primary + ", " + secondary);
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        return new SpannableString(primary);
    }

    public SpannableString getSecondaryText(CharacterStyle style) {
        return new SpannableString(secondary);
    }
}
