package uni.UNIEAB863E.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The uni-app host's part, run under Robolectric: a host Activity, the modules that
 * dcloud_uniplugins.json names, calls of their @UniJSMethod methods on the main thread, and what
 * Android itself would do meanwhile: answering permission requests from what was granted, starting
 * started services and activities, destroying services that stopped themselves and activities that
 * finished. Every callback payload is printed as one JSON line.
 */
public class UniAppHost {
    public final Activity activity;
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Map<Object, Boolean> answeredRequests = new IdentityHashMap<>();
    private final PrintStream out;
    /** Frequency of the tone that the microphone hears; 0 is silence. */
    public volatile double toneHz;
    private long micSamples;

    public UniAppHost(PrintStream out) throws Exception {
        this.out = out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android knows which package runs under the app's uid, and all-files access follows
        // the MANAGE_EXTERNAL_STORAGE grant (its app op left at the default).
        int uid = activity.getApplicationInfo().uid;
        shadowOf(activity.getPackageManager()).setPackagesForUid(uid, activity.getPackageName());
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(92, uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // and the device has shared storage.
        ShadowEnvironment.addExternalDir("storage");
        ShadowAudioRecord.setSourceProvider(this::microphone);
        JSONObject config;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AbsSDKInstance sdk = new AbsSDKInstance(activity);
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = sdk;
                module.mWXSDKInstance = sdk;
                modules.put(plugin.getString("name"), module);
            }
        }
    }

    /** Calls module.method(args, callback) on the main thread, as the JS side does. */
    public Call call(String module, String method, JSONObject args) throws Exception {
        UniModule target = modules.get(module);
        if (target == null) throw new IllegalArgumentException("no module " + module);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                Call call = new Call(module + "." + method);
                m.invoke(target, args, call);
                return call;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + module + "." + method);
    }

    /** One call's callback: records and prints each payload. */
    public class Call implements UniJSCallback {
        public final String name;
        public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        public volatile JSONObject answer;

        Call(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            answer = print(false, data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add(print(true, data));
        }

        private JSONObject print(boolean keepAlive, Object data) {
            JSONObject copy = JSON.parseObject(JSON.toJSONString(data));
            JSONObject line = new JSONObject(true);
            line.put("call", name);
            line.put("callback", keepAlive ? "invokeAndKeepAlive" : "invoke");
            line.put("data", copy);
            out.println(line.toJSONString());
            return copy;
        }

        /** Runs Android's part until the call is answered or the time is up; the answer or null. */
        public JSONObject await(long millis) {
            long end = System.currentTimeMillis() + millis;
            while (answer == null && System.currentTimeMillis() < end) step();
            return answer;
        }
    }

    /**
     * Runs Android's part for the given time, and for at least one round per 10 ms of it, so that a
     * busy machine, where a round can take longer than the whole time, still gets the rounds that
     * hand a screen, a permission answer and a result on.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long rounds = 0;
        do {
            step();
            rounds++;
        } while (rounds < millis / 10 || System.currentTimeMillis() < end);
    }

    /** One round of Android's part: the main looper, permission answers, services, screens. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(activity, true);
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            answerPermissions(screen.get(), false);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.add(Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1));
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(service);
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // The system's permission dialog is the one answered above.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) open(intent);
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.pause().stop().destroy();
                note("closed", screen.get().getClass().getName());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the app's own screen for a started intent, as Android would; others are only noted. */
    public void open(Intent intent) {
        Class<? extends Activity> cls = null;
        if (intent.getComponent() != null) {
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            note("startedActivity", intent.toUri(0));
            return;
        }
        screens.add(Robolectric.buildActivity(cls, intent).setup());
        note("opened", cls.getName());
    }

    /** The screen on top: the last one opened, or the host Activity. */
    public Activity top() {
        return screens.isEmpty() ? activity : screens.get(screens.size() - 1).get();
    }

    public void note(String key, Object value) {
        JSONObject line = new JSONObject(true);
        line.put(key, value);
        out.println(line.toJSONString());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the Activity's newest permission request from what was granted, as the user would
     * in the system dialog; the host's answer goes to every module, as uni-app forwards it.
     */
    private void answerPermissions(Activity target, boolean toModules) {
        ShadowActivity.PermissionsRequest request = shadowOf(target).getLastRequestedPermission();
        if (request == null || answeredRequests.put(request, true) != null) return;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = target.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (!toModules) {
            target.onRequestPermissionsResult(request.requestCode, permissions, results);
            return;
        }
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, permissions, results);
        }
    }

    /** The microphone: a tone (or silence) at the recorder's rate, paced as real time. */
    private ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        int rate = record.getSampleRate();
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                int samples = size / 2;
                for (int i = 0; i < samples; i++, micSamples++) {
                    short v = (short) (Math.sin(2 * Math.PI * toneHz * micSamples / rate) * 12000);
                    buf[offset + 2 * i] = (byte) v;
                    buf[offset + 2 * i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(samples * 1000L / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return samples * 2;
            }
        };
    }

    /** Loads a steps file's JSON array. */
    public static JSONArray steps(String json) {
        return (JSONArray) JSON.parse(json, Feature.OrderedField);
    }
}
