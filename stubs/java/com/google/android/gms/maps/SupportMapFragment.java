// Stand-in for the Google Maps SDK's SupportMapFragment: an android.support.v4 Fragment whose view
// is a plain, empty map area. A tap on it reaches the app as a click on the marker under it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Calls back inside this call; the SDK calls back later, asynchronously.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8F0D8);
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() != MotionEvent.ACTION_UP
                        || map.tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
            }
        });
        return view;
    }
}
