/*
 * Shows a list of files as rows with a name, size, time, thumbnail and checkbox, and keeps the
 * user's picks in a static selection list shared by every adapter instance. Each checkbox toggle
 * updates the row's checked flag and the selection, stops new picks once the configured "count"
 * limit is reached, and refreshes the size total and button label. The confirm button copies the
 * selected entries, passes them to the ChooseFile callback, empties the selection and finishes
 * MainActivity. New data comes in through addData and ordering through paiXu; both then ask the
 * handler to refresh the list.
 */
package com.example.choosefile.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.example.choosefile.ChooseFile;
import com.example.choosefile.R;
import com.example.choosefile.activity.MainActivity;
import com.example.choosefile.model.FileInfo;
import com.example.choosefile.model.SortComparator;
import com.example.choosefile.utils.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class FolderDataRecycleAdapter extends RecyclerView.Adapter<FolderDataRecycleAdapter.ViewHolder> {

    /**
     * Static, so picks survive across adapter instances and fragments until clearData or the
     * confirm click replaces the list.
     */
    public static List<FileInfo> chooseList = new ArrayList<>();
    private List<FileInfo> listData = new ArrayList<>();
    private ImageView mLay_empty;
    public static Context mContext;
    private SortComparator.SortEnum mSortEnum = SortComparator.SortEnum.DESC;
    private String type = SortComparator.SORT_TYPE_TIME;
    private TextView tv_connt, bt_connt;
    private JSONObject configs;
    private View btn_connt;

    public void clearData() {
        // Only the shared list is swapped for an empty one; the rows' checked flags and the total
        // texts stay as they are until the next bind or toggle. The activity calls this on
        // destroy, so the timer's thread ends here.
        chooseList = new ArrayList<>();
        timer.cancel();
    }

    public FolderDataRecycleAdapter(Context context, ImageView lay_empty, TextView tv_connt, TextView bt_connt, View btn_connt, JSONObject configs, List<FileInfo> dataarr) {
        mContext = context;
        mLay_empty = lay_empty;
        // A null list keeps the empty default list, and the empty-state view is hidden only when
        // there are rows to show.
        if (dataarr != null) {
            listData = dataarr;
            if (listData.size() > 0) {
                if (mLay_empty != null) {
                    mLay_empty.setVisibility(View.GONE);
                }
            }
        }

        this.tv_connt = tv_connt;
        this.bt_connt = bt_connt;
        this.configs = configs;
        this.btn_connt = btn_connt;

        timer = new Timer();
        // btn_connt must not be null, since the listener is set on it directly.
        btn_connt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only name, path, size, size text and time are copied into new FileInfo objects,
                // so the checked flag and timestamp are not passed to the callback.
                List<FileInfo> clist = new ArrayList<>();
                for (FileInfo file : chooseList) {
                    FileInfo data = new FileInfo();
                    data.setFileName(file.getFileName());
                    data.setFilePath(file.getFilePath());
                    data.setFileSize(file.getFileSize());
                    data.setFileSizeHelp(file.getFileSizeHelp());
                    data.setTime(file.getTime());
                    clist.add(data);
                }
                ChooseFile.mChooseFile.onCallback(clist);
                // The selection is reset before the activity closes, so a later picker starts with
                // nothing chosen.
                chooseList = new ArrayList<>();
                MainActivity.mMainActivity.finish();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recyclerview_list, parent, false);

        view.setFocusableInTouchMode(false);
        return new ViewHolder(view);
    }

    public void totalConnt() {
        // Adds up the raw sizes of all picks and formats the sum once, e.g. 1024 + 2048 gives the
        // formatted value of 3072.
        long count = 0;
        for (FileInfo data : chooseList) {
            count += data.getFileSize();
        }
        // With 2 picks and a limit of 3 the label reads "确认 (2/3)".
        bt_connt.setText("确认" + " (" + chooseList.size() + "/" + configs.get("count") + ")");
        tv_connt.setText("已选择：" + FileUtil.FormetFileSize(count));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.tv_content.setText(listData.get(position).getFileName());
        holder.tv_size.setText(FileUtil.FormetFileSize(listData.get(position).getFileSize()));
        holder.tv_time.setText(listData.get(position).getTime());
        // The listener reads the row index from this tag at click time, not from the captured
        // position.
        holder.cb.setTag(position);
        // Stores the formatted size on the item so the confirm copy can pass it on.
        listData.get(position).setFileSizeHelp(FileUtil.FormetFileSize(listData.get(position).getFileSize()));
        // The listener is removed before setChecked so that binding a reused holder does not fire
        // the previous row's listener and change the selection.
        holder.cb.setOnCheckedChangeListener(null);

        if (listData.get(position).getChecked() == 1) {
            holder.cb.setChecked(true);
        } else {
            holder.cb.setChecked(false);
        }

        holder.cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer tag = (Integer) buttonView.getTag();
                if (!isChecked) {
                    listData.get(tag).setChecked(0);
                    // List.remove matches by equals, which finds the same object that was added
                    // below.
                    chooseList.remove(listData.get(tag));
                } else {
                    // configs "count" must hold an Integer, or the cast fails. Example: a limit of
                    // 3 with 3 already picked sends a fourth check to the else branch.
                    if (chooseList.size() < (int) configs.get("count")) {
                        listData.get(tag).setChecked(1);
                        chooseList.add(listData.get(tag));
                    } else {
                        // Unchecking here calls this listener again with isChecked false, which
                        // sets the flag to 0; the item was never added, so the remove does
                        // nothing.
                        holder.cb.setChecked(false);
                        Toast.makeText(mContext, "不能在选了!", Toast.LENGTH_SHORT).show();
                    }
                }
                totalConnt();
            }
        });

        try {
            // Files whose path ends in one of these suffixes are loaded as images; every other
            // file gets an icon picked by its file type.
            if (FileUtil.checkSuffix(listData.get(position).getFilePath(),
                    new String[]{"bmp", "jpg", "png", "tif", "gif", "pcx", "tga", "exif", "fpx", "svg", "psd", "cdr",
                            "pcd", "dxf", "ufo", "eps", "ai", "raw", "WMF", "webp"})) {
                Glide.with(mContext)
                        .load(listData.get(position).getFilePath())
                        .into(holder.iv_cover);
            } else {
                Glide.with(mContext)
                        .load(FileUtil.getFileTypeImageId(mContext, listData.get(position).getFilePath()))
                        .fitCenter()
                        .into(holder.iv_cover);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addData(List<FileInfo> dataArr) {
        // The same list object is cleared and refilled, so a list passed to the constructor
        // changes too.
        listData.clear();
        listData.addAll(dataArr);
        // Passing false skips sorting and only schedules the refresh, but still records the
        // current order settings.
        paiXu(mSortEnum, type, false);
    }

    /**
     * sort must not be null, since it is unboxed in the worker thread.
     */
    public void paiXu(final SortComparator.SortEnum mSortEnum, final String type, final Boolean sort) {
        this.mSortEnum = mSortEnum;
        this.type = type;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sort)
                        Collections.sort(listData, new SortComparator(mSortEnum, type));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The refresh goes through the handler so notifyDataSetChanged runs in
                // handleMessage rather than on the worker thread.
                Message msg = new Message();
                msg.what = CHANGE_TEXT;
                handler.sendMessage(msg);
            }
        }).start();

    }

    private Timer timer;

    /**
     * Message code for the refresh; handleMessage ignores any other code.
     */
    private static final int CHANGE_TEXT = 111;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHANGE_TEXT:
                    // The empty-state view is only hidden here, never shown again.
                    if (listData.size() > 0) {
                        mLay_empty.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public int getItemCount() {
        return listData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlMain;
        TextView tv_content;
        TextView tv_size;
        TextView tv_time;
        ImageView iv_cover;
        CheckBox cb;

        public ViewHolder(View itemView) {
            super(itemView);
            rlMain = (RelativeLayout) itemView.findViewById(R.id.rl_main);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_size = (TextView) itemView.findViewById(R.id.tv_size);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            cb = (CheckBox) itemView.findViewById(R.id.cbox);
        }
    }
}
