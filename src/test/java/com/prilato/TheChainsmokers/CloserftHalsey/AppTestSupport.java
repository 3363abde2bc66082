package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.MediaServer;

/** Runs the app as Android would: screens from their launcher intent, started and bound services, the stub server. */
final class AppTestSupport
{
  static final int PORT = 18562;
  private static final Map<String, Service> services = new HashMap<>();
  private static int startId;

  private AppTestSupport()
  {
  }

  static Application app()
  {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the stub server once per JVM; a sandbox after the first finds the port taken by the running one. */
  static void startServer() throws IOException
  {
    try
    {
      MediaServer.start(PORT, new File("stubs/media"));
    }
    catch (BindException alreadyRunning)
    {
      // started by an earlier test class in this JVM
    }
  }

  /** Every player data source prepares at once and lasts 10 s, as ShadowMediaPlayer needs to be told. */
  static void fakeMedia()
  {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
  }

  /** Starts a screen through the manifest's launcher intent, with its services bound as the platform would. */
  static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception
  {
    startServer();
    fakeMedia();
    resetStatics();
    services.clear();
    bindable(AudioService.class, "audio.action.START");
    bindable(AudioCacheService.class, "AudioCache.action.START");
    // a screen that binds the player with its PLAY intent gets the player too
    shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
      services.get(AudioService.class.getName()).onBind(new Intent(app(), AudioService.class)));
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
    for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0))
    {
      if (info.activityInfo.name.equals(screen.getName()))
      {
        Intent start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<T> controller = Robolectric.buildActivity(screen, start).setup();
        idle();
        return controller;
      }
    }
    throw new AssertionError("no launcher entry for " + screen.getName());
  }

  /** The screens bind each service with its START action; bindService hands them the service's own binder. */
  private static void bindable(Class<? extends Service> type, String startAction)
  {
    Intent start = new Intent(app().getPackageName() + "." + startAction, null, app(), type);
    Service service = Robolectric.buildService(type, start).create().get();
    services.put(type.getName(), service);
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app(), type), service.onBind(start));
  }

  @SuppressWarnings("unchecked")
  static <S extends Service> S service(Class<S> type)
  {
    return (S)services.get(type.getName());
  }

  /** Delivers every service intent started so far (and those they start) as the system would; an IntentService works on its own thread. */
  @SuppressWarnings("unchecked")
  static void runServices() throws Exception
  {
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null)
    {
      String name = intent.getComponent().getClassName();
      Service service = services.get(name);
      if (service == null)
      {
        service = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create().get();
        services.put(name, service);
      }
      service.onStartCommand(intent, 0, ++startId);
      idle();
    }
  }

  /** Forgets what an earlier test left in static fields: the broadcast manager, the cache registry, the player and the managers' lists. */
  static void resetStatics() throws Exception
  {
    clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
    clear(AudioCacheService.class, "audioCacheMaps");
    clear(AudioService.class, "instance");
    clear(CachePrefs.class, "cacheDirectory");
    for (String screen : new String[]{"38", "43", "66", "71", "83", "88"})
    {
      clear(Class.forName(AudioService.class.getPackage().getName() + ".Audio5620" + screen + "_PlaylistManager"), "currentPlaylist");
    }
  }

  private static void clear(Class<?> type, String field) throws Exception
  {
    try
    {
      java.lang.reflect.Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, null);
    }
    catch (NoSuchFieldException absent)
    {
      // this class keeps no such state
    }
  }

  /** A row's context menu as a long press builds it: through the row's own listener (TrackAdapter) into the screen. */
  static ContextMenu contextMenu(Activity activity, int position)
  {
    RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1000, 20000);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    return menu;
  }

  /** Picks the entry of a row's context menu with that group id (the screens' menu codes), as the user would. */
  static boolean choose(Activity activity, int position, int group)
  {
    ContextMenu menu = contextMenu(activity, position);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group)
      {
        return activity.onContextItemSelected(menu.getItem(i));
      }
    }
    throw new AssertionError("row " + position + " offers no entry " + group);
  }

  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the clock run, so delayed posts (progress, blinking) happen. */
  static void advance(long millis)
  {
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** Idles the main looper and runs started services until the condition holds (background tasks run for real). */
  static void waitUntil(BooleanSupplier condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (true)
    {
      idle();
      runServices();
      if (condition.getAsBoolean())
      {
        return;
      }
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("condition not met in " + millis + " ms");
      }
      Thread.sleep(20);
    }
  }
}
