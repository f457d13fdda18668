/*
 * Captures microphone audio for a JavaScript-facing plugin and also serves its file, memory and
 * notification requests. Create records the speaker and headset overrides, builds an
 * AudioRecorder, and calls startAudio to pick the route, audio mode and AudioRecord. It then marks
 * the recorder as recording, schedules a 30-second RecordTimeoutTask and starts a
 * RecordingLoopRunnable thread, while readAudioLoop sends each PCM chunk to the JS callback as
 * base64. Static fields hold the routing state (detected route, overrides, SCO flag, device names)
 * that startAudio, applyAudioMode and describeState all read and write. The generation counter
 * makes reading loops tied to a replaced AudioRecord exit. The file methods pass scheme-prefixed
 * paths through resolveFile before touching the disk.
 */
package uni.plugin.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

/// 录音、录音通知服务及文件读写相关的插件方法
public final class AudioRecorder
{

	/**
	 * Create sets this to the recorder that applyAudioMode, describeState and stopCurrent act on;
	 * releaseRecorder clears it only when the released instance is this same one.
	 */
	public static AudioRecorder current=null;
	public static long deviceEventCount=0,startStopCount=0;

	/**
	 * Supplies the Android context for the audio service. releaseRecorder sets it to null, so
	 * startAudio, which dereferences it, cannot run on a released instance.
	 */
	public RecorderContext pluginHost;
	/**
	 * The built-in microphone as requested by the caller; usingBuiltInMic is only set when a
	 * headset is also detected, so the two can differ.
	 */
	public boolean builtInMic;
	public boolean usingBuiltInMic;
	/**
	 * audioSource is the requested MediaRecorder source; recordingSource is the one startAudio
	 * actually used after turning VOICE_COMMUNICATION into DEFAULT on headset or forced
	 * built-in-mic routes.
	 */
	public int audioSource, recordingSource;
	/**
	 * voiceCallMode reflects the effective source being VOICE_COMMUNICATION; aecRequested keeps
	 * the raw AEC flag for describeState.
	 */
	public boolean voiceCallMode, aecRequested;
	public AudioRecord audioRecord;
	public int sampleRate = 0;
	public boolean recording;
	/**
	 * Incremented by every startAudio; each reading loop captures it at start and stops once it
	 * differs.
	 */
	public int generation;
	public long startMillis;
	/**
	 * totalBytes accumulates PCM bytes read, durationMs is derived from it and the native rate,
	 * and chunkCount counts the chunks delivered.
	 */
	public int totalBytes=0,durationMs=0,chunkCount=0;
	public Thread recordThread;
	/**
	 * Id of this recorder's timeout task in TimerRegistry, cancelled on reschedule and on release.
	 */
	public int timerId;

	public static int audioRoute=0;//检测到的设备，0本机或未知 1蓝牙 2有线耳机
	public static int speakerRouting=-1;//-1扬声器播放，1耳机播放
	public static int speakerOverride=0,headsetOverride=0;//由setSpeakerOff或开始录音时设置，1开启、-1关闭、0未设置
	/**
	 * Equals audioRoute except when a headset is detected but headsetOverride is -1, or when
	 * startAudio forces the built-in mic; in those cases it is 0.
	 */
	public static int routeMode=0;//实际生效的耳机路由
	public static String lastAction="none";//最后操作名
	public static int storageGranted=0;//读写存储卡权限，1为已授权
	public static boolean bluetoothScoOn=false;//是否蓝牙耳机已开启SCO通道
	public static AudioDeviceListener deviceCallback;//接受硬件状态变化的回调
	/**
	 * Rebuilt on every detectRoute call on API 23+, holding one name string per input device;
	 * describeState prints it as JSON.
	 */
	public static HashSet devices;

	public static void Create(JsRequest jsRequest)
	{
		AudioRecorder r=new AudioRecorder();
		current=r;
		r.pluginHost = jsRequest.owner;
		// The optional setSpeakerOff object uses the same rules as setSpeakerOff: off true gives
		// 1, otherwise -1, and a missing or empty headset counts as true. Without the object both
		// overrides are reset to 0.
		final JSONObject so=jsRequest.args.getJSONObject("setSpeakerOff");
		int so_state=0,so_headset_state=0;
		if(so!=null)
		{
			String headset_val=so.getString("headset");
			so_state=so.getBooleanValue("off")==true ? 1 : -1;
			so_headset_state=headset_val==null||headset_val.length()==0||so.getBooleanValue("headset")==true? 1 : -1;
		}
		lastAction=so_state!=0?"recSet":"recReset";
		speakerOverride=so_state;
		headsetOverride=so_headset_state;
		// Reset to speaker until startAudio computes the real routing.
		speakerRouting=-1;
		final String micDevice = jsRequest.args.getString("micDevice");
		// Either spelling, compared case-insensitively, asks for the built-in mic even when a
		// headset is connected.
		r.builtInMic = "BuiltIn_Mic".equalsIgnoreCase(micDevice) || "BuiltIn".equalsIgnoreCase(micDevice);
		final String audioSource = jsRequest.args.getString("android_audioSource");
		final boolean aec = jsRequest.args.getBooleanValue("appNativePlugin_AEC_Enable");
		r.sampleRate = jsRequest.args.getIntValue("appNativePlugin_sampleRate");
		// A missing or non-positive native rate falls back to 44100; the requested sampleRate
		// below defaults to 16000 and is only logged.
		if(r.sampleRate<1)r.sampleRate = 44100;
		int wantSampleRate = jsRequest.args.getIntValue("sampleRate");
		if(wantSampleRate==0)wantSampleRate = 16000;
		try
		{
			// A numeric string is parsed as the MediaRecorder source; a bad number throws into the
			// catch below. Without it, AEC selects VOICE_COMMUNICATION and otherwise DEFAULT is
			// used.
			r.audioSource=audioSource!=null&&audioSource.length()>0?Integer.parseInt(audioSource):(aec?MediaRecorder.AudioSource.VOICE_COMMUNICATION:MediaRecorder.AudioSource.DEFAULT);
			r.aecRequested=aec;
			r.startAudio();
		}catch(Exception e)
		{
			LogUtil.logError("开始录音", "开始录音失败"+e.toString());
			jsRequest.reject("","无法开始录音："+e.getMessage());
			// current already points at r, so stopCurrent releases this half-started recorder and
			// restores the audio mode.
			stopCurrent(); return;
		}
		jsRequest.resolve(new JSONObject());
		// recording must be true before the loop thread starts, because the loop condition checks
		// it and would otherwise end at once.
		r.recording = true;
		r.scheduleTimeout();
		LogUtil.logInfo("开始录音", "开始录音 SampleRate[req:"+wantSampleRate+" native:" + r.audioRecord.getSampleRate() + "] " + describeState());
		r.startMillis = System.currentTimeMillis();
		new Thread(new RecordingLoopRunnable(r, r.generation)).start();
	}

	/**
	 * Sets the overrides from off and headset, where a missing or empty headset counts as true,
	 * then reapplies routing. If a recording is active it restarts, because 0x444 is not the
	 * device-change code.
	 */
	public static void setSpeakerOff(JsRequest request)
	{
		boolean off=request.args.getBooleanValue("off");
		boolean headset=request.args.getBooleanValue("headset");
		String headsetVal=request.args.getString("headset");
		if(headsetVal==null||headsetVal.length()==0)
		{
			headsetVal=null;
			headset=true;
		}
		speakerOverride=off?1:-1;
		headsetOverride=headset?1:-1;
		lastAction="setSpeakerOff";
		applyAudioMode(0x444,null,null);
		String tip="";
		// With a headset detected, the playback outcome follows headset rather than off, so off is
		// replaced only for the log text.
		if(audioRoute!=0)
		{
			if(headsetVal==null)tip="。连接耳机录音时固定使用耳机播放，使用headset参数可设置扬声器播放";
			off=headset;
		}
		LogUtil.logInfo("SetSpeakerOff", (off?"已设为听筒播放"+tip:"已设为扬声器播放"+tip)+" "+describeState());
		request.resolve(new JSONObject());
	}

	/**
	 * Replaces any earlier timeout: the old timer is cancelled, and a new id is taken and
	 * registered under the map's lock so concurrent callers get distinct ids. The task fires once
	 * after 30000 ms.
	 */
	public final void scheduleTimeout(){
		TimerRegistry.cancelTimer(timerId);
		RecordingTimeoutRunnable t=new RecordingTimeoutRunnable(this);
		final RecordTimeoutTask tt=new RecordTimeoutTask(t);
		final HashMap<String, RecordTimeoutTask> ct=TimerRegistry.timers;
		final int id;
		synchronized (ct)
		{
			id = ++TimerRegistry.lastTimerId;
			ct.put(""+id,tt);
		}
		tt.timerId = id;
		tt.timer = new Timer();
		tt.timer.schedule(tt, 30000);
		timerId = id;
	}

	@SneakyThrows
	public final void startAudio()
	{
		// Bumping the generation first makes any loop still reading the old AudioRecord exit
		// before that record is stopped and released.
		generation++;
		if (recordThread != null) { recordThread.interrupt(); recordThread = null; }
		if (audioRecord != null)
		{
			try { audioRecord.stop(); } catch (Exception e) {}
			try { audioRecord.release(); } catch (Exception e) {}
			audioRecord = null;
		}
		int actualSource=this.audioSource;
		final AudioManager am=(AudioManager)pluginHost.context.getSystemService(Context.AUDIO_SERVICE);
		// The device callback is registered once per process and only on API 23+, where
		// registerAudioDeviceCallback exists.
		if(deviceCallback==null)
		{
			if(Build.VERSION.SDK_INT>=23)
				am.registerAudioDeviceCallback(deviceCallback=new AudioDeviceListener(), null);
		}
		final int detectedRoute = detectRoute(this.pluginHost.context, am);
		int actualRoute;//路由 0本机 1蓝牙 2有线耳机
		boolean useVoiceComm;
		// A headset is present but headsetOverride is -1: recording stays on route 0 and
		// useVoiceComm switches on communication mode and the speakerphone.
		if (detectedRoute != 0 && headsetOverride == -1) { actualRoute = 0; useVoiceComm = true; }
		else { actualRoute = detectedRoute; useVoiceComm = false; }
		usingBuiltInMic = false;
		// A forced built-in mic with a headset attached also uses route 0. VOICE_COMMUNICATION is
		// downgraded to DEFAULT here, so voiceCallMode ends up false.
		if (detectedRoute != 0 && builtInMic)
		{//连接了耳机但指定使用本机麦克风
			usingBuiltInMic = true;
			if (actualSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) actualSource = MediaRecorder.AudioSource.DEFAULT;
			actualRoute = 0;
		}
		// Headset routes drop VOICE_COMMUNICATION for DEFAULT; Bluetooth additionally opens SCO,
		// and a failure there is logged and recording continues.
		if (actualRoute != 0)
		{
			if (actualSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) actualSource = MediaRecorder.AudioSource.DEFAULT;
			if (actualRoute == 1)
			{
				try
				{
					am.startBluetoothSco();
					bluetoothScoOn = true;
				}catch(Exception e){ LogUtil.logError("开启录音", "忽略耳机配置异常："+e.toString()); }
			}
		}
		// Closes a SCO link left from an earlier Bluetooth start whenever the new route is not
		// Bluetooth.
		if(actualRoute!=1&&bluetoothScoOn)
		{
			bluetoothScoOn = false;
			try { am.stopBluetoothSco(); }catch (Exception e) {}
		}
		routeMode=actualRoute;
		audioRoute=detectedRoute;
		this.voiceCallMode = actualSource==MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		// Communication mode is used for voice-call capture, for a headset overridden to speaker,
		// or with no headset when speakerOverride is 1 (earpiece playback).
		boolean shouldSpeaker = useVoiceComm||this.voiceCallMode;
		if (detectedRoute == 0 && speakerOverride == 1) shouldSpeaker = true;
		if (shouldSpeaker) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		else am.setMode(AudioManager.MODE_NORMAL);
		// With no headset the speakerphone is on unless speakerOverride is 1. With a headset it is
		// on only when headsetOverride is -1. Example: no headset and off true give mode
		// IN_COMMUNICATION with the speaker off, so speakerRouting becomes 1.
		boolean useSpeaker=useVoiceComm;
		if (detectedRoute == 0 && speakerOverride == 0) useSpeaker = true;
		if (detectedRoute == 0 && speakerOverride == -1) useSpeaker = true;
		am.setSpeakerphoneOn(useSpeaker);
		speakerRouting=useSpeaker?-1:1;
		this.recordingSource = actualSource;
		// Mono 16-bit PCM at the native rate, with the minimum buffer size the platform reports
		// for that format.
		this.audioRecord = new AudioRecord(actualSource, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		this.audioRecord.startRecording();
		// The exception escapes through SneakyThrows; Create catches it and releases the recorder.
		if (this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)throw new Exception("开启录音失败");
	}

	public final void releaseRecorder()
	{
		// recording is cleared before the thread and AudioRecord are torn down so the reading loop
		// stops at its next check.
		boolean wasRecording=recording;
		recording=false;
		TimerRegistry.cancelTimer(timerId);
		if (recordThread != null) { recordThread.interrupt(); recordThread = null; }
		if (audioRecord != null)
		{
			try { audioRecord.stop(); } catch (Exception e) {}
			try { audioRecord.release(); } catch (Exception e) {}
			audioRecord = null;
		}
		final AudioRecorder r=current;
		if (r==this)
		{
			// Only the active instance that was recording restores the audio mode. Because
			// recording is already false, applyAudioMode takes its non-recording branch. A SCO
			// stop error is rethrown only after the mode is restored, so it gets logged without
			// skipping the restore.
			if(wasRecording)
			{
				try
				{
					final AudioManager am=(AudioManager)pluginHost.context.getSystemService(Context.AUDIO_SERVICE);
					Exception e=null;
					if (bluetoothScoOn)
					{
						bluetoothScoOn=false;
						try { am.stopBluetoothSco(); } catch (Exception ee) { e=ee; }
					}
					applyAudioMode(0x443,pluginHost.context,am);
					if(e!=null)throw e;
				}catch(Exception e)
				{
					LogUtil.logError("destroy","销毁录音时还原回声消除设置异常："+e.toString());
				}
			}
			current=null;
		}
		pluginHost=null;
	}

	public static final byte[] EMPTY_BYTES=new byte[0];
	/**
	 * Monitor that stopCurrent holds while re-reading and releasing current.
	 */
	public static final byte[] LOCK=new byte[0];
	public static final byte[] NOTIFY_LOCK=new byte[0];

	/**
	 * Filled lazily by resolveFile from the first request's context: external app directories
	 * first, internal ones when external storage is unavailable.
	 */
	public static File cacheDir=null,filesDir=null;
	/**
	 * Incremented for every notification open or close request to give each operation its own id.
	 */
	public static long sessionCounter=0;

	/**
	 * Runs on the loop thread. It reads blocks of about 1/12 second: at 44100 Hz, (44100/12)*2 =
	 * 7350 bytes, which is 3675 mono 16-bit samples.
	 */
	public static void readAudioLoop(AudioRecorder recorder)
	{
		final int myGen=recorder.generation;
		final int nativeSampleRate=recorder.audioRecord.getSampleRate();
		int bufferLen=(nativeSampleRate/12)*2;
		bufferLen+=bufferLen%2;
		byte[] buf=new byte[bufferLen];
		boolean firstDataLogged=false;
		while (recorder.recording && myGen == recorder.generation && !Thread.currentThread().isInterrupted())
		{
			int len = 0;
			try { len = recorder.audioRecord.read(buf, 0, bufferLen); } catch (Exception e) {}
			// Checked again after the blocking read, because a stop or restart during the read
			// must not deliver data from a replaced recorder.
			if (!recorder.recording || myGen != recorder.generation || Thread.currentThread().isInterrupted()) break;
			// Zero or negative results, including read error codes, lead to a 5 ms wait and a
			// retry instead of ending the loop.
			if (len < 1){ try { Thread.sleep(5); } catch (InterruptedException e) {} continue; }
			// Milliseconds are computed from bytes with integer division: at 44100 Hz, 7350 bytes
			// / 44 / 2 = 83 ms.
			recorder.durationMs=(recorder.totalBytes+=len)/(nativeSampleRate/1000)/2;
			// buf is reused on the next read, so the callback receives its own copy.
			final byte[] chunk = new byte[len];
			System.arraycopy(buf, 0, chunk, 0, len);
			recorder.chunkCount++;
			// Without a JS callback the chunks are still counted and dropped. Callback exceptions
			// are swallowed so one failed delivery does not end the recording.
			if (RecorderNativePlugin.jsCallOrNull != null)
			{
				JSONObject args = new JSONObject();
				args.put("action", "onRecord");
				args.put("sampleRate", nativeSampleRate);
				args.put("pcmDataBase64",Base64.encodeToString(chunk,Base64.NO_WRAP));
				try{ RecorderNativePlugin.jsCallOrNull.invokeAndKeepAlive(args); }catch(Exception e){}
			}
			if (!firstDataLogged)
			{
				LogUtil.logInfo("录音数据回调", "获取到了第一段录音数据：len:"+len+" bufferLen:"+bufferLen+" sampleRate:"+nativeSampleRate);
				firstDataLogged=true;
			}
		}
	}

	public static String stopRecord(AudioRecorder recorder)
	{
		// recording is read before releaseRecorder clears it. The method returns a message when no
		// recording was running and null after a real stop.
		boolean wasRecording = recorder.recording;
		recorder.releaseRecorder();
		if (!wasRecording) return "未开始录音";
		LogUtil.logInfo("结束录音", "结束录音，已录制"+recorder.chunkCount+"段"+recorder.durationMs+"ms start到stop："+(System.currentTimeMillis()-recorder.startMillis)+"ms "+describeState());
		return null;
	}

	public static void stopCurrent()
	{
		// The unlocked check skips locking in the common idle case; the re-read under LOCK guards
		// against a concurrent release.
		if(current!=null)
		{
			synchronized(LOCK)
			{
				final AudioRecorder r=current;
				if(r!=null)
					r.releaseRecorder();
			}
		}
	}

	/**
	 * Re-detects the route and reapplies the mode and speaker from the overrides. When am is null
	 * the context comes from the current recorder or the plugin, and the method does nothing if
	 * neither exists.
	 */
	public static void applyAudioMode(int action,Context ctx,AudioManager am)
	{
		if(am==null)
		{
			final AudioRecorder r=current;
			if(r!=null&&r.pluginHost!=null)ctx=r.pluginHost.context;
			else ctx=RecorderNativePlugin.GetContextOrNull();
			if(ctx==null)return;
			am=(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		}
		final int oldRoute=audioRoute;
		if(deviceCallback==null)
		{
			if(Build.VERSION.SDK_INT>=23)
				am.registerAudioDeviceCallback(deviceCallback=new AudioDeviceListener(), null);
		}
		final int newRoute=detectRoute(ctx, am);
		boolean useVoiceComm;
		if(newRoute!=0&&headsetOverride==-1)
		{
			routeMode=0;
			useVoiceComm=true;
		}
		else
		{
			routeMode=newRoute;
			useVoiceComm=false;
		}
		audioRoute=newRoute;
		final AudioRecorder r=current;
		// When idle, only the mode and speakerphone are set, using the same rules as startAudio
		// minus the voice-call source case.
		if(r==null||!r.recording)
		{
			boolean shouldSpeaker = useVoiceComm;
			if (newRoute == 0 && speakerOverride == 1) shouldSpeaker = true;
			if (shouldSpeaker) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			else am.setMode(AudioManager.MODE_NORMAL);
			boolean useSpeaker=useVoiceComm;
			if (newRoute == 0 && speakerOverride == 0) useSpeaker = true;
			if (newRoute == 0 && speakerOverride == -1) useSpeaker = true;
			am.setSpeakerphoneOn(useSpeaker);
			speakerRouting=useSpeaker?-1:1;
			return;
		}
		boolean restart;
		if(action==0x445)
		{//设备变化时，路由有变化才重新开始录音，蓝牙耳机切换到其他耳机时除外
			// Examples: Bluetooth to wired (1 to 2) keeps recording, 1 to 0 restarts, 0 to 2
			// restarts, and 2 to 2 does not. Every other action code always restarts.
			restart=(oldRoute==1&&newRoute!=0)?false:oldRoute!=newRoute;
		}else restart=true;
		if(restart)
		{
			// startAudio bumps the generation, which ends the old loop, so a fresh loop thread is
			// started for the new AudioRecord.
			r.startAudio();
			final AudioRecorder r2=current;
			new Thread(new RecordingLoopRunnable(r2,r2.generation)).start();
		}
	}

	public static int detectRoute(Context c,AudioManager am)
	{
		// Called first so the device-type name cache is filled before the names are looked up
		// below.
		getDeviceTypeName(c,0,new String[2]);
		if (Build.VERSION.SDK_INT >= 23)
		{
			// Bluetooth wins: once route is 1 it is never replaced, and a wired kind only sets it
			// while it is not 1. Example: wired then Bluetooth gives 1, and Bluetooth then wired
			// also gives 1.
			final AudioDeviceInfo[] devs=am.getDevices(AudioManager.GET_DEVICES_INPUTS);
			devices=new HashSet();
			int route=0;
			for(AudioDeviceInfo d:devs)
			{
				final int idType=d.getType();
				int kind;
				switch(idType)
				{
					case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
					case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
						kind=1;
						break;
					case AudioDeviceInfo.TYPE_WIRED_HEADSET:
					case AudioDeviceInfo.TYPE_USB_HEADSET:
					case AudioDeviceInfo.TYPE_USB_DEVICE:
					case AudioDeviceInfo.TYPE_USB_ACCESSORY:
					case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
						kind=2;
						break;
					default:
						kind=0;
						break;
				}
				String s=getDeviceTypeName(c,idType,null);
				// Device types outside the known lists, other than the built-in mic, get an
				// Unknown[type] prefix in the device set.
				if(kind==0&&idType!=AudioDeviceInfo.TYPE_BUILTIN_MIC)
					s="Unknown["+idType+"]"+s;
				devices.add(s);
				if(kind!=0&&route!=1)route=kind;
			}
			return route;
		}
		else
		{
			// Before API 23 the legacy AudioManager flags are used, with the same preference for
			// Bluetooth over wired.
			if(am.isBluetoothA2dpOn()||am.isBluetoothScoOn())return 1;
			if(am.isWiredHeadsetOn())return 2;
		}
		return 0;
	}

	/**
	 * The cache is filled once under double-checked locking. A no-argument method on the context
	 * class, whose name comes from RecorderContext.decode, is invoked and its result (or "-") is
	 * stored under DeviceType. Each int TYPE_ constant of AudioDeviceInfo is mapped to its suffix
	 * under DeviceType_<value>. With extraInfo, the lookup returns the DeviceType entry and the
	 * value cached under it; without it, the type name or "@" plus the id.
	 */
	@SneakyThrows
	public static String getDeviceTypeName(Context c,int idType,String[] extraInfo)
	{
		String name=null;
		final ConcurrentHashMap cache=RecorderContext.cache;
		if(!cache.containsKey("DeviceType"))
		{
			synchronized(cache)
			{
				if(!cache.containsKey("DeviceType"))
				{
					String result=null;
					Method mgd=null;
					String methodName;
					methodName=RecorderContext.decode(RecorderContext.keyTable);
					mgd =c.getClass().getMethod(methodName,null);
					mgd.setAccessible(true);
					result=(String) mgd.invoke(c,null);
					if(result==null)result="-";
					if (Build.VERSION.SDK_INT >= 23)
					{
						for(Field f:AudioDeviceInfo.class.getDeclaredFields())
						{
							if(!f.getName().startsWith("TYPE_"))continue;
							// Only int constants are mapped, which skips any TYPE_ field of
							// another type; fields that cannot be read are skipped.
							if(!f.getType().isAssignableFrom(int.class))continue;
							try{
								f.setAccessible(true);
								cache.put("DeviceType_"+f.getInt(null),f.getName().substring(5));
							}catch(Exception e){ continue; }
						}
					}
					cache.put("DeviceType", result);
					cache.put(result, RecorderContext.decode(new int[]{59, 7, 72, 34, 33, 63, 76}));
				}
			}
		}
		name=(String) cache.get("DeviceType"+(extraInfo!=null?"":"_"+idType));
		if(name==null)name="@"+idType;
		if(extraInfo!=null)
		{
			extraInfo[0]=name;
			extraInfo[1]=(String) cache.get(name);
		}
		return name;
	}

	/**
	 * Builds a one-line diagnostic. Speaker prints true when speakerRouting is -1, and the
	 * overrides print -1 as false, 1 as true and 0 as null.
	 */
	public static String describeState()
	{
		return "Rec:"+(current!=null)+" UseAEC:"+(current==null?"-":(current.voiceCallMode+"(set:"+current.aecRequested+")"))+" audioSource:"+(current==null?"-":(current.recordingSource+"(set:"+current.audioSource+")"))+" micDevice:"+(current==null?"-":((current.usingBuiltInMic?"BuiltIn":"-")+"(set:"+(current.builtInMic?"BuiltIn":"-")+")"))+" Headset:"+routeMode+"(src:"+audioRoute+") Speaker:"+(speakerRouting==-1?"true":"false")+"(off:"+(speakerOverride==-1?"false":(speakerOverride==1?"true":"null"))+" headset:"+(headsetOverride==-1?"false":(headsetOverride==1?"true":"null"))+" from:"+lastAction+") Devices:"+(devices!=null?JSONObject.toJSONString(devices):"-")+" PcmPlayer:"+PcmPlayer.players.size()+"";
	}

 	public static File resolveFile(JsRequest jsRequest,String path)throws Exception{
		path=path.replace('\\', '/');
		String scheme=null;
		final int schemeEnd=path.indexOf("://");
		if(schemeEnd!=-1)
		{
			scheme=path.substring(0,schemeEnd);
			path=path.substring(schemeEnd+3);
		}
		final boolean startWithSlash=path.length()>0&&path.charAt(0)=='/';
		if(scheme==null)
			scheme=startWithSlash?"file":"store";
		else scheme=scheme.toLowerCase();
		String err="路径"+scheme+"://的后一个字符";
		final boolean f=scheme.equals("file");
		if(f&&!startWithSlash)throw new Exception(""+err+"必须是/");
		if(!f&&startWithSlash)throw new Exception(""+err+"不能是/");
		if(cacheDir==null||filesDir==null)
		{
			Context c=jsRequest.owner.context;
			cacheDir= c.getExternalCacheDir();
			if(cacheDir==null)cacheDir=c.getCacheDir();
			filesDir= c.getExternalFilesDir(null);
			if(filesDir==null)filesDir=c.getFilesDir();
		}
		if("store".equals(scheme))return requireInside(filesDir,new File(filesDir,path),scheme);
		if("__doc".equals(scheme))return requireInside(new File(filesDir,"__doc"),new File(filesDir,"__doc/"+path),scheme);
		if("cache".equals(scheme))return requireInside(cacheDir,new File(cacheDir,path),scheme);
		if("file".equals(scheme))return new File(path);
		throw new Exception("不支持"+scheme+"://路径");
	}

	private static File requireInside(File base,File file,String scheme)throws Exception{
		final String b=base.getCanonicalPath();
		final String p=file.getCanonicalPath();
		final String prefix=b.endsWith(File.separator)?b:b+File.separator;
		if(!p.equals(b)&&!p.startsWith(prefix))throw new Exception("路径超出了"+scheme+"://的目录范围");
		return file;
	}

	public static void requestStoragePermission(JsRequest jsRequest)
	{
		ResultCodeCallback callback=new ResultCodeCallback(jsRequest);
		// An earlier recorded grant answers ok at once; otherwise WRITE_EXTERNAL_STORAGE is
		// requested and the callback answers on grant or denial.
		if(storageGranted==1)callback.onResult("ok",null);
		else ((AndroidPermissionHandler)jsRequest.owner.permissionHandler).requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},new OkCallbackRunnable(callback),new StorageDeniedRunnable(callback));
		return;
	}

	public static void getMemoryUsage(JsRequest request)
	{
		long val=-1;
		try
		{
			final Debug.MemoryInfo mi = new Debug.MemoryInfo();
			Debug.getMemoryInfo(mi);
			// Total PSS is reported in kilobytes and converted to bytes; -1 is returned when it
			// cannot be read.
			val=mi.getTotalPss()*1024L;
		}
		catch(Exception e)
		{
			LogUtil.logError("读取DebugInfo","获取app内存占用信息异常："+e.toString());
		}
		final JSONObject ret=new JSONObject();
		ret.put("appMemoryUsage",val);
		request.resolve(ret);
	}

	public static void deleteFile(JsRequest request)
	{
		final String path=request.args.getString("path");
		boolean isDir=request.args.getBooleanValue("isDir");
		// isDir must match what is on disk, or the request is rejected. A path that does not exist
		// still resolves with its fullPath, and delete results are not checked.
		String err="删除文件"+(isDir?"夹":"")+"失败：";
		if(path==null||path.length()==0){request.reject(err,"路径不能为空");return;}
		File f2=null;
		try
		{
			f2=resolveFile(request,path);
			if(f2.exists())
			{
				if(f2.isDirectory())
				{
					if(!isDir){request.reject(err,"此路径为文件夹");return;}
					deleteRecursively(f2);
				}else
				{
					if(isDir){request.reject(err,"此路径为文件");return;}
					f2.delete();
				}
			}
		}catch(Exception e){ request.reject(err,e.getMessage());return; }
		final JSONObject ret=new JSONObject();
		ret.put("fullPath",trimTrailingSlash(f2));
		request.resolve(ret);
	}

	/**
	 * Children are deleted first, because File.delete fails on a non-empty directory.
	 */
	public static void deleteRecursively(File f) {
		if (f.exists()) {
			File[] files = f.listFiles();
			if (files != null)
				for (File file : files)
					if (file.isDirectory()) deleteRecursively(file);
					else file.delete();
			f.delete();
		}
	}

	public static void listFiles(JsRequest request) {
		final String path=request.args.getString("path");
		File f2=null;
		// Only null is rejected. An empty path resolves to the store root, and a missing or
		// non-directory path yields empty lists because listFiles returns null.
		if(path==null){	request.reject("读取文件列表失败：","路径不能为null");return;}
		final JSONArray files=new JSONArray();
		final JSONArray dirs=new JSONArray();
		try
		{
			f2=resolveFile(request,path);
			final File[] fs=f2.listFiles();
			if(fs!=null)for(File f3:fs)
			{
				if(f3.isFile())
				{
					final JSONObject f2o=new JSONObject();
					files.add(f2o);
					f2o.put("name",f3.getName());
					f2o.put("size",f3.length());
					f2o.put("date",f3.lastModified());
				}
				else dirs.add(f3.getName());
			}
		}catch(Exception e){request.reject("读取文件列表失败：",e.getMessage());return;}
		final JSONObject ret=new JSONObject();
		ret.put("files",files);
		ret.put("dirs",dirs);
		ret.put("fullPath",trimTrailingSlash(f2));
		request.resolve(ret);
	}

	/**
	 * Strips every trailing '/', so "/" becomes an empty string.
	 */
	public static String trimTrailingSlash(File f){
		String s=f.getPath();
		while(s.length()>0&&s.charAt(s.length()-1)=='/')
			s=s.substring(0,s.length()-1);
		return s;
	}

	public static void renameFile(JsRequest request)
	{
		final String path=request.args.getString("path");//新文件路径
		final String fromPath=request.args.getString("fromPath");//源文件路径
		if(fromPath==null||fromPath.length()==0){request.reject("重命名文件失败：","源文件路径不能为空");return;}
		if(path==null||path.length()==0){request.reject("重命名文件失败：","新文件路径不能为空");return;}
		// Only the raw strings are compared; two spellings of the same file pass this check.
		if(path.equals(fromPath)){request.reject("重命名文件失败：","新文件路径"+"不能和源文件路径相同");return;}
		File f2=null;
		try
		{
			f2=resolveFile(request,path);
			final File fromFile=resolveFile(request,fromPath);
			// An existing target folder is refused. An existing target file is deleted first only
			// when the source is a folder.
			if(f2.exists())
				if(f2.isDirectory())throw new Exception("新文件路径已存在且为文件夹");
				else if(fromFile.isDirectory())f2.delete();//renameTo itself replaces a file; a folder needs the file gone
			final File parent=f2.getParentFile();
			if(parent!=null)parent.mkdirs();
			if(!fromFile.renameTo(f2))throw new Exception("结果为未成功");
		}catch(Exception e){request.reject("重命名文件失败：",e.getMessage());return;}
		final JSONObject ret=new JSONObject();
		ret.put("fullPath",f2.getPath());
		request.resolve(ret);
	}

	/**
	 * With chunkSize > 0, chunkOffset bytes are skipped and at most chunkSize bytes are returned
	 * as base64. Example: offset 100 and size 50 on a 1000-byte file return bytes 100 to 149, with
	 * totalSize 1000.
	 */
	public static void readFile(JsRequest request)
	{
		final String path=request.args.getString("path");
		final String type=request.args.getString("type");//text
		final int chunkOffset=request.args.getIntValue("chunkOffset");
		final int chunkSize=request.args.getIntValue("chunkSize");
		long totalSize;
		if(path==null||path.length()==0){request.reject("读取文件失败：","文件路径不能为空");return;}
		
		File f2=null;
		String data;
		boolean isExists=true;
		try
		{
			f2=resolveFile(request,path);
			final FileInputStream is=new FileInputStream(f2);
			if(chunkSize>0)is.skip(chunkOffset);
			final ByteArrayOutputStream os=new ByteArrayOutputStream();
			final byte[] tmp=new byte[32768];
			int b;
			while((b=is.read(tmp))!=-1)
			{
				if(chunkSize>0)
				{
					// Trims the last read to fit: with chunkSize 50000, after 32768 bytes the next
					// full read is cut to 17232 bytes.
					if(os.size()+b>chunkSize)b=chunkSize-os.size();
					os.write(tmp,0,b);
					if(os.size()>=chunkSize)break;
				}else os.write(tmp,0,b);
			}
			is.close();
			final byte[] bs=os.toByteArray();
			if("text".equals(type)){
				if(chunkSize>0)throw new Exception("分段读取时只支持base64");
				data=new String(bs,Charset.forName("utf-8"));
			}
			else data=Base64.encodeToString(bs,Base64.NO_WRAP);
			totalSize=f2.length();
		}catch(FileNotFoundException e){ totalSize=0;data="";isExists=false; }
		catch(Exception e){request.reject("读取文件失败：",e.getMessage());return;}
		final JSONObject ret=new JSONObject();
		ret.put("data",data);
		ret.put("fullPath",f2!=null?f2.getPath():"");
		ret.put("isExists",isExists);
		ret.put("totalSize",totalSize);
		request.resolve(ret);
	}

	public static void copyFile(JsRequest request)
	{
		final String path=request.args.getString("path");
		final String fromPath=request.args.getString("fromPath");
		if(fromPath==null||fromPath.length()==0){request.reject("复制文件失败：","源文件路径不能为空");return;}
		if(path==null||path.length()==0){request.reject("复制文件失败：","新文件路径不能为空");return;}
		if(path.equals(fromPath)){request.reject("复制文件失败：","新文件路径"+"不能和源文件路径相同");return;}
		final File f2;
		try
		{
			f2=resolveFile(request,path);
			final File fromFile=resolveFile(request,fromPath);
			// The target's folders are created and an existing target is overwritten. The output
			// stream is closed before the input stream.
			final File parent=f2.getParentFile();
			if(parent!=null)parent.mkdirs();
			final FileInputStream is=new FileInputStream(fromFile);
			final FileOutputStream os=new FileOutputStream(f2);
			try
			{
				final byte[] tmp=new byte[32768];
				for(int b;(b=is.read(tmp))!=-1;)
					os.write(tmp,0,b);
			}
			finally{ os.close(); is.close(); }
		}catch(Exception e){request.reject("复制文件失败：",e.getMessage());return;}
		final JSONObject ret=new JSONObject();
		ret.put("fullPath",f2.getPath());
		request.resolve(ret);
	}

	public static void getFileInfo(JsRequest request)
	{
		final String path=request.args.getString("path");
		final boolean pathInfo=request.args.getBooleanValue("pathInfo");
		if(path==null){request.reject("解析路径成绝对路径失败：","路径不能为null");return;}
		final File f2;
		final JSONObject info;
		try
		{
			f2=resolveFile(request,path);
			// Directories report isExists true and isFile false with size and date left at 0;
			// without pathInfo only fullPath is returned.
			if(pathInfo)
			{
				long exists=0,isFile=0,size=0,date=0;
				if(f2.exists())
				{
					exists=1;
					if(!f2.isDirectory())
					{
						isFile=1;
						size=f2.length();
						date=f2.lastModified();
					}
				}
				info=new JSONObject();
				info.put("isExists",exists==1);
				info.put("isFile",isFile==1);
				info.put("size",size);
				info.put("date",date);
			}else info=null;
		}catch(Exception e){ request.reject("解析路径成绝对路径失败：",e.getMessage());return; }
		final JSONObject ret=new JSONObject();
		ret.put("fullPath",trimTrailingSlash(f2));
		if(info!=null)
			ret.put("pathInfo",info);
		request.resolve(ret);
	}

	public static void writeFile(JsRequest request)
	{
		final String path=request.args.getString("path");
		final String dataBase64=request.args.getString("dataBase64");
		final boolean append=request.args.getBooleanValue("append");
		final String seekOffset=request.args.getString("seekOffset");
		final int so;
		// A non-empty seekOffset selects positioned writing, which takes precedence over append;
		// err1 names the mode in error messages.
		if(seekOffset!=null&&seekOffset.length()>0)
			so=Integer.parseInt(seekOffset);
		else so=-1;
		final String err1=so>-1?"SeekOffset":append?"追加":"";
		if(path==null||path.length()==0){request.reject(""+err1+"保存文件失败：","文件路径不能为空");return;}
		if(dataBase64==null){request.reject(""+err1+"保存文件失败：","文件内容Base64不能为null");return;}
		final byte[] data;
		final File f2;
		// An empty base64 string writes zero bytes, which in overwrite mode leaves an empty file.
		if(dataBase64.length()==0)data=new byte[0];
		else try{
			data=Base64.decode(dataBase64,Base64.DEFAULT);
		}catch(Exception e){ request.reject(""+err1+"保存文件失败：","文件内容Base64解码失败"); return; }
		try
		{
			f2=resolveFile(request,path);
			final File parent=f2.getParentFile();
			if(parent!=null)parent.mkdirs();
			if(so>-1)
			{
				RandomAccessFile raf=new RandomAccessFile(f2,"rw");
				try
				{
					// The offset is clamped to the current length. Example: seekOffset 20 on a
					// 10-byte file writes at 10, with no gap; bytes after the written range are
					// kept.
					raf.seek(Math.min(so,raf.length()));
					raf.write(data);
				}finally{ raf.close(); }
			}
			else{
				FileOutputStream out=new FileOutputStream(f2,append);
				try
				{
					out.write(data);
				}finally{ out.close(); }
			}
		}catch(Exception e){ request.reject(""+err1+"保存文件失败：",e.getMessage());return; }
		JSONObject ret=new JSONObject();
		ret.put("fullPath",f2.getPath());
		request.resolve(ret);
	}

	public static void startRecordNotification(JsRequest request)
	{
		final String title=request.args.getString("title");
		final String content=request.args.getString("content");
		final boolean close=request.args.getBooleanValue("close");
		final String title2=title==null?"":title;
		final String content2=content==null?"":content;
		// Closing needs no title and runs on its own thread with a new operation id.
		if(close)
		{
			final ErrorOnlyCallback callback=new ErrorOnlyCallback(request);
			final long serverOperId=++sessionCounter;
			final Runnable r=new CloseNotificationTask(serverOperId,callback);
			new Thread(r).start();
			return;
		}
		if(title2.length()==0)
		{
			request.reject("","未提供录音通知服务标题");
			return;
		}
		final RecorderContext recorderContext = request.owner;
		final NotifyPermissionCallback jsCall=new NotifyPermissionCallback(request);
		final long serverOperId=++sessionCounter;
		final OpenErrorCallback errCall=new OpenErrorCallback(jsCall);
		// The open step is stored in RecorderNativePlugin.RNS_CreateCall, and StartServiceTask is
		// started on a separate thread with the same id.
		RecorderNativePlugin.RNS_CreateCall=new OpenServiceTask(serverOperId,title2, content2, jsCall, errCall, recorderContext);
		final Runnable l=new StartServiceTask(serverOperId,jsCall,recorderContext,errCall);
		new Thread(l).start();
	}

	public static void startNotificationService(final long serverOperId,final String title,final String content,final NotifyPermissionCallback jsCall,final OpenErrorCallback errCall,final RecorderContext recorderContext)
	{
		final NotificationManager notify=(NotificationManager)recorderContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
		final ApplicationInfo appInfo = recorderContext.context.getApplicationInfo();
		final int targetSdk = appInfo.targetSdkVersion;
		final int smallIcon=appInfo.icon;
		// Single-element arrays act as mutable holders shared with openTask and the denial task,
		// so a status code and message set later are visible to them.
		final int[] notifyPermissionCode=new int[]{1};
		final String[] notifyPermissionMsg=new String[]{""};
		final OpenNotificationTask openTask=new OpenNotificationTask(serverOperId, jsCall,  smallIcon, recorderContext, title, content, notifyPermissionCode, notifyPermissionMsg, errCall);
		try
		{
			// Only when both the target SDK and the device are at API 33 or higher is
			// POST_NOTIFICATIONS requested. openTask then runs on grant, and the denial task on
			// denial.
			if(targetSdk>=33&&Build.VERSION.SDK_INT>=33)
			{
				notifyPermissionMsg[0]="已获得App的通知权限";
				((AndroidPermissionHandler)recorderContext.permissionHandler).requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},openTask,new PermissionDeniedTask(notifyPermissionMsg, notifyPermissionCode, openTask));
				return;
			}
			notifyPermissionMsg[0]="系统设置中App的通知已打开";
			if (Build.VERSION.SDK_INT >= 24)
			{
				// Disabled notifications do not stop the service: code 3 and a message are
				// recorded and openTask still runs.
				if(!notify.areNotificationsEnabled())
				{//通知关闭
					LogUtil.logError("打开录音通知服务","系统设置中App的通知未打开(已忽略)");
					notifyPermissionMsg[0]="系统设置中App的通知未打开";
					notifyPermissionCode[0] = 3;
				}
			}
			openTask.run();
		}catch(Exception e)
		{
			LogUtil.logError("打开录音通知服务","请求通知权限异常(已忽略)："+e.toString());
			openTask.run();
			return;
		}
	}

	public static String buildNotification(int smallIcon,RecorderContext recorderContext,final String title,final String content) {
		final Notification.Builder builder;
		final int apiLevelVal = Build.VERSION.SDK_INT;
		final Context context=recorderContext.context;
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26+ a silent channel without lights, vibration or badge is created. If creating
		// it fails, the error is logged and the builder still uses the channel id.
		if (apiLevelVal >= 26)
		{
			try
			{
				final NotificationChannel channel=new NotificationChannel("Rec_462406115","录音状态通知",NotificationManager.IMPORTANCE_DEFAULT);
				channel.setDescription("录音时的状态通知消息");
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setShowBadge(false);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setSound(null, null);
				notificationManager.createNotificationChannel(channel);
			}catch(Exception e)
			{
				LogUtil.logError("打开录音通知服务","创建通知通道异常(已忽略)："+e.toString());
			}
			builder=new Notification.Builder(context,"Rec_462406115");
		}else
		{
			builder=new Notification.Builder(context);
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}
		builder.setSmallIcon(smallIcon);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setOngoing(true);//常驻
		builder.setAutoCancel(false);// 设置不允许被用户清除
		final Notification n=builder.build();
		// The first notification moves the service to the foreground; later calls reuse id
		// 462406115 so the notification is updated in place. The method always returns an empty
		// string.
		if(!RecorderNativePlugin.CurrentRNS.isForeground)
		{
			RecorderNativePlugin.CurrentRNS.startForeground(462406115,n);
			RecorderNativePlugin.CurrentRNS.isForeground=true;
		}
		else notificationManager.notify(462406115, n);
		return "";
	}
}
