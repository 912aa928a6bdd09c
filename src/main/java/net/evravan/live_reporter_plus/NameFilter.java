package net.evravan.live_reporter_plus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Push application name, which becomes the RTSP path: lets URL path characters through
 * (letters, digits, "-._~/") and drops the rest.
 */
public class NameFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String kept = source.subSequence(start, end).toString().replaceAll("[^A-Za-z0-9._~/-]", "");
        return (kept.length() == end - start) ? null : kept;
    }
}
