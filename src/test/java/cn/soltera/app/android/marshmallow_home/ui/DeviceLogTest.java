package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job F3: the device event log, from the Me tab, paged from the gateway (q86) and worded by the record template; an
 * entry's detail names its nodes. */
public class DeviceLogTest extends JobTestBase {
    @Test
    public void deviceLogShowsTheGatewaysEventsLoadsMoreAndFiltersByTime() {
        MainActivity main = AppHost.logInToMain();
        HomeDriver.syncedHome(main);
        AppHost.showTab(main, R.id.navigation_me);
        main.findViewById(R.id.tv_log).performClick();
        DeviceLogActivity log = AppHost.open(main, DeviceLogActivity.class);

        // 6 devices x 3 events on the gateway; pages of 15, newest first, worded by the template
        assertTrue("no log page", waitFor(() -> log.logList.size() == 15, 40000));
        // The newest event comes first. Its wording is the record template applied to the response
        // data.
        assertEquals("Music was changed by the app", log.logList.get(0).formatMessage(log.responseData));
        RecyclerView list = log.findViewById(R.id.recycler_view);
        // Rows exist only after the RecyclerView is laid out; without this, getChildAt(0) returns
        // null.
        AppHost.layOut(list);
        list.getChildAt(0).performClick(); // its detail: the gateway recorded it, the music player was its destination
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) detail.findViewById(R.id.tv_recorder)).getText().toString().endsWith("IG1-0001"));
        assertTrue(((TextView) detail.findViewById(R.id.tv_dst)).getText().toString().endsWith("MU-0001"));
        detail.dismiss();
        // This asks for the next page, as scrolling to the end would. 18 events minus the 15 shown
        // leaves 3, and that short page is the last one, hence the data-end toast.
        log.loadMoreHelper.loadMoreToLoading(); // the list scrolled to its end
        assertTrue("no second page", waitFor(() -> log.logList.size() == 18, 40000));
        assertEquals(log.getString(R.string.data_end), AppHost.latestToast());

        // filter: the last 10.5 hours hold 8 of the events
        log.filterButton.performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tv_time_start).performClick(); // the picker: a bottom dialog, full width
        Dialog picker = ShadowDialog.getLatestDialog();
        // Pending main-looper work runs here so the picker window has its size before any widths
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        int screenWidth = log.getWindow().getDecorView().getWidth();
        assertEquals(screenWidth, picker.getWindow().getDecorView().getWidth());
        View ok = picker.findViewById(R.id.btn_ok);
        assertTrue(ok.getWidth() > 0);
        assertEquals("OK is drawn in the app's colour", log.getColor(R.color.colorPrimary),
                ok.getBackgroundTintList().getColorForState(ok.getDrawableState(), 0));
        picker.findViewById(R.id.btn_cancel).performClick();
        long now = System.currentTimeMillis();
        // 37,800,000 ms is 10.5 hours back. The end is a minute ahead, so events stamped up to now
        // fall inside the range.
        DeviceLogActivity.setDateTime(filter.findViewById(R.id.tv_time_start), now - 37_800_000L, 0, 0, 0, 0, 0, 0);
        DeviceLogActivity.setDateTime(filter.findViewById(R.id.tv_time_end), now + 60_000L, 0, 0, 0, 0, 0, 0);
        filter.findViewById(R.id.tv_ok).performClick();
        // 8 entries fit in one page of 15, so the filtered list is also the last page.
        assertTrue("filter not applied", waitFor(() -> log.logList.size() == 8 && log.paging.isLastPage(), 40000));
        assertEquals("Music was changed by the app", log.logList.get(0).formatMessage(log.responseData));
    }
}
