package net.evravan.live_reporter_plus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Port fields: lets digits through and drops the rest.
 */
public class NumberFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String kept = source.subSequence(start, end).toString().replaceAll("[^0-9]", "");
        return (kept.length() == end - start) ? null : kept;
    }
}
