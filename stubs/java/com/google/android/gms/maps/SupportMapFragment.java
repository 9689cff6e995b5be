// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment: a fragment whose view is
// the map's area; getMapAsync answers on the main thread once the fragment has its view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMapOptions options = new GoogleMapOptions();
    private GoogleMap map;
    private final List<OnMapReadyCallback> inAttesa = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout draws no map, and a tap anywhere on it counts as a tap on the first
        // marker added.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    map.tocca();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : inAttesa) {
            pronta(callback);
        }
        inAttesa.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            inAttesa.add(callback);
        } else {
            pronta(callback);
        }
    }

    private void pronta(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(options);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
