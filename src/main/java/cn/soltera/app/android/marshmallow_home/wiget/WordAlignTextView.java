/*
 * Text view that paints its characters in a fixed grid instead of the normal text layout: chars
 * are drawn one by one, charsPerLine per row, each charWidth apart from startX, with rows stepping
 * down by lineAdvance. setMaxLines is redirected to a local limit that caps how many rows onDraw
 * paints.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 文字对齐
 */
public class WordAlignTextView extends AppCompatTextView {
    private char[] chars;
    private int lineCount;
    private int charsPerLine; // 每一行的字数
    private float charWidth; // 每个字符的宽度
    private float lineAdvance; // 每一行在垂直方向上前进的高度
    private float lineSpacingExtra; // 两行之间额外的高度
    private int baseY; // 基线的位置

    private int bottomY; // 底部的位置
    private int startX; // 文字开始的位置
    /**
     * 0 means no limit.
     */
    private int maxLinesLimit = 0; // 限制的最大的行数

    @Override
    protected void onDraw(Canvas canvas) {
        bottomY = getBottom();
        int tempLines = this.lineCount;
        int tempLine;
        // Rows drawn are lineCount, capped by maxLinesLimit when that is non-zero; e.g. 5 lines
        // with a limit of 3 draws 3.
        if (this.maxLinesLimit == 0 || tempLines <= this.maxLinesLimit) {
            tempLine = tempLines;
        } else {
            tempLine = this.maxLinesLimit;
        }

        for (int i = 0; i < tempLine; i++) {
            // Each row is wrapped separately so a failure on one row is logged and the remaining
            // rows still draw.
            try {
                int textLen = this.chars.length;
                int x = this.startX;

                // Row i covers chars from i*charsPerLine up to the next row start or the end of
                // text; with 10 chars and 4 per row the rows are 0-3, 4-7 and 8-9.
                int loc = i * 1 * this.charsPerLine;

                int lineLen = loc + this.charsPerLine;
                if (lineLen > textLen) {
                    // baseY advances before drawing in both branches, so the first row sits one
                    // lineAdvance below its starting value.
                    this.baseY = (int) (this.baseY + this.lineAdvance);
                } else {
                    this.baseY = (int) (this.baseY + this.lineAdvance);
                    textLen = lineLen;
                }
                for (int j = loc; j < textLen; j++) {
                    String s = String.valueOf(this.chars[j]);
                    canvas.drawText(s, x, this.baseY, getPaint());
                    x = (int) (x + this.charWidth);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    public void setLineSpacingExtra(int lineSpacingExtra) {
        this.lineSpacingExtra = lineSpacingExtra;
    }

    @Override
    public void setMaxLines(int mMaxlines) {
        // Only stored for onDraw; super is not called, so the base TextView's own line limit is
        // left unchanged.
        this.maxLinesLimit = mMaxlines;
    }

    protected WordAlignTextView(Context context) {
        super(context);
    }
}
