package com.evsalix.harmonizenevergiveupjune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the caller: it mounts external storage, launches
 * the launcher activity, creates the app's services, hands bound clients their binders, delivers
 * started intents, runs the main looper while background work finishes, and tells the media player
 * what a data source holds (two seconds of audio, unless a test says otherwise).
 */
final class AndroidHost {
  final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;
  /**
   * Robolectric records binds among the started services; Android would not start them.
   */
  private final List<Intent> bindIntents = new ArrayList<>();

  AndroidHost() {
    // Each test is a new process: the broadcasts of earlier tests' screens and services stay there.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // A device's external storage is mounted; Robolectric's starts as removed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    bindable(new Intent("com.evsalix.harmonizenevergiveupjune.audio.action.START", null, app, AudioService.class));
    bindable(new Intent(app, AudioCacheService.class));
  }

  private void bindable(Intent intent) {
    bindIntents.add(intent);
    final Service service = service(intent.getComponent());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> serviceClass) {
    return (T) service(new ComponentName(app, serviceClass));
  }

  private Service service(ComponentName component) {
    ServiceController<? extends Service> controller = services.get(component.getClassName());
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(component.getClassName(), controller);
    }
    return controller.get();
  }

  /**
   * Starts the activity that the launcher intent resolves to, as the launcher would.
   */
  ActivityController<Audio539869> launch() {
    final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    final ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
    launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    final ActivityController<Audio539869> controller = Robolectric.buildActivity(Audio539869.class, launcher).setup();
    settle();
    return controller;
  }

  /**
   * Recreates the activity as a rotation does. Robolectric's showDialog keeps the managed dialogs
   * to itself, so the host does Android's part: the dialog that showed goes with the old activity
   * and the new one creates, prepares and shows it again.
   */
  void rotate(ActivityController<Audio539869> controller) {
    final ShadowActivity shadow = shadowOf(controller.get());
    final Integer dialogId = shadow.getLastShownDialogId();
    final Dialog dialog = dialogId != null ? shadow.getDialogById(dialogId) : null;
    controller.recreate();
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      controller.get().showDialog(dialogId);
    }
  }

  /**
   * Delivers started intents and runs the main looper until nothing has happened for a while.
   */
  void settle() {
    until(() -> false, 300);
  }

  /**
   * Delivers started intents and runs the main looper until the condition holds; false when it
   * did not within the time.
   */
  boolean until(BooleanSupplier condition, long quietMillis) {
    final long deadline = System.currentTimeMillis() + 10000;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < deadline) {
      if (condition.getAsBoolean()) {
        return true;
      }
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
        deliver(intent);
      }
      if (busy) {
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince > quietMillis) {
        return condition.getAsBoolean();
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return condition.getAsBoolean();
  }

  boolean until(BooleanSupplier condition) {
    return until(condition, 3000);
  }

  /**
   * Hands the screens a playlist as the playlist manager does when it has expanded one.
   */
  void handOver(Playlist playlist) {
    Audio539869_PlaylistManager.setCurrentPlaylist(playlist);
    final Intent expanded = new Intent("com.evsalix.harmonizenevergiveupjune.Audio539869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    expanded.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).sendBroadcast(expanded);
    settle();
  }

  private void deliver(Intent intent) {
    for (Intent bindIntent : bindIntents) {
      if (bindIntent.filterEquals(intent)) {
        return;
      }
    }
    final Service service = service(intent.getComponent());
    service.onStartCommand(intent, 0, ++startId);
  }
}
