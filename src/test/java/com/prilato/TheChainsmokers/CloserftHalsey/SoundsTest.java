/*
 * Drives Audio562038's context menu through AppTestSupport.choose with a row and a group and
 * checks what follows. For the sound groups, assertDefault waits until RingtoneManager reports a
 * default of that type, then finds its row and file in the MediaStoreStandIn installed by start
 * and compares the bytes with the bundled asset or the local song file. start grants
 * write-settings and storage, mounts storage and sets a GSM phone before the list fills to 8 rows;
 * single tests revoke one grant before choosing. soundRequested drains Robolectric's
 * started-service queue to tell whether SetRingtoneService was asked at all, which the refusal
 * tests use to show nothing was set.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from Audio562038's launcher start. Rows:
 * 0 bundled tone.wav, 1 remote song1.wav, 3 live radio1. Context groups: 1 ringtone, 2 notification, 3 alarm, 4 share.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest
{
  /**
   * Installed anew before each launch so the service's inserts land in this test's maps.
   */
  private SetRingtoneServiceTest.MediaStoreStandIn media;
  private Audio562038 activity;

  /** The host as the user left it: storage mounted, a phone, write-settings and storage granted (each test takes back what it needs). */
  @Before
  public void start() throws Exception
  {
    // Set before launching so the screen sees mounted storage from its first check.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    media = SetRingtoneServiceTest.MediaStoreStandIn.install();
    // Write-settings is an app-op, not a runtime permission, so it is granted through
    // AppOpsManager rather than grantPermissions.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity = AppTestSupport.launch(Audio562038.class).get();
    shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    // The row indexes the tests use hold only once the full list of 8 rows is shown.
    AppTestSupport.waitUntil(() -> rows() == 8, 30000);
  }

  private int rows()
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // The adapter is null until the list is filled, which counts as 0 rows.
    return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
  }

  private static void writeSettings(int mode)
  {
    // The mode is keyed by op, uid and package, so it must name this process's uid and the app's
    // own package to take effect.
    shadowOf(AppTestSupport.app().getSystemService(AppOpsManager.class))
      .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), AppTestSupport.app().getPackageName(), mode);
  }

  /** Waits for the default of that type, then checks it is a new MediaStore entry of that kind holding the track's bytes. */
  private void assertDefault(int type, String kindColumn, byte[] track) throws Exception
  {
    // The service sets the default after choose returns, so the uri stays null for a while; the
    // wait allows up to 10000.
    AppTestSupport.waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null, 10000);
    // The last segment is the provider's row id, e.g. "1", which keys both rows and files.
    String id = RingtoneManager.getActualDefaultRingtoneUri(activity, type).getLastPathSegment();
    ContentValues entry = media.rows.get(id);
    assertTrue(entry.getAsBoolean(kindColumn));
    // Comparing every byte shows the file written through the registered output stream holds the
    // whole track.
    assertArrayEquals(track, Files.readAllBytes(media.files.get(id).toPath()));
  }

  private byte[] asset() throws Exception
  {
    try (InputStream in = activity.getAssets().open("Audio562038/playlist_0/tone.wav"))
    {
      return in.readAllBytes();
    }
  }

  /** Runs what the screen started; true if it asked SetRingtoneService for a sound. */
  private boolean soundRequested()
  {
    boolean requested = false;
    Intent started;
    // Each call removes one intent from the queue, so the loop drains it and a later call sees
    // only services started afterwards.
    while ((started = shadowOf(AppTestSupport.app()).getNextStartedService()) != null)
    {
      // The or-assign keeps true once SetRingtoneService is seen while the loop goes on draining.
      requested |= SetRingtoneService.class.getName().equals(started.getComponent().getClassName());
    }
    return requested;
  }

  @Test
  public void aBundledTrackBecomesTheRingtone() throws Exception
  {
    AppTestSupport.choose(activity, 0, 1);
    assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, asset());
  }

  @Test
  public void aRemoteTrackBecomesTheNotificationSound() throws Exception
  {
    // Row 1 is the remote track; the expected bytes come from the same file read by a path
    // relative to the working directory.
    AppTestSupport.choose(activity, 1, 2);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
      Files.readAllBytes(Paths.get("stubs/media/media/song1.wav")));
  }

  @Test
  public void aBundledTrackBecomesTheAlarm() throws Exception
  {
    AppTestSupport.choose(activity, 0, 3);
    assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, asset());
  }

  @Test
  public void withoutWriteSettingsTheSettingsScreenOpensAndOnceGrantedTheSoundIsSet() throws Exception
  {
    // With the app-op refused, choosing a sound should bring up a dialog instead of starting the
    // service.
    writeSettings(AppOpsManager.MODE_ERRORED);
    AppTestSupport.choose(activity, 1, 3);
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.idle();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
    // The screen's request code; receiveResult below hands the result back under the same request.
    assertEquals(50, settings.requestCode);
    // Until the grant, the screen must not have asked the service for anything.
    assertFalse(soundRequested());

    writeSettings(AppOpsManager.MODE_ALLOWED);
    // Delivered as RESULT_CANCELED and still expected to set the alarm, so the screen has to
    // decide from the restored app-op, not from the result code.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Files.readAllBytes(Paths.get("stubs/media/media/song1.wav")));
  }

  @Test
  public void refusedStoragePermissionSetsNothing() throws Exception
  {
    // With storage denied, choosing a sound should make the screen request the permission.
    shadowOf(AppTestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppTestSupport.choose(activity, 0, 2);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

    // Robolectric gives no answer by itself, so the denial is delivered by hand with the request's
    // own code and permission list.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
    AppTestSupport.idle();
    assertFalse(soundRequested());
    // No default notification uri means nothing was stored.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    // the screen's code gives no feedback for a refusal
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void aLiveStreamIsRefused() throws Exception
  {
    // Row 3 is a live stream; group 2 asks for a notification sound, which the screen refuses with
    // a toast.
    AppTestSupport.choose(activity, 3, 2);
    assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    assertFalse(soundRequested());
  }

  @Test
  public void sharingATrackSendsItsDescription() throws Exception
  {
    // Group 4 is share; the share intent is taken from the activities the screen started.
    AppTestSupport.choose(activity, 1, 4);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    // The text is "Listening to ", the track title, a space and the track's remote address.
    assertEquals("Listening to First Song http://localhost:18562/media/song1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
  }
}
