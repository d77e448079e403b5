/*
 * Content of RemoteControlView: the circular lock control.
 */
package com.calvotor.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvotor.app.view.WAWALockControlView;

public class RemoteControlFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code with no layout file, and each onCreateView call creates a new
        // WAWALockControlView from the fragment's context.
        return new WAWALockControlView(requireContext());
    }
}
