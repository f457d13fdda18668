/*
 * Streams 16-bit mono PCM to an AudioTrack. writePcm finds a player by id in the static map,
 * decodes base64 input and appends it to a chunk list whose unread size is bufferSize. In
 * drop-late mode it first trims old audio once the backlog exceeds the delay limit. takeBytes
 * drains the list from the front. start launches a PcmWriteRunnable thread, and notifyWaiters
 * wakes threads waiting on bufferLock. Byte counters feed the progress and discard events that
 * sendEvent pushes through the plugin's keep-alive callback.
 */
package uni.plugin.recorder;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class PcmPlayer {

	/**
	 * Players keyed by playerId; writePcm looks them up here.
	 */
	public static final ConcurrentHashMap<String, PcmPlayer> players = new ConcurrentHashMap<>();

	public static int playerCount;

	/**
	 * Built from the pre-incremented static count, so the first player is "Player[1]".
	 */
	public final String playerId = "Player[" + ++playerCount + "]";

	/**
	 * Queued PCM chunks in arrival order; only the head chunk can be partly consumed, from
	 * readOffset on.
	 */
	public final ArrayList<byte[]> pendingChunks = new ArrayList<>();
	/**
	 * Unread bytes across pendingChunks: the sum of chunk lengths minus readOffset, kept in step
	 * by writePcm, takeBytes and clearBuffer.
	 */
	public int bufferSize = 0;
	public int readOffset = 0;
	/**
	 * Bytes counted toward the reported duration. clearBuffer without keepDuration subtracts what
	 * it drops, but the drop-late trim in writePcm does not.
	 */
	public long totalWritten = 0;
	/**
	 * Every byte ever accepted, trimmed ones included, so inputBytes minus bufferSize is the input
	 * position of the oldest unread byte.
	 */
	public long inputBytes = 0;
	public long playedBytes = 0;
	/**
	 * Start time of a playback stall, where zero means none. writePcm auto-pauses once a stall
	 * passes 3 s, and pause, play, clearBuffer and notifyPlaySuspended reset it.
	 */
	public long suspendStartTime = 0;
	public long resumeTimeMs = 0;
	public final int sampleRate;
	/**
	 * When true, writePcm ignores input while paused and trims backlog beyond delayThreshold, and
	 * pause empties the buffer.
	 */
	public final boolean dropLateAudio;
	/**
	 * Minimum milliseconds between timed progress reports; a value below 1 turns every report off,
	 * forced ones included.
	 */
	public final int reportIntervalMs;
	/**
	 * Backlog limit in milliseconds used by the drop-late trim.
	 */
	public final int delayThreshold;
	/**
	 * Smallest track buffer for this rate in mono 16-bit, used as the AudioTrack buffer size in
	 * start.
	 */
	public final int minBufferBytes;
	/**
	 * Zero-length array serving as the wait/notify monitor in notifyWaiters.
	 */
	public final byte[] bufferLock = new byte[0];

	public boolean paused;
	public boolean destroyed;
	public AudioTrack audioTrack;
	/**
	 * Optional output file; when set, start creates its parent directories and opens it.
	 */
	public File pcmFile;
	public FileOutputStream fileOutput;
	/**
	 * Requested output device name read by start; routedDevice records it only when routing
	 * succeeded.
	 */
	public String deviceName;
	public String routedDevice;
	public double volume;
	public long lastReportTime = 0;

	public PcmPlayer(int sampleRate, boolean dropLateAudio, int delayThreshold, int reportIntervalMs) {
		this.sampleRate = sampleRate;
		this.dropLateAudio = dropLateAudio;
		this.delayThreshold = delayThreshold;
		this.reportIntervalMs = reportIntervalMs;
		// Paused until start or play sets the track playing.
		this.paused = true;
		this.destroyed = false;
		this.volume = 1.0;
		// 单声道、16bit PCM所需的最小缓冲区大小
		this.minBufferBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}

	// 根据二进制数据长度，计算播放的毫秒数
	public final long bytesToMillis(long length) {
		// Mono 16-bit means 2 bytes per sample, so 32000 bytes at 16000 Hz give 32000 / 2 / 16000
		// * 1000 = 1000 ms.
		return Math.round(length * 1d / 2 / this.sampleRate * 1000);
	}

	// 上报播放进度 force=是否强制上报，true=强制上报，false=按上报间隔上报
	public final void reportProgress(boolean force) {
		// 如果上报间隔<1毫秒，即不上报
		if (reportIntervalMs < 1) return;
		// 判断是否上报
		long now = System.currentTimeMillis();
		// A report is due once more than 95% of the interval has passed: with 1000 ms that is
		// after 950 ms, so calls arriving slightly early still report.
		int threshold = (int) (reportIntervalMs * 0.95);
		force = force || ((now - lastReportTime) > threshold);
		// 上报播放进度
		if (force) {
			// 记录本次上报时间
			lastReportTime = now;
			// 通过回调函数上报播放进度
			JSONObject response = new JSONObject();
			response.put("current", bytesToMillis(playedBytes));  // 已播放多长时间
			response.put("duration", bytesToMillis(totalWritten));  // 写入缓冲区的总时长
			response.put("bufferSize", this.bufferSize);  // 当前缓冲区剩余的PCM长度
			response.put("bufferMs", bytesToMillis(this.bufferSize));  // 当前缓冲区剩余的PCM可播放多长时间
			response.put("volume", this.volume);  // 当前音量
			sendEvent("time", response);
		}
	}

	// 添加PCM到播放队列
	public static void writePcm(JsRequest request) {
		// 解析入参
		String playerId = request.args.getString("player");
		// An empty string passes as a zero-length write that only reports the buffer state; null,
		// undecodable base64 or an odd byte count is rejected.
		String pcmDataBase64 = request.args.getString("pcmDataBase64");
		byte[] pcmData = new byte[0];
		String message = "";
		if (pcmDataBase64 == null) {
			message = "pcm\u5185\u5bb9Base64\u4e0d\u80fd\u4e3anull";
		} else if (pcmDataBase64.length() > 0) {
			try {
				pcmData = Base64.decode(pcmDataBase64, Base64.DEFAULT);
				if ((pcmData.length % 2) != 0) {
					message = "pcm\u7684\u4e8c\u8fdb\u5236\u957f\u5ea6\u5fc5\u987b\u662f2\u7684\u6574\u6570\u500d";
				}
			} catch (Exception ex) {
				message = "pcm\u5185\u5bb9Base64\u89e3\u7801\u5931\u8d25";
			}
		}
		if (message.length() > 0) {
			request.reject("", message);
			return;
		}
		// 查找播放器
		PcmPlayer player = playerId == null ? null : players.get(playerId);
		if (player == null) {
			request.reject("", "\u64ad\u653e\u5668" + playerId + "\u4e0d\u5b58\u5728");
			return;
		}
		// 写入pcm到缓冲区
		JSONObject maxDelayOutput = null;
		int bufferSize;
		// The label lets the paused drop-late case leave the whole synchronized block and go
		// straight to the success response.
		write:
		synchronized (player) {
			// Unlike the input checks above, this case throws instead of rejecting.
			if (player.destroyed || player.audioTrack == null) {
				throw new RuntimeException("\u64ad\u653e\u5668\u5df2\u88ab\u9500\u6bc1");
			} else if (pcmData.length == 0) {
				bufferSize = player.bufferSize;
			} else if ((pcmData.length % 2) > 0) {
				throw new RuntimeException("input\u7684pcm\u957f\u5ea6" + pcmData.length + "\u4e0d\u662f\u5076\u6570");
			} else {
				// Same lock as takeBytes and clearBuffer, so trimming and appending cannot
				// interleave with reads.
				synchronized (player.pendingChunks) {
					// 延迟丢弃检测
					if (player.dropLateAudio) {
						// 暂停状态下不接收新的pcm
						if (player.paused) {
							// Input arriving while paused in drop-late mode is dropped uncounted,
							// yet the call still resolves with the current buffer state.
							bufferSize = player.bufferSize;
							break write;
						}
						// 当前缓冲约可播放的毫秒数
						long delayMs = player.bytesToMillis(player.bufferSize);
						// 当尚未播放的PCM时长超出最大延迟范围的1.33倍，丢弃较旧的音频数据
						if (delayMs > player.delayThreshold * 1.33) {
							// 丢弃至约剩余2/3的长度
							int remainingLength = (int) (player.delayThreshold * 0.66);
							// 将毫秒转换为PCM的二进制长度
							long remainingByteLen = Math.round((remainingLength * 2d / 1000) * player.sampleRate);
							// Rounded up to an even byte count so a 2-byte sample is never split.
							if ((remainingByteLen % 2) > 0) remainingByteLen++;
							// Example: delayThreshold 300, sampleRate 16000. The trim starts once
							// the backlog exceeds 399 ms and keeps 198 ms, which is round(198 * 2
							// / 1000 * 16000) = 6336 bytes. With bufferSize 16000 (500 ms), 9664
							// bytes are dropped: 4832 samples, 302 ms.
							int discardBytes = (int) (player.bufferSize - remainingByteLen);
							// 组装maxDelay丢弃事件的数据
							maxDelayOutput = new JSONObject();
							maxDelayOutput.put("discardLen", discardBytes / 2); // 丢弃数据的长度
							maxDelayOutput.put("discardMs", player.bytesToMillis(discardBytes)); // 丢弃数据的时长
							maxDelayOutput.put("delayMs", delayMs); // 丢弃前的PCM时长
							// Divided by 2 to give a sample index rather than a byte offset.
							maxDelayOutput.put("inputOffset", (player.inputBytes - player.bufferSize) / 2);  // pcmData开头位置
							// The returned bytes are ignored. The trim happens before the new
							// chunk is appended, so fresh input is never dropped.
							player.takeBytes(discardBytes);  // 丢弃旧音频
						}
					}
					// 添加新音频到缓冲区
					player.pendingChunks.add(pcmData);
					player.bufferSize += pcmData.length;
					bufferSize = player.bufferSize;
					player.totalWritten += pcmData.length;
					player.inputBytes += pcmData.length;
					// 播放中断超过3秒，自动暂停音频播放
					if (!player.paused && player.suspendStartTime > 0 && (System.currentTimeMillis() - player.suspendStartTime) > 3000) {
						player.pause(); // 暂停播放
						LogUtil.logInfo("PcmPlayer\u64ad\u653e\u672a\u77e5\u4e2d\u65ad", player.playerId + " \u64ad\u653e\u5df2\u81ea\u52a8\u6682\u505c");
						player.notifyPlaySuspended();
					}
				}
				// 上报延迟丢弃事件
				if (maxDelayOutput != null) {
					// Buffer figures are taken after the new chunk was appended.
					maxDelayOutput.put("bufferSize", player.bufferSize);
					maxDelayOutput.put("bufferMs", player.bytesToMillis(player.bufferSize));
					player.sendEvent("maxDelayDiscard", maxDelayOutput);
				}
				// 上报播放进度
				player.reportProgress(false);
			}
		}
		// 返回响应
		JSONObject response = new JSONObject();
		response.put("bufferSize", bufferSize);  // 当前缓冲区剩余的PCM长度
		response.put("bufferMs", player.bytesToMillis(bufferSize));  // 当前缓冲区剩余的PCM可播放多长时间
		request.resolve(response);
	}

	// 播放器播放中断
	public final void notifyPlaySuspended() {
		// Cleared first so the same stall is not reported twice.
		this.suspendStartTime = 0;
		this.reportProgress(true);  // 上报播放进度
		JSONObject response = new JSONObject();
		response.put("message", "\u64ad\u653e\u672a\u77e5\u4e2d\u65ad");
		response.put("bufferSize", this.bufferSize);  // 当前缓冲区剩余的PCM长度
		response.put("bufferMs", bytesToMillis(this.bufferSize));  // 当前缓冲区剩余的PCM可播放多长时间
		sendEvent("playSuspend", response);
	}

	// 销毁播放器
	public final synchronized void destroy() {
		// Repeat calls return here, so the final events and the release happen once.
		if (this.destroyed) return;
		// 播放结束
		{
			this.suspendStartTime = 0;
			// Sent before destroyed is set, because sendEvent drops every event once destroyed is
			// true.
			this.reportProgress(true);  // 上报播放进度
			this.sendEvent("playEnd", null);  // 播放结束事件
		}
		// 销毁音频轨道
		this.destroyed = true;
		// Wakes threads waiting on bufferLock so they can observe destroyed.
		this.notifyWaiters();
		this.paused = true;
		if (this.audioTrack != null) {
			try {
				// Release errors are ignored so the PCM file still gets closed.
				this.audioTrack.release();
			} catch (Exception ex) {
			}
		}
		this.audioTrack = null;
		if (this.fileOutput != null) {
			try {
				this.fileOutput.close();
			} catch (Exception ex) {
			}
		}
		this.fileOutput = null;
	}

	// 暂停音频播放
	public final synchronized void pause() {
		this.paused = true;
		this.suspendStartTime = 0;
		if (this.audioTrack == null) {
			return;
		}
		this.audioTrack.pause();
		// In drop-late mode pausing discards the backlog and its duration; clearBuffer sends the
		// progress report itself.
		if (this.dropLateAudio) {
			this.clearBuffer(false);
		} else {
			this.reportProgress(true);  // 上报播放进度
		}
	}

	// 继续音频播放
	public final synchronized void play() {
		if (this.destroyed || this.audioTrack == null) {
			throw new RuntimeException("\u64ad\u653e\u5668\u5df2\u88ab\u9500\u6bc1");
		}
		// The track resumes before paused is cleared, and waiters are woken last.
		this.audioTrack.play();
		this.paused = false;
		this.suspendStartTime = 0;
		this.reportProgress(true);  // 上报播放进度
		this.notifyWaiters();
	}

	// 清空缓冲区中尚未播放的PCM
	public final synchronized void clearBuffer(boolean keepDuration) {
		if (this.audioTrack == null) {
			return;
		}
		// 清空缓冲区
		synchronized (this.pendingChunks) {
			// 清空缓冲区
			this.pendingChunks.clear();
			// 不保留时长时，从写入总时长中扣除被清空的PCM
			if (!keepDuration) {
				// Removes the unplayed bytes from the reported duration as well; with keepDuration
				// true they stay counted.
				this.totalWritten -= this.bufferSize;
			}
			this.bufferSize = 0;
			this.readOffset = 0;
			// 停止计算播放未知中断的计时器
			this.suspendStartTime = 0;
		}
		// 上报播放进度
		this.reportProgress(true);
	}

	/**
	 * Must run before play or writePcm can work. It creates the streaming track, optionally routes
	 * it, starts playback, opens pcmFile and launches the writer thread.
	 */
	public final synchronized void start(Context context) throws FileNotFoundException {
		// 创建播放轨道
		this.audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,  // 音频流类型（媒体音乐)
				this.sampleRate,  // 采样频率（Hz）
				AudioFormat.CHANNEL_OUT_MONO,  // 声道配置（单声道）
				AudioFormat.ENCODING_PCM_16BIT,  // 音频格式（16bit PCM）
				this.minBufferBytes,  // 缓冲区大小（字节）
				AudioTrack.MODE_STREAM   // 可写入二进制pcm数据
		);

		// 尝试连接到指定的音频输出设备
		this.routedDevice = "";
		// A routing failure leaves routedDevice empty while playback continues on the default
		// output.
		if (routeToDevice(context, this.deviceName)) {
			this.routedDevice = this.deviceName;
		}

		// 开始并播放音频
		this.audioTrack.play();
		this.paused = false;
		// 打开PCM录音文件
		if (this.pcmFile != null) {
			File pcmFileDir = pcmFile.getParentFile();
			if (pcmFileDir != null) pcmFileDir.mkdirs();
			// FileOutputStream truncates any existing file at this path.
			this.fileOutput = new FileOutputStream(this.pcmFile);
		}
		// 启动写入pcm线程
		new Thread(new PcmWriteRunnable(this)).start();
	}

	// 线程写入pcm数据时通知线程执行pcm写入或销毁
	public final void notifyWaiters() {
		synchronized (this.bufferLock) {
			this.bufferLock.notifyAll();  // 通知所有等待的线程
		}
	}

	// 将音频轨道连接到指定的音频输出设备
	public final synchronized boolean routeToDevice(Context context, String deviceName) {
		if (deviceName == null || deviceName.length() == 0) {
			return false;  // 未指定输出设备名称，不需要进行输出设备连接
		} else if (Build.VERSION.SDK_INT >= 23) {  // 必须Android 6.0及更高版本才能设置播放设备
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			// 标识是否内置音箱、听筒
			boolean isBuiltInSpeaker = deviceName.equalsIgnoreCase("BuiltIn_Speaker") || deviceName.equalsIgnoreCase("BuiltIn");
			boolean isBuiltInHeadset = deviceName.equalsIgnoreCase("BuiltIn_Earpiece");
			// 尝试连接到指定的音频输出设备
			for (AudioDeviceInfo outputDevice : outputDevices) {
				int type = outputDevice.getType();  // 获取音频输出设备的类型
				boolean usePlayDevice = (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && isBuiltInSpeaker);  // 内置音箱
				if (!usePlayDevice) usePlayDevice = (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && isBuiltInHeadset);  // 内置听筒
				if (usePlayDevice) {
					// The first matching device is used, and the result is setPreferredDevice's
					// success flag.
					return this.audioTrack.setPreferredDevice(outputDevice);
				}
			}
			return false;
		} else {
			return false;
		}
	}

	// 从缓冲区中指定的字节长度，返回对应的pcm数据或null（如果当前缓冲区中的pcm不足指定长度）
	public final byte[] takeBytes(int byteLength) {
		synchronized (this.pendingChunks) {
			// All or nothing. Example: chunks of 4 and 6 bytes with readOffset 2 give 8 buffered
			// bytes. Taking 6 copies 2 bytes and removes the first chunk, then 4 bytes of the
			// second, leaving readOffset 4 and bufferSize 2.
			if (this.bufferSize < byteLength) {
				// 如果没有足够的数据，返回null
				return null;
			}
			// 有足够的数据分配内存
			byte[] chunk = new byte[byteLength];
			// 从 pendingChunks 中提取指定长度的字节
			int totalCopied = 0;
			while (this.pendingChunks.size() > 0) {
				// 第1个pcm片段的剩余长度
				byte[] currentChunk = this.pendingChunks.get(0);
				int rmnLength = currentChunk.length - this.readOffset;
				// 获取当前pcm片段中的可复制数据量
				int length = Math.min(rmnLength, byteLength - totalCopied);
				System.arraycopy(currentChunk, this.readOffset, chunk, totalCopied, length);
				// 如果剩余的长度全部获取，则从链表中删除
				if (length == rmnLength) {
					this.pendingChunks.remove(0);
					this.readOffset = 0;
				}
				// 如果只提取部分，则更新 readOffset
				else {
					this.readOffset += length;
				}
				// 更新已复制的总字节数
				this.bufferSize -= length;
				totalCopied += length;
				// 退出循环
				if (totalCopied >= byteLength) {
					break;
				}
			}
			// 返回提取pcm数据
			return chunk;
		}
	}

	// 回传事件信息
	public final void sendEvent(String type, JSONObject response) {
		// 如果播放器已销毁，返回
		if (this.destroyed) return;
		// 无事件数据时创建空对象
		if (response == null) {
			// Otherwise the caller's object itself gains the action, type and player keys.
			response = new JSONObject();
		}
		response.put("action", "onPcmPlayerEvent");
		response.put("type", type);
		response.put("player", playerId);
		// 通过回调函数进行事件上报，回调出现异常时忽略
		UniJSCallback cb = RecorderNativePlugin.jsCallOrNull;
		if (cb != null) {
			try {
				// Keep-alive lets the same JS callback receive further events.
				cb.invokeAndKeepAlive(response);
			} catch (Exception ex) {
			}
		}
	}


}
