/*
 * Copies one track into the public sound folder that matches RINGTONE_TYPE and makes the copy that
 * type's default, on the IntentService worker thread. The reply is a local broadcast that carries
 * RINGTONE_TYPE in both outcomes, and its action tells success from failure.
 */
package com.evsalix.harmonizenevergiveupjune;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types): the track's file, or a stream's bytes read over HTTP, is copied into
 * the matching shared sound folder and made the default. Answers RINGTONE_SET, or ERROR when it
 * cannot.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.evsalix.harmonizenevergiveupjune.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    final Intent reply = new Intent();
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
    try {
      // Alarms and notifications have their own folders; any other type, including an absent one
      // read as TYPE_RINGTONE, goes to the ringtones folder.
      final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      final File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
      target.getParentFile().mkdirs();
      // Assets are read through assetPath with AUDIO_FOLDER, streams over HTTP, and anything else
      // as a local file.
      final InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder))
        : item.isStream() ? new URL(item.uri).openStream() : new FileInputStream(AudioItem.normalizeUri(item.uri));
      try {
        final OutputStream out = new FileOutputStream(target);
        try {
          final byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
      // The default is set only after both streams are closed, so it points at a complete copy.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
      reply.setAction(PREFIX + "RINGTONE_SET");
    } catch (IOException | RuntimeException e) {
      reply.setAction(PREFIX + "ERROR");
      // A missing AUDIO_ITEM also ends here, as a NullPointerException. String.valueOf turns a
      // null message into the text "null".
      reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
