/*
 * Finds boxes on the local network and lists them. Each scan clears the shared list and runs an
 * NSD discovery for the "_hass-box._tcp" service type. Every resolved service is turned into a
 * bean, added to the list and the adapter refreshed. When discovery finishes with nothing found, a
 * dialog offers a retry. Each row can open the web console or the detail screen, and returning
 * from the detail screen always starts a new scan.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HassboxBean;
import cn.soltera.app.android.marshmallow_home.util.NsdDiscoverer;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class HassBoxMgmtActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public Button scanButton;

    /**
     * Shared by the scan callbacks and the adapter; it is cleared at the start of each scan.
     */
    public List<HassboxBean> hassboxList = new ArrayList<>();

    /**
     * Clearing and refreshing the adapter first makes the empty view show until services resolve.
     */
    public final void scanHassBoxes() {
        showLoading();
        hassboxList.clear();
        setupAdapter();

        // The callbacks append to hassboxList and call setupAdapter; onFinished always dismisses
        // loading, with or without results.
        new NsdDiscoverer(this, new NsdDiscoverer.DiscoveryCallback() {
            @Override
            public void onFinished() {
                // The retry button calls scanHassBoxes again, which clears the list and starts a
                // new discovery.
                if (hassboxList.size() == 0) {
                    new CommonDialog(HassBoxMgmtActivity.this)
                            .setTitle(getString(R.string.hassbox_mgmt_empty_title))
                            .setMessage(R.string.hassbox_mgmt_empty_message)
                            .setPositiveText(R.string.retry)
                            .setOnPositiveListener(() -> HassBoxMgmtActivity.this.scanHassBoxes())
                            .show();
                }
                dismissLoading();
            }

            @Override
            public void onServiceResolved2(NsdServiceInfo serviceInfo) {
                // Services that fromNsdInfo cannot turn into a bean (null) are skipped, but the
                // adapter is refreshed either way.
                HassboxBean hassbox = HassboxBean.fromNsdInfo(serviceInfo);
                if (hassbox != null) {
                    hassboxList.add(hassbox);
                }
                setupAdapter();
            }
        }).startDiscovery("_hass-box._tcp", 5000);
    }

    public final void openConsole(HassboxBean hassbox) {
        Uri webUri = Uri.parse(hassbox.getHassUrl());
        Intent linkIntent = new Intent();
        linkIntent.setAction(Intent.ACTION_VIEW);
        linkIntent.setData(webUri);
        this.startActivity(linkIntent);
    }

    public final void openDetail(HassboxBean hassbox) {
        Intent intent = new Intent(this, HassBoxActivity.class);
        Gson jsonParser = new Gson();
        intent.putExtra("hassbox", jsonParser.toJson(hassbox));
        // Whatever result the detail screen returns under 7878, onActivityResult rescans, because
        // bind or reset changes may alter the list.
        startActivityForResult(intent, 7878);
    }

    public final void setupAdapter() {
        // The adapter is built once over hassboxList; later calls only notify it that the list
        // changed.
        HassboxAdapter adapter = (HassboxAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new HassboxAdapter(R.layout.item_hassbox_mgmt, hassboxList);
            // Only the console and detail buttons in each row send child clicks; onChildClick
            // tells them apart by view id.
            adapter.addChildClickViewIds(R.id.btn_console, R.id.btn_detail);
            adapter.setOnItemChildClickListener((baseAdapter, v, position) -> onChildClick(baseAdapter, v, position));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void onChildClick(BaseQuickAdapter baseAdapter, View v, int position) {
        HassboxBean hassbox = (HassboxBean) baseAdapter.getItem(position);
        if (v.getId() == R.id.btn_console) {
            openConsole(hassbox);
        } else if (v.getId() == R.id.btn_detail) {
            openDetail(hassbox);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7878) {
            scanHassBoxes();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hassbox_mgmt);
        initTitleBarViews();
        bindClickListeners();
        // The adapter is set before scanning so the list shows its empty view while discovery
        // runs.
        setupAdapter();
        scanHassBoxes();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int vid = view.getId();
        // The title-bar action id starts a rescan.
        if (vid == R.id.btn_title_bar_action) {
            scanHassBoxes();
        }
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        scanButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.hassbox_mgmt_title);
        scanButton = showTitleBarActionText(R.string.scan);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        // Tapping the title bar scrolls the list back to its first row.
        recyclerView.smoothScrollToPosition(0);
    }

    public class HassboxAdapter extends BaseQuickAdapter<HassboxBean, BaseViewHolder> {

        public HassboxAdapter(int layoutResId, List<HassboxBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, HassboxBean hassbox) {
            holder.setText(R.id.tv_name, hassbox.name);
            holder.setText(R.id.tv_ip, getString(R.string.hassbox_mgmt_ip, hassbox.host));

            // The row's position and the total count are passed to setListItemBackground so the
            // background can depend on where the row sits in the list.
            setListItemBackground(holder.findView(R.id.root),
                    getItemPosition(hassbox),
                    getItemCount());
        }
    }
}
