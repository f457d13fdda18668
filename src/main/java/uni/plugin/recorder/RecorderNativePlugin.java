/*
 * Exposes a single JavaScript entry point, request, which reads an action name and dispatches it.
 * File and permission actions call AudioRecorder directly, and recording and most PCM player
 * actions are passed to call.runAsync as action objects. A jsCall action instead stores its
 * callback as the one shared callback and tells the callback it replaces that it is obsolete.
 * RecNotifyService is a started Android service whose live instance is tracked in static fields,
 * and one-shot create and destroy runnables let callers act once it is running or gone.
 */
package uni.plugin.recorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 录音插件，所有调用通过request方法分发
 */
public class RecorderNativePlugin extends UniModule {

  /**
   * Set by onCreate and cleared by onDestroy or StopService, so a non-null value means a created
   * service instance is live.
   */
  public static RecNotifyService CurrentRNS;
  /**
   * One-shot hook that runs once the service exists, either from onCreate or at once from
   * StartService if the service is already live, and is then cleared.
   */
  public static Runnable RNS_CreateCall;
  /**
   * One-shot hook that runs when the service goes away, from onDestroy or directly from
   * StopService when none is live, and is then cleared.
   */
  public static Runnable RNS_DestroyCall;

  public static String PackageName = "";

  static long logN;

  public static Marker logger = new PluginLogger();

  public static class RecNotifyService extends Service {
    /**
     * isNew records that API 26 or higher was detected, and isUseNew records that
     * startForegroundService succeeded; onCreate uses both only to label its log line.
     */
    private static boolean isUseNew;
    private static boolean isNew;

    private static final String Tag = "RecNotifyService";

    /**
     * On API 26 and above it first tries startForegroundService; an exception there is logged and,
     * like a null result, falls back to startService. A null from startService means the service
     * component was not found, and StartService then throws.
     */
    public static void StartService(Context context) throws Exception
    {
      if(CurrentRNS == null) {
        Intent intent = new Intent(context, RecNotifyService.class);
        isUseNew = false;
        if(Build.VERSION.SDK_INT >= 26) {
          isNew = true;
          try {
            if (context.startForegroundService(intent) != null) {
              isUseNew = true;
            }
          } catch (Exception e) {
            String msg = "startForegroundService出错(已忽略)：" + e.toString();
            Log.e(Tag, msg);
            PluginLogger.log(true, Tag, msg);
          }
        }
        if(isUseNew == false) {
          if(context.startService(intent) == null) {
            String err = "AndroidManifest.xml中未声明" + RecNotifyService.class.getName() + "服务";
            Log.e(Tag, err);
            PluginLogger.log(true, Tag, err);
            throw new Exception(err);
          }
        }
        String info = "正在启动服务...";
        Log.i(Tag, info);
        PluginLogger.log(false, Tag, info);
      }
      else {
        if (RNS_CreateCall != null) {
          RNS_CreateCall.run();
          RNS_CreateCall = null;
        }
      }
    }

    public static void StopService() {
      // CurrentRNS is cleared before stopSelf, so a StartService made right after starts a new
      // service instead of reusing the stopping one; the destroy hook then runs from onDestroy.
      RecNotifyService sev = CurrentRNS;
      CurrentRNS = null;
      if(sev != null) {
        sev.stopSelf();
      }
      else {
        if(RNS_DestroyCall != null) {
          RNS_DestroyCall.run();
          RNS_DestroyCall = null;
        }
      }
    }

    @Override
    public void onCreate() {
      super.onCreate();
      String info = "onCreate " + (isUseNew ? "startForegroundService" : "startService" + (isNew ? "(降级)" : ""));
      Log.i(Tag, info);
      PluginLogger.log(false, Tag, info);
      CurrentRNS = this;
      if (RNS_CreateCall != null) {
        RNS_CreateCall.run();
        RNS_CreateCall = null;
      }
    }

    public boolean isForeground = false;

    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.i(Tag, "onDestroy");
      PluginLogger.log(false, Tag, "onDestroy");
      CurrentRNS = null;
      if(RNS_DestroyCall != null) {
        RNS_DestroyCall.run();
        RNS_DestroyCall = null;
      }
    }

    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }
  }

  /**
   * onRequestPermissionsResult checks for this code, so results for other requests are ignored.
   */
  static final int ReqCode = 441257570;

  /**
   * Uses the module instance that handled the most recent request, and returns null before any
   * request or when that instance has no SDK instance.
   */
  public static Context GetContextOrNull() {
    RecorderNativePlugin instance = __ContextInstance;
    AbsSDKInstance sdkInstance = instance == null ? null : instance.mUniSDKInstance;
    return sdkInstance != null ? sdkInstance.getContext() : null;
  }

  public static UniJSCallback jsCallOrNull = null;

  /**
   * Only one callback is kept: the previous one is sent {action: "noop"} before it is replaced,
   * and any exception from that call is ignored.
   */
  private static void SetJsCallOrNull(UniJSCallback jsCallback) {
    if(jsCallOrNull != null) {
      // 告诉以前的js回调函数，它已被取代了
      JSONObject data = new JSONObject();
      data.put("action", "noop");
      try { jsCallOrNull.invoke(data); }
      catch (Exception ignored) {}
    }
    jsCallOrNull = jsCallback;
  }

  private PermissionHandler permissionReq;

  private static RecorderNativePlugin __ContextInstance;

  boolean HasPermission;
  Runnable PermissionCall;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Denied names are joined with commas, but only whether the list is empty matters, so an empty
    // result array counts as all granted. HasPermission is set before PermissionCall runs once and
    // is cleared.
    if(requestCode == ReqCode && PermissionCall != null) {
      StringBuilder notGranted = new StringBuilder();
      for(int i = 0; i < permissions.length; i++) {
        String name = permissions[i];
        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          if(notGranted.length() > 0) notGranted.append(",");
          notGranted.append(name);
        }
      }
      HasPermission = notGranted.length() == 0;
      PermissionCall.run();
      PermissionCall = null;
    }
  }

  public RecorderNativePlugin() {
    super();
    this.permissionReq = new AndroidPermissionHandler(this);
  }

  /**
   * 所有方法都通过本函数调用
   * @param options 参数对象，必须包含action字符串
   * @param callback js回调方法
   */
  @UniJSMethod(uiThread = true)
  public void request(JSONObject options, UniJSCallback callback) {
    Context context = mUniSDKInstance.getContext();
    // Refreshed on every call, so GetContextOrNull follows the latest module instance.
    __ContextInstance = this;
    if(PackageName.length() == 0) {
      PackageName = context.getPackageName();
    }

    String action = options.getString("action");
    // jsCall only registers the callback and sends no reply to this request.
    if ("jsCall".equals(action)) {
      SetJsCallOrNull(callback);
      return;
    }

    JsRequest call = new JsRequest(new RecorderContext(context, permissionReq), options, callback);
    try {
      // Cases that call AudioRecorder or PcmPlayer.writePcm run right here on the UI thread, and
      // the rest are passed to runAsync.
      switch (call.action) {
        case "getInfo":
          JSONObject info = new JSONObject();
          info.put("info", "RecorderNativePlugin/LM:2026-05-19");
          info.put("distInfo", "standard");
          info.put("bundleId", PackageName);
          info.put("bundleIds", new String[] {"allow all"});
          call.resolve(info);
          break;
        case "writeFile":
          AudioRecorder.writeFile(call);
          break;
        case "readFile":
          AudioRecorder.readFile(call);
          break;

        case "copyFile":
          AudioRecorder.copyFile(call);
          break;
        case "listPath":
          AudioRecorder.listFiles(call);
          break;
        case "moveFile":
          AudioRecorder.renameFile(call);
          break;
        case "resolvePath":
          AudioRecorder.getFileInfo(call);
          break;
        case "deleteFile":
          AudioRecorder.deleteFile(call);
          break;

        case "debugInfo":
          AudioRecorder.getMemoryUsage(call);
          break;
        case "androidStoragePermission__limited":
          AudioRecorder.requestStoragePermission(call);
          break;
        case "androidNotifyService":
          AudioRecorder.startRecordNotification(call);
          break;
        case "recordPermission":
          call.runAsync(new RecordPermissionAction(call));
          break;
        case "recordStart":
          // Bumping startStopCount gives each start a new generation number, so a stale task can
          // tell that a later start or stop has replaced it.
          long startStopCount = ++AudioRecorder.startStopCount;
          call.runAsync(new StartRecordingTask(call, startStopCount));
          break;
        case "recordAlive":
          call.runAsync(new RecordAliveAction(call));
          break;
        case "recordStop":
          // Stopping advances the same counter, so any start task created before this stop now
          // holds an older number.
          AudioRecorder.startStopCount++;
          call.runAsync(new StopRecordingWithErrorAction(call));
          break;
        case "setSpeakerOff":
          call.runAsync(new LockedRequestAction(call));
          break;

          // PCM播放器
        case "pcmPlayer_destroy":
          call.runAsync(new PlayerDestroyAction(call));
          break;
        case "pcmPlayer_create":
          call.runAsync(new PlayerCreateAction(call));
          break;

        case "pcmPlayer_input":
          PcmPlayer.writePcm(call);
          break;
        case "pcmPlayer_pause":
          call.runAsync(new PlayerOpAction(call, "pause"));
          break;
        case "pcmPlayer_resume":
          call.runAsync(new PlayerOpAction(call, "resume"));
          break;
        case "pcmPlayer_setVolume":
          call.runAsync(new PlayerOpAction(call, "setVolume"));
          break;
        case "pcmPlayer_clearInput":
          call.runAsync(new PlayerOpAction(call, "clearInput"));
          break;

        default:
          // An unknown action gets an error response with a message naming it.
          LogUtil.logError("request", "request." + call.action + "不存在");
          call.response.put("message", "request." + call.action + "不存在");
          call.sendResponse(true);
          break;
      }
    } catch (Exception e) {
      // An exception thrown while dispatching becomes an error response, and if sending that fails
      // too, the error is dropped.
      try {
        LogUtil.logError("request", "request." + call.action + "执行出错: " + e.toString());
        call.response.put("message", "request." + call.action + "执行出错: " + e.getMessage());
        call.sendResponse(true);
      } catch (Exception ignored) {}
    }
  }

}
