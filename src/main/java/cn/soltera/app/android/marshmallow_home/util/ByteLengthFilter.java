/*
 * Limits text input to a byte budget. Each proposed edit is tried on a copy of the current text,
 * and the inserted text is trimmed from its end, one char at a time, until the encoded result
 * fits.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class ByteLengthFilter implements InputFilter {
    public final int maxBytes;

    public ByteLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean keep;
        do {
            // 模拟insert后文本
            SpannableStringBuilder builder = new SpannableStringBuilder(dest);
            builder.replace(dstart, dend, source.subSequence(start, end));
            // 计算总字节数
            keep = builder.toString().getBytes().length <= maxBytes;
            if (!keep) {
                end--;
                source = source.subSequence(start, end);
            }
        } while (!keep);
        return source;
    }
}
