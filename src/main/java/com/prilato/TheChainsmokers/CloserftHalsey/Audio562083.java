/*
 * Shows an audio playlist as a list and drives a bound playback service and a bound cache service
 * from it. onStart binds both services and registers local receivers for cache, playback, ringtone
 * and playlist-manager broadcasts, and onStop unbinds and unregisters them. The playlist is built
 * from resource arrays, or, when the track types make it expandable, it is loaded or expanded by a
 * playlist-manager service that replies through broadcasts. Playback commands go to the service as
 * started intents carrying its action strings, and the seek bar, title, play/pause buttons and
 * list rows follow the service's state and broadcasts. Shuffle and repeat modes are kept in shared
 * preferences and read back each time they are resolved, and track context menus route by group id
 * to play, download, cache, share, track-info and system-sound actions.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, as the adapter's track-click listener and as
 * the adapter's context-menu builder, so the list and the controls both call into this one
 * activity.
 */
public class Audio562083 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {

    static private boolean sReady = true;
    /**
     * One checker is shared by all instances through this static field; isParentReachable asks it
     * with the key "material".
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcast;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the app-name resource has not been resolved yet; onCreate fills it once and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm. Together with
     * pendingTrackIndex it survives the confirm dialog, the system write-settings screen and the
     * runtime permission prompt, and -1 in either field means nothing is pending. Each path that
     * ends the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; onRequestPermissionsResult reads it to know
     * which track to apply, so it must be set before a permission request is made.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the value stored in podcast preferences; STREAM only holds until
     * then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether a new title may overwrite
     * the shown one.
     */
    private String statusText;
    /**
     * True when the track types call for the playlist manager to expand the playlist; it selects
     * the load path in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * One reused Toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * White with its top alpha bits masked: 0xffffffff & 0xdfffffff gives 0xdfffffff, alpha 0xdf
     * or 223 of 255. applyTheme replaces this with the toolbar's text color.
     */
    private int textColor = (android.graphics.Color.WHITE) & 0xdfffffff;
    /**
     * Tint for inactive indicators such as shuffle off or repeat off; it starts equal to textColor
     * and applyTheme derives it from the toolbar theme.
     */
    private int iconTint = (android.graphics.Color.WHITE) & 0xdfffffff;
    /**
     * serviceBound follows the playback connection; serviceBindRequested stops onStart from
     * binding a second time while a bind is still waiting for onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True only for a fresh launch that did not come from a notification; the first place that
     * sees the service ready consumes it and clears it, so auto-play happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * These switches gate both the context-menu entries and the handling of their selections; all
     * start true here.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blinker tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. Consumed, like
     * autoPlayOnStart, by the first path that finds both service and playlist ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Compared with a live item's uri by isNewHtml to decide whether stream info must be fetched
     * again; volatile so a write from another thread is seen by the main thread. Saved under the
     * key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True while the track-info dialog (id 2) is on screen; its OK and cancel handlers clear it,
     * and onSaveInstanceState records the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description, saved on rotation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, filled by showTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved as a
     * parcelable so onCreate can tell a fetch was interrupted and load the playlist with a zero
     * max age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTaskHolder infoTask;
    /**
     * Root of the info dialog, inflated in onCreateDialog and searched in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View infoDialogView;
    /**
     * Set when the refresh spinner should show but the menu item does not exist yet;
     * onCreateOptionsMenu applies it later. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu; showRefreshAction and hideRefreshAction swap its
     * action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Bound playback service, or null before connection and after onDestroy. Most playback actions
     * return early while it is null.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * Bound cache service; when null, download and delete requests go out as started intents
     * instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart, so it reads true before the connection arrives;
     * the connection callbacks then set and clear it.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheApi;
    /**
     * At most one reconciliation task runs; startCacheRefresh cancels the previous one and onStop
     * cancels the current one.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While set, the failure
     * runnable that onPrepareDialog posts for a missing item is skipped.
     */
    private boolean retainingInstance;
    /**
     * Views looked up lazily with findViewById and cached; onStop clears titleView and seekBar so
     * the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeLabel;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list of tracks; several methods call recyclerView.getAdapter without a null check, so
     * onCreate must run before them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    private android.content.ServiceConnection playerConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName componentName, android.os.IBinder iBinder) {
            // The binder holds a reference to the service; get may give null, which the later
            // steps check before using it.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, title and buttons match the service before any playlist
            // handover.
            refreshPlaybackUi();
            if (audioService != null) {
                // A service paused on this same playlist gets its blinking time back after the
                // activity returns.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist at
                // index 0 with auto-resume off, so nothing starts by itself.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so both share one current index and playback state, and the adapter
                    // switches to it too.
                    boolean samePlaylist = playlist.isSameAs(playerPlaylist);
                    if (samePlaylist) {
                        playlist = playerPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // A track requested through the launch intent wins over the default start at track
                // 0. Both flags are cleared so auto-play happens only once per launch. As in
                // refreshAdapter, it starts only if the service is stopped, or paused on another
                // playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND on a different
                // playlist); a service paused on this playlist is left alone.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Redraws both indicators from the resolved modes now that the service can be
            // consulted.
            setRepeatAndShuffleState();
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName componentName) {
            serviceBound = false;
        }
    };
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName componentName, android.os.IBinder iBinder) {
            // Set before the binder is read so the flag matches the connection even if the later
            // calls fail.
            cacheServiceBound = true;
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Selects the cache file "audio_cache.dat" and passes "Audio562083_cache.dat" to
            // mergeAndDelete, then reconciles the rows with the cache through startCacheRefresh.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio562083_cache.dat");
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName componentName) {
            cacheServiceBound = false;
            // cacheApi is dropped with the connection; audioCacheService keeps its last value.
            cacheApi = null;
        }
    };
    // Blinks the current time while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily, so ticks that arrive before it exists change nothing and
            // leave blinkVisible as it was.
            if (currentTimeLabel != null) {
                currentTimeLabel.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, reposting itself on the seek bar. It stops
     * when the service is missing, when onStop has cleared the seek bar, or when the service is no
     * longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            final SeekBar seekBar = Audio562083.this.seekBar;
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means the service has no position; the label then falls back to "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Reposted on the seek bar's own queue, 1000 ms later.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored: canWriteSettings alone decides
     * whether to resume the pending sound request or drop it, and super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Resuming needs both pending values; if either was already reset, nothing is
                    // applied.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service with trackIndex 0, then starts the
        // service with its play action, the playlist's current index (0 without a playlist) and
        // player type 0.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
            startService(intent);
            Analytics.logEvent("Audio", "Play", "Audio562083");
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop are sent as started intents carrying the service's own action
            // strings, which needs the bound service for the action and class.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the playlist's own current index moves and the rows redraw, so
            // nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist == null) {
                // Without a playlist the user gets an error toast instead of a silent no-op.
                Toast.makeText(Audio562083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist == null) {
                Toast.makeText(Audio562083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // MANUAL tells the playlist the step came from the user, not from a track ending.
            playlist.next(Playlist.Advance.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes
            // back to SEQUENTIAL, each with its own toast.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the new
            // mode and toasts it.
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Menu entries from onCreateTrackContextMenu carry the track index as the item id and the
     * action as the group id. Handled groups return true, group 6 returns true itself, and unknown
     * groups or id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;
        Intent serviceIntent;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Group 18 restarts a track. When the service plays this playlist and the id is
                // its current track, the service seeks to 0 and the cache file size is set to 0.
                // Otherwise only the cache size is reset, and only when the cache service is
                // bound. Rows redraw only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean forUpdate = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setFileSize(playlist.getTrackUri(id), 0);
                            }
                            forUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setFileSize(playlist.getTrackUri(id), 0);
                            forUpdate = true;
                        }
                        if (forUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 17 stops, and only when the service's playlist is this one and the id is
                // its current track; other tracks are ignored.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoResume(false);
                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Group 16 pauses under the same two conditions as stop: the service holds this
                // playlist and the id is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean forUpdate = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing) {
                            if (playlist.isCurrentIndex(id)) {
                                forUpdate = true;
                            }
                        }
                        if (forUpdate) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Group 19 deletes the cached copy: directly through the bound cache service, or
                // by starting the cache service with a DELETE intent carrying the uri when it is
                // not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item19 = playlist.getItem(id);
                        if (item19 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item19.uri);
                            } else {
                                serviceIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", item19.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only through the bound cache service; with no
                // binding nothing is sent.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item13 = playlist.getItem(id);
                        if (item13 != null) {
                            audioCacheService.cancelDownload(item13.uri);
                        }
                    }
                    break;
                // Group 12 downloads without playing. Live streams and items that are not
                // downloadable are skipped; without a binding the request is a started DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item12 = playlist.getItem(id);
                        if (item12 != null) {
                            if (item12.isDownloadable() && !item12.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item12.uri);
                                } else {
                                    serviceIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", item12.uri);
                                    serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Group 11 downloads and then plays. It builds a PLAY intent for AudioService
                // carrying the track index, player type 0, playlist id, manager prefix, optional
                // title and a pending intent that reloads the playlist JSON, wraps it as a
                // PendingIntent and hands it to the cache download with autoplay set.
                case 11:
                    if (playlist != null) {
                        AudioItem item11 = playlist.getItem(id);
                        if (item11 != null) {
                            if (item11.isDownloadable() && !item11.type.isLive()) {
                                // PendingIntent.getService with flags 0 returns an existing
                                // PendingIntent when request code and intent match, so the two
                                // PendingIntents here take separate codes from IdGenerator.next.
                                int requestCode = IdGenerator.next();
                                Playlist itemPlaylist = playlist;
                                String title = item11.title;
                                serviceIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", id);
                                serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
                                if (itemPlaylist != null) {
                                    serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", itemPlaylist.id);
                                }
                                serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_MANAGER_PREFIX", Audio562083_PlaylistManager.getActionPrefix());
                                // The title extra is added only when the item has a non-empty
                                // title.
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio562083_PlaylistManager.createLoadIntent(this, "Audio562083_playlist.json");
                                int intentRequestCode = IdGenerator.next();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, intentRequestCode, loadIntent, 0);
                                serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item11.uri, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", item11.uri);
                                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", true);
                                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    Analytics.logEvent("Audio", "Play", "Audio562083");

                                } else {
                                    Toast.makeText(Audio562083.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 15:
                case 14:
                    // Groups 14 and 15 both play the track through playTrack, as a list tap does.
                    playTrack(id);
                    Analytics.logEvent("Audio", "Play", "Audio562083");
                    break;
                // Groups 1 to 3 set a system sound. Below API 23 canWriteSettings is true and the
                // request goes straight on; otherwise the user is first sent to the write-settings
                // screen and the request waits in the pending fields.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Group 4 shares the track as plain text; an empty track text falls back to
                // listening_to with the app name. Missing playlist or item gives an error toast
                // and no share.
                case 4:
                    if (allowShare) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item4 = this.playlist.getItem(id);
                            if (item4 != null) {
                                String sendText = buildNowPlayingText(item4);
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                            }
                            else {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int message = R.string.error_no_playlist;
                            Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts
                // the fetch for pendingItem. It returns true even when the item is missing.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item6 = this.playlist.getItem(id);
                        if (item6 != null) {
                            this.pendingItem = item6;
                            this.showDialog(3);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        int titleResId = R.string.Audio562083_activity_title;
        setToolbarTitle(titleResId);
        // The music-controls stub is inflated with R.layout.music_controls; NO_ID as inflated id
        // keeps the id that the layout's root already has.
        android.view.ViewStub controlsStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            int layoutResId = R.layout.music_controls;
            int inflatedId = View.NO_ID;
            controlsStub.setLayoutResource(layoutResId);
            controlsStub.setInflatedId(inflatedId);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons may already be cached, so they are only looked up when null;
        // every control found gets this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so audio_main must contain R.id.recycler.
        // setHasFixedSize tells it that item changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(Audio562083.this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog and refresh state saved by onSaveInstanceState under the same keys;
        // a saved pendingItem marks an interrupted info fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away so the header does not flash back to empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation or a notification launch disables auto-play; only a fresh launch starts
        // playback by itself.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is not loading, an expandable playlist is requested from the manager
        // and arrives by broadcast, while a plain one is built here from the resource arrays.
        if (!Audio562083_PlaylistManager.isLoading(Audio562083.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562083_track_types, R.array.Audio562083_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day; while track info is shown or being fetched, 0 is passed instead.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // The name, AUTOMATIC load mode, resolved modes and owner class are set before
                // build; expandPlaylist builds its template with the same name and settings.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio562083.this);
                builder.name = "Audio562083/playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio562083_track_files,
                        R.array.Audio562083_track_titles, R.array.Audio562083_track_descriptions,
                        R.array.Audio562083_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, a fresh launch recomputes whether the playlist
            // is expandable, but a recreation keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio562083.this, R.array.Audio562083_track_types, R.array.Audio562083_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or marks it for later if the menu is
            // not built yet.
            if (Audio562083_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        android.view.Display display = ((android.view.WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyTheme to derive the control colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Dialog 3 is the indeterminate spinner shown while track info loads; dialog 2 is the info
     * sheet. Any other id goes to super.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner also cancels the fetch and clears pendingItem,
                        // then removes the dialog so it is built fresh next time. If no task is
                        // set, cancelling does none of this.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // The view is kept in infoDialogView because onPrepareDialog fills it each time
                // the dialog is shown.
                infoDialogView = LayoutInflater.from(Audio562083.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears showingTrackInfo so the sheet is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with a share icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is applied now through showRefreshAction.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call is the base activity's own menu hook.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the item and service references before the
        // activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so super still receives them after the mode
            // is stored.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat items act only when a playlist exists; without one they also fall through to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only tells the user there is no current track.
                Toast.makeText(Audio562083.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before a manual refresh, since the manager's reply
                // replaces the list.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio562083");
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service when it has a track: listening_to around its
                // now-playing text, unless that text is the no_track string, then a space and the
                // item uri when the item has a shareable url. For example now-playing "Song" with
                // a web uri gives the listening_to text for "Song" followed by " " and the uri.
                String sendText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            sendText = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            if (sendText.length() > 0) {
                                sendText = sendText + " ";
                            }
                            sendText = sendText + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        String track = buildNowPlayingText(currentItem);
                        sendText = track;
                    }
                }
                // An empty text falls back to listening_to with the app name, so the share intent
                // always carries some text.
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Items not marked handled, including the shuffle items, still reach super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on each pause so refreshList can restore it;
        // retainingInstance is cleared here.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        // Runs each time a managed dialog is shown, so id 2 is refilled from the trackInfo fields
        // and id 3 starts a new fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section below pairs a heading, a divider line and a text; a null or empty
                // value hides all three, and a present value fills the text and shows all three.
                if (this.showingTrackInfo && infoDialogView != null) {
                    TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = infoDialogView.findViewById(R.id.artist_heading);
                    View line = infoDialogView.findViewById(R.id.artist_line);
                    TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    text = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    text = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoDialogView.findViewById(R.id.description_heading);
                    line = infoDialogView.findViewById(R.id.description_line);
                    text = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling before layout would have no content height
                                // to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the fetch for pendingItem. Live streams go through
                // ArtworkLoadTask, asset tracks through TrackInfoTask on a file descriptor and
                // other tracks through AudioInfoTask on the uri; each result listener is built
                // with this activity and the item.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live-stream info is fetched again only if the uri differs from lastHtml.
                        // Otherwise the dialog shows only the item's title and description.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            ArtworkLoadTask.ResultListener infoListener = new Audio562083LiveResultListener(this, item);
                            ArtworkLoadTask infoTask = new ArtworkLoadTask(infoListener);
                            (Audio562083.this).infoTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            handler.post(new Audio562083NoInfoRunnable(this, item));
                        }
                    } else {
                        // Non-live items always start a fetch, whatever lastHtml holds.
                        this.pendingItem = item;
                        InfoListener infoListener = new Audio562083TagListener(this, item);
                        if (item.isAsset()) {
                            TrackInfoTask infoTask = new TrackInfoTask(infoListener);
                            this.infoTask = infoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are looked up under the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                                // or empty folder gives "a.mp3".
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio562083NoInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            AudioInfoTask infoTask = new AudioInfoTask(infoListener);
                            this.infoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!retainingInstance) {
                                new Audio562083FailureRunnable(Audio562083.this).run();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the resolved modes, so the radio items reflect
        // what was last stored.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int shuffleID = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleID = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatModeMenu.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission's runtime permission request and
        // map to ringtone, notification and alarm. A denial or an empty result does nothing, and
        // the pending fields are reset after every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return the saved playlist state is checked. An expanded playlist is expanded again; a
        // saved one is reloaded with a one-day max age.
        if (playlistExpandable) {
            // Only expandable playlists refresh on return; plain playlists were built from
            // resources and need nothing.
            AdHelper.refresh();
            PlaylistStatus status = Audio562083_PlaylistManager.getSavedStatus(Audio562083.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained so the failure runnable posted for dialog 3 is skipped
        // during the configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back; pendingItem is only stored when
        // a fetch is running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the sheet is shown; otherwise
        // the field keeps its previous value.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread on every start so a change made elsewhere applies.
        playerType = PodcastPreferences.getPlayerType(Audio562083.this);
        // Binding is asked for once per start cycle; serviceBindRequested blocks a second bind
        // until onStop resets it after unbinding. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's return; a false return lets the next onStart
            // try again.
            cacheServiceBound = bindService(new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null and is unregistered and nulled
        // in onStop, so a start/stop pair never leaves two registrations. LocalBroadcastManager
        // only delivers broadcasts sent inside this process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // The cache broadcasts share one prefix; every listed action makes the cache receiver
            // reconcile the rows.
            for (String action : new String[]{"LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ALREADY_IN_CACHE", "ERROR"}) {
                filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed now as well, in case the service was already bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports it is busy saving or
        // expanding.
        if (playlistExpandable && !Audio562083_PlaylistManager.isBusySavingOrExpanding(Audio562083.this)) {
            savePlaylistState();
        }
        // The cache task is cancelled before unbinding, so it stops starting new items once the
        // cache service is detached.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Clearing serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached seek bar also stops progressRunnable at its next tick, since it
        // returns when the seek bar is null.
        titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color was found; the controls keep their background but are still
        // re-tinted from the text color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // A negative index means the row has no track position, so the tap is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Analytics.logEvent("Audio", "Play", "Audio562083");
    }

    /**
     * Builds the per-track menu whose group ids onContextItemSelected handles: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share, and 11 to 19 for download and playback actions. Invalid
     * indexes get no menu entries.
     */
    @Override
    public void onCreateTrackContextMenu(android.view.ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if(playlist.isValidIndex(trackIndex)){
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone) {
                    // The ringtone entry appears only on devices that report a phone radio.
                    if (hasPhoneRadio()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotification) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
                // The download and playback block only appears for downloadable items.
                if (item != null && item.isDownloadable()) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
     * three are empty. For example, title "Song", album "A" and year "2001" give "Song (A, 2001)".
     * Web links also append the uri. Without a title the uri alone is used. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                name = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if (hasAlbum) {
                        name = name + album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasArtist) {
                        name = name + artist;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * Stores the request first, so the permission callback and the confirm dialog can find it.
     * Without WRITE_EXTERNAL_STORAGE the user may first see a rationale dialog, whose OK requests
     * the permission with pendingRequestCode as request code. With the permission the sound is set
     * at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // The request code reuses the pending sound code 1, 2 or 3, which
                                // is how onRequestPermissionsResult picks the sound type.
                                ActivityCompat.requestPermissions(Audio562083.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the permission is requested directly and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load "Audio562083_playlist.json" if it is not older than the
     * given age. PlaylistManagerReceiver listens for its LOADED and NOT_LOADED broadcasts, and
     * NOT_LOADED makes it expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.action.LOAD", null, Audio562083.this, Audio562083_PlaylistManager.class);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562083_playlist.json");
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called by the info listeners when a fetch ends. It clears the task and item right away, then
     * posts to the handler so the dialog work runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult status) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result or the empty result shows the item title alone with no stream
                    // section.
                    if (status == null || status == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String eol = System.getProperty("line.separator");
                        // A song title is added after a blank line: item "Radio" and song "Tune"
                        // give "Radio", an empty line, then "Tune".
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value reads as online. The remaining lines show
                        // current and unique, peak and max listeners, and bitrate, one per line.
                        trackInfoShoutcast = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, status.peakListeners) + eol + getString(R.string.metadata_max_listeners, status.maxListeners) + eol + getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // The sheet opens at its top, and showDialog(2) leads to onPrepareDialog,
                    // which fills the views from these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor; SEQUENTIAL resets the
     * shuffle drawable and tints it with iconTint, which marks it as inactive.
     */
    private void setShuffleIconFromMode(Playlist.ShuffleMode shuffleMode) {
        int iconID = R.drawable.ic_shuffle_black_24dp;
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = textColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(iconID));
                    color = iconTint;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(iconID));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores its name
     * under PLAYLIST_MODE and toasts the optional message. commit writes the preferences
     * synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the activity's playlist at once.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports its order
                // differs from the activity's, or when there is no activity playlist.
                boolean doShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        setShuffleIconFromMode(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * textColor as active; OFF uses the plain icon with iconTint.
     */
    private void setRepeatIconFromMode(Playlist.RepeatMode repeatMode) {
        int iconID = R.drawable.ic_repeat_black_24dp;
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(iconID));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(iconID));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio562083.this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(iconID));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the playlist, redraws the icon, stores the name under
     * REPEAT_MODE and toasts the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIconFromMode(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatAndShuffleState() {
        setShuffleIconFromMode(resolveShuffleMode());
        setRepeatIconFromMode(resolveRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and when the service's playlist is this one;
        // otherwise play shows.
        boolean visible = isPlaying ? isPlayingCurrentPlaylist() : false;
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Clears the pending track-info fetch
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // The track-info dialog opens at its top
    void setupScrollIndicator() {
        trackInfoScrollY = 0;
    }

    // The dialog's views are filled when it is prepared
    void refreshTrackInfoDisplay() {
    }

    /**
     * A null uri counts as not new, so a live item with no uri gets the no-info path instead of a
     * fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    private String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * The file check needs the bound cache service for the path, and a null or empty name counts
     * as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request, then asks to open the system write-settings screen for this
     * package. Its result comes back in onActivityResult under request code 50; a negative answer
     * or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queuing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(Audio562083.this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * -1 means derive the text color from the toolbar theme's primary text color. If the theme
     * attribute is missing, textColor keeps its current value. iconTint is then the theme's
     * inactive shade of textColor, or textColor itself when there is no theme.
     */
    private void applyTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeID));
                this.textColor = toolbarTextColor;
            }
        } else {
            this.textColor = toolbarTextColor;
        }
        this.iconTint = this.textColor;
        int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeID), textColor);
        }
        // Play, pause, previous, next and the time labels get textColor; the shuffle and repeat
        // indicators get the inactive tint, and setRepeatAndShuffleState recolors them by mode
        // later.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for ringtones. Each failure shows a toast and returns. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        String message;
        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(Audio562083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Audio562083.this, SetRingtoneService.class);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist index is moved before the item is read from the adapter. Without an adapter
     * item or a bound service nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = trackAdapter != null ? (AudioItem) trackAdapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // The service gets this playlist at trackIndex 0 with auto-resume off, then the play
            // intent names the track position.
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next title update looks it up again.
            titleView = null;
            // When the connection has not arrived, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeLabel == null) {
            this.currentTimeLabel = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeLabel != null) {
            this.currentTimeLabel.setText(text);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; setSystemSound passes only
                // those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the text survives recreation and
        // can be compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Puts a template playlist with the same name and modes into the manager and asks it to expand
     * the tracks from the four resource arrays, saving the result to the JSON file afterwards. The
     * application context is used for the intent, and the spinner shows until the manager
     * broadcasts EXPANDED or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562083_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio562083.this);
        builder.name = "Audio562083/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio562083_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562083_track_files);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562083_track_titles);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562083_track_descriptions);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562083_track_types);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562083_playlist.json");
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call or hands it the current playlist, then restores the scroll
     * position. With both a playlist and a service it runs the same one-time auto-play as the
     * service connection, whichever comes second.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        TrackAdapter trackAdapter;
        if (recyclerView.getAdapter() == null) {
            trackAdapter = new TrackAdapter(Audio562083.this, this, this, playlist, R.layout.audio_list_row_audio562083);
            recyclerView.setAdapter(trackAdapter);
        } else {
            trackAdapter = (TrackAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on another playlist; both flags
            // are cleared either way.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getString returns OFF when nothing was saved, so the playlist, service
     * and OFF fallbacks are reached only when the preferences object is null. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode, with SEQUENTIAL as the default stored value and as the last
     * fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Reads the first fully visible row saved by saveListPosition from the activity's private
     * preferences; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, when no row is fully visible, is stored as 0. The playlist's playback state
        // and current index are stored with it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    /**
     * True only when both the service and a playlist exist and isSameAs matches them.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    private boolean canWriteSettings() {
        boolean granted = true;
        // Writing system settings needs explicit user consent only from API 23 on; older versions
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = android.provider.Settings.System.canWrite(this);
        }
        return granted;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so only a reported PHONE_TYPE_NONE
        // hides the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available the spinner goes in now; otherwise refreshing is set so
     * onCreateOptionsMenu shows it when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Re-finds the seek bar, then either shows the service's track, position and duration with
     * seeking enabled, or, when the service is missing or on another playlist, resets every
     * control to "0:00" and no_track and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title was set,
                    // or the shown title is no_track; a real title already on screen is kept.
                    boolean updateTitle = true;
                    if (titleView != null) {
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                updateTitle = false;
                            }
                        }
                    }
                    if (updateTitle) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentText = "0:00";
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentText = formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentText);
                    int totalTime = audioService.getDuration();
                    String totalText = "0:00";
                    // A duration of -1 shows "0:00".
                    if (totalTime != -1) {
                        totalText = formatTime(totalTime);
                    }
                    setTotalTime(totalText);
                    // Polling starts only while playing; a paused track keeps its static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentText = formatTime(progress);
                                setCurrentTime(currentText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean showPlaying = audioService.isPlaying();
                updatePlayPauseButtons(showPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                // The blinker stops so a stale paused state does not keep flashing the time.
                resetTitleBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager saves whatever playlist is set as current, so the activity's playlist is set
     * just before the SAVE request.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.action.SAVE", null, Audio562083.this, Audio562083_PlaylistManager.class);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562083_playlist.json");
        Audio562083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the track that is currently playing.
    private void syncListPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                // Playlist.reset is called before the current playlists are compared.
                Playlist.reset();
                // The activity's playlist field here is already the new playlist, since the
                // receivers assign it before calling. When the service's playlist does not match
                // it but is the same playlist, the service's current track is found in the new
                // one.
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The old index is kept when its item is still the service's current item;
                    // otherwise the current item is looked up by item and then by uri, and -1
                    // leaves the new index unchanged.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show the
                // right state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // trackIndex is reset so the handover itself never resumes from a stale offset.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void resetTitleBlinker() {
        // Stops blinking and shows the time label, but only when the label is cached.
        if (titleBlinker != null && currentTimeLabel != null) {
            titleBlinker.stop();
            currentTimeLabel.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast reconciles the rows in the background and redraws them now.
            startCacheRefresh();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    // Brings the rows in line with the cache in the background.
    private void startCacheRefresh() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        // The task reads this activity's playlist and services from its background thread.
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so another screen's playback does not
            // change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATE");
                // The state arrives as an enum name; a null or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinker and
                    // rewinds the seek bar and time.
                    case Preparing: {
                        if (Audio562083.this.audioService != null) {
                            String title = Audio562083.this.audioService.getNowPlayingText();
                            Audio562083.this.setTrackTitle(title);
                        }
                        Audio562083.this.updatePlayPauseButtons(true);
                        Audio562083.this.resetTitleBlinker();
                        if (Audio562083.this.seekBar != null) {
                            Audio562083.this.seekBar.setProgress(0);
                        }
                        Audio562083.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped rewinds the controls, shows play and blanks a real title; a title
                    // that already reads no_track is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio562083.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlinker();
                        boolean setTitle = statusText != null ? !statusText.equals(getString(R.string.no_track)) : false;
                        if (setTitle) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlinker();
                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                // Each state change redraws the rows so their play-state marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop.
                if (seekBar == null) {
                    return;
                }
                int seekPosition = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                String positionText = formatTime(seekPosition);
                setCurrentTime(positionText);
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped
                // blanks a real title instead of showing the text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            boolean setTitle = statusText != null ? !statusText.equals(getString(R.string.no_track)) : false;
                            if (setTitle) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On LOADED the activity adopts the manager's playlist, reapplies the resolved modes,
            // syncs it to the service, redraws list and icons and saves it.
            if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean usePlaylistTrack;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Decided before the playlist is replaced: true when the service has no
                    // playlist or holds the one this screen showed, and false without a service,
                    // so the service is never null where it is used below.
                    usePlaylistTrack = audioServicePlaylist != null && !audioServicePlaylist.isSameAs(playlist)
                            ? false : true;
                } else {
                    usePlaylistTrack = false;
                }
                Playlist loadedPlaylist = Audio562083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncListPlaylist(playlist);
                    refreshList();
                    setRepeatAndShuffleState();
                    savePlaylistState();
                    if (usePlaylistTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // The controls are refreshed after the swap, and a service paused on this
                    // playlist resumes blinking.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so the tracks are expanded from resources instead.
                Audio562083.this.expandPlaylist();
            }
            else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows LOADED but skips the save, since the expand request asked the
                // manager to save afterwards, and then hides the spinner.
                boolean usePlaylistTrack;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    usePlaylistTrack = audioServicePlaylist != null && !audioServicePlaylist.isSameAs(playlist)
                            ? false : true;
                } else {
                    usePlaylistTrack = false;
                }
                Playlist loadedPlaylist = Audio562083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncListPlaylist(playlist);
                    refreshList();
                    setRepeatAndShuffleState();
                    if (usePlaylistTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                Audio562083.this.hideRefreshAction();
            }
            else if (!"com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prilato.TheChainsmokers.CloserftHalsey.Audio562083.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusError = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS");
                if (statusError != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusError);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio562083.this.hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheRefreshTask extends android.os.AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheRefresh before execute; the task reads the activity's fields through
         * it.
         */
        Audio562083 activity;

        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays another playlist, the empty item stands in so no row
                    // matches the playing track.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem next = activity.playlist.getItem(index);
                        if (next != null) {
                            String itemURL = next.uri;
                            boolean itemMatches = next.isSameAs(serviceItem);
                            if (audioCacheService.hasEntry(itemURL)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemURL);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setDownloadedFlag(itemURL, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setDownloadedFlag(itemURL, true);
                                    } else {
                                        audioCacheService.setStatus(itemURL, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // With auto-download on, queued entries start downloading, except
                                // live or non-downloadable items.
                                if (autoDownload && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (next.isDownloadable() && !next.type.isLive()) {
                                        audioCacheService.downloadFile(next.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING || cacheItemStatus == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingThisPlaylist || !itemMatches)) {
                                    audioCacheService.setStatus(itemURL, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; any other state skips the item without a change.
                            if (playingThisPlaylist && itemMatches) {
                                CacheItem.CacheItemStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                audioCacheService.setStatus(itemURL, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: a missing file clears the flag,
                    // and a DOWNLOADED entry gets the flag or falls back to NONE.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem next = activity.playlist.getItem(index);
                        if (next != null) {
                            String itemURL = next.uri;
                            if (audioCacheService.hasEntry(itemURL)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemURL);
                                if (cacheItem.downloaded) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        continue;
                                    }
                                    audioCacheService.setDownloadedFlag(itemURL, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setDownloadedFlag(itemURL, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(itemURL, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService audioCacheService1 = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not redraw, so a replaced task cannot overwrite the newer
            // one's result.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
