/*
 * Inflates the account screen and fills its recycler with a vertical MyAccountRecyclerAdapter that
 * is handed this fragment itself rather than the activity.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.R;
import com.cyridor.app.base.fragment.adapter.MyAccountRecyclerAdapter;

public class MyAccountFragment extends Fragment {

    MyAccountRecyclerAdapter mRecyclerAdapter;
    RecyclerView mRecyclerView;

    public MyAccountFragment() {
    }

    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root params are not applied against a
        // container.
        View rootView = inflater.inflate(R.layout.fragment_myaccount, null);

        //setup
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.myaccount_recycler);
        mRecyclerAdapter = new MyAccountRecyclerAdapter(this);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // The layout manager is attached after the adapter; RecyclerView lays out nothing until
        // both are set.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return rootView;
    }


}
