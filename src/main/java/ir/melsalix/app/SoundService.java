/*
 * Runs a foreground service whose worker thread synthesizes noise and streams it to an AudioTrack.
 * onStartCommand posts the ongoing notification and starts the worker only if none is running; a
 * later start just changes the volatile mode the loop reads per sample. Playback ends when
 * onDestroy clears running.
 */
package ir.melsalix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.IBinder;

import java.util.Random;

/** Foreground service that plays synthesized ambient noise. */
public class SoundService extends Service {
  private volatile boolean running; private volatile int mode; private Thread worker; private AudioTrack track;
  @Override public int onStartCommand(Intent intent, int flags, int start) {
    // The notification's Stop action arrives here and ends the service.
    if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    // A null intent falls back to mode 0.
    mode = intent == null ? 0 : intent.getIntExtra("mode", 0);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.createNotificationChannel(new NotificationChannel("focus_audio", "Melsalix ambient sound", NotificationManager.IMPORTANCE_LOW));
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, SoundService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification n = new Notification.Builder(this, "focus_audio").setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle("Melsalix · Ambient sound").setContentText("Synthesized ambience · tap Stop to finish").setOngoing(true).setContentIntent(open)
      .addAction(new Notification.Action.Builder(null, "Stop", stop).build()).build();
    // startForeground runs on every start; the running check keeps a second start from launching a
    // second thread.
    startForeground(77, n); if (!running) { running = true; worker = new Thread(this::play, "melsalix-audio"); worker.start(); } return START_NOT_STICKY; }
  private void play() {
    try {
      // 22050 samples per second of 16-bit mono; the buffer is at least 4096 bytes.
      int sr = 22050, min = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(new AudioFormat.Builder().setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(Math.max(4096, min)).setTransferMode(AudioTrack.MODE_STREAM).build();
      // Each write sends 1024 samples, about 46 ms at 22050 Hz.
      track.setVolume(0.25f); track.play(); short[] b = new short[1024]; Random r = new Random(); double s = 0, t = 0;
      while (running) { for (int i = 0; i < b.length; i++) { double w = r.nextDouble() * 2 - 1;
        // s adds 0.03·w and shrinks by 1.015 each step, a leaky sum that gives smoother
        // low-frequency noise; t counts elapsed seconds.
        s = (s + 0.03 * w) / 1.015; t += 1.0 / sr;
        // Mode 0 plays amplified s, mode 1 scaled white noise, and other modes a mix whose gain
        // swings between 0.1 and 1.0 every 2π/0.55, about 11.4 seconds.
        double v = mode == 0 ? s * 5 : mode == 1 ? w * 0.35 : (w * 0.12 + 2.0 * s) * (Math.sin(t * 0.55) * 0.45 + 0.55);
        // Clamping to -1..1 then scaling by 16000 keeps each sample within the short range.
        b[i] = (short) (Math.max(-1, Math.min(1, v)) * 16000); } track.write(b, 0, b.length); }
    } catch (Exception e) {
      // A playback failure just ends the loop; cleanup happens below.
    } finally { if (track != null) { try { track.stop(); track.release(); } catch (Exception ignored) { } track = null; } running = false; }
  }
  /**
   * Clearing running ends the loop after its current write; play's finally block then releases the
   * track.
   */
  @Override public void onDestroy() { running = false; if (worker != null) worker.interrupt(); stopForeground(true); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
