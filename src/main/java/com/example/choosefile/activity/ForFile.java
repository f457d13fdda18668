/*
 * Scans storage folders, sorts each file found into six category lists and shows them as six
 * tabbed FolderDataFragment pages. Subclasses set methods, configs, the views and timer before any
 * scan. In "sync" mode the lists are filled completely first and handed to the fragments as
 * arguments when setViewData builds them. In "async" mode the fragments are built empty, and a
 * Timer refreshes them every second through setData while the scan runs, until handler marks the
 * scan ended. The category lists are shared between the scanning thread and the refresh passes.
 */
package com.example.choosefile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.choosefile.adapter.TabViewPagerAdapter;
import com.example.choosefile.fragment.FolderDataFragment;
import com.example.choosefile.model.FileInfo;
import com.example.choosefile.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForFile extends FragmentActivity {
    protected TextView bt_connt;
    protected TextView tv_connt;
    protected TabLayout tb_file;
    protected ViewPager vpFile;
    protected ImageView ivLoading;
    protected static final int CHANGE_TEXT = 112;
    protected Timer timer;
    protected View btn_connt;
    protected JSONObject configs;
    public List<String> mTabTitle = new ArrayList<>();
    public List<Fragment> mFragment = new ArrayList<>();
    /**
     * Filled by getFilePathName; one file can be in quanBuList and in a category list at the same
     * time.
     */
    private ArrayList<FileInfo> quanBuList = new ArrayList<>();
    private ArrayList<FileInfo> documentList = new ArrayList<>();
    private ArrayList<FileInfo> imageList = new ArrayList<>();
    private ArrayList<FileInfo> videoList = new ArrayList<>();
    private ArrayList<FileInfo> audioList = new ArrayList<>();
    private ArrayList<FileInfo> compressList = new ArrayList<>();
    FolderDataFragment QuanBuDataFragment;
    FolderDataFragment documentDataFragment;
    FolderDataFragment imageDataFragment;
    FolderDataFragment videoDataFragment;
    FolderDataFragment audioDataFragment;
    FolderDataFragment compressDataFragment;
    /**
     * Set once a scan has posted its end message; after that RefreshData stops scheduling further
     * passes.
     */
    protected Boolean isEndFresh=false;
    protected String methods;

    /**
     * Handlers built without a looper argument bind to the thread that creates the activity, which
     * is the main thread, so their messages run there even when sent from the scanning thread.
     */
    protected Handler handlerLoading=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHANGE_TEXT) {
                ivLoading.setVisibility(View.GONE);
            }
        }
    };
    // Signals the end of a scan: refresh once more and stop the periodic refresh
    private Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                delayedRefreshData(true);
                isEndFresh=true;
            }
        }
    };
    /**
     * Builds the tabs on the main thread once a sync scan has finished.
     */
    protected Handler handlerView=new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                setViewData();
            }
        }
    };

    /**
     * Walks the tree breadth first with a queue instead of recursion, so deep folders can't
     * overflow the stack. A path whose listing is null, such as a missing or unreadable one, adds
     * nothing, and subfolders whose listing is null are skipped. For a root holding a.txt and
     * folder d with b.jpg, a.txt is classed first, then d is queued, and b.jpg is classed when d
     * is taken off the queue.
     */
    public void scanDirNoRecursion(String path){
        LinkedList<File> list = new LinkedList<>();
        File dir = new File(path);
        File file[] = dir.listFiles();
        if(file == null){return;}
        for(int i = 0;i < file.length;i++) {
            if(file[i].isDirectory()) {
                list.add(file[i]);
            }else{
                getFilePathName(file,i);
            }
        }
        File tmp;
        while(!list.isEmpty()){
            tmp = list.removeFirst();
            if(tmp.isDirectory()){
                file = tmp.listFiles();
                if (file==null)continue;
                for(int i = 0;i<file.length;i++) {
                    if(file[i].isDirectory()) {
                        list.add(file[i]);
                    }else{
                        getFilePathName(file,i);
                    }
                }
            }
        }
    }

    /**
     * Builds a FileInfo from the entry and adds it to every list whose FileUtil.checkSuffix test
     * its name passes; files of size 0 go in no list. For example, a file that passes both the ALL
     * and IMAGE checks lands in quanBuList and imageList.
     */
    public void getFilePathName(File[] file, int i){
        FileInfo fileInfo= FileUtil.getFileInfoFromFile(new File(file[i].getAbsolutePath()));                        /*遍历*/
        if(FileUtil.checkSuffix(fileInfo.getFileName(),FileUtil.ALL)&&fileInfo.getFileSize()>0)quanBuList.add(fileInfo);
        if(FileUtil.checkSuffix(fileInfo.getFileName(),FileUtil.DOCUMENT)&&fileInfo.getFileSize()>0)documentList.add(fileInfo);
        if(FileUtil.checkSuffix(fileInfo.getFileName(),FileUtil.IMAGE)&&fileInfo.getFileSize()>0)imageList.add(fileInfo);
        if(FileUtil.checkSuffix(fileInfo.getFileName(),FileUtil.VIDEO)&&fileInfo.getFileSize()>0)videoList.add(fileInfo);
        if(FileUtil.checkSuffix(fileInfo.getFileName(),FileUtil.AUDIO)&&fileInfo.getFileSize()>0)audioList.add(fileInfo);
        if(FileUtil.checkSuffix(fileInfo.getFileName(),FileUtil.COMPRESS)&&fileInfo.getFileSize()>0)compressList.add(fileInfo);
    }

    /**
     * Must run on the main thread, and only after methods and configs are set. Titles and
     * fragments are added in the same order, so tab i shows fragment i.
     */
    public void setViewData(){
        mTabTitle.add("全部");
        mTabTitle.add("文档");
        mTabTitle.add("图片");
        mTabTitle.add("视频");
        mTabTitle.add("音频");
        mTabTitle.add("压缩包");
        QuanBuDataFragment = new FolderDataFragment(tv_connt, bt_connt, btn_connt,configs);
        Bundle QuanBuBundle=new Bundle();
        // In sync mode the finished list travels with the fragment's arguments. In async mode only
        // the flag is passed, and the data arrives later through addData.
        if (methods.equals("sync")) {
            QuanBuBundle.putBoolean("isSync",true);
            QuanBuBundle.putParcelableArrayList("file_data", quanBuList);
        }else{
            QuanBuBundle.putBoolean("isSync",false);
        }
        QuanBuDataFragment.setArguments(QuanBuBundle);
        mFragment.add(QuanBuDataFragment);

        documentDataFragment = new FolderDataFragment(tv_connt, bt_connt, btn_connt,configs);
        Bundle documentBundle=new Bundle();
        if (methods.equals("sync")) {
            documentBundle.putBoolean("isSync",true);
            documentBundle.putParcelableArrayList("file_data", documentList);
        }else{
            documentBundle.putBoolean("isSync",false);
        }
        documentDataFragment.setArguments(documentBundle);
        mFragment.add(documentDataFragment);

        imageDataFragment = new FolderDataFragment(tv_connt, bt_connt, btn_connt,configs);
        Bundle imageBundle=new Bundle();
        if (methods.equals("sync")) {
            imageBundle.putBoolean("isSync",true);
            imageBundle.putParcelableArrayList("file_data", imageList);
        }else{
            imageBundle.putBoolean("isSync",false);
        }
        imageDataFragment.setArguments(imageBundle);
        mFragment.add(imageDataFragment);

        videoDataFragment = new FolderDataFragment(tv_connt, bt_connt, btn_connt,configs);
        Bundle videoBundle=new Bundle();
        if (methods.equals("sync")) {
            videoBundle.putBoolean("isSync",true);
            videoBundle.putParcelableArrayList("file_data", videoList);
        }else{
            videoBundle.putBoolean("isSync",false);
        }
        videoDataFragment.setArguments(videoBundle);
        mFragment.add(videoDataFragment);

        audioDataFragment = new FolderDataFragment(tv_connt, bt_connt, btn_connt,configs);
        Bundle audioBundle=new Bundle();
        if (methods.equals("sync")) {
            audioBundle.putBoolean("isSync",true);
            audioBundle.putParcelableArrayList("file_data", audioList);
        }else{
            audioBundle.putBoolean("isSync",false);
        }
        audioDataFragment.setArguments(audioBundle);
        mFragment.add(audioDataFragment);

        compressDataFragment = new FolderDataFragment(tv_connt, bt_connt, btn_connt,configs);
        Bundle compressBundle=new Bundle();
        if (methods.equals("sync")) {
            compressBundle.putBoolean("isSync",true);
            compressBundle.putParcelableArrayList("file_data", compressList);
        }else{
            compressBundle.putBoolean("isSync",false);
        }
        compressDataFragment.setArguments(compressBundle);
        mFragment.add(compressDataFragment);

        FragmentManager fm = getSupportFragmentManager();
        // 设置ViewPager的适配器
        TabViewPagerAdapter tPagerAdapter = new TabViewPagerAdapter(fm, mFragment, mTabTitle);
        // 为ViewPager设置适配器
        vpFile.setAdapter(tPagerAdapter);
        // Keeps all six pages alive while swiping, so every fragment stays around to receive
        // addData and sorting.
        vpFile.setOffscreenPageLimit(6);
        // 使用TabLayout和ViewPager相关联
        tb_file.setupWithViewPager(vpFile);
        tb_file.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            //打开一个新的标签时调用
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vpFile.setCurrentItem(tab.getPosition());
                vpFile.requestLayout();
            }
            //一个标签选中另一个标签又被选中时调用
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });
    }

    /**
     * Called once per folder. In async mode a refresh is scheduled before scanning so partial
     * results show while the scan runs, and message 1 afterwards triggers a last refresh and sets
     * isEndFresh. Sync mode just scans.
     */
    public void getFolderData(String path,Boolean isRefresh){
        if (methods.equals("async")) {
            delayedRefreshData(isRefresh);
            scanDirNoRecursion(path);
            handler.sendEmptyMessage(1);
        }else{
            scanDirNoRecursion(path);
        }
    }

    /**
     * Runs RefreshData on the Timer thread after 1000 ms; timer must be set before this is called.
     */
    public void delayedRefreshData(Boolean isRefresh){
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                RefreshData(isRefresh);
            }
        }, 1000);
    }

    /**
     * Pushes the current lists to the fragments and reschedules itself while isEndFresh is false,
     * giving one pass per second. Once isEndFresh is true, each chain ends after its next pass.
     */
    public void RefreshData(Boolean isRefresh) {
        setData();
        if (!isEndFresh) delayedRefreshData(false);
    }

    /**
     * Needs all six fragments from setViewData; each fragment gets the whole list for its
     * category.
     */
    public void setData(){
        QuanBuDataFragment.addData(quanBuList);
        documentDataFragment.addData(documentList);
        imageDataFragment.addData(imageList);
        videoDataFragment.addData(videoList);
        audioDataFragment.addData(audioList);
        compressDataFragment.addData(compressList);
    }
}
