package uni.UNIEAB863E.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uni.plugin.recorder.AudioRecorder;

/** Tests run the app through the example host, as uni-app joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected UniAppHost host;
    protected final ExampleRun steps = new ExampleRun();
    /** The jsCall listener, once listen() registered it. */
    protected UniAppHost.Call listener;

    @Before
    public void startHost() throws Exception {
        host = new UniAppHost(new PrintStream(OutputStream.nullOutputStream()));
        // The app's statics outlive a test; each test starts the app afresh.
        AudioRecorder.cacheDir = null;
        AudioRecorder.filesDir = null;
        AudioRecorder.storageGranted = 0;
        AudioRecorder.deviceCallback = null;
    }

    /** RecorderNativePlugin.request({action, args}); its answer. */
    protected JSONObject request(String action, String args) throws Exception {
        return call(action, args).await(10000);
    }

    protected UniAppHost.Call call(String action, String args) throws Exception {
        JSONObject options = new JSONObject();
        options.put("action", action);
        if (args != null) options.put("args", JSON.parseObject(args));
        return host.call("RecorderNativePlugin", "request", options);
    }

    protected void listen() throws Exception {
        listener = call("jsCall", null);
    }

    /** The listener's events with that action (and type, for the PCM player's events). */
    protected List<JSONObject> events(String action, String type) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (listener.events) {
            for (JSONObject e : listener.events) {
                if (action.equals(e.getString("action")) && (type == null || type.equals(e.getString("type")))) found.add(e);
            }
        }
        return found;
    }

    protected void step(String json) throws Exception {
        steps.apply(host, JSON.parseObject(json));
    }
}
