/*
 * Hosts a video view of type T and ties it to the activity lifecycle: onPause pauses it, onResume
 * resumes it, onDestroy releases it, and Back goes to the player first. A subclass assigns
 * videoView and supplies a layout. It must call readParams on its launch JSON before
 * setupActionBar, because setupActionBar reads the private top-bar settings that readParams fills.
 */
package com.selravel.office.video;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.R;
import com.selravel.office.constant.ParamKey;

import xyz.doikki.videoplayer.player.BaseVideoView;

public class BaseVideoActivity<T extends BaseVideoView> extends AppCompatActivity {

    /**
     * Null until a subclass assigns it, which is why each lifecycle hook here null-checks it.
     */
    protected T videoView;

    private String videoUrl;
    private String title;
    private Boolean isBackArrow;
    private Boolean isTopBar;
    private String topBarBgColor;
    private String topBarTextColor;
    private Integer topBarHeight;
    /** 标题显示长度 */
    private Integer topBarTextLength;

    // 子类必须提供布局
    protected int getLayoutId() {
        // The base version throws a NullPointerException, so onCreate fails unless a subclass
        // overrides this; an override returning 0 makes onCreate use createContentView instead.
        throw null;
    }

    protected View createContentView() {
        return null;
    }


    /**
     * fastjson returns null for absent keys, so missing booleans default to true and a missing
     * title length defaults to 24, while colors, height and texts stay null.
     */
    protected void readParams(JSONObject params) {
        videoUrl = params.getString(ParamKey.videoUrl.name());
        title = params.getString(ParamKey.title.name());

        isBackArrow = params.getBoolean(ParamKey.isBackArrow.name());
        isBackArrow = isBackArrow == null ? true : isBackArrow;
        isTopBar = params.getBoolean(ParamKey.isTopBar.name());
        isTopBar = isTopBar == null ? true : isTopBar;
        topBarHeight = params.getInteger(ParamKey.topBarHeight.name());
        topBarBgColor = params.getString(ParamKey.topBarBgColor.name());
        topBarTextColor = params.getString(ParamKey.topBarTextColor.name());
        topBarTextLength = params.getInteger(ParamKey.topBarTextLength.name());
        topBarTextLength = topBarTextLength == null ? 24 : topBarTextLength;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With 0 and a null createContentView, no content view is set before initViews runs.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        } else if (createContentView() != null) {
            setContentView(createContentView());
        }

        initViews();
    }

    protected void initViews() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity's default Back runs only when there is no player or the player does not
        // handle the press.
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
        }
    }

    /**
     * isTopBar and topBarTextLength are unboxed here, so readParams must have run first. With
     * isTopBar false the bar is only hidden.
     */
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            if (!isTopBar){
                actionBar.hide();
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setCustomView(R.layout.abs_layout);
                actionBar.setDisplayHomeAsUpEnabled(isBackArrow);
                actionBar.setHomeButtonEnabled(isBackArrow);
                // An empty color falls back to colorPrimaryDark; a non-empty one goes through
                // Color.parseColor, for example "#336699".
                actionBar.setBackgroundDrawable(new ColorDrawable(TextUtils.isEmpty(topBarBgColor) ? getResources().getColor(R.color.colorPrimaryDark) : Color.parseColor(topBarBgColor)));
                TextView tvTitle = findViewById(R.id.tvTitle);
                // The title falls back to the URL, then to "". With the default limit 24, a
                // 30-character title shows its first 24 characters plus "...", and a 24-character
                // one is shown whole.
                String showTitle = TextUtils.isEmpty(title) ? (videoUrl == null ? "" : videoUrl) : title;
                showTitle = showTitle.length() > topBarTextLength ? (showTitle.substring(0, topBarTextLength) + "...") : showTitle;
                tvTitle.setText(showTitle);
                tvTitle.setTextColor(TextUtils.isEmpty(topBarTextColor) ? getResources().getColor(R.color.white) : Color.parseColor(topBarTextColor));
                // setHeight takes pixels and is applied only for a positive value.
                if (topBarHeight != null && topBarHeight > 0){
                    tvTitle.setHeight(topBarHeight);
                }
                actionBar.show();
            }
        }
    }
}
