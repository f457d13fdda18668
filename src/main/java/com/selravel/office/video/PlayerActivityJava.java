/*
 * Plays a video described by a JSON map that startPlayer serializes into the "params" extra.
 * initViews parses the map back, lets the base class configure the top bar, then builds a
 * controller whose parts depend on whether the stream is live, sets the URL and starts playback. A
 * state listener reads the video size once playing. onPause releases a player that is still
 * preparing, and onDestroy reports an analytics event.
 */
package com.selravel.office.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.R;
import com.selravel.office.constant.ParamKey;
import com.selravel.office.constant.EventCode;
import com.selravel.office.analytics.Analytics;
import com.selravel.office.analytics.Category;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.LiveControlView;
import xyz.doikki.videocontroller.component.TitleView;
import xyz.doikki.videocontroller.component.VodControlView;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.util.L;

public class PlayerActivityJava extends BaseVideoActivity<VideoView> {

    private String videoUrl2;
    private String title2;
    private Boolean isLive;
    private Boolean canScreenshot;

    /**
     * The map travels as a JSON string because an intent extra cannot carry the object; initViews
     * parses it back.
     */
    public static void startPlayer(Context context, JSONObject params) {
        Intent intent = new Intent(context, PlayerActivityJava.class);
        intent.putExtra("params", JSONObject.toJSONString(params));
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_player;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Assigned before the params check, so the base lifecycle hooks have a player even when no
        // params arrive.
        videoView = findViewById(R.id.player);

        Intent intent = getIntent();
        if (intent != null){
            String paramsJson = intent.getStringExtra("params");
            // All further setup, including the fallback to a VIEW intent's data below, runs only
            // when this extra is non-empty.
            if (!TextUtils.isEmpty(paramsJson)){
                JSONObject params = JSONObject.parseObject(paramsJson);

                // This must come before setupActionBar, which reads the fields it fills.
                readParams(params);

                setupActionBar();

                // The base class keeps its copies private, so URL and title are read again; an
                // empty title falls back to the URL.
                videoUrl2 = params.getString(ParamKey.videoUrl.name());
                title2 = params.getString(ParamKey.title.name());
                if (TextUtils.isEmpty(title2)){
                    title2 = videoUrl2;
                }
                isLive = params.getBoolean(ParamKey.isLive.name());
                // Defaults when absent: not live, screenshots allowed.
                isLive = isLive == null ? false : isLive;
                canScreenshot = params.getBoolean(ParamKey.canScreenshot.name());
                canScreenshot = canScreenshot == null ? true : canScreenshot;
                // FLAG_SECURE blocks screenshots and hides the window from screen recording; the
                // else branch clears it explicitly.
                if (!canScreenshot){
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }

                StandardVideoController controller = new StandardVideoController(this);
                CompleteView completeView = new CompleteView(this);
                controller.addControlComponent(completeView);
                ErrorView errorView = new ErrorView(this);
                controller.addControlComponent(errorView);
                TitleView titleView = new TitleView(this);
                controller.addControlComponent(titleView);
                // Live streams get LiveControlView and, via setCanChangePosition(false) below, no
                // seeking; on-demand video gets VodControlView with seeking.
                if (isLive) {
                    controller.addControlComponent(new LiveControlView(this));
                } else {
                    controller.addControlComponent(new VodControlView(this));
                }
                GestureView gestureControlView = new GestureView(this);
                controller.addControlComponent(gestureControlView);
                controller.setCanChangePosition(!isLive);

                controller.setEnableOrientation(true);
                titleView.setTitle(title2);
                videoView.setVideoController(controller);

                // Without a URL in params, a VIEW intent's data URI is turned into a path by
                // UriUtils.getPath.
                if (TextUtils.isEmpty(videoUrl2)) {
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        videoUrl2 = UriUtils.getPath(this, intent.getData());
                    }
                }
                videoView.setUrl(videoUrl2);
                // Registered before start so the first state changes reach the listener.
                videoView.addOnStateChangeListener(playStateListener);
                videoView.start();
            }
        }
    }

    private BaseVideoView.OnStateChangeListener playStateListener = new BaseVideoView.SimpleOnStateChangeListener() {
        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        @Override
        public void onPlayStateChanged(int playState) {
            // Runs on every transition to STATE_PLAYING, taking width from index 0 and height from
            // index 1.
            if (playState == BaseVideoView.STATE_PLAYING) {
                // 注意一定是要在播放起来后，才能获取到视频宽高
                int[] videoSize = videoView.getVideoSize();
                L.d("视频宽：" + videoSize[0]);
                L.d("视频高：" + videoSize[1]);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != videoView) {
            videoView.release();
        }

        // Reported under the default category after the base onDestroy has already released the
        // player.
        Analytics.report(Category.DEFAULT, EventCode.A1010);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The base class has just paused the player; one still in STATE_PREPARING is released
        // outright.
        if (videoView.getCurrentPlayState() == BaseVideoView.STATE_PREPARING) {
            videoView.release();
        }
    }

    public void onButtonClick(View view) {
    }
}
