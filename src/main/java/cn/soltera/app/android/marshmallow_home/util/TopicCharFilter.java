/*
 * An input filter that rejects an edit by returning an empty replacement whenever the incoming
 * text has an underline span anywhere in the whole source, not just start to end. Otherwise it
 * returns null, which keeps the edit unchanged.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

public class TopicCharFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        SpannableString ss = new SpannableString(source);
        Object[] spans = ss.getSpans(0, ss.length(), Object.class);
        if (spans != null) {
            for (Object span : spans) {
                if (span instanceof UnderlineSpan) return "";
            }
        }
        return null;
    }
}
