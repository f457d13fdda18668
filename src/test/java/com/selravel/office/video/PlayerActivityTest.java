/*
 * Runs the video player screen through the example host with a fake media source. start registers
 * URL with a duration of 60000, opens the player with the given startPlayer JSON and returns the
 * top screen. The cases then read the shown state back through ExampleRun.show or the player's
 * views. The VIEW intent, closing and pausing, the WeChat callback screen and the office key names
 * are also covered.
 */
package com.selravel.office.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.R;
import com.selravel.office.external.KeyActionNames;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import uni.UNIEAB863E.example.ExampleRun;
import uni.UNIEAB863E.example.HostTest;
import uni.UNIEAB863E.wxapi.WXEntryActivity;
import xyz.doikki.videoplayer.player.BaseVideoView;

public class PlayerActivityTest extends HostTest {
    /**
     * The same path is registered as media and passed as videoUrl or intent data, so the fake
     * source can play it.
     */
    private static final String URL = "/sdcard/Movies/demo.mp4";

    private PlayerActivityJava start(String params) throws Exception {
        step("{media:{url:'" + URL + "', duration:60000}}");
        step("{startPlayer:" + params + "}");
        return (PlayerActivityJava) host.top();
    }

    @Test
    public void startPlayerShowsTitleOnDemandControlsAndPlays() throws Exception {
        PlayerActivityJava player = start("{videoUrl:'" + URL + "', title:'Demo'}");
        JSONObject shown = ExampleRun.show(player);
        assertTrue(shown.getJSONArray("texts").contains("Demo"));
        assertTrue(shown.getBooleanValue("actionBar"));
        // The defaults allow screenshots, so the window is not secure, and they use on-demand
        // rather than live controls.
        assertFalse(shown.getBooleanValue("secure"));
        assertTrue(shown.getJSONObject("player").getJSONArray("controls").contains("VodControlView"));
        assertFalse(shown.getJSONObject("player").getJSONArray("controls").contains("LiveControlView"));
        assertEquals(BaseVideoView.STATE_PLAYING, player.videoView.getCurrentPlayState());
    }

    @Test
    public void liveSecureAndHiddenBar() throws Exception {
        JSONObject shown = ExampleRun.show(start("{videoUrl:'" + URL + "', isLive:true, canScreenshot:false, isTopBar:false}"));
        assertTrue(shown.getJSONObject("player").getJSONArray("controls").contains("LiveControlView"));
        assertFalse(shown.getJSONObject("player").getJSONArray("controls").contains("VodControlView"));
        // canScreenshot:false sets the secure flag, and isTopBar:false hides the action bar.
        assertTrue(shown.getBooleanValue("secure"));
        assertFalse(shown.getBooleanValue("actionBar"));
    }

    @Test
    public void topBarTakesColoursHeightArrowAndCutsLongTitles() throws Exception {
        PlayerActivityJava player = start("{videoUrl:'" + URL + "', title:'abcdefgh', topBarTextLength:5, isBackArrow:false,"
                + " topBarBgColor:'#112233', topBarTextColor:'#445566', topBarHeight:99}");
        TextView title = player.findViewById(R.id.tvTitle);
        // topBarTextLength 5 keeps the first five characters of abcdefgh and appends three dots.
        assertEquals("abcde...", title.getText().toString());
        // The six-digit colour comes back with full alpha, 0xFF in the top byte.
        assertEquals(0xFF445566, title.getCurrentTextColor());
        assertEquals(99, title.getMinHeight());
        ActionBar bar = player.getSupportActionBar();
        // isBackArrow:false clears the home-as-up display bit.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        host.run(100);
        TextView untitled = start("{videoUrl:'" + URL + "'}").findViewById(R.id.tvTitle);
        // Without a title the top bar shows the video URL, in white by default.
        assertEquals(URL, untitled.getText().toString());
        assertEquals(0xFFFFFFFF, untitled.getCurrentTextColor());
    }

    @Test
    public void aViewIntentWithoutUrlOrTitlePlaysItsData() throws Exception {
        step("{media:{url:'" + URL + "', duration:1000}}");
        // The VIEW intent has empty params, so the player falls back to the file URI in its data.
        step("{open:'com.selravel.office.video.PlayerActivityJava', action:'android.intent.action.VIEW', data:'file://" + URL + "', params:{}}");
        assertEquals(BaseVideoView.STATE_PLAYING, ((PlayerActivityJava) host.top()).videoView.getCurrentPlayState());
    }

    @Test
    public void backArrowClosesAndDestroyReleasesAndReports() throws Exception {
        PlayerActivityJava player = start("{videoUrl:'" + URL + "', title:'t'}");
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // The up arrow arrives as the android.R.id.home menu item.
        player.onOptionsItemSelected(home);
        assertTrue(player.isFinishing());
        host.run(100);
        // Once the screen is finishing, running the host lets destroy release the player back to
        // idle.
        assertEquals(BaseVideoView.STATE_IDLE, player.videoView.getCurrentPlayState());
        // Analytics.report logs the category and the code joined by a colon under the Analytics
        // tag.
        assertEquals("DEFAULT:A1010", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    @Test
    public void leavingPauses() throws Exception {
        PlayerActivityJava player = start("{videoUrl:'" + URL + "'}");
        host.screens.get(0).pause();
        assertEquals(BaseVideoView.STATE_PAUSED, player.videoView.getCurrentPlayState());
    }

    @Test
    public void weChatCallbackScreenOpens() throws Exception {
        step("{open:'uni.UNIEAB863E.wxapi.WXEntryActivity'}");
        assertTrue(host.top() instanceof WXEntryActivity);
    }

    @Test
    public void keyNamesOfTheOfficeActions() {
        // Each office broadcast action maps to a short key name, and any other action maps to an
        // empty string.
        assertEquals("back", KeyActionNames.toKeyName("com.kingsoft.writer.back.key.down"));
        assertEquals("home", KeyActionNames.toKeyName("com.kingsoft.writer.home.key.down"));
        assertEquals("save", KeyActionNames.toKeyName("cn.wps.moffice.file.save"));
        assertEquals("close", KeyActionNames.toKeyName("cn.wps.moffice.file.close"));
        assertEquals("", KeyActionNames.toKeyName("other"));
    }
}
