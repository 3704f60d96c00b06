package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import java.time.YearMonth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs F1, F2: energy-saving statistics from the Me tab and sharing them through the cloud's REST API. */
public class EnergyJobTest extends JobTestBase {
    private EnergySavingsActivity openEnergySavings() {
        MainActivity main = AppHost.showTab(AppHost.logInToMain(), R.id.navigation_me);
        main.findViewById(R.id.tv_green).performClick();
        return AppHost.open(main, EnergySavingsActivity.class);
    }

    @Test
    public void energySavingsShowTodaysFiguresOfThePlacesMeters() {
        EnergySavingsActivity energy = openEnergySavings();
        // meters on the cloud (and a breaker that saves nothing): 12 W, 900 W, 60 W, saving 30 %, 20 %, 0 % of what they would draw; the two saving
        // controllers (isCc) are chosen, and the figures are theirs
        assertTrue("no trend", waitFor(() -> energy.energyBases.size() == 24 && energy.summary != null, 20000));
        assertEquals(4, energy.allDevices.size());
        assertEquals(2, energy.selectedDevices.size());
        // p is the chosen meters' draw, 12 + 900 = 912 W. mp is what they would draw without
        // saving: 12/0.7 + 900/0.8 ≈ 17.14 + 1125 = 1142.14 W. The rate (1142.14 − 912) / 1142.14
        // ≈ 0.2015 shows as 20.15.
        double p = 912, mp = 12 / 0.7 + 900 / 0.8;
        assertEquals((mp - p) / mp, energy.summary.getFesAvg(), 0.0001);
        assertEquals("20.15", ((TextView) energy.findViewById(R.id.tv_percent_savings)).getText().toString()); // %
        // The plural title takes 2, the number of chosen controllers.
        assertEquals(energy.getResources().getQuantityString(R.plurals.energy_savings_current_title, 2, 2),
                ((TextView) energy.findViewById(R.id.tv_total_count)).getText().toString());
        // the charts hold one point per hour: the saving rate, then (power trend tapped) the energy of that hour (kWh)
        assertEquals(24, energy.rateChart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(20.15, energy.rateChart.getData().getDataSetByIndex(0).getEntryForIndex(5).getY(), 0.01);
        assertTrue(energy.barChart.getData().getEntryCount() > 0);
        // The rate chart gets its height only after layout, which is awaited before switching to
        // the power trend.
        assertTrue("the rate chart has no height", waitFor(() -> energy.rateChart.getHeight() > 0, 5000));
        energy.findViewById(R.id.rb_power_trend).performClick();
        assertEquals(24, energy.powerChart.getData().getDataSetByIndex(0).getEntryCount());
        // Hour 5 holds one hour at 912 W, which is 0.912 kWh.
        assertEquals(p / 1000, energy.powerChart.getData().getDataSetByIndex(0).getEntryForIndex(5).getY(), 0.001);

        // Time: by month shows a point per day of this month
        energy.timeButton.performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((Spinner) time.findViewById(R.id.spinner)).setSelection(1);
        AppHost.layOut(time.getWindow().getDecorView());
        assertTrue(waitFor(() -> time.findViewById(R.id.month).getVisibility() == View.VISIBLE
                && time.findViewById(R.id.day).getVisibility() == View.GONE, 5000));
        time.findViewById(R.id.btn_ok).performClick();
        // By month there is one point per day, 28 to 31 depending on the current month.
        int days = YearMonth.now().lengthOfMonth();
        assertTrue("no month trend", waitFor(() -> energy.energyBases.size() == days, 20000));
        assertEquals(days, energy.powerChart.getData().getDataSetByIndex(0).getEntryCount());
        TextView period = energy.findViewById(R.id.tv_title_bar_subtitle);
        // The subtitle is the month as yyyy-MM, the form YearMonth.toString gives.
        assertTrue(period.getText().toString(), waitFor(() -> YearMonth.now().toString().contentEquals(period.getText()), 10000));
    }

    @Test
    public void energyShareSavesTheCodeAndOffersTheWebPage() {
        EnergySavingsActivity energy = openEnergySavings();
        energy.shareButton.performClick();
        EnergyShareActivity share = AppHost.open(energy, EnergyShareActivity.class);
        // The share URL is built from the cloud stub's base URL and the place's envKey.
        String url = stubs.cloud.getBaseUrl() + "/energy-saving-web?envKey=" + stubs.place.envKey;
        assertTrue("no share URL", waitFor(() -> url.contentEquals(((TextView) share.findViewById(R.id.tv_url)).getText()), 15000));
        // the place has no share code yet: the cloud's answer to the config request holds none, and the app shows
        // the answer's message
        assertTrue("no config answer", waitFor(() -> "The place has no share code yet".equals(AppHost.latestToast()), 15000));

        share.findViewById(R.id.tv_verification).performClick();
        AppHost.enterText("4321");
        assertEquals("4321", ((TextView) share.findViewById(R.id.tv_verification)).getText().toString());
        // The expiry is read before saving so a later visit can be checked for the same value.
        String expiry = ((TextView) share.findViewById(R.id.tv_expiration)).getText().toString();
        share.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> share.getString(R.string.save_success).equals(AppHost.latestToast()), 15000));

        // a later visit shows what the cloud now holds
        share.finish();
        // A fresh activity, so the code shown comes from the cloud rather than from the old
        // screen's state.
        EnergyShareActivity again = Robolectric.buildActivity(EnergyShareActivity.class).setup().get();
        assertTrue(waitFor(() -> "4321".contentEquals(((TextView) again.findViewById(R.id.tv_verification)).getText()), 15000));
        assertEquals(expiry, ((TextView) again.findViewById(R.id.tv_expiration)).getText().toString());

        again.findViewById(R.id.btn_copy_url).performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
        // WeChat is not on the device: the SDK takes the request and nothing more happens here
        again.findViewById(R.id.btn_share_session).performClick();
        assertFalse(again.isFinishing());
    }
}
