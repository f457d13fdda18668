/*
 * Exercises the PCM player actions through RecorderNativePlugin.request. create returns a player
 * id, input queues Base64 16-bit samples, and the listener collects the player's time, end,
 * discard and suspend events. Players sit in the static PcmPlayer.players map, so every case ends
 * by destroying them all and restoring the shadow's minimum buffer size. The cases check timing,
 * the debug file, volume, argument errors, realtime discarding, pause and clearing, stall
 * detection and destroy counts.
 */
package uni.plugin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import uni.UNIEAB863E.example.HostTest;

public class PcmPlayerTest extends HostTest {

    @After
    public void destroyPlayers() throws Exception {
        request("pcmPlayer_destroy", "{all:true}");
        // Robolectric's default; the value is static and would reach the next case.
        ShadowAudioTrack.setMinBufferSize(1024);
    }

    /** n 16-bit samples of the given value. */
    private static String pcm(int n, int value) {
        // Two bytes per sample, low byte first: the value 1000 is 0x03E8, written as E8 then 03.
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            b[2 * i] = (byte) value;
            b[2 * i + 1] = (byte) (value >> 8);
        }
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private String create(String args) throws Exception {
        // The new player's id is the player field of the answer's value.
        return request("pcmPlayer_create", args).getJSONObject("value").getString("player");
    }

    private JSONObject input(String player, String data) throws Exception {
        return request("pcmPlayer_input", "{player:'" + player + "', pcmDataBase64:'" + data + "'}");
    }

    @Test
    public void inputIsPlayedReportedAndWrittenToTheDebugFile() throws Exception {
        listen();
        JSONObject created = request("pcmPlayer_create", "{sampleRate:16000, timeUpdateInterval:20, debug_writeToFile:'cache://p/out.pcm'}").getJSONObject("value");
        String player = created.getString("player");
        // The answer reports writeBufferSize in bytes and the resolved path of the debug file.
        assertTrue(created.getIntValue("writeBufferSize") > 0);
        // One write's worth: two writes that come 5 ms or more apart get silence between them in the file.
        int samples = created.getIntValue("writeBufferSize") / 2;
        JSONObject queued = input(player, pcm(samples, 1000)).getJSONObject("value");
        // bufferSize counts bytes, so it equals samples × 2.
        assertEquals(samples * 2, queued.getIntValue("bufferSize"));
        host.run(500);
        JSONObject last = events("onPcmPlayerEvent", "time").get(events("onPcmPlayerEvent", "time").size() - 1);
        // current is the milliseconds played: bytes / 2 per sample / 16000 per second × 1000. A
        // writeBufferSize of 1024 would give 512 samples and 32 ms.
        assertEquals(samples * 2 * 1000L / 2 / 16000, last.getLongValue("current"));
        assertEquals(1, events("onPcmPlayerEvent", "playEnd").size());
        byte[] written = Files.readAllBytes(new File(created.getString("debug_writeToFile")).toPath());
        // A single write leaves no silence in the file, so the file holds exactly the input bytes.
        assertArrayEquals(Base64.decode(pcm(samples, 1000), Base64.DEFAULT), written);
    }

    @Test
    public void volumeScalesTheSamplesAndNegativeBecomesZero() throws Exception {
        JSONObject created = request("pcmPlayer_create", "{realtime:false, debug_writeToFile:'cache://v.pcm'}").getJSONObject("value");
        String player = created.getString("player");
        assertEquals(0.5, request("pcmPlayer_setVolume", "{player:'" + player + "', volume:0.5}").getJSONObject("value").getDoubleValue("volume"), 0);
        // pcm takes a sample count, so this queues twice writeBufferSize in bytes, every sample
        // 1000.
        input(player, pcm(created.getIntValue("writeBufferSize"), 1000));
        host.run(300);
        byte[] written = Files.readAllBytes(new File(created.getString("debug_writeToFile")).toPath());
        // The first sample read back, little-endian, is 1000 × 0.5 = 500.
        assertEquals(500, (short) ((written[0] & 0xff) | (written[1] << 8)));
        // A negative volume is answered as 0.
        assertEquals(0, request("pcmPlayer_setVolume", "{player:'" + player + "', volume:-2}").getJSONObject("value").getDoubleValue("volume"), 0);
    }

    @Test
    public void createAndInputRefuseBadArguments() throws Exception {
        assertEquals("播放采样率999太低", request("pcmPlayer_create", "{sampleRate:999}").getString("message"));
        // A store path that climbs out with .. is refused.
        assertTrue(request("pcmPlayer_create", "{debug_writeToFile:'store://../x'}").getString("message").startsWith("debug_writeToFile参数无效"));
        String player = create("{realtime:true}");
        assertEquals("pcm内容Base64不能为null", request("pcmPlayer_input", "{player:'" + player + "'}").getString("message"));
        // Five Base64 characters cannot be decoded. Four characters decode to three bytes, an odd
        // length, and are refused for that reason instead.
        assertEquals("pcm内容Base64解码失败", input(player, "AAAAA").getString("message"));
        assertEquals("pcm的二进制长度必须是2的整数倍", input(player, "AAAA").getString("message"));
        // Unknown player ids are refused by both input and pause.
        assertEquals("播放器Player[0]不存在", input("Player[0]", pcm(2, 1)).getString("message"));
        assertEquals("播放器Player[0]不存在", request("pcmPlayer_pause", "{player:'Player[0]'}").getString("message"));
        // An empty Base64 string is accepted and queues nothing.
        assertEquals(0, input(player, "").getJSONObject("value").getIntValue("bufferSize"));
    }

    @Test
    public void realtimeInputPastMaxDelayDiscardsTheOldest() throws Exception {
        listen();
        String player = create("{sampleRate:16000, realtime:{maxDelay:10}}");
        input(player, pcm(400, 1));
        // The first 800 bytes on their own do not trigger a discard.
        assertTrue(events("onPcmPlayerEvent", "maxDelayDiscard").isEmpty());
        JSONObject answer = input(player, pcm(400, 1)).getJSONObject("value");
        JSONObject discard = events("onPcmPlayerEvent", "maxDelayDiscard").get(0);
        // 800 bytes queued (25 ms > 1.33 × 10 ms) are cut to 0.66 × 10 ms = 192 bytes.
        assertEquals(25, discard.getIntValue("delayMs"));
        // discardLen counts samples: the 608 bytes cut are 304 samples, and the new 800 bytes are
        // then added to the 192 kept.
        assertEquals((800 - 192) / 2, discard.getIntValue("discardLen"));
        assertEquals(192 + 800, answer.getIntValue("bufferSize"));
    }

    @Test
    public void pauseDropsRealtimeInputAndClearInputKeepsOrDropsDuration() throws Exception {
        listen();
        String realtime = create("{realtime:true, timeUpdateInterval:1}");
        input(realtime, pcm(100, 1));
        request("pcmPlayer_pause", "{player:'" + realtime + "'}");
        // Input to a paused realtime player is dropped, leaving nothing queued.
        assertEquals(0, input(realtime, pcm(100, 1)).getJSONObject("value").getIntValue("bufferSize"));
        assertEquals("success", request("pcmPlayer_resume", "{player:'" + realtime + "'}").getString("status"));

        String queued = create("{realtime:false, timeUpdateInterval:1}");
        input(queued, pcm(100, 1));
        request("pcmPlayer_clearInput", "{player:'" + queued + "', keepDuration:true}");
        JSONObject kept = events("onPcmPlayerEvent", "time").get(events("onPcmPlayerEvent", "time").size() - 1);
        assertEquals(0, kept.getIntValue("bufferSize"));
        // keepDuration empties the queue, so bufferSize is 0, yet duration still counts the
        // cleared 100 samples as 6.
        assertEquals(6, kept.getIntValue("duration"));
        input(queued, pcm(100, 1));
        request("pcmPlayer_clearInput", "{player:'" + queued + "'}");
        JSONObject dropped = events("onPcmPlayerEvent", "time").get(events("onPcmPlayerEvent", "time").size() - 1);
        // After another 100 samples and a clear without keepDuration, duration is 6 again, so the
        // second input does not count.
        assertEquals(6, dropped.getIntValue("duration"));
    }

    @Test
    public void inputAfterPlaybackStalledOverThreeSecondsSuspends() throws Exception {
        listen();
        // A 2 s minimum buffer puts the write thread's own end timeout at 6 s, past the gap set
        // below, so only input can notice it.
        ShadowAudioTrack.setMinBufferSize(64000);
        String player = create("{realtime:false}");
        PcmPlayer p = PcmPlayer.players.get(player);
        // The write thread last played over 3 s ago and has not noticed the gap yet.
        p.suspendStartTime = System.currentTimeMillis() - 3500;
        input(player, pcm(10, 1));
        // Input notices the stale suspend time, which pauses the player and sends playSuspend.
        assertTrue(p.paused);
        assertEquals("播放未知中断", events("onPcmPlayerEvent", "playSuspend").get(0).getString("message"));
    }

    @Test
    public void destroyOneOrAllAnswersHowManyAreLeft() throws Exception {
        String first = create(null);
        create(null);
        // notDestroyCount is the number of players still alive after the call.
        assertEquals(1, request("pcmPlayer_destroy", "{player:'" + first + "'}").getJSONObject("value").getIntValue("notDestroyCount"));
        assertFalse(PcmPlayer.players.containsKey(first));
        // An unknown id destroys nothing and still answers with the count left.
        assertEquals(1, request("pcmPlayer_destroy", "{player:'Player[0]'}").getJSONObject("value").getIntValue("notDestroyCount"));
        assertEquals(0, request("pcmPlayer_destroy", "{all:true}").getJSONObject("value").getIntValue("notDestroyCount"));
    }
}
