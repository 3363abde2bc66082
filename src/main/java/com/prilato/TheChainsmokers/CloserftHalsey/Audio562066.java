/*
 * Shows a fixed list of audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService tracks download and cache state for each row. onCreate builds the playlist
 * from resource arrays, or asks the PlaylistManager service to load or expand it and waits for its
 * broadcast. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves, cancels and undoes all of it. When the service connects, the activity's playlist is
 * handed over and auto-play may start. The seek bar, buttons and title follow refreshPlaybackUi
 * and the service's broadcasts only while the service is on this playlist. Shuffle and repeat
 * modes are kept in shared preferences, and those stored values win over the playlist's own.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
 * The activity listens to clicks on its own player controls and to the track adapter's row clicks
 * and context-menu requests. It passes itself to TrackAdapter for both callbacks.
 */
public class Audio562066 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {

    /**
     * Ids for the legacy showDialog API. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it on every show, switching on these same values.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_WAIT_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it before it
     * resumes a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * One day in milliseconds (86,400,000). It is passed as the maximum age to the playlist
     * manager's LOAD action. onCreate passes 0 instead after a recreation.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These values serve both as pendingRequestType and as the request codes for the storage
     * permission request. This is how onRequestPermissionsResult maps a grant back to the
     * ringtone, notification or alarm action. Other codes go to super.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * These are context menu group ids. onCreateTrackContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group, so each value
     * must be unique.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are added only for downloadable items, in onCreateTrackContextMenu.
     */
    private static final int GROUP_PLAY_AFTER_DOWNLOADING = 11;
    private static final int GROUP_START_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_FILE = 14;
    private static final int GROUP_PLAY_URL = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Keys for the stored shuffle and repeat modes. The values are enum constant names, read back
     * with valueOf, so renaming a constant makes any stored old name throw
     * IllegalArgumentException when it is loaded.
     */
    private static final String SHUFFLE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_PREF = "REPEAT_MODE";

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate. A key and
     * its getter must match in both places, or the value comes back as the getter's default.
     */
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_READY_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Extras read from the launching intent in onCreate. AUTO_PLAY_TRACK picks a track to start.
     * fromNotification turns off the plain auto-play of a fresh launch.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    private static boolean enabled = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate and never replaced. Many methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * The activity's own list. It is built in onCreate for fixed lists, or replaced by the
     * manager's list when PlaylistManagerReceiver gets a LOADED or EXPANDED broadcast. It may be
     * null until then, so most users check it first. onServiceConnected can also swap it for the
     * service's equal instance.
     */
    Playlist playlist;

    /**
     * Set when the binding connects and cleared only in onDestroy. After onStop unbinds, it still
     * holds the last service reference until a new connection replaces it.
     */
    AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each successful bind, including the rebind made by every onStart after onStop.
        // That means the playlist sync and the auto-play check below run again on each return to
        // the screen.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only holds a reference to the service, and get() may yield null. Every
            // use below is therefore guarded by the null check at the next step.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI refresh runs before the playlist sync below, so it reflects whatever playlist
            // the service held when it bound.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused track on this playlist resumes the blinking elapsed time that a fresh
                // activity would not otherwise show.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinker != null) {
                        blinker.start();
                    }
            }

            // The local variable named playlist shadows the field from here on. The field is
            // reached only through Audio562066.this.playlist.
            if (playlist != null && audioService != null) {
                // Make sure audio service is playing what we put in our playlist
                Playlist playlist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by ours. trackIndex and
                // auto-resume are reset so the service does not resume some earlier position on
                // its own.
                if (playlist == null || playlist.size() == 0) {
                    // Got nothing from the audio service?
                    // Somehow it lost our playlist contents.
                    audioService.setPlaylist(Audio562066.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                } else if (Audio562066.this.playlist.isSameAs(playlist)) {
                    // Got something from the audio service
                    // but is it the same playlist?
                    Audio562066.this.playlist = playlist;
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);

                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A track index from the launching intent takes precedence over the plain
                // auto-play of a fresh start. Both flags are cleared after use, so a later rebind
                // through onStop and onStart does not restart playback. As in
                // refreshPlaylistAdapter, playback starts only when the service is stopped, or
                // paused on a different playlist.
                boolean playIfActive = Audio562066.this.playlist.isSameAs(audioService.getPlaylist());
                // idle is true when the service is stopped, or paused on some other playlist. A
                // pause on this same playlist is left alone so the user can resume it.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playIfActive);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Icons follow the stored modes rather than the service's, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The framework calls this only when the service process dies, not on unbindService.
            // audioService is kept here, so later calls still reach the old reference.
            serviceBound = false;
        }
    };

    AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Binding to the cache service triggers a cache sync each time it connects. The sync needs
     * both the playlist and this service to do any work.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // These two calls run in this order each time the cache service connects. Both finish
            // before CacheSyncTask reads the cache entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio562066_cache.dat");

            // activity must be set before execute, because doInBackground reads every field
            // through it. A new task replaces the field without cancelling an older one still
            // running.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio562066.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only a crash of the service process reaches here. After that the flag lets the next
            // onStart bind again.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };
    /**
     * At most one sync is started at a time by AudioCacheServiceReceiver, which checks whether
     * this task has finished. onStop cancels it and clears the field.
     */
    private Audio562066.CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheLoadTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected. Together with
     * serviceBound it stops onStart from binding twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean configChanging;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the track arrays need the playlist manager to load or expand them. Set in onCreate,
     * saved in the bundle, and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;

    // String resource of the app's label, -1 if it has none
    int labelResId = -1;

    /**
     * Set in onCreate. onStart and onStop register and unregister every receiver through it, so
     * the receivers only hear broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Updates the seek bar and elapsed time from the service's position, then reposts itself every
     * 1000 ms while the service is playing. Once playback stops, or seekBar is nulled in onStop,
     * the loop ends. refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The label then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and checked against the
     * no_track string to decide whether later broadcasts may overwrite the title.
     */
    private String statusText;

    // Blinks the current time while playback is paused
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed-time view between visible and invisible.
            // currentTimeHidden starts false, so the first tick hides the view. stopBlinking makes
            // it visible again.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * The toolbar background colour. onToolbarSwatchReady copies it to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Made once and reused, so a quick run of messages replaces the shown text instead of queueing
     * one toast per message.
     */
    private Toast toast = null;
    /**
     * Default colours until applyThemeColor runs. lightColor tints the transport buttons and text.
     * tintColor marks the inactive state of the shuffle and repeat icons.
     */
    private int lightColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * All menu switches start as true. Each one gates both adding the context or options entry and
     * handling it in the selection callback.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The refresh action item while it is in the menu, or null once onCreateOptionsMenu has
     * removed it. showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the menu existed. onCreateOptionsMenu
     * shows the spinner when it finds this set. It is also saved in the bundle.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It survives recreation through
     * the bundle, and onCreate treats it as a reason to reload with age 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog, and
     * onPrepareDialog starts the fetch from it. It is parcelled in the bundle, so after recreation
     * the next prepare of the wait dialog fetches again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The fetch task started by onPrepareDialog. The wait dialog's cancel, and onDestroy, cancel
     * it.
     */
    TrackInfoTaskHolder pendingTask;
    /**
     * URL of the last stream whose page could not be parsed. volatile makes a write from another
     * thread visible to the UI thread. onPrepareDialog skips the fetch for this URL.
     */
    volatile String lastBadHtml;

    /**
     * Action and track waiting for a permission. -1 means nothing is pending. Every path that
     * finishes or abandons the request resets both together.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Track index from the launching intent, or -1. It is consumed by the first auto-play check
     * that has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * With title "T", album "A", no artist and year "Y", the text is "T (A, Y)". With only an
     * artist "R" it is "T (R)". A shareable URL "u" is added after a space, giving "T (A, Y) u".
     * Without a title only the URL is used, and with neither the result is empty. A non-empty
     * result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveYear = year != null && year.length() > 0;

                // The parenthesis appears only when at least one of album, artist or year is set.
                // With all three it reads "T (A, R, Y)", and with artist and year only it reads "T
                // (R, Y)".
                if (haveAlbum || haveArtist || haveYear) {
                    String subTitle = title + " (";
                    if (haveAlbum) {
                        subTitle = subTitle + album;
                        if (haveArtist) {
                            subTitle = subTitle + ", " + artist;
                        }
                        if (haveYear) {
                            subTitle = subTitle + ", " + year;
                        }
                    } else if (haveArtist) {
                        subTitle = subTitle + artist;
                        if (haveYear) {
                            subTitle = subTitle + ", " + year;
                        }
                    } else if (haveYear) {
                        subTitle = subTitle + year;
                    }
                    subTitle = subTitle + ")";

                    title = subTitle;
                }

                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                // Without a title, a non-empty URI is used alone, and no album or year is added.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The listening_to format gets a single argument, so callers can test the result for
        // emptiness and substitute their own fallback.
        String text = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return text;
    }

    /*** Permission handling ***/

    private void ensureStoragePermission(int requestType, int trackIndex) {
        // The pending request is stored before anything else. The rationale dialog and the
        // asynchronous permission result both read it back.
        pendingRequestType = requestType;
        pendingItemIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog is shown when the system asks for one. Its OK asks for the
            // permission with pendingRequestType as the request code, and any other button or a
            // cancel clears the pending data.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio562066.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                            break;
                        default:
                            // User cancelled so clear pending request data.
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled so clear pending request data.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                                    okButtonListener,
                                                    cancelListener);
                // Returns while the dialog is up. The work resumes in onRequestPermissionsResult.
                return;
            } else {
                // The request code equals the request type, so onRequestPermissionsResult can run
                // the matching setRingtone call with pendingItemIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is already held, so the action runs at once. An unknown request type does
            // nothing but still clears the pending data.
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /*** Playlist loading and saving ***/

    private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager service with LOAD and the playlist file name. The outcome
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.action.LOAD",
                null, this, Audio562066_PlaylistManager.class);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME",
                "Audio562066_playlist.json");
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with a fetched result, or null, once the fetch ends. The pending fields are cleared
     * at once so a recreation does not fetch again. All view work is posted to the handler, which
     * belongs to the thread that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed, not dismissed, so the next
                    // showDialog(DIALOG_WAIT_ID) builds and prepares a fresh one.
                    removeDialog(DIALOG_WAIT_ID);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastInfo;

                    // LoadResult.empty() is compared by identity and treated like null. Only the
                    // item's own fields are shown then, and the stream block stays empty so
                    // onPrepareDialog hides it.
                    if (result != null && result != LoadResult.empty()) {

                        // With stream metadata, the song title goes under the item title after a
                        // blank line. The shoutcast block lists status, current and unique
                        // listeners, peak, maximum and bitrate, one per line. Artist, album and
                        // year come from the item below, and onPrepareDialog hides every empty
                        // section.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        shoutcastInfo =
                                getString( result.online != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                        + lineSeparator
                        + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                        + lineSeparator
                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + lineSeparator
                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + lineSeparator
                        + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // A new item opens at the top. Only a recreation restores a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above to fill and hide the sections, so
                    // they must all be set before this call.
                    Audio562066.this.showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /*** Shuffle, repeat and associated dialogs ***/

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable is set and tints it with lightColor. SEQUENTIAL resets
        // the drawable and uses tintColor. Any other value also gets the plain drawable with
        // tintColor. A missing view is ignored.
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            int colour;
            switch (mode) {
                case SHUFFLE:
                    colour = lightColor;
                    break;
                case SEQUENTIAL:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colour = tintColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to both the activity's list and the service's list, which may be different
     * objects. The mode is then persisted and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as the activity, hasSameOrder is true and
                // the list is not shuffled twice. A separate service list is shuffled only when
                // its order differs from ours.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and written with commit, which is synchronous, so a
                // later getShuffleMode in the same call already sees the new value.
                editor.putString(SHUFFLE_PREF, mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the toolbar toggle shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end tinted with
     * lightColor, and OFF and any other value use tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {

            int colour;
            switch (mode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    colour = lightColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colour = lightColor;
                    break;
                case OFF:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    colour = tintColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, and the activity's list gets it directly. Both
     * are updated before the icon and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument. Back or a touch
     * outside goes to cancelListener instead, so the callers clear the pending data in both
     * listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * statusText is updated even when the view cannot be found. onSaveInstanceState therefore
     * still saves the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service is
     * on this playlist, so playback of some other list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True unless url is the stream whose HTML last failed to parse, which is not fetched again
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the name is empty. Otherwise the check is whether
     * the service's path for that name exists as a file.
     */
    private boolean isCachedFileSaved(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void setPlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the audio service without losing its place. In the
        // shown callers the field playlist already is newPlaylist, so matches compares the
        // service's list with the new one. When the contents match, newPlaylist keeps its own
        // current index. When they differ but isSameAs still holds, the track the service is on is
        // carried over. The service's own index is reused if the item at that index is still its
        // current item. Otherwise the current item is looked up in newPlaylist, first as an item
        // and then by URL. When the service holds some other playlist, the method returns early
        // and the service keeps playing that one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The service's playback state is copied onto the new list even when the contents
                // match, so saved state reflects what is really playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every handover to the service in this class resets trackIndex, so a value left from
            // an earlier list does not carry over to this one.
            audioService.trackIndex = 0;
        }
    }

    /**
     * The preference file is named by a fixed string, not the per-activity file that
     * getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Empty or null messages are ignored, and the toast object is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gate for most UI updates: the service is bound, a playlist exists, and the service's list
     * isSameAs ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A missing key yields OFF. The method returns null only if getPrefs returns null, and that is
     * the case getRepeatMode's fallbacks cover. A stored name that is not a constant throws from
     * valueOf.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(REPEAT_PREF, defaultMode.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatPref, with SEQUENTIAL as the default when the key is missing.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(SHUFFLE_PREF, defaultMode.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562066_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": the lower-cased type followed by the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reads from the per-activity preference file that saveListPosition writes. With nothing
     * stored, it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example a row taller than the list. Index 0 is stored in that case.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 means the light color comes from the toolbar theme's text color. Any other
     * value is used as lightColor directly. tintColor starts equal to it and is changed only when
     * a toolbar theme exists, so lightColor must be settled first.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                int defaultColor =  ThemeUtils.getThemeTextColor(this, toolbarThemeId);
                lightColor = ThemeUtils.getLightColor(defaultColor);
            }
        } else {
            lightColor = color;
        }
        tintColor = lightColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            int defaultColor = ThemeUtils.getThemeTextColor(this, toolbarThemeId);
            // The tint mixes the theme's text color with the chosen light color. Without a toolbar
            // theme the shuffle and repeat icons use lightColor.
            tintColor = ThemeUtils.getTintColor(defaultColor, lightColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(lightColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(lightColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get tintColor here. updateShuffleIcon and
        // updateRepeatIcon later switch the active mode to lightColor.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(lightColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A background of -1 leaves the controls bar as it is. The text color, which may also be -1,
     * goes through applyThemeColor's theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * The view is looked up once and cached. onStop does not clear it, unlike the title view and
     * the seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        // Every onStart binds the player and cache services and registers the receivers. onStop
        // undoes each of these.
        super.onStart();

        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor already binding avoids a second connection, which
        // would run onServiceConnected twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.START",
                    null, this, AudioService.class);
            // The start intent carries player type 0. BIND_AUTO_CREATE creates the service if it
            // is not running.
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The flag takes bindService's return value. A failed bind leaves it false, so onStop
            // does not try to unbind a connection that never existed.
            cacheServiceBound = bindService(new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // audioService may still hold the reference from an earlier binding, because onStop does
        // not clear it. This refresh can therefore show state before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding one.
        if (playlistExpandable && !Audio562066_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption makes the loop in doInBackground stop at its next
        // isCancelled check, and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // onServiceDisconnected is not delivered for a deliberate unbind, so both flags are
            // cleared here. If they stayed set, the next onStart would skip bindService. A bind
            // whose connection has not arrived yet, or was lost, is unbound as well.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // All four receivers are unregistered, so broadcasts sent while the activity is stopped
        // are not delivered to it.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle and refreshPlaybackUi look them up again. With
        // seekBar null, progressRunnable stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a recreated menu does not bring back a stale spinner.
        hideRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expanded list on the manager's side is expanded
        // again, and a saved one is reloaded with the one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio562066_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position here makes it available to restoreListPosition on the next
        // load, whether the activity is recreated or resumed.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) return;

        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio562066");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen, the result code is ignored and canWrite is
        // checked directly. If writing is now allowed and a request is pending, the storage
        // permission step runs next. Otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type given by ensureStoragePermission, and the track
        // comes from pendingItemIndex. A denied or empty result does nothing. The pending data is
        // cleared after any code, including codes handed to super.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /*** Play control ***/

    private void playTrack(int index) {
        // The current index moves before the item is read. Each call hands the activity's playlist
        // to the service, resets its trackIndex, turns auto-resume off, and starts it with the play
        // action and index. When the service is not bound yet, the same intent binds it, and the
        // UI refresh is left to onServiceConnected.
        if (playlist != null) {
            // The current index moves even when the adapter has no item or the service is not
            // bound yet, so a later play button press starts from this track.
            playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", index);
            startService(intent);
            // A null title view makes refreshPlaybackUi look it up again and replace the title
            // with the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View v) {
        int id;

        if (v != null) {
            id = v.getId();

            // Play hands the activity's list to the service and asks for its current index, or 0
            // without a list. The service then resumes that track rather than whatever it held
            // before.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX",
                            currentTrack);
                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio562066");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go through the service.
                // Otherwise only the local current index moves and the rows are redrawn. Without a
                // playlist a toast explains why nothing happened.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Each press moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when the preference gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private String getRingtoneTypeName(int type) {
        int resId;

        // Only the three RingtoneManager types have names. Any other value throws. The callers in
        // this class pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void setRingtone(int itemPosition, int type) {

        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the type. Its outcome is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        int id = item.getItemId();

        // eventHandled decides whether super also sees the item. The repeat entries count as
        // handled only when a playlist exists. The shuffle entries leave it false, so super gets
        // them as well.
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding, so the rebuilt list can scroll
                // back to where the user was.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio562066");
                eventHandled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";

                // While the service has a track, its now-playing text is used unless it equals
                // no_track, and a shareable URL is appended. For example, text "Song" with URL u
                // gives the listening_to text for "Song" followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                eventHandled = true;
                break;
            }
        }

        return eventHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Before Android M no special permission exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * Stores the pending action, then asks the user to open the system screen. The result arrives
     * in onActivityResult under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingItemIndex = trackIndex;

        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the settings page for this app alone.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                }
                default:
                    // User cancelled so clear pending request data.
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // User cancelled so clear pending request data.
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), okButtonListener, cancelListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must be ready before onStart, which registers the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio562066_activity_title);

        // music_controls.xml
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // With NO_ID as the inflated id, the inflated view keeps the id from its own layout.
            // If inflation yields nothing, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.stop);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // end music_controls.xml

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = AppInfo.getNameResId(this);
        }

        // load saved data
        boolean justOrientedOrRecreated = false;

        // The chained assignment sets both variables. A pending fetch item also counts as a
        // recreation, which later makes the playlist load use age 0.
        if (savedInstanceState != null) {
            justOrientedOrRecreated =
                    showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                justOrientedOrRecreated = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The saved title is shown at once, before any service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_ON_READY_KEY);
            refreshPending = savedInstanceState.getBoolean(REFRESH_ACTION_READY_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // A fresh launch from the launcher gives true. A recreation or a launch from a
        // notification gives false, so those never start playback by themselves.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent. The activity
        // waits for that work's broadcast.
        boolean loadingOrExpanding = Audio562066_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio562066_track_types,
                    R.array.Audio562066_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // After a recreation, or while track info is showing, the maximum age passed is 0
                // instead of the one-day default.
                loadPlaylist(justOrientedOrRecreated || showingTrackInfo
                        ? 0 : DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // A fixed list is built directly from four parallel resource arrays with the
                // stored modes. refreshPlaylistAdapter then shows it and may auto-play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio562066/playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio562066_track_files, R.array.Audio562066_track_titles,
                        R.array.Audio562066_track_descriptions, R.array.Audio562066_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is computed here. A
            // recreated activity already restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio562066_track_types,
                                R.array.Audio562066_track_files);

                refreshPending = playlistExpandable;
            }

            if (Audio562066_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);

        // The default display's rotation is recorded when the activity is created.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // The initial call uses -1, meaning colors from the toolbar theme. onToolbarSwatchReady
        // may replace them later.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout as in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.action.SAVE",
                                    null, this, Audio562066_PlaylistManager.class);

        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME",
                "Audio562066_playlist.json");
        // The manager reads the list from its static current-playlist slot, so the slot is set
        // before the SAVE intent is sent.
        Audio562066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Phase of the blink. The blinker toggles it on each tick.
     */
    private boolean currentTimeHidden = false;

    /**
     * Created with the activity, so it posts to the thread that constructed it. showTrackInfo and
     * onPrepareDialog rely on it to run their UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * The framework calls this once per id until removeDialog. The info dialog's view is kept in
     * trackInfoView, where onPrepareDialog and onSaveInstanceState find its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progressDialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_WAIT_ID:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the fetch and forgets the item. Without
                        // this, the late result would still open the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_ID);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // Clears the pending fetch, once its result or failure has arrived
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackInfoItem = null;
    }

    void setupScrollIndicator() {
        // Resets the saved scroll offset, so the next prepare opens the description at the top.
        trackInfoScrollY = 0;
    }

    // The dialog's views are filled when it is prepared
    void refreshTrackInfoDisplay() {
    }

    /**
     * Text for the info dialog. showTrackInfo or the info listeners set it, the bundle preserves
     * it, and onPrepareDialog reads it on every show.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result cannot reach a destroyed activity, and the service
        // reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled only when present. Its presence after recreation restarts
        // the fetch and marks the activity as recreated.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // value in trackInfoScrollY is what gets saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ON_READY_KEY, progressPending);
        outState.putBoolean(REFRESH_ACTION_READY_KEY, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        TextView textView;

        if (id == DIALOG_TRACK_INFO_ID) {

            // Runs on every showDialog. Each of artist, album, year, stream details and
            // description shows its heading, rule and text only when non-empty, and hides all
            // three otherwise.
            if (showingTrackInfo && trackInfoView != null) {

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;

                    // An empty title falls back to the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out. The saved offset is restored only when a description is
                            // present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_ID) {

            // A pending item starts a fetch, whose result later calls showTrackInfo or posts a
            // runnable that does. Without one, the dialog removes itself.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;

                // Live streams are fetched through ArtworkLoadTask unless their URL is the one
                // whose HTML last failed to parse. In that case the dialog opens at once with no
                // stream details.
                if (audioItem.type.isLive()) {
                    // Remember the HTML we tried and failed parse to avoid putting up
                    // the download dialog every time the user brings up track info
                    boolean htmlChanged = isHtmlChanged(audioItem.uri);

                    if (htmlChanged) {
                        pendingTrackInfoItem = audioItem;

                        // A page that could not be parsed is remembered in lastBadHtml through
                        // the listener's error callback. It is saved with the instance state, so
                        // the skip survives recreation.
                        ArtworkLoadTask remoteInfoTask = new ArtworkLoadTask(new TrackInfoResultListener(this, audioItem));
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    } else if (handler != null) {
                        handler.post(new ShowTrackInfoRunnable(this, audioItem));
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    InfoListener listener = new InfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {

                            // For non-live items a null result closes the wait dialog and says the
                            // track info could not be read. Otherwise the tags are shown.
                            if (trackInfo == null) {
                                resetTrackInfo();
                                if (handler != null) {
                                    handler.post(new UnableToGetInfoRunnable(Audio562066.this));
                                }
                            } else {
                                new InfoDialogListener(Audio562066.this, audioItem).onTrackInfo(trackInfo);
                            }
                        }
                    };

                    // Bundled assets are read through an asset file descriptor. A playlist folder
                    // is prefixed: folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(listener);

                        pendingTask = trackInfoTask;

                        try {
                            String filePath = audioItem.uri;

                            String baseFolder = playlist != null ? playlist.folder : null;

                            if (baseFolder != null && !"".equals(baseFolder)) {
                                filePath = baseFolder + "/" + filePath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            trackInfoTask.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // ShowTrackInfoRunnable is posted for the item, without tag data.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other items are fetched by URI on a background task. The listener above
                        // decides between the error notice and the info dialog.
                        AudioInfoTask remoteInfoTask = new AudioInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // Removal is posted rather than done here, because the dialog is still being shown
                // when this runs.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_WAIT_ID);
                    }
                });
            }
        }
    }

    /**
     * The item id is the track index set by onCreateTrackContextMenu, and the group id selects the
     * action. An id of -1 or an unknown group goes to super. Every handled group returns true,
     * even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem audioItem;
        // The item id holds the row index that onCreateTrackContextMenu passed to menu.add.
        int position = item.getItemId();

        if (position != -1) {

            int group = item.getGroupId();
            switch (group) {
                case RINGTONE_GROUP:

                    // The chain runs write-settings first, then storage permission, then
                    // setRingtone. Without write access, the settings screen comes first and
                    // onActivityResult continues the chain.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_GROUP:

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    break;
                case SHARE_GROUP:

                    // Shares the formatted text of the chosen row, falling back to the app name,
                    // with a plain-text ACTION_SEND intent. A missing item or playlist shows a
                    // toast instead.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String subject = buildNowPlayingText(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_ID);
                        }
                    }
                    break;
                // Both play entries do the same thing. The menu uses the group only to mark
                // whether the file is already cached.
                case GROUP_PLAY_FILE:
                case GROUP_PLAY_URL:
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio562066");
                    break;
                case GROUP_PLAY_AFTER_DOWNLOADING: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise match and
                            // replace one another.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;

                            String title = audioItem.title;
                            // The play intent names the track, the playlist id, the manager's
                            // action prefix and the title. It also carries a PendingIntent that
                            // loads the saved playlist file.
                            Intent playIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio562066_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent =
                                    Audio562066_PlaylistManager.createLoadIntent
                                            (this, "Audio562066_playlist.json");

                            PendingIntent loadPlaylistPendingIntent =
                                    PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadPlaylistIntent, 0);

                            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistPendingIntent);

                            PendingIntent autoplayPendingIntent =
                                    PendingIntent.getService(this, requestCode,
                                            playIntent, 0);

                            // The autoplay intent goes to the bound cache service, or inside a
                            // DOWNLOAD intent when the service is not bound. Either way the play
                            // intent fires once the download finishes.
                            if (autoplayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            autoplayPendingIntent);
                                } else {
                                    Intent intent =
                                            new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI",
                                            audioItem.uri);

                                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", true);
                                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio562066");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_START_DOWNLOAD:

                    // Only downloadable, non-live items are fetched. Without a bound cache
                    // service, the same request goes out as a DOWNLOAD intent with autoplay off.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:

                    // Cancelling needs the bound cache service. Without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_PAUSE: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is on. Any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                // For the playing row, restart seeks to 0 and resets the cached file size. For any
                // other row, only the file size is reset when the cache service is bound. Either
                // way the rows are redrawn.
                case GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setFileSize(playlist.getTrackUri(position), 0);
                            }

                            isPlaying = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setFileSize(playlist.getTrackUri(position), 0);
                            isPlaying = true;
                        }

                        if (isPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE_FROM_CACHE:

                    // Deletes the row's cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up afresh on each call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With the service on this playlist, the bar is enabled and follows the current track.
            // Otherwise every control is reset to the no-track state and the rows are redrawn.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not cached, no title is set, or
                    // it shows no_track. A stream title or error message set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration -1 shows as "0:00". The bar's maximum and the labels use the same
                    // units as getPosition and TimeFormatter.
                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop. The loop stops by itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only on this playlist. The time label follows
                        // the thumb in both cases.
                        if (fromUser && (audioService != null)) {

                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and menu listener. Later calls
        // only point it at the current list.
        if (recyclerView.getAdapter() == null) {
            int rowLayoutResource = R.layout.audio_list_row_audio562066;

            TrackAdapter adapter =
                    new TrackAdapter(this, this, this, playlist, rowLayoutResource);

            recyclerView.setAdapter(adapter);
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // The auto-play rules match onServiceConnected: an intent track index beats plain
        // auto-play, and both play only when the service is idle. If the service is not bound yet,
        // both flags stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                boolean playIfActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playIfActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {

                boolean playIfActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playIfActive)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play applies, so autoPlayOnStart is left as it is.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private void showRefreshProgress() {
        // If the menu is not created yet, the spinner request is kept in progressPending for
        // onCreateOptionsMenu.
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            pending = false;
        }
        progressPending = pending;
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio562066_PlaylistManager.class);
        // Only an empty named list with the stored modes is placed in the manager's slot. The
        // manager fills it from the four resource arrays passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio562066/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio562066_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio562066_track_files);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio562066_track_titles);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio562066_track_descriptions);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio562066_track_types);

        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME",
                "Audio562066_playlist.json");

        // With SAVE_AFTER_EXPANDING set, the manager saves the result itself. The EXPANDED branch
        // of PlaylistManagerReceiver therefore does not call savePlaylist.
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshProgress();
    }

    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony. Only an explicit PHONE_TYPE_NONE, as on
        // a tablet with no phone radio, gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon. When sharing is off, it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only while a refresh is possible. A spinner requested before the menu
        // existed is shown now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    static private boolean isExternalStorageMounted() {
        // True only when external storage is in the mounted read-write state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // Every entry uses the row index as its item id and the action as its group, which is how
        // onContextItemSelected decodes the choice. An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP, index, 0,
                        R.string.audio_context_menu_share);
            }

            // Download and cache entries, for items that can be downloaded
            if (audioItem != null && audioItem.isDownloadable()) {
                menu.add(GROUP_PLAY_AFTER_DOWNLOADING, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_START_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                // The play entry's group shows whether the cache service reports the file as
                // ready.
                menu.add(audioCacheService != null && audioCacheService.isReady(audioItem.uri)
                        ? GROUP_PLAY_FILE : GROUP_PLAY_URL, index, 0, R.string.audio_context_menu_play);
                menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_RESTART, index, 0, R.string.audio_context_menu_restart);
                menu.add(GROUP_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu sub;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sub = mi.getSubMenu();
            if (sub != null) {
                // Runs before each showing of the menu and checks the entry that matches the
                // stored mode. The items' grouping in the menu resource is assumed to uncheck the
                // others.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the player service's local broadcasts and updates the controls. Broadcasts are
     * ignored while the service is on some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATE");

                // The state extra must name a PlaybackState constant, because valueOf rejects
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // In the stopped state the title is blanked unless it already shows
                        // no_track, and blinking stops.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows play and starts the blinking elapsed time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped blanks the title instead, unless it already shows no_track.
                boolean setToNoTrack = text == null || text.length() == 0;

                if (!setToNoTrack) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else {
                if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR".equals(action)) {

                    // A non-null error message replaces the track title.
                    String errorMsg = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");

                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service's status broadcasts. It redraws the rows at once and starts at
     * most one sync at a time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache change brings the rows' cache states up to date, one sync at a time.
            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio562066.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ringtone results are received but no action is taken for either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's list,
     * NOT_LOADED falls back to expanding, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Worked out before the field changes, this asks whether the service had no list
                // or was on the old one. Only then is it switched to the new list below.
                final boolean playIfActive =
                        (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio562066_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If loaded, we need to save.
                    savePlaylist();

                    if (playIfActive) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A paused track on this playlist restarts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean playIfActive =
                        (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio562066_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playIfActive) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no current playlist.
                hideRefreshProgress();
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has a handler, which hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Blinking stops only once the time view has been found, and the view is then made visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by whoever creates the task before execute. All reads in doInBackground go through
         * it, from the background thread.
         */
        Audio562066 activity;

        /**
         * With a bound player, each row's cache entry is checked against the file on disk, then
         * against the player's state. Without one, only the disk check runs. changed tells
         * onPostExecute whether to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlayingItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.playlist.size();

                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentPlayingItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A downloaded flag whose file is gone, or whose cache is off, is
                                // cleared. A DOWNLOADED status without the flag is confirmed when
                                // the file exists, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileSaved(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileSaved(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus
                                                (url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // status is the value read before any setStatus above, so a reset
                                // to NONE in this pass is not seen by the checks below.
                                CacheItem.CacheItemStatus status = cacheItem.status;

                                // Queued downloads start only with auto-download on and for
                                // downloadable, non-live items. A PLAYING or STREAMING mark on any
                                // row that is not the current track becomes STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus
                                                (url, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus
                                                (url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus
                                                (url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus
                                            (url, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }

                } else {
                    int totalItems = activity.playlist.size();

                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Without a player, a downloaded flag whose file still exists is
                                // skipped through continue, so changed stays false for that row.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileSaved(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileSaved(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean changed) {

            // A cancelled task or an unchanged cache skips the redraw. The recyclerView check
            // guards against the activity having none.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
