/*
 * Shows an app list, passed in through the fragment arguments, in either a list or a grid, and
 * filters it as the user types into the search field. onCreateView reads the "data" and "isGrid"
 * arguments, gives the list and device manager to one adapter, and attaches that adapter only to
 * the chosen view. refresh lets callers make the adapter redraw once the view exists.
 */
package com.belsaria.disabler.ListFragments;

import android.app.enterprise.EnterpriseDeviceManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belsaria.disabler.AppModel;
import com.belsaria.disabler.CustomAdapter;
import com.belsaria.disabler.MainActivity;
import com.belsaria.disabler.R;

import java.util.ArrayList;
import java.util.Locale;

public class AllAppsFragment extends Fragment {

    EnterpriseDeviceManager edm;
    DataWrapper dataWrapper;
    ArrayList<AppModel> allAppsList;
    ListView lv;
    GridView gv;
    CustomAdapter listAdapter;
    boolean isGridView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The arguments must hold a DataWrapper under "data" and a Boolean under "isGrid"; if
        // either is missing, the casts or the unboxing below fail.
        dataWrapper = (DataWrapper) getArguments().getSerializable("data");
        allAppsList = dataWrapper.getAppsList();
        edm = dataWrapper.getEdm();
        isGridView = (Boolean) getArguments().get("isGrid");

        View rootView = inflater.inflate(R.layout.all_apps_fragment, container, false);

        listAdapter = new CustomAdapter((MainActivity) getActivity(), isGridView);

        listAdapter.setEdm(edm);
        listAdapter.setAppModelList(allAppsList);

        // Only the view for the chosen mode is looked up and made visible, so the other field
        // stays null.
        if (!isGridView) {
            lv = (ListView) rootView.findViewById(R.id.listView);
            lv.setAdapter(listAdapter);
            lv.setVisibility(View.VISIBLE);
        } else {
            gv = (GridView) rootView.findViewById(R.id.grid_view);
            gv.setAdapter(listAdapter);
            gv.setVisibility(View.VISIBLE);
        }

        final EditText searchinput = (EditText) rootView.findViewById(R.id.inputSearch);
        searchinput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When user changed the Text
                String text = searchinput.getText().toString().toLowerCase(Locale.getDefault());
                listAdapter.filter(text);
            }
        });

        return rootView;
    }

    public void refresh() {
        // listAdapter is null until onCreateView has run, so an earlier call does nothing.
        if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
