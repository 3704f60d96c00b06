/*
 * Lets the user pick a province and then a city from the WeatherUtils list, starting from the
 * saved location. The constructor finds the saved city's indices, and show fills both pickers from
 * them. The picker callbacks keep provinceIndex, cityIndex and selectedLocation in step. Pressing
 * OK saves the selection, notifies the listener and closes the dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.WeatherUtils;

import java.util.List;

/**
 * 选择城市/地区的弹窗
 */
public class LocationDialog extends BottomDialog {
    public NumberPicker provincePicker;
    public int provinceIndex = 0;
    /**
     * The indices default to the first city of the first province when no saved location matches.
     */
    public int cityIndex = 0;
    public final List<WeatherUtils.Province> provinces;
    public NumberPicker cityPicker;
    public LocationSelectListener selectListener = null;
    public WeatherUtils.Location selectedLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location);
        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        provincePicker = findViewById(R.id.province);
        cityPicker = findViewById(R.id.city);
    }

    public final void bindListeners() {
        findViewById(R.id.btn_ok).setOnClickListener(view -> onOkClicked(view));
    }

    private void onOkClicked(View view) {
        confirmSelection();
    }

    @Override
    public void show() {
        super.show();
        // This runs after super.show, which creates the dialog and fills in the picker views, so
        // the pickers exist here.
        updateProvincePicker();
        updateCityPicker(provinces.get(provinceIndex));
    }

    public final WeatherUtils.Province getProvince(int selectedProvince) {
        if (selectedProvince >= 0 && selectedProvince < provinces.size()) {
            return provinces.get(selectedProvince);
        }
        return null;
    }

    public final void confirmSelection() {
        WeatherUtils.saveLocation(selectedLocation);
        if (selectListener != null) {
            selectListener.onLocationSelected(selectedLocation);
        }
        dismiss();
    }

    public interface LocationSelectListener {
        void onLocationSelected(WeatherUtils.Location location);
    }

    public LocationDialog(Context context) {
        super(context);
        provinces = WeatherUtils.getProvinces();
        WeatherUtils.Location currentLocation = WeatherUtils.getLocation();
        if (currentLocation != null) {
            // The saved city is matched by name only, and the first province containing that name
            // wins.
            for (int provinceIndex = 0; provinceIndex < provinces.size(); provinceIndex++) {
                List<WeatherUtils.Location> cities = provinces.get(provinceIndex).getCities();
                boolean statusFound = false;
                for (int localIndex = 0; localIndex < cities.size(); localIndex++) {
                    if (cities.get(localIndex).getCity().equals(currentLocation.getCity())) {
                        this.cityIndex = localIndex;
                        this.provinceIndex = provinceIndex;
                        statusFound = true;
                        break;
                    }
                }
                if (statusFound) {
                    break;
                }
            }

        }
        // Requires a non-empty province list and city list at the chosen indices, because they are
        // read without checks.
        selectedLocation = provinces.get(provinceIndex).getCities().get(cityIndex);
    }

    public LocationDialog setSelectListener(LocationSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    private void onProvinceChanged(NumberPicker numberPicker, int old, int selectedProvince) {
        provinceIndex = selectedProvince;
        // Changing province resets the selection to that province's first city.
        cityIndex = 0;
        WeatherUtils.Province province = getProvince(selectedProvince);
        selectedLocation = province.getCities().get(cityIndex);
        updateCityPicker(province);
    }

    private void onCityChanged(WeatherUtils.Province province, NumberPicker picker, int i, int selectedCity) {
        cityIndex = selectedCity;
        selectedLocation = province.getCities().get(cityIndex);
    }

    public final void updateCityPicker(final WeatherUtils.Province province) {
        String[] citiesArr = new String[province.getCities().size()];
        for (int cityIndex = 0; cityIndex < province.getCities().size(); cityIndex++) {
            citiesArr[cityIndex] = province.getCities().get(cityIndex).getCity();
        }
        // The old names are cleared before the new maximum is set, so the picker never indexes a
        // previous, shorter array.
        cityPicker.setDisplayedValues(null);
        cityPicker.setMaxValue(province.getCities().size() - 1);
        cityPicker.setDisplayedValues(citiesArr);
        cityPicker.setValue(cityIndex);
        // The listener captures this province, so a city index always refers to the list shown at
        // that moment.
        cityPicker.setOnValueChangedListener((numberPicker, oldValue, selectedCity) -> {
            LocationDialog.this.onCityChanged(province, numberPicker, oldValue, selectedCity);
        });
    }

    public final void updateProvincePicker() {
        String[] provinceArr = new String[provinces.size()];
        for (int p = 0; p < provinces.size(); p++) {
            provinceArr[p] = provinces.get(p).getName();
        }
        // This uses the same clear-then-resize order as the city picker.
        provincePicker.setDisplayedValues(null);
        provincePicker.setMaxValue(provinces.size() - 1);
        provincePicker.setDisplayedValues(provinceArr);
        provincePicker.setValue(provinceIndex);
        provincePicker.setOnValueChangedListener((numberPicker, oldValue, selectedProvince) -> {
            LocationDialog.this.onProvinceChanged(numberPicker, oldValue, selectedProvince);
        });
    }
}
