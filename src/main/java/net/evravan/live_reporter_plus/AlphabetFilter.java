package net.evravan.live_reporter_plus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Push address, user name and password fields: lets printable ASCII without spaces through
 * (host names, IPv4 addresses, ASCII credentials) and drops the rest.
 */
public class AlphabetFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String kept = source.subSequence(start, end).toString().replaceAll("[^!-~]", "");
        return (kept.length() == end - start) ? null : kept;
    }
}
