/*
 * Draws a scene task as a horizontal timeline: a stroked border sized to the task's length
 * remaining after startTime, with filled bars inside it. Bars are grouped into columns by
 * takeSegments; the segments in a group are stacked vertically, and each column starts after the
 * widest bar of the previous one. Lengths become pixels by integer division by 100 times
 * pixelsPerHundred. Styled XML attributes override the default spacing, colours and text size.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.ui.SceneActivity;

import java.util.List;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 场景任务视图
 * 功能：显示场景任务的视觉表示
 */
public class SceneTaskView extends View {
	public Paint paint;
	public TextPaint textPaint;
	/**
	 * Gap in pixels between the border and the bars, applied on every side.
	 */
	public int barSpacing = 3;
	public int borderColor = 0xff000000;
	public int textSize = 36;
	public int textColor = Color.parseColor("#FFCFCFCF");

	/**
	 * Pixels drawn per 100 units of length; integer division drops the remainder, so 250 units
	 * gives 2 × 15 = 30 px.
	 */
	public int pixelsPerHundred = 15;
	public SceneActivity.SceneTask dataProvider;
	/**
	 * Length units skipped from the start of the task before anything is drawn.
	 */
	public int startTime = 0;

	public SceneTaskView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
			// 宽高都未指定
			setMeasuredDimension(widthSize, heightSize);
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// 宽未指定
			setMeasuredDimension(widthSize, heightSize);
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// 高未指定
			setMeasuredDimension(widthSize, heightSize);
		}
	}
	
	public SceneTaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs, defStyle);
	}

	/**
	 * 将dp值转换为px值
	 */
	public float dp(float dp) {
		// Uses the system display density and adds 0.5 so that an int cast rounds: at density 1.5,
		// 3 dp gives 4.5 + 0.5, which casts to 5.
		float scale = Resources.getSystem().getDisplayMetrics().density;
		return dp * scale + 0.5F;
	}
	
	public final void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
		int defStyleRes = 0;
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.SceneTaskView,
				defStyleAttr,
				defStyleRes
		);
		int IndexCount = a.getIndexCount();
		// Only attributes present in the XML are visited, so absent ones keep the field defaults.
		for (int i = 0; i < IndexCount; i++){
			int attr = a.getIndex(i);
			if (attr == 1) {
				 // 初始化矩形间隙
				barSpacing = a.getDimensionPixelSize(attr, (int) dp(3));
			} else if (attr == 0) {
				// 初始化边框颜色
				borderColor = a.getColor(attr, 0xff000000);
			} else if (attr == 3) {
				 // 初始化字体大小
				textSize = a.getDimensionPixelSize(attr, (int) dp(36));
			} else if (attr == 2) {
				// 初始化字体颜色
				textColor = a.getColor(attr, Color.parseColor("#FFCFCFCF"));
			}
		}
		// The TypedArray must be recycled once all values have been read.
		a.recycle();
		
		// One Paint serves both the border and the bars; each draw method sets its own colour and
		// style first.
		paint = new Paint();
		paint.setAntiAlias(true);
	    paint.setDither(true);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeWidth(dp(1));
	    
	    textPaint = new TextPaint();  
        textPaint.setAntiAlias(true);  
        textPaint.setDither(true);  
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);  
	    
        int[] location = new int[2];
        getLocationOnScreen(location);
	}
	
	public void redraw() {
		invalidate();
	}
	
	/**
	 * 设置数据提供者
	 * @param taskData 数据提供者
	 * @return 当前视图实例，用于链式调用
	 */
	public SceneTaskView setDataProvider(SceneActivity.SceneTask taskData) {
		this.dataProvider = taskData;
		return this;
	}
	
	public SceneTaskView setStartTime(int startTime) {
		this.startTime = startTime;
		return this;
	}

	public SceneTaskView setPixelsPerHundred(int pixels) {
		this.pixelsPerHundred = pixels;
		return this;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		int wi = getPaddingLeft(), ri = getPaddingRight();
		int ti = getPaddingTop(), bi = getPaddingBottom();
		getWidth();
		// Bottom edge of the content area: the height minus the bottom padding.
		int bottom = ti + (getHeight() - ti - bi);
		
		int w = dataProvider == null ? 0 : (dataProvider.getTotalLength() - startTime);
		
		// Example: total 1000, startTime 250 gives 750, which becomes 7 × 15 = 105 px; r is then
		// left padding + 105 + 2 × barSpacing.
		w = w / 100 * pixelsPerHundred;
		
		// A startTime past the total gives a negative width, clamped to 0 so only the spacing box
		// is drawn.
		w = w < 0 ? 0 : w;
		
		int l = wi, r = wi + w + barSpacing * 2;

		int t = ti, b = bottom;
		
		drawBorder(canvas, l, t, r, b);
		// Bars are inset by barSpacing inside the border.
		drawBars(canvas, l + barSpacing, t + barSpacing, r - barSpacing, b - barSpacing);
	}

	public final void drawBorder(Canvas canvas, int l, int t, int r, int b) {
		paint.setColor(borderColor);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(l, t, r, b, paint);
	}

	public final void drawBars(Canvas canvas, int l, int t, int r, int b) {
		if (dataProvider == null) {
			return;
		}

		// 场景图标颜色列表
		int[] colors = new int[] {
				0xFFCFCFCF,
				0xFF272727,
				0xFF0E7181,
				0xFFA76105,
				0xFF065213,
				0xFF053865,
				0xABBD971C,
				0xFF920012,
				0xFF713977
		};

		paint.setStyle(Paint.Style.FILL);
		
		int start = 0;
		int fixed = 0;
		int timeStart = 0;
		
		int start1 = start;

		// Finds the first segment ending at or after startTime, with fixed as the offset into it.
		// For lengths 300, 500 and startTime 400: segment 0 ends at 300, segment 1 ends at 800, so
		// start = 1 and fixed = 100.
		for (int i = start1; i < dataProvider.getSegments().size(); i++) {
			int timeEnd = timeStart + ((SceneActivity.TaskSegment) dataProvider.getSegments().get(i)).getLength();
			
			if (timeEnd >= startTime) {
				start = i;
				fixed = startTime - timeStart;
				break;
			}
			
			timeStart = timeEnd;
			
			start = i;
		}

		// Past the end of the task, start is set beyond the last segment so no bars are drawn.
		if (startTime > dataProvider.getTotalLength()) {
			start = dataProvider.getSegments().size();
		}

		List<SceneActivity.TaskSegment> segments;
		// Advances by the size of each group returned by takeSegments; each group forms one column
		// whose height is split evenly among its segments.
		for (int i = start; i < dataProvider.getSegments().size(); i += segments.size()) {
			segments = dataProvider.takeSegments(i);
			int dh = (b - t) / segments.size();
			
			int bottom = t;
			int max = 0;
			
			for (int j = 0; j < segments.size(); j++) {
				int w = segments.get(j).getStart();
				// Colour is picked from the palette by the segment's start value modulo the
				// palette size.
				paint.setColor(colors[w % colors.length]);
				
				if (i == start) {
					// Only the first column is trimmed by fixed; continuing the example, 500 − 100
					// = 400 gives 4 × 15 = 60 px.
					w = ((segments.get(j).getLength() - fixed) / 100) * pixelsPerHundred;
				} else {
					w = (segments.get(j).getLength() / 100) * pixelsPerHundred;
				}
				
				w = w < 0 ? 0 : w;
				if (w > 0) {
					canvas.drawRect(l, bottom, l + w, bottom + dh, paint);
				} else {
					// A segment with zero width is still shown as a stub half of pixelsPerHundred
					// wide (7 px at 15).
					canvas.drawRect(l, bottom, l + (int) (pixelsPerHundred * 0.5), bottom + dh, paint);
				}
				
				bottom += dh;
				
				if (w > max) {
					max = w;
				}
			}
			
			// The next column starts after the widest bar; stubs are not counted in max, so a
			// column made only of stubs does not move l.
			l += max;
		}
	}
}
