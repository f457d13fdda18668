/*
 * Reads a JSON array of steps from the file named by the steps system property and plays them in
 * order against a UniAppHost, which prints every note and callback as one JSON line. The first key
 * a step has, in the order apply tests them, picks its action: a module call, a permission change,
 * a microphone tone, an audio device, a media length, a new screen, or reading, clicking and
 * checking the top screen. After each step the host runs Android's part again, so the step's
 * effects settle before the next one. The view helpers walk the tree depth first and skip
 * invisible subtrees.
 */
package uni.UNIEAB863E.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.choosefile.activity.ForFile;
import com.selravel.office.external.KeyActionNames;
import com.selravel.office.video.PlayerActivityJava;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import xyz.doikki.videoplayer.player.BaseVideoView;

/**
 * The example: runs the steps file named by -Dsteps through UniAppHost and prints what comes back.
 * Not a test (surefire's default names don't match it); the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Audio devices added by plug steps, keyed by the type name the step gave, so an unplug step
     * removes the same instance; plugging one type twice keeps only the newer device here.
     */
    private final Map<String, AudioDeviceInfo> devices = new HashMap<>();

    /**
     * steps() keeps each object's field order, and each step is noted before it runs, so every
     * printed line follows the step that caused it.
     */
    @Test
    public void run() throws Exception {
        UniAppHost host = new UniAppHost(System.out);
        JSONArray steps = UniAppHost.steps(new String(Files.readAllBytes(Paths.get(System.getProperty("steps")))));
        for (Object item : steps) {
            JSONObject step = (JSONObject) item;
            host.note("step", step);
            apply(host, step);
        }
    }

    /** Does one step. */
    public void apply(UniAppHost host, JSONObject step) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (step.containsKey("call")) {
            // A value such as "mod.fn" gives module "mod" and method "fn"; any further dot parts
            // are dropped, and a value without a dot throws ArrayIndexOutOfBoundsException at
            // target[1].
            String[] target = step.getString("call").split("\\.");
            UniAppHost.Call call = host.call(target[0], target[1], step.getJSONObject("args"));
            // The wait is 10000 ms unless the step gives one; with noAnswer the host runs for the
            // whole wait whatever arrives, otherwise await returns on the first invoke and the
            // call's name is noted if none came in time.
            long wait = step.containsKey("wait") ? step.getLongValue("wait") : 10000;
            if (step.getBooleanValue("noAnswer")) host.run(wait);
            else if (call.await(wait) == null) host.note("noAnswer", call.name);
        } else if (step.containsKey("grant")) {
            // UniAppHost reads these grants through checkSelfPermission when it answers the next
            // permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(step.getJSONArray("grant").toArray(new String[0]));
        } else if (step.containsKey("deny")) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(step.getJSONArray("deny").toArray(new String[0]));
        } else if (step.containsKey("run")) {
            host.run(step.getLongValue("run"));
        } else if (step.containsKey("tone")) {
            // The host's microphone source reads this on every buffer, so recordings already
            // running hear the new frequency; 0 gives silence.
            host.toneHz = step.getDoubleValue("tone");
        } else if (step.containsKey("plug") || step.containsKey("unplug")) {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            String type = step.containsKey("plug") ? step.getString("plug") : step.getString("unplug");
            if (step.containsKey("plug")) {
                // The type name is looked up by reflection as an AudioDeviceInfo constant, e.g.
                // "WIRED_HEADSET" becomes TYPE_WIRED_HEADSET; an unknown name throws
                // NoSuchFieldException.
                AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder()
                        .setType(AudioDeviceInfo.class.getField("TYPE_" + type).getInt(null)).build();
                devices.put(type, device);
                shadowOf(am).addInputDevice(device, true);
            } else {
                shadowOf(am).removeInputDevice(devices.remove(type), true);
            }
        } else if (step.containsKey("media")) {
            JSONObject media = step.getJSONObject("media");
            // A shadowed MediaPlayer given this url then reports this duration; the second
            // argument 0 is the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getString("url")),
                    new ShadowMediaPlayer.MediaInfo(media.getIntValue("duration"), 0));
        } else if (step.containsKey("startPlayer")) {
            PlayerActivityJava.startPlayer(host.activity, step.getJSONObject("startPlayer"));
        } else if (step.containsKey("open")) {
            Intent intent = new Intent(step.getString("action"));
            intent.setClassName(app, step.getString("open"));
            if (step.containsKey("data")) intent.setData(android.net.Uri.parse(step.getString("data")));
            if (step.containsKey("params")) intent.putExtra("params", step.getJSONObject("params").toJSONString());
            // Robolectric queues this start; the host's next round turns it into a running screen,
            // and the run at the end of this step provides that round.
            host.activity.startActivity(intent);
        } else if (step.containsKey("keyName")) {
            host.note("keyName", KeyActionNames.toKeyName(step.getString("keyName")));
        } else if (step.containsKey("check")) {
            // check, click, back and show all act on host.top(), the last screen opened or else
            // the host activity.
            check(host.top(), step.getString("check"));
        } else if (step.containsKey("click")) {
            click(host.top(), step.getString("click"));
        } else if (step.containsKey("back")) {
            host.top().onBackPressed();
        } else if (step.containsKey("show")) {
            host.note("screen", show(host.top()));
        }
        // A run step has already run for its own time, and run(0) still does exactly one round
        // because of its do-while; any other step gets 300 ms, at least 30 rounds.
        host.run(step.containsKey("run") ? 0 : 300);
    }

    /** What the screen shows: its texts and images, the current tab's rows, the player, the toast. */
    public static JSONObject show(Activity screen) {
        // true makes fastjson keep insertion order, so keys print as activity, texts, dialog,
        // actionBar, secure, player, toast, each only when present.
        JSONObject shown = new JSONObject(true);
        shown.put("activity", screen.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts, screen);
        shown.put("texts", texts);
        // Only the latest dialog is looked at, and only while it is showing; a dismissed one adds
        // no dialog key.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts, screen);
            shown.put("dialog", dialogTexts);
        }
        if (screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null) {
            shown.put("actionBar", ((AppCompatActivity) screen).getSupportActionBar().isShowing());
        }
        shown.put("secure", (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The first BaseVideoView in a depth-first walk; its controls list names the controller
        // component views inside it.
        BaseVideoView<?> player = find(screen.getWindow().getDecorView(), BaseVideoView.class);
        if (player != null) {
            JSONObject p = new JSONObject(true);
            p.put("playState", player.getCurrentPlayState());
            p.put("playing", player.isPlaying());
            List<String> controls = new ArrayList<>();
            components(player, controls);
            p.put("controls", controls);
            shown.put("player", p);
        }
        if (ShadowToast.getLatestToast() != null) shown.put("toast", ShadowToast.getTextOfLatestToast());
        return shown;
    }

    private static void collect(View view, List<String> texts, Activity screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        // On the picker screen only the current tab's fragment view is walked, under a "[page
        // <title>]" marker, and the return skips the pager's own children, so pages it keeps alive
        // off screen add no texts.
        if (view instanceof ViewPager && screen instanceof ForFile && !((ForFile) screen).mFragment.isEmpty()) {
            Fragment page = ((ForFile) screen).mFragment.get(((ViewPager) view).getCurrentItem());
            texts.add("[page " + ((ForFile) screen).mTabTitle.get(((ViewPager) view).getCurrentItem()) + "]");
            if (page.getView() != null) collect(page.getView(), texts, screen);
            return;
        }
        // CompoundButton is tested before TextView because it is one; a checked box reads "[x] "
        // plus its text, an unchecked one "[ ] ".
        if (view instanceof CompoundButton) {
            texts.add((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getId() > 0 && view.getId() != android.R.id.home) {
            try {
                texts.add("<" + view.getResources().getResourceEntryName(view.getId()) + ">");
            } catch (RuntimeException ignored) {
                // an id that names no resource
            }
        }
        // A view is listed before its children, so texts come in tree pre-order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, screen);
        }
    }

    private static void components(View view, List<String> names) {
        // Matching is by the runtime class's package prefix, so a subclass declared in another
        // package is not listed.
        if (view.getClass().getName().startsWith("xyz.doikki.videocontroller.component.")) names.add(view.getClass().getSimpleName());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) components(((ViewGroup) view).getChildAt(i), names);
        }
    }

    private static <T> T find(View view, Class<T> cls) {
        // The root itself counts, and the first match in a pre-order depth-first walk wins.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the shown view whose text starts with the given text, in a dialog first. */
    public static void click(Activity screen, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View target = null;
        // A showing dialog is searched first because it lies over the screen; the screen is
        // searched only when the dialog has no match.
        if (dialog != null && dialog.isShowing()) target = withText(dialog.getWindow().getDecorView(), text);
        if (target == null) target = withText(screen.getWindow().getDecorView(), text);
        if (target == null) throw new IllegalArgumentException("nothing shows " + text);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    /** Toggles the checkbox of the row that shows the file name, on the current tab. */
    public static void check(Activity screen, String fileName) {
        // The screen must be a ForFile or the cast throws; the first ViewPager found decides the
        // tab, and rows match by prefix, so "a.txt" also finds a row "a.txt.bak" if that comes
        // first.
        ViewPager pager = find(screen.getWindow().getDecorView(), ViewPager.class);
        View page = ((ForFile) screen).mFragment.get(pager.getCurrentItem()).getView();
        View name = withText(page, fileName);
        if (name == null) throw new IllegalArgumentException("no row " + fileName);
        // The checkbox is the first one under the text's parent, that is, in the same row;
        // performClick toggles it as a tap would.
        find((View) name.getParent(), CheckBox.class).performClick();
    }

    private static View withText(View view, String text) {
        // An invisible view hides its whole subtree, as in collect; matching is a case-sensitive
        // prefix test.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
