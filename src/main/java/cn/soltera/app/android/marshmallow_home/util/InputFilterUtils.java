package cn.soltera.app.android.marshmallow_home.util;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

public class InputFilterUtils {
    /**
     * Limits the text's encoded byte length rather than its character count.
     */
    public static class ByteFilter implements InputFilter {
        private final int mMax;

        public ByteFilter(int max) {
            mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Boolean exceedMaxLength;
            do {
                // 将输入框中的内容和输入法的内容替换，得到输入框中即将显示的内容
                CharSequence resultCs = new SpannableStringBuilder(dest)
                        .replace(dstart, dend, source.subSequence(start, end));
                String resultStr = resultCs.toString();
                // getBytes uses the platform default charset, which is UTF-8 on Android. For
                // example, with a limit of 6 and "ab" already present, typing "你好" gives 8 bytes;
                // trimming to "你" gives 5 bytes, which is accepted.
                byte[] resultBytes = resultStr.getBytes();
                exceedMaxLength = resultBytes.length > mMax;
                if (exceedMaxLength) { // 超出字节上限时，逐个去掉末尾字符后再判断
                    // If nothing is left to trim, the input is rejected entirely.
                    if (end <= start) {
                        return "";
                    }
                    end--; // 下次循环判断时候的截取范围；
                    source = source.subSequence(start, end); // 输入的截取后的内容
                    end -= start;
                    start = 0;
                }
            } while (exceedMaxLength);
            return source;
        }
    }

    public static class PinyinFilter implements InputFilter{

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 输入法正在组合的拼音带下划线，此时不接受输入
            SpannableString spanString = new SpannableString(source);
            int len = spanString.length();
            Object[] spans = spanString.getSpans(0, len, Object.class);
            if (spans != null) {
                for (Object span : spans) {
                    if (span instanceof UnderlineSpan) {
                        return "";
                    }
                }
            }
            // Returning null accepts the source unchanged, while returning "" drops it.
            return null;
        }
    }
}
