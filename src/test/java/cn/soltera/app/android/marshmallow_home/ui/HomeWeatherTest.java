package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.NumberPicker;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.WeatherUtils;
import cn.soltera.app.android.marshmallow_home.wiget.LocationDialog;

import org.json.JSONObject;
import org.junit.Test;

/** C2: the Home title shows the weather of the city ip-api places the phone in, then of the city the user picks. */
public class HomeWeatherTest extends JobTestBase {
    /**
     * setValue alone does not call the listener, so the listener is called by hand with the old
     * and new value, as a user's scroll would.
     */
    private static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void weatherOfTheLocatedCityThenOfTheChosenCity() throws Exception {
        MainActivity main = AppHost.logInToMain();
        TextView weather = main.findViewById(R.id.tv_weather);
        assertTrue(weather.getText().toString(), waitFor(() -> weather.getText().toString().equals("Shenzhen Sunny 22℃"), 10000));

        weather.performClick();
        LocationDialog dialog = AppHost.latestDialog(LocationDialog.class);
        int zhejiang = 0;
        // The province is found by name, so the test does not depend on the list's order. It
        // throws IndexOutOfBoundsException if Zhejiang is missing.
        while (!dialog.provinces.get(zhejiang).getName().equals("Zhejiang")) {
            zhejiang++;
        }
        pick(dialog.provincePicker, zhejiang);
        // The province is picked first, since the city index 1 is read from that province's
        // cities.
        pick(dialog.cityPicker, 1);
        String city = dialog.provinces.get(zhejiang).getCities().get(1).getCity();
        // The cloud stub gets weather for the chosen city's code, so "Cloudy 18" can only come
        // from that city.
        stubs.cloud.weather.put("" + dialog.provinces.get(zhejiang).getCities().get(1).getCode(),
                new JSONObject().put("weather", "Cloudy").put("temp", "18"));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(weather.getText().toString(), waitFor(() -> weather.getText().toString().equals(city + " Cloudy 18℃"), 10000));
        assertTrue(city.equals(WeatherUtils.getLocation().getCity()));
    }
}
