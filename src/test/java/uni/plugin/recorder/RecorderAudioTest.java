/*
 * Drives the recorder actions through RecorderNativePlugin.request with Robolectric's permissions,
 * its audio manager and a test tone. Most cases listen first and read the onLog and onRecord
 * events back. stopCurrent after each case keeps the static AudioRecorder.current from reaching
 * the next one. The cases cover the permission codes, the foreground notification service,
 * recording and its keep-alive timer, source and route options, and route switching when an input
 * device is plugged in or unplugged.
 */
package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import uni.UNIEAB863E.example.HostTest;
import uni.UNIEAB863E.example.UniAppHost;

public class RecorderAudioTest extends HostTest {
    private static final String MIC = "'android.permission.RECORD_AUDIO'";

    @After
    public void stopRecording() {
        AudioRecorder.stopCurrent();
    }

    private String lastLog() {
        // events keeps arrival order, so the last element is the newest log.
        List<JSONObject> logs = events("onLog", null);
        return logs.get(logs.size() - 1).getString("message");
    }

    private boolean logged(String prefix) {
        for (JSONObject log : events("onLog", null)) {
            if (log.getString("message").startsWith(prefix)) return true;
        }
        return false;
    }

    @Test
    public void recordPermissionIsOneWhenGrantedAndThreeWhenDenied() throws Exception {
        listen();
        // The code is 3 while the microphone permission is denied and 1 once it is granted, each
        // with its own log line.
        assertEquals(3, request("recordPermission", null).getIntValue("value"));
        assertEquals("无录音权限", lastLog());
        step("{grant:[" + MIC + "]}");
        assertEquals(1, request("recordPermission", null).getIntValue("value"));
        assertEquals("已获得录音权限", lastLog());
    }

    @Test
    public void storagePermissionGrantIsRemembered() throws Exception {
        assertEquals(3, request("androidStoragePermission__limited", null).getJSONObject("value").getIntValue("code"));
        step("{grant:['android.permission.WRITE_EXTERNAL_STORAGE']}");
        assertEquals(1, request("androidStoragePermission__limited", null).getJSONObject("value").getIntValue("code"));
        step("{deny:['android.permission.WRITE_EXTERNAL_STORAGE']}");
        // A later deny still answers 1, because the grant is kept in AudioRecorder.storageGranted,
        // which HostTest resets before each case.
        assertEquals(1, request("androidStoragePermission__limited", null).getJSONObject("value").getIntValue("code"));
    }

    @Test
    public void notifyServiceRunsInTheForegroundUntilClosed() throws Exception {
        listen();
        step("{grant:['android.permission.POST_NOTIFICATIONS']}");
        JSONObject opened = request("androidNotifyService", "{title:'录音中', content:'正在录音'}").getJSONObject("value");
        assertEquals(1, opened.getIntValue("notifyPermissionCode"));
        assertEquals("已获得App的通知权限", opened.getString("notifyPermissionMsg"));
        // CurrentRNS is the running service, and its last foreground notification carries the
        // given title and content.
        Notification shown = shadowOf(RecorderNativePlugin.CurrentRNS).getLastForegroundNotification();
        assertEquals("录音中", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在录音", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertEquals("success", request("androidNotifyService", "{close:true}").getString("status"));
        // close:true stops the service and clears CurrentRNS.
        assertNull(RecorderNativePlugin.CurrentRNS);
        assertEquals("已关闭录音通知服务", lastLog());
    }

    @Test
    public void notifyServiceNeedsTitleAndGoesOnWithoutNotificationPermission() throws Exception {
        assertEquals("未提供录音通知服务标题", request("androidNotifyService", "{content:'x'}").getString("message"));
        // Without the notification permission the service still opens and runs in the foreground,
        // reporting code 3.
        JSONObject opened = request("androidNotifyService", "{title:'t'}").getJSONObject("value");
        assertEquals(3, opened.getIntValue("notifyPermissionCode"));
        assertEquals("未获得App的通知权限", opened.getString("notifyPermissionMsg"));
        assertTrue(RecorderNativePlugin.CurrentRNS.isForeground);
        assertEquals("success", request("androidNotifyService", "{close:true}").getString("status"));
    }

    @Test
    public void recordingSendsThePcmUntilStopped() throws Exception {
        listen();
        // Before the microphone grant, recordStart is refused.
        assertEquals("没有录音权限", request("recordStart", null).getString("message"));
        step("{grant:[" + MIC + "]}");
        step("{tone:440}");
        assertEquals("success", request("recordStart", "{appNativePlugin_sampleRate:16000}").getString("status"));
        host.run(400);
        List<JSONObject> pcm = events("onRecord", null);
        assertTrue(pcm.size() > 1);
        assertEquals(16000, pcm.get(0).getIntValue("sampleRate"));
        byte[] data = Base64.decode(pcm.get(1).getString("pcmDataBase64"), Base64.DEFAULT);
        // The second chunk holds 16000 / 12 = 1333 samples, which is 2666 bytes.
        assertEquals((16000 / 12) * 2, data.length);
        // The 440 tone makes the sixth sample non-zero.
        assertNotEquals(0, (short) ((data[10] & 0xff) | (data[11] << 8)));

        assertEquals("success", request("recordAlive", null).getString("status"));
        assertEquals("success", request("recordStop", null).getString("status"));
        // A second stop, and recordAlive after stopping, are refused because no recording runs.
        assertEquals("未开始任何录音", request("recordStop", null).getString("message"));
        assertEquals("未开始录音", request("recordAlive", null).getString("message"));
        assertEquals("success", request("recordStart", null).getString("status"));
        // A start without appNativePlugin_sampleRate records at 44100.
        assertEquals(44100, AudioRecorder.current.audioRecord.getSampleRate());
    }

    @Test
    public void recordStartOptionsPickTheSourceAndRoute() throws Exception {
        // Route changes are read back from the app's own AudioManager.
        AudioManager am = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        step("{grant:[" + MIC + "]}");
        request("recordStart", "{appNativePlugin_AEC_Enable:true}");
        // AEC asks for the voice communication source and puts the audio manager in communication
        // mode. An explicit android_audioSource of 1 gives the microphone source and normal mode.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioRecorder.current.recordingSource);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        request("recordStart", "{android_audioSource:'1'}");
        assertEquals(MediaRecorder.AudioSource.MIC, AudioRecorder.current.recordingSource);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        step("{plug:'WIRED_HEADSET'}");
        host.run(800);
        // With a wired headset plugged in, BuiltIn with AEC records from the default source on
        // route 0, and this setSpeakerOff leaves the speakerphone on.
        request("recordStart", "{appNativePlugin_AEC_Enable:true, micDevice:'BuiltIn', setSpeakerOff:{off:true, headset:false}}");
        assertTrue(AudioRecorder.current.usingBuiltInMic);
        assertEquals(MediaRecorder.AudioSource.DEFAULT, AudioRecorder.current.recordingSource);
        assertEquals(0, AudioRecorder.routeMode);
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void aStopDuringThePermissionWaitCancelsTheStart() throws Exception {
        // The start waits for the microphone grant and the stop is sent meanwhile, so when the
        // grant arrives the start answers that it was interrupted and nothing is recording.
        UniAppHost.Call start = call("recordStart", null);
        UniAppHost.Call stop = call("recordStop", null);
        step("{grant:[" + MIC + "]}");
        assertEquals("打开录音过程中被中断", start.await(10000).getString("message"));
        assertEquals("未开始任何录音", stop.await(10000).getString("message"));
        assertNull(AudioRecorder.current);
    }

    @Test
    public void thirtySecondsWithoutAliveStopRecording() throws Exception {
        step("{grant:[" + MIC + "]}");
        request("recordStart", null);
        // timerId is the key of the keep-alive timer in TimerRegistry.timers, in its text form.
        int first = AudioRecorder.current.timerId;
        request("recordAlive", null);
        int second = AudioRecorder.current.timerId;
        // recordAlive replaces the timer: the first id is gone from TimerRegistry and a new one is
        // set.
        assertNull(TimerRegistry.timers.get(first + ""));
        // The 30 s are up: the timer runs its task.
        TimerRegistry.timers.get(second + "").run();
        assertNull(AudioRecorder.current);
        assertEquals("未开始录音", request("recordAlive", null).getString("message"));
    }

    @Test
    public void setSpeakerOffSetsTheRouting() throws Exception {
        AudioManager am = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // off:true means communication mode with the speakerphone off, and off:false restores
        // normal mode with the speaker on.
        assertEquals("success", request("setSpeakerOff", "{off:true}").getString("status"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(false, am.isSpeakerphoneOn());
        request("setSpeakerOff", "{off:false}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(true, am.isSpeakerphoneOn());
    }

    @Test
    public void anInputDevicePluggedWhileRecordingSwitchesTheRoute() throws Exception {
        listen();
        step("{grant:[" + MIC + "]}");
        request("recordStart", null);
        int generation = AudioRecorder.current.generation;
        step("{plug:'WIRED_HEADSET'}");
        host.run(1000);
        // A plugged headset moves the route to 2 and rebuilds the recorder, raising generation,
        // while keeping an AudioRecord in place.
        assertEquals(2, AudioRecorder.routeMode);
        assertTrue(AudioRecorder.current.generation > generation);
        assertTrue(logged("已连接输入设备，自动切换录音模式"));
        assertNotNull(AudioRecorder.current.audioRecord);
        step("{unplug:'WIRED_HEADSET'}");
        host.run(1000);
        // Unplugging goes back to route 0.
        assertEquals(0, AudioRecorder.routeMode);
        assertTrue(logged("已断开输入设备"));
    }
}
