/*
 * Feeds one PcmPlayer in a loop that runs until destroyed is set. Each pass asks the player for
 * minBufferBytes of 16-bit little-endian PCM, scales it by the current volume and writes it to the
 * AudioTrack. When a debug file is open, it also writes the chunk there and pads the file with
 * silence for gaps between writes. After three buffer lengths with no data, it reports final
 * progress and sends playEnd once.
 */
package uni.plugin.recorder;

import java.io.FileOutputStream;

public final class PcmWriteRunnable implements Runnable {
  public final PcmPlayer player;
  public PcmWriteRunnable(PcmPlayer player) { this.player = player; }

  @Override
  public final void run() {
    // If bytesToMillis gives 40 ms for one minimum buffer, endTimeout is 120 ms.
    long noPlayTime = player.bytesToMillis(player.minBufferBytes);
    // 超过3倍最小缓存时长没有新数据，判定为播放结束
    final long endTimeout = noPlayTime * 3;
    while (!player.destroyed) {
      try {
        // 暂停时等待唤醒
        if (player.paused) {
          synchronized (player.bufferLock) {
            // Checked again under the lock, so a play() that came since cannot notify before the
            // wait. Blocks until another thread notifies on bufferLock, then checks for destroy.
            if (player.paused) player.bufferLock.wait();
          }
        }
        if (player.destroyed) break;
        // 根据最小缓存大小，拿取数据
        byte[] played = player.takeBytes(player.minBufferBytes);
        // A null from takeBytes skips to the end-of-playback check and the 1 ms sleep.
        if (played != null) {
          // 距离上次写入的空白时长（最多1秒）补静音写入文件
          if (player.fileOutput != null && player.resumeTimeMs > 0) {
            // resumeTimeMs holds the time of the previous write, so this is the gap since the last
            // chunk, capped at 1000 ms; gaps under 5 ms add nothing, and no padding is written
            // while resumeTimeMs is 0.
            long noSoundWait = Math.min(1000, System.currentTimeMillis() - player.resumeTimeMs);
            // 没声的时间转成字节数
            if (noSoundWait >= 5) {
              // Two bytes per sample: at 16000 Hz a 100 ms gap gives round(0.2 * 16000) = 3200
              // zero bytes.
              long pcmBytes = Math.round((noSoundWait * 2.0 / 1000) * player.sampleRate);
              // Keeps the padding aligned to whole samples: at 22050 Hz a 7 ms gap gives
              // round(308.7) = 309, raised to 310.
              if (pcmBytes % 2 > 0) pcmBytes++;  // 如果是单数，+1使变成双数
              byte[] noSound = new byte[(int) pcmBytes];
              player.fileOutput.write(noSound, 0, noSound.length);
            }
          }
          // 应用音量
          double volume = player.volume;
          if(volume != 1) {
            // 让每个 PCM 采样值乘以volume，并确保结果不会溢出16位范围
            for (int i = 0; i < played.length; i += 2) {
              // 从字节数组中读取 16 位 PCM 数据（小端模式：低字节在前）
              int sample = (played[i] & 0xFF) | ((played[i + 1] & 0xFF) << 8);
              // 转换为短整型（有符号）
              sample = (sample << 16) >> 16;
              // 应用音量缩放
              sample = (int)(sample * volume);
              // 确保不会溢出 16 位范围（-32768 到 32767）
              if (volume > 1.0) {
                // Only volumes above 1 can push a sample past 16 bits, e.g. 30000 * 1.5 = 45000 is
                // clamped to 32767; below 1 the product only shrinks, and the cast truncates
                // toward zero.
                if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
                else if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
              }
              // 写回修改后的值（小端模式）
              played[i] = (byte)(sample & 0xFF);
              // Example: bytes 0x00, 0x80 read as 0x8000 and sign-extend to -32768; at volume 0.5
              // this becomes -16384, written back as 0x00, 0xC0.
              played[i + 1] = (byte)((sample >> 8) & 0xFF);
            }
          }
          // 写入播放器
          int writeSize = player.audioTrack.write(played, 0, played.length);
          // playedBytes counts the whole chunk, even if the AudioTrack accepted fewer bytes.
          player.playedBytes += played.length;
          // 记录上次播放时间
          player.suspendStartTime = System.currentTimeMillis();
          player.resumeTimeMs = player.suspendStartTime;
          // 送出进度
          player.reportProgress(false);
          // 写入文件
          FileOutputStream fileOutput = player.fileOutput;
          // Only the bytes the AudioTrack accepted go to the debug file, so a negative error code
          // from write skips the file write.
          if (fileOutput != null && writeSize > 0) {
            fileOutput.write(played, 0, writeSize);
          }
          continue;
        }
        // 长时间没新数据，判定为结束
        if (player.suspendStartTime > 0) {
          if (System.currentTimeMillis() - player.suspendStartTime > endTimeout) {
            // Zeroing suspendStartTime makes playEnd fire once per stretch of data, until a later
            // write sets it again.
            player.suspendStartTime = 0;
            player.reportProgress(true);
            player.sendEvent("playEnd", null);
          }
        }
        // 短暂等待
        try {
          Thread.sleep(1);
        } catch (InterruptedException ignored) {}
      } catch (Exception e) {
        try {
          // Errors while paused are dropped without logging; either way the loop carries on until
          // destroyed.
          if (player.paused) continue;
          LogUtil.logError("PcmPlayer", player.playerId + " 写入pcm异常：" + e.toString());
        } catch (Exception ignored) {}
      }
    }
  }
}
