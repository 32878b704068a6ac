// Stand-in for Google Play services Maps' SupportMapFragment (support-library Fragment): it shows a plain grey
// area where the map would be and hands out the GoogleMap stand-in; a click on the area is a map click at the
// camera's target.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.mapClickListener != null && map.getCameraTarget() != null) {
                    map.mapClickListener.onMapClick(map.getCameraTarget());
                }
            }
        });
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
