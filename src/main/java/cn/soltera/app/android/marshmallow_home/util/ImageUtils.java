/*
 * Prepares bitmaps for storage or sending. One method re-encodes a bitmap at falling quality until
 * it fits a byte limit. The other renders every adapter item of a RecyclerView off-screen and
 * stacks them into one tall bitmap. The two methods are independent.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.LruCache;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;

public class ImageUtils {


    /**
     * Each round re-encodes the original bitmap and scales quality by maxSize/size. For example,
     * 250000 bytes against a 100000 limit turns quality 100 into 40. Because the ratio is below 1
     * and the cast truncates, quality drops by at least 1 each round, so the loop ends; reaching 0
     * returns null.
     */
    public static byte[] compressToLimit(Bitmap bitmap, Bitmap.CompressFormat format, int maxSize) {
        int quality = 100;
        byte[] data;
        while (quality > 0) {
            data = ConvertUtils.bitmap2Bytes(bitmap, format, quality);
            if (data==null){
                return null;
            }
            if (data.length <= maxSize) {
                return data;
            }
            quality = (int) (quality * ( (double)maxSize/(data.length) ) );
        }
        return null;
    }

    /**
     * 智能捕获RecyclerView全长长图
     *
     * @param recyclerView : 需要渲染的RecyclerView
     * @param bgColor      : 长图的背景颜色
     * @return Bitmap : 渲染后的长图
     */
    @SuppressWarnings("unchecked")
    public static Bitmap captureRecyclerView(RecyclerView recyclerView, int bgColor) {
        if (null == recyclerView) {
            return null;
        }
        Bitmap bigBitmap = null;
        try {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                int size = adapter.getItemCount();
                int height = 0;
                Paint paint = new Paint();
                // LruCache's default sizeOf counts each entry as 1, so this limit is a number of
                // bitmaps (maxMemory/8192), not kilobytes. Any position evicted from the cache is
                // skipped when drawing.
                int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
                cacheSize = cacheSize / 8;
                LruCache<String, Bitmap> bitmapCache = new LruCache<>(cacheSize);
                // save left and top
                SparseIntArray leftArray = new SparseIntArray(size);
                SparseIntArray topArray = new SparseIntArray(size);
                for (int i = 0; i < size; i++) {
                    // Creates and binds a fresh holder for each position instead of using the
                    // RecyclerView's recycled views, so every item is rendered, including those
                    // off-screen.
                    RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
                    adapter.onBindViewHolder(viewHolder, i);

                    // The item view must already carry RecyclerView.LayoutParams, as it does when
                    // inflated with the RecyclerView as parent. Null or another params type makes
                    // this line throw.
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    // Width is exact (parent width minus horizontal margins) and height is
                    // unconstrained, so each item takes its natural height.
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin, View.MeasureSpec.EXACTLY);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    viewHolder.itemView.measure(widthSpec, heightSpec);
                    viewHolder.itemView.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + viewHolder.itemView.getMeasuredWidth(), layoutParams.topMargin + viewHolder.itemView.getMeasuredHeight());


                    viewHolder.itemView.setDrawingCacheEnabled(true);
                    viewHolder.itemView.buildDrawingCache();
                    Bitmap drawingCache = viewHolder.itemView.getDrawingCache();

                    if (null != drawingCache) {
                        bitmapCache.put(String.valueOf(i), drawingCache);
                    }
                    // Tops accumulate margins and heights. Item 0 with top and bottom margins of 8
                    // and height 100 gets top 8; item 1 with top margin 8 then gets top 124.
                    height += layoutParams.topMargin;
                    // save
                    leftArray.put(i, layoutParams.leftMargin);
                    topArray.put(i, height);
                    height += viewHolder.itemView.getMeasuredHeight() + layoutParams.bottomMargin;

                }
                // create bitmap
                if (height <= 0) {
                    // An empty adapter, or items with no height, leave nothing to draw.
                    return null;
                }
                // The canvas uses the RecyclerView's measured width, so the view must already have
                // been laid out.
                bigBitmap = Bitmap.createBitmap(recyclerView.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
                Canvas bigCanvas = new Canvas(bigBitmap);
                bigCanvas.drawColor(bgColor);
                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = bitmapCache.get(String.valueOf(i));
                    if (bitmap == null) {
                        continue;
                    }
                    bigCanvas.drawBitmap(bitmap, leftArray.get(i), topArray.get(i), paint);
                    // Frees each item bitmap as soon as it has been drawn onto the big canvas.
                    bitmap.recycle();
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory at any point, including the large createBitmap, returns null
            // instead of crashing.
            return null;
        }
        return bigBitmap;
    }
}
