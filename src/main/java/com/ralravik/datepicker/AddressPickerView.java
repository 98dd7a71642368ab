/*
 * Shows a bottom dialog with three linked wheels for province, city and area built from a
 * CityList, and hands the chosen names to the listener on confirm. show must run first, because it
 * creates the dialog and wheels that the private helpers read. Changing the province rebuilds the
 * city wheel, and rebuilding cities rebuilds areas, through updateCities then updateAreas.
 * Provinces and cities both keep their child list in an areas field, and names turns any such list
 * into wheel labels.
 */
package com.ralravik.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.model.CityList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 省市区选择：底部弹出三个联动的滚轮，确定后返回 province_name、city_name、area_name
 */
public class AddressPickerView {

    public interface AddressPickerListener {
        void finish(Map<String, String> data);
    }

    private Context context;
    private AddressPickerListener listener;
    private String title;
    private List<CityList.DataEntity> provinces;

    private Dialog dialog;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView areaWheel;

    /**
     * cityList itself is dereferenced, so it must not be null; only a null data list is turned
     * into an empty one.
     */
    public AddressPickerView(Context context, AddressPickerListener listener, String title, CityList cityList) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.provinces = cityList.data == null ? new ArrayList<CityList.DataEntity>() : cityList.data;
    }

    public void show() {
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(R.layout.dialog_wheel_picker);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) dialog.findViewById(R.id.picker_title)).setText(title);
        provinceWheel = (WheelView) dialog.findViewById(R.id.wheel_first);
        cityWheel = (WheelView) dialog.findViewById(R.id.wheel_second);
        areaWheel = (WheelView) dialog.findViewById(R.id.wheel_third);

        List<String> names = new ArrayList<String>();
        for (CityList.DataEntity province : provinces) {
            names.add(province.name);
        }
        provinceWheel.setViewAdapter(new ArrayWheelAdapter(context, names));
        // Selecting province 0 and then calling updateCities fills the city and area wheels for
        // that province, so all three wheels agree before the dialog appears.
        provinceWheel.setCurrentItem(0);
        updateCities();

        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // 换了省，市和区从第一项重选；换了市，区从第一项重选
                if (wheel == provinceWheel) {
                    updateCities();
                } else if (wheel == cityWheel) {
                    updateAreas();
                }
            }
        };
        // Only the province and city wheels get the listener; nothing depends on the area wheel,
        // so its scrolling needs no rebuild.
        provinceWheel.addScrollingListener(scrollListener);
        cityWheel.addScrollingListener(scrollListener);

        dialog.findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("province_name", name(provinceWheel));
                data.put("city_name", name(cityWheel));
                data.put("area_name", name(areaWheel));
                dialog.dismiss();
                listener.finish(data);
            }
        });
        dialog.show();
    }

    /**
     * setViewAdapter alone keeps the old index whenever it still fits, which would leave a city
     * chosen by position from a different province; resetting to 0 and then rebuilding areas keeps
     * the three wheels consistent.
     */
    private void updateCities() {
        cityWheel.setViewAdapter(new ArrayWheelAdapter(context, names(cities())));
        cityWheel.setCurrentItem(0);
        updateAreas();
    }

    private void updateAreas() {
        // areas stays null when the city index is past the list, for example index 0 with an empty
        // city list; names turns null into an empty list, so the area wheel is simply empty.
        List<CityList.DataEntity.AreasEntity> areas = null;
        List<CityList.DataEntity.AreasEntity> cities = cities();
        if (cityWheel.getCurrentItem() < cities.size()) {
            areas = cities.get(cityWheel.getCurrentItem()).areas;
        }
        areaWheel.setViewAdapter(new ArrayWheelAdapter(context, names(areas)));
        areaWheel.setCurrentItem(0);
    }

    /**
     * Returns a new empty list when there are no provinces or the chosen province has no areas
     * list, so callers never get null.
     */
    private List<CityList.DataEntity.AreasEntity> cities() {
        if (provinceWheel.getCurrentItem() < provinces.size()) {
            List<CityList.DataEntity.AreasEntity> cities = provinces.get(provinceWheel.getCurrentItem()).areas;
            if (cities != null) {
                return cities;
            }
        }
        return new ArrayList<CityList.DataEntity.AreasEntity>();
    }

    private static List<String> names(List<CityList.DataEntity.AreasEntity> areas) {
        List<String> names = new ArrayList<String>();
        if (areas != null) {
            for (CityList.DataEntity.AreasEntity area : areas) {
                names.add(area.name);
            }
        }
        return names;
    }

    /**
     * 滚轮选中项的文字；没有可选项时为 ""
     */
    private static String name(WheelView wheel) {
        // On an empty wheel the current index is 0, the adapter returns null for it, and the name
        // becomes the empty string, so the confirm map always holds all three keys.
        CharSequence text = wheel.getViewAdapter().getItemText(wheel.getCurrentItem());
        return text == null ? "" : text.toString();
    }
}
