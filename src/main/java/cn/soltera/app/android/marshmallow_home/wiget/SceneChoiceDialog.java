/*
 * Shows a full-screen scene picker for one place: when onCreate runs, it loads that place's cached
 * scenes through SceneUtils by the place's env key and binds them into a two-column grid. Each
 * cell shows the scene's icon and name, plus the room name when RoomUtils finds the scene's room.
 * A tapped scene goes to onPositive and the back label to onNegative. Each calls its listener if
 * one is set and otherwise dismisses, so callers with listeners close the dialog themselves.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;
import cn.soltera.app.android.marshmallow_home.util.SceneUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class SceneChoiceDialog extends Dialog {

    public static final String TAG = "SceneChoiceDialog";

    public OnPositiveListener onPositiveListener = null;
    public OnNegativeListener onNegativeListener = null;

    /**
     * Read in initView for its env key, so it must be non-null by the time show() first creates
     * the dialog.
     */
    private PlaceInfoBean place;

    public SceneChoiceDialog(Context context, PlaceInfoBean  place) {
        super(context, R.style.CommonDialog);
        this.place = place;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_scene);
        setCanceledOnTouchOutside(false);
        // The back key and outside touches cannot close it, so the back label or a listener has
        // to.
        setCancelable(false);
        initView();
    }

    private void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window
                .getAttributes();
        // Both set to MATCH_PARENT so the picker covers the screen.
        windowParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        window.setWindowAnimations(R.style.right_pop_anim);

        TextView back = findViewById(R.id.tv_title_bar_back);
        back.setOnClickListener(view -> onNegative());

        TextView title = findViewById(R.id.tv_title_bar_title);
        title.setText(R.string.choice_scene);

        // Scenes are loaded once, when the views are built. Cache changes after that do not show
        // here, because the list is not loaded again.
        ChoiceAdapter choiceAdapter = new ChoiceAdapter(R.layout.item_choice_scene, SceneUtils.loadCacheScenes(place.getEnvKey()));

        choiceAdapter.setOnItemClickListener((adapter, view, position) -> {
            // position indexes the adapter's data, so the scene passed on is the one in the tapped
            // cell.
            SceneBean scene = choiceAdapter.getItem(position);
            onPositive(scene);
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Two columns here, unlike the three-column light and room pickers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(choiceAdapter);
    }

    private void onPositive(SceneBean scene) {
        // With a listener set, the dialog stays open until the listener dismisses it.
        if (onPositiveListener != null) {
            onPositiveListener.onPositive(scene);
        }
        else {
            dismiss();
        }
    }

    private void onNegative() {
        // The listener replaces the default dismiss, as in onPositive.
        if (onNegativeListener != null) {
            onNegativeListener.onNegative();
        }
        else {
            dismiss();
        }
    }

    public SceneChoiceDialog setOnPositiveListener(OnPositiveListener onPositiveListener) {
        this.onPositiveListener = onPositiveListener;
        return this;
    }

    public SceneChoiceDialog setOnNegativeListener(OnNegativeListener onNegativeListener) {
        this.onNegativeListener = onNegativeListener;
        return this;
    }

    /**
     * Binds each scene to its icon, its name and, when the room lookup finds one, its room name.
     * There is no selection highlight.
     */
    public class ChoiceAdapter extends BaseQuickAdapter<SceneBean, BaseViewHolder> {

        ChoiceAdapter(int resId, List<SceneBean> data) {
            super(resId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, SceneBean scene) {
            // The icon comes from SceneUtils for the whole scene, not from a field of the scene
            // itself.
            holder.setImageResource(R.id.iv_icon, SceneUtils.getSceneIcon(scene));
            holder.setText(R.id.tv_name, scene.getName());

            // Maps the scene's room value to a Room. When the lookup returns null, the room text
            // is left as it was.
            RoomUtils.Room room = RoomUtils.getRoom(scene.getRoom());
            if (room != null) {
                holder.setText(R.id.tv_room, room.getName());
            }
        }

    }

    /**
     * Gets the tapped scene in place of the dialog's default dismiss.
     */
    public interface OnPositiveListener {
        void onPositive(SceneBean scene);
    }

    public interface OnNegativeListener {
        void onNegative();
    }

}
