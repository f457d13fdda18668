/*
 * Hosts the file list in a RecyclerView and builds its adapter once the activity exists, using the
 * fragment arguments for the first rows. The count and total text views, the confirm button and
 * the configs come from the constructor and are handed straight to the adapter. addData, clearData
 * and paiXu forward to the adapter and do nothing while it does not exist yet. The inflated view
 * is kept and returned again on later onCreateView calls.
 */
package com.example.choosefile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.choosefile.R;
import com.example.choosefile.adapter.FolderDataRecycleAdapter;
import com.example.choosefile.model.FileInfo;
import com.example.choosefile.model.SortComparator;

import java.util.ArrayList;
import java.util.List;

public class FolderDataFragment extends Fragment {
    private FolderDataRecycleAdapter folderDataRecycleAdapter;
    private RecyclerView rvList;

    //声明一个View视图对象
    private View view;
    private TextView tv_connt, bt_connt;
    private JSONObject configs;
    private ImageView lay_empty;
    private View btn_connt;

    public FolderDataFragment(TextView tv_connt, TextView bt_connt, View btn_connt, JSONObject configs) {
        this.tv_connt = tv_connt;
        this.bt_connt = bt_connt;
        this.configs = configs;
        this.btn_connt = btn_connt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A cached view is returned again after it is detached from its old parent, since a view
        // can only have one parent at a time.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            return view;
        }

        view = inflater.inflate(R.layout.fragment_list, container, false);


        rvList = view.findViewById(R.id.recycler_view_list);
        lay_empty = view.findViewById(R.id.lay_empty);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
                // Arguments must be set before this runs, or the bundle is null.
                Bundle bundle = getArguments();
                ArrayList<FileInfo> dataArr = new ArrayList<>();
                System.out.println(bundle.getBoolean("isSync", false));
                // Without the "isSync" flag the adapter starts with an empty list and rows arrive
                // later through addData.
                if (bundle.getBoolean("isSync", false)) {
                    dataArr = bundle.getParcelableArrayList("file_data");
                }

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                rvList.setLayoutManager(linearLayoutManager);
                folderDataRecycleAdapter = new FolderDataRecycleAdapter(getActivity(), lay_empty, tv_connt, bt_connt, btn_connt, configs, dataArr);
                rvList.setAdapter(folderDataRecycleAdapter);


    }

    public void addData(List<FileInfo> dataArr) {
        if (folderDataRecycleAdapter != null) {
            folderDataRecycleAdapter.addData(dataArr);
        }
    }

    public void clearData() {
        if (folderDataRecycleAdapter != null) {
            folderDataRecycleAdapter.clearData();
        }
    }


    public void paiXu(SortComparator.SortEnum mSortEnum, String type) {
        if (folderDataRecycleAdapter != null) {
            // Always sorts, unlike the adapter's own addData path, which passes false.
            folderDataRecycleAdapter.paiXu(mSortEnum, type, true);
        }

    }

}
