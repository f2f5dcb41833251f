/*
 * Fragment whose whole content is the inflated play layout; it adds no behaviour of its own.
 */
package com.velderex.machine.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.machine.R;

/**
 * 播放页
 */
public class PlayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.play, container, false);
    }
}
