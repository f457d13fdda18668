/*
 * Runs the picker screen on top of ForFile. It reads the mode from the intent's "methods" extra
 * and the options from ChooseFile.mOptions, asks for storage access, and once access is granted
 * scans the configured folders on a background thread. In async mode the tabs are built in
 * onCreate and filled as the scan proceeds; in sync mode they are built after the scan through
 * handlerView. A sort dialog sets SORT_TYPE and mSortEnum and re-sorts every tab's fragment.
 */
package com.example.choosefile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.example.choosefile.ChooseFile;
import com.example.choosefile.R;
import com.example.choosefile.model.SortComparator;
import com.example.choosefile.utils.PermissionHelper;
import com.example.choosefile.utils.PermissionInterface;
import com.example.choosefile.utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ForFile implements PermissionInterface {
    /**
     * Filled in onCreate from the "paths" option, although the scan reads that option again
     * directly.
     */
    private List<Object> paths=new JSONArray();
    protected View dialogLayout;
    private AlertDialog alertDialog;
    public static MainActivity mMainActivity;
    private PermissionHelper permissionHelper;
    /**
     * Folders scanned when the "paths" option is empty.
     */
    protected String WEIXIN_PATH1="/storage/emulated/0/Download/WeiXin";
    protected String WEIXIN_PATH2="/storage/emulated/0/Pictures/WeiXin";
    protected String DOWNLOADS_PATH="/storage/emulated/0/Download";
    protected String DOWNLOADS_PATH2= Environment.getExternalStorageDirectory().toString();
    private ImageView iv_sort;
    private static final int REQ_CODE_PICK_PHOTO = 1;
    private Boolean isToQuanXIan=false;
    /**
     * Sort key chosen in the dialog, "time" or "size", and the sort direction; paiXu passes both
     * to every fragment.
     */
    protected String SORT_TYPE="time";
    protected SortComparator.SortEnum mSortEnum= SortComparator.SortEnum.DESC;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Saved fragments are not restored: FolderDataFragment takes its views in its constructor,
        // and setViewData builds the fragments afresh.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        mMainActivity=this;
        // methods is "sync" or "async" as set by ChooseFile. It is compared with equals later, so
        // the extra must be present.
        methods=getIntent().getStringExtra("methods");
        MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        timer= new Timer();
        // configs and paths come from the static ChooseFile.mOptions, which chooseAsync or
        // chooseSync sets before starting this activity.
        configs= ChooseFile.mOptions;
        paths= JSONArray.parseArray(configs.getString("paths"));
        iv_sort = findViewById(R.id.iv_sort);
        btn_connt = findViewById(R.id.btn_connt);
        bt_connt = findViewById(R.id.bt_connt);
        tv_connt = findViewById(R.id.tv_connt);
        tb_file=findViewById(R.id.tl_file);
        vpFile=findViewById(R.id.vp_file);
        ivLoading=findViewById(R.id.iv_loading);
        Glide.with(MainActivity.this).load(R.mipmap.loading).into(ivLoading);
        // Shows the selection count as 0 out of the "count" option.
        bt_connt.setText("确认 (0/"+configs.get("count")+")");
        // On API 30 and later the all-files access permission is requested; on older versions it
        // is read access to external storage. Both use REQ_CODE_PICK_PHOTO, so the same success
        // path starts the scan.
        if(Build.VERSION.SDK_INT  >= 30){
            permissionHelper = new PermissionHelper(this, this);
            permissionHelper.requestPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", REQ_CODE_PICK_PHOTO);//请求读写权限
        }else {
            permissionHelper = new PermissionHelper(this, this);
            permissionHelper.requestPermissions("android.permission.READ_EXTERNAL_STORAGE", REQ_CODE_PICK_PHOTO);
        }
        AlertDialog();

        // Async mode builds the empty tabs now, so the timed refreshes have fragments to fill.
        if (methods.equals("async")) {
            setViewData();
        }
    }

    @Override
    protected void onDestroy() {
        // All six fragments are created together in setViewData, so checking one shows whether
        // they all exist.
        if (QuanBuDataFragment!=null){
            QuanBuDataFragment.clearData();
            documentDataFragment.clearData();
            imageDataFragment.clearData();
            videoDataFragment.clearData();
            audioDataFragment.clearData();
            compressDataFragment.clearData();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CODE_PICK_PHOTO) {
            // One dialog is shown for each result that is not granted. Either button finishes the
            // activity, and the confirm button first calls Utils.getAllStorage.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    System.out.println("无权限");
                    android.support.v7.app.AlertDialog.Builder builder =new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle("没有权限!");
                    builder.setMessage("请允许读取手机文件!");
                    builder.setCancelable(false);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Utils.getAllStorage(MainActivity.this);
                            MainActivity.this.finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MainActivity.this.finish();
                        }
                    });
                    builder.show();
                }
            }
        }

    }

    @Override
    public void requestPermissionsSuccess(int requestCode) {
        if(requestCode==REQ_CODE_PICK_PHOTO){
            // Scanning runs off the main thread; results reach the views through ForFile's
            // handlers and the timer.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    List paths=(List)configs.get("paths");
                    // A missing or empty "paths" list falls back to the two WeiXin folders and the
                    // download folder.
                    if(paths!=null&&paths.size()>0){
                        for (int i = 0; i < paths.size(); i++) {
                            getFolderData((String) paths.get(i),false);
                        }
                    }else {
                        getFolderData(WEIXIN_PATH1,false);
                        getFolderData(WEIXIN_PATH2,false);
                        getFolderData(DOWNLOADS_PATH,false);
                    }
                    getFolderData("",true);
                    // In sync mode the lists are complete at this point, so the tabs are built
                    // from them on the main thread.
                    if (methods.equals("sync")) handlerView.sendEmptyMessage(1);

                    // Hide the loading indicator after a short delay
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = CHANGE_TEXT;
                            handlerLoading.sendMessage(msg);
                        }
                    }, 1000);
                }
            }.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    public void back(View view){
        finish();
    }

    /**
     * The custom layout is set after show, once the dialog window exists, so it replaces the
     * dialog's own content.
     */
    public void openMenu(View view){
        alertDialog.show();
        alertDialog.getWindow().setContentView(dialogLayout);
    }

    /**
     * Builds the sort dialog once in onCreate. The radio group picks SORT_TYPE, and the descending
     * and ascending entries each set mSortEnum, close the dialog, update the label and arrow icon,
     * and re-sort.
     */
    public void AlertDialog(){
        TextView tv_sort = findViewById(R.id.tv_sort);
        dialogLayout= LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        alertDialog=new AlertDialog.Builder(this)
                .create();
        alertDialog.setCancelable(true);
        dialogLayout.findViewById(R.id.rg_button1).setClickable(true);
        RadioGroup radioGroup=dialogLayout.findViewById(R.id.rg_button);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.check(checkedId);
                if (checkedId==R.id.rg_button1){
                    SORT_TYPE="time";
                    
                }else if (checkedId==R.id.rg_button2){
                    SORT_TYPE="size";

                }
            }
        });

        View desc=dialogLayout.findViewById(R.id.tv_DESC);
        View asc=dialogLayout.findViewById(R.id.tv_ASC);

        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.hide();
                mSortEnum= SortComparator.SortEnum.DESC;
                if (SORT_TYPE=="time"){
                    tv_sort.setText("时间");
                }else{
                    tv_sort.setText("大小");
                }
                iv_sort.setImageResource(R.mipmap.dw);
                paiXu();
            }
        });

        asc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.hide();
                mSortEnum= SortComparator.SortEnum.ASC;
                if (SORT_TYPE=="size"){
                    tv_sort.setText("大小");
                }else {
                    tv_sort.setText("时间");
                }
                iv_sort.setImageResource(R.mipmap.up);
                paiXu();
            }
        });
    }

    /**
     * Re-sorts every tab with the current key and direction. Before setViewData has built the
     * fragments, as while a sync scan runs, there is nothing to sort yet.
     */
    public void paiXu(){
        if (QuanBuDataFragment==null) return;
        QuanBuDataFragment.paiXu(mSortEnum,SORT_TYPE);
        documentDataFragment.paiXu(mSortEnum,SORT_TYPE);
        imageDataFragment.paiXu(mSortEnum,SORT_TYPE);
        videoDataFragment.paiXu(mSortEnum,SORT_TYPE);
        audioDataFragment.paiXu(mSortEnum,SORT_TYPE);
        compressDataFragment.paiXu(mSortEnum,SORT_TYPE);
    }

    @Override
    public void requestPermissionsFail(int requestCode) {
    }
}
