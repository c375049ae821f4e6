/*
 * Hosts a screen that builds or loads one audio playlist, lists it in a RecyclerView, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers; onStop saves the playlist,
 * cancels the cache sync, unbinds the services and unregisters the receivers. When the playback
 * service connects, the activity either hands its playlist to the service or adopts the service's
 * matching one, then runs any pending autoplay. Loading, expanding and saving run in
 * Audio537662_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap in the
 * new playlist and resync the service. Context-menu actions are routed by group id, and permission
 * requests are carried across callbacks in pendingRequestCode and pendingTrackIndex.
 */
package com.dalrovik.harmonize;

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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.ArrayList;

/**
 * Acts as its own click listener for the music control buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and row menus are built
 * in onCreateItemContextMenu.
 */
public class Audio537662 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the key
     * "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained at the start of onCreate. onStart registers all four receivers through it and
     * onStop unregisters them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;                     // Local broadcast manager for communicating with services

    protected RecyclerView recyclerView;                   // RecyclerView object for this Activity
    protected LinearLayoutManager layoutManager;           // Layout manager for this Activity
    private Playlist playlist;                             // Playlist for this Activity
    private AudioCacheLoader activeLoader;
    private MenuItem refreshMenuItem;                      // Refresh menu item
    private TextView titleView;                            // Current track view
    private SeekBar seekBar;                               // Seek bar
    private TextView currentTimeView;                      // Current time view
    private TextView totalTimeView;                        // Total time view
    private ImageButton playButton;                        // Play button
    private ImageButton pauseButton;                       // Pause button
    private String statusText;                             // Status text
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches, and it is passed to ActivityTitles.getTitle to build the default
     * share text.
     */
    int activityIndex = -1;                                // Current activity index
    private int toolbarColor;                              // Background color of the music controls
    /**
     * Set from Playlist.hasSavedPlaylist. It gates the save in onStop and the reload in onRestart,
     * and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;                    // Whether a saved playlist is used
    private boolean needRefreshAction;                     // Do we need a refresh action?
    /**
     * Lets showRefreshSpinner be called before the options menu exists: the request is recorded
     * here, and onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean progressRunning;                       // Show the refresh spinner once the refresh action is available
    private boolean autoPlayPending;                       // Should we start playing when the playlist has loaded
    /**
     * Read from the launching intent's AutoPlayTrack extra. Whichever runs first with both a
     * playlist and the service, onServiceConnected or refreshAdapter, consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;                        // If we're supposed to play a track automatically, its number.
    private boolean retainingInstance;                     // Doing retainCustomNonConfigurationInstance ?
    /**
     * Both colors start with the same value, so the shuffle and repeat icons look alike until
     * applyThemeColors derives a contrasting inactive color from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;                  // Color of the controls, the track title and the active mode icons
    private int inactiveColor = 0xDFFFFFFF;                // Color of the inactive mode icons
    private int rotation = -1;                             // Screen rotation
    /**
     * The pair holds the sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * between asking for a permission and getting its answer. Both are reset to -1 on cancel, on
     * denial and after the sound is set. onActivityResult retries only when both are set.
     */
    private int pendingRequestCode = -1;                   // Keep track of pending permission requests so we can retry after granting the permission
    private int pendingTrackIndex = -1;                    // Keep track of pending permission requests so we can retry after granting the permission
    private PlayerType playerType = PlayerType.STREAM;     // Player type
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already showing instead of queueing another one.
     */
    private Toast toast = null;                            // Toast used for short messages
    private boolean ringtoneEnabled = true;                // Enables/disables the Set Ringtone menu item
    private boolean notificationEnabled = true;            // Enables/disables the Set Notification Sound menu item
    private boolean alarmEnabled = true;                   // Enables/disables the Set Alarm Sound menu item
    private boolean shareEnabled = true;                   // Enables/disables the Share item on the playlist context menu
    private boolean shareMenuEnabled = true;               // Enables/disables the Share item on the options menu
    /**
     * Toggled on every blink tick after its current value has been applied, so the current-time
     * text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;                  // Is the progress text visible

    // Track info dialog
    boolean showingTrackInfo;                              // Showing track info dialog
    /**
     * These strings are written in onSaveInstanceState and read back in onCreate, so
     * onPrepareDialog can refill the info dialog after the activity is recreated.
     */
    String trackInfoTitle;                                 // The current title of the track info box
    String trackInfoAlbum;                                 // The current album of the track info box
    String trackInfoArtist;                                // The current artist of the track info box
    String trackInfoYear;                                  // The current year of the track info box
    String trackInfoShoutcast;                             // The current shoutcast info of the track info box
    String trackInfoDescription;                           // The current description of the track info box
    /**
     * Inflated only when dialog 2 is created; onPrepareDialog and onSaveInstanceState both check
     * it for null before reading its child views.
     */
    private View trackInfoView;                            // The track info view created dynamically
    /**
     * Taken from the dialog's ScrollView when state is saved and reapplied by a scrollTo posted to
     * the ScrollView, which runs after the current layout pass.
     */
    int trackInfoScrollY;                                  // Track info scroll position
    /**
     * Parcelled into the saved state under GettingTrackInfo. A restored non-null value makes
     * onCreate load the saved playlist with a maximum age of 0, and dialog 3 uses it to restart
     * the fetch.
     */
    AudioItem pendingTrack;                                // Track we are currently getting info for.
    /**
     * Cleared by each listener when a result or an error arrives, by the progress dialog's cancel
     * listener, and in onDestroy after the task is cancelled.
     */
    InfoLoadTask pendingTask;                              // Async task for getting track info. Cancel this on destroy.
    /**
     * hasChangedHtml compares a live stream's URL with this value; when they are equal, dialog 3
     * shows the track without fetching stream details. Declared volatile, so a write made on one
     * thread is visible to reads on another. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;                           // Stream URL that is skipped when getting track info
    // Service binding
    private boolean serviceBound = false;                  // Are connected to the audio service and can call it directly
    /**
     * Keeps onStart from calling bindService again while an earlier bind is still pending; onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;                 // Is a service bind request pending
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * playback path checks it for null before using it.
     */
    private AudioService audioService;                     // Audio service instance
    /**
     * Connects this activity to AudioService and reconciles playlists once the bind completes; the
     * callbacks arrive asynchronously, after bindService has returned.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference is read. If that
            // reference yields null, audioService is null and the null checks below skip the
            // playlist handoff.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            Playlist newPlaylist = null;

            // Get the current track title and player state
            updatePlaybackUi();

            // Start blinking if we're paused
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If we have a playlist and the service has a valid playlist...
            if (playlist != null && audioService != null) {
                // Get the service's current playlist
                newPlaylist = audioService.getPlaylist();

                // An absent or empty service playlist means nothing is loaded in the player, so
                // this activity's playlist is installed. A non-empty playlist that does not match
                // is left in the service, and the activity keeps its own copy.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service's playlist is empty so we give it the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0; audioService.setForceRestart(false);
                }
                else {
                    // The service has a playlist. We use it if it matches this one.
                    if (playlist.matches(newPlaylist)) {
                        // Adopting the service's own instance means that index and state changes
                        // made by the service are seen directly by this activity and by its
                        // adapter, because they share one object.
                        playlist = newPlaylist;
                        audioService.playerType = 0; audioService.setForceRestart(false);

                        // Update the adapter so it will pick up the new references.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over generic autoplay.
                // Each is consumed once, so a later reconnect does not replay it: AutoPlayTrack=3
                // plays index 3 and then resets both flags.
                if (autoPlayTrack >= 0) {
                    // Autoplay track index is set so play this track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // We're supposed to play automatically so do so
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed last, so they reflect the stored preferences even when no
            // playlist was handed over.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference is left as it is.
            serviceBound = false;
        }
    };
    // Audio Cache Service variables
    private AudioCacheService audioCacheService;              // AudioCacheService track cache instance
    private boolean cacheBound;                            // Bound to the audio cache service.
    private CacheSyncTask cacheTask;                       // Async update cache task.
    /**
     * Opens the shared cache file, folds any older per-screen cache file into it, and then starts
     * a sync of row states against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Make sure the correct cache is open
            AudioCacheService acs = audioCacheService;
            // Makes sure the cache service has audio_cache.dat open. With no map loaded, the file
            // is opened. When another file's map is loaded, that map is stored and saved before
            // the switch. When the file is already current, nothing changes.
            if ("audio_cache.dat".length() > 0) {
                if (acs.cacheMap != null) {
                    if (!"audio_cache.dat".equals(acs.currentFile)) {
                        // A loaded map with no file name has nothing to save under a name, so the
                        // cache file is opened directly, with the second argument true.
                        if (acs.currentFile == null || acs.currentFile.length() <= 0) {
                            acs.openCache("audio_cache.dat", true);
                        }
                        else {
                            // The map of the file being replaced is passed to putCacheMap under
                            // its own name and then written out with saveFile before the switch,
                            // so its entries are kept.
                            AudioCacheService.putCacheMap(acs.currentFile, acs.cacheMap);
                            acs.saveFile(acs.currentFile);
                            acs.openCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    acs.openCache("audio_cache.dat", false);
                }
            }

            // Merge and delete the old separate cache file.
            acs = audioCacheService;
            // If the per-screen cache file exists and is not the one open, AudioCacheLoader is
            // started with MERGE_AND_DELETE for it. isNotFound is checked first, so the loader is
            // not started for a file that is missing.
            if ("Audio537662_cache.dat".length() > 0) {
                if (!AudioCacheService.isNotFound(acs, "Audio537662_cache.dat") && !"Audio537662_cache.dat".equals(acs.currentFile)) {
                    Intent intent = new Intent(acs, AudioCacheLoader.class);
                    intent.putExtra("com.dalrovik.harmonize.extra.FILENAME", "Audio537662_cache.dat");
                    intent.putExtra("com.dalrovik.harmonize.extra.MERGE_AND_DELETE", true);
                    acs.startService(intent);
                }
            }

            // Sync the rows' cache states with the cache files and the player
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeLoader = null;
        }
    };
    /**
     * Each receiver field is non-null only between registration and unregistration: onStart
     * creates and registers a receiver when its field is null, and onStop unregisters it and
     * clears the field.
     */
    private PlaylistManagerReceiver playlistReceiver;      // The playlist manager broadcast listener
    private SetRingtoneReceiver ringtoneReceiver;          // The SetRingtoneService broadcast listener
    private AudioCacheServiceReceiver cacheReceiver;       // The AudioCacheService broadcast listener
    private AudioServiceReceiver audioServiceReceiver;     // The AudioService broadcast listener

    // Progress
    private ProgressBlinker blinkTicker = new ProgressBlinker(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and the time
     * text, then reposts itself through the seek bar only if playback continues, so pausing or
     * stopping ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue ticking
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // ************************************************
    // PROTECTED METHODS
    // ************************************************

    // Returns the title of this activity, suitable for use in analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio537662_activity_title);
    }

    // Returns the type of this activity, suitable for use in analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // Handle custom window color in derived classes for special cases.
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Get the parent activity names
    @Override
    public String[] getParentClassNamesArray()
    {
        // Entries hold class names without the package prefix; onCreate prepends the package name
        // to each entry before comparing it with this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Returns whether this is a detail activity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Returns whether or not the parent activity is accessible
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isAvailable(this, "material");
    }

    // Returns whether to show the toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Handle the result of the Write Settings permission screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for Write Settings permission result. Continue if we have permission.
        if (requestCode == 50) {
            // 50 is the request code that requestWriteSettingsPermission passes to
            // startActivityForResult. The result code is not used; the permission is read again
            // with canWriteSettings. On success the stored request resumes, and may then go on to
            // ask for storage permission.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle the back key press
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Handle a click on one of the action buttons
    @Override
    public void onClick(View v) {
        // All control buttons share this handler and are told apart by view id; a null view is
        // ignored.
        if (v != null) {
            switch (v.getId()) {

                case R.id.play:
                    // Start the playback service with the current playlist index
                    if (audioService != null) {
                        // Before the play request, the service is given this activity's playlist,
                        // so pressing play here replaces whatever playlist the service held.
                        // Playback starts at the playlist's current index, or at 0 when there is
                        // no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dalrovik.harmonize.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalrovik.harmonize.extra.PLAYER_TYPE", 0);
                        this.startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop only send the service action. The buttons and time text change
                // when the STATE_CHANGED broadcast is received.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this playlist, the step goes through the service.
                // Otherwise only the local cursor moves and the list is redrawn to mark the new
                // current row, and playback does not start.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Mirrors the previous-track case, with the cursor advanced under the MANUAL
                // reason when the service is not playing this playlist.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL; each
                // change shows a toast with the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    // Context menu item selected (playlist)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu puts the action in the group id and the row position in the item
        // id, so the item id serves as the track index throughout. Handled groups return true;
        // unknown groups and an item id of -1 go to the superclass.
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {

                // Ringtone
                case 1:
                    // Ringtone, notification and alarm share one flow. With WRITE_SETTINGS already
                    // held, they go on to the storage check in setSoundWithPermission. Otherwise a
                    // dialog leads to the system settings screen, and onActivityResult resumes
                    // with the same type and index.
                    if (ringtoneEnabled) {
                        // Check for permission
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, item.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                    }
                    break;

                // Notification
                case 2:
                    if (notificationEnabled) {
                        // Check for permission
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, item.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                    }
                    break;

                // Alarm
                case 3:
                    if (alarmEnabled) {
                        // Check for permission
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, item.getItemId());
                        }
                        else {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                    }
                    break;

                // Share
                case 4:
                    // Builds a plain-text ACTION_SEND chooser intent from describeTrack. The
                    // intent is started only when the item was found; otherwise a toast explains
                    // what was missing.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(item.getItemId());
                            if (ai != null) {
                                String text = describeTrack(ai);
                                if (text.length() == 0) {
                                    // Provide a default message
                                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Track Info
                case 6:
                    // Stores the item and then shows progress dialog 3. onPrepareDialog starts the
                    // fetch from pendingTrack, so the track must be set before showDialog is
                    // called.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.streamInfo.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Play
                case 14:
                // Groups 14 and 15 both play the track at the item's index and have no other
                // effect.
                case 15:
                    playTrack(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Download and Play
                case 11:
                    // Only for cacheable tracks that are not live streams. A PendingIntent that
                    // plays this track is built first and handed to the cache service along with
                    // the download. It carries the playlist id, the manager prefix, the title and
                    // a second PendingIntent that reloads the saved playlist, so the right
                    // playlist can be targeted.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(item.getItemId());
                        if (ai != null && ai.isCacheable() && (!ai.streamInfo.isLiveStream())) {
                            // Get a unique request code so we can keep track of this request
                            int requestCode = RequestCodeGenerator.next();
                            Playlist trackCollection = playlist;
                            String trackTitle = ai.title;

                            // Create the PendingIntent that starts the audio service with the track we're downloading.
                            Intent autoPlay = new Intent("com.dalrovik.harmonize.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.dalrovik.harmonize.extra.TRACK_INDEX", item.getItemId());
                            autoPlay.putExtra("com.dalrovik.harmonize.extra.PLAYER_TYPE", 0);

                            // Include the playlist ID and manager prefix so we always reload the correct playlist
                            if (trackCollection != null) {
                                autoPlay.putExtra("com.dalrovik.harmonize.extra.PLAYLIST_ID", trackCollection.id);
                            }

                            autoPlay.putExtra("com.dalrovik.harmonize.extra.PLAYLIST_MANAGER_PREFIX",  Audio537662_PlaylistManager.getActionPrefix());

                            // Include the download track title
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlay.putExtra("com.dalrovik.harmonize.extra.TITLE", trackTitle);
                            }

                            // Include the playlist load intent so we can reload the playlist
                            Intent loadIntent = Audio537662_PlaylistManager.createLoadIntent(this, "Audio537662_playlist.json");
                            // Extras are not part of a PendingIntent's identity, so each
                            // PendingIntent gets a fresh request code; otherwise a matching
                            // earlier PendingIntent would be reused for another track.
                            PendingIntent piLoad = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            autoPlay.putExtra("com.dalrovik.harmonize.extra.PLAYLIST_LOAD_INTENT", piLoad);

                            // Create the PendingIntent
                            PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlay, 0);
                            if (pi != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise a DOWNLOAD intent with the same URI, the auto-play
                                // flag and the PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, true, pi);
                                }
                                else {
                                    // Create the intent
                                    Intent downloadIntent = new Intent("com.dalrovik.harmonize.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                                       AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", ai.uri);

                                    // Tell the service to auto-play and provide them with the pending intent
                                    downloadIntent.putExtra("com.dalrovik.harmonize.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalrovik.harmonize.extra.AUTOPLAY_INTENT", pi);

                                    // Start the service
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download
                case 12:
                    // Same eligibility as download-and-play, but no PendingIntent is built and
                    // AUTOPLAY is false.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(item.getItemId());
                        if (ai != null && ai.isCacheable() && (!ai.streamInfo.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ai.uri);
                            }
                            else {
                                // Create the intent
                                Intent intent = new Intent("com.dalrovik.harmonize.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", ai.uri);

                                // No autoplay
                                intent.putExtra("com.dalrovik.harmonize.extra.AUTOPLAY", false);

                                // Start the service
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Stop downloading
                case 13:
                    // Needs the bound cache service to read the item's state. A cancel goes to
                    // FileDownloader only while the item is QUEUED or DOWNLOADING, with the
                    // current time and the open cache file name attached.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(item.getItemId());
                        if (ai != null) {
                            AudioCacheService acs = audioCacheService;
                            String fromUri = ai.uri;
                            if (acs.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.CacheState state = acs.cacheMap.getState(fromUri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    // Cancel this download
                                    Intent intent = new Intent("com.dalrovik.harmonize.FileDownloader.action.CANCEL", null, acs.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.dalrovik.harmonize.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.dalrovik.harmonize.extra.AUDIO_CACHE_FILENAME", acs.currentFile);
                                    acs.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Delete
                case 19:
                    // Removes the cached copy through the bound service or, without a bind,
                    // through a DELETE intent carrying the same URI.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(item.getItemId());
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(ai.uri);
                            }
                            else {
                                // Create the intent
                                Intent intent = new Intent("com.dalrovik.harmonize.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrovik.harmonize.extra.FROM_URI", ai.uri);

                                // Start the service
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Pause
                case 16:
                    // Acts only on the row that is current in the service's matching playlist,
                    // which is the same condition under which onCreateItemContextMenu offers pause
                    // and stop.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId())) {
                        audioService.playerType = 0; audioService.setForceRestart(false);

                        // Pause the current track
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId())) {
                        audioService.playerType = 0; audioService.setForceRestart(false);

                        // Stop the current track
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restart from the beginning
                case 18:
                    // For the service's current track, it seeks to 0 and clears the saved
                    // position. For any other track, only the saved position is cleared, which
                    // needs the cache service. The list is redrawn only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId())) {
                            audioService.playerType = 0; audioService.setForceRestart(false);

                            // Rewind the active track
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSavedPosition(playlist.getUrl(item.getItemId()), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getUrl(item.getItemId()), 0);
                            refresh = true;
                        }

                        // If anything changed, refresh the list
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    // Create the Activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and the list, restores the track-info and refresh state, and then
        // either asks the manager to load the saved playlist or builds one directly from the
        // resource arrays. Services are not bound here; onStart does that.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title using a string resource instead of the default text
        setToolbarTitle(R.string.Audio537662_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; if inflation returns null, the stub
        // is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it, instead of taking
            // a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the action bar button click handlers.
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility; the other buttons only need a listener, so they stay local.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use the recycler view and it's layout manager
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the index of this activity in the activity list
        if (activityIndex == -1) {
            // Each array entry is prefixed with the package name and compared with this class's
            // name, for example "com.dalrovik.harmonize." + "Audio537662". With no match, the
            // index stays -1.
            activityIndex = -1;
            // For example, the entry "Audio537662" becomes "com.dalrovik.harmonize.Audio537662"
            // and matches this class, and its array position becomes the index.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String appName = getPackageName() + ".";
            int length = activityClasses.length;
            for (int i = 0; i < length; i++) {
                String fullName = appName + activityClasses[i];
                if (className.equals(fullName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // If we're coming back from a configuration change then restore stuff we need to restore
        boolean gettingTrackInfo = false;
        // Restores what the info dialog and the refresh spinner need after recreation; a restored
        // statusText is written to the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so onCreateOptionsMenu rebuilds the same menu and
            // replays a spinner that was running.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we have any extras, get them
        Intent intent = this.getIntent();
        if (intent != null) {
            // Get the autoplay track index
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Get whether this activity was called from a notification
            intent.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay is cleared here, so after creation only an AutoPlayTrack index can
        // start playback automatically.
        autoPlayPending = false;

        // Load the playlist unless the playlist manager is already loading it
        if (!Audio537662_PlaylistManager.isLoading(this)) {
            // When the manager is already loading, no new load is sent; its broadcast delivers the
            // playlist to PlaylistManagerReceiver.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // There's an existing playlist
                needRefreshAction = true;

                // Maximum age of the saved playlist. If we just got back from getting track info, use 0.
                long maxAge = 86400000;
                // 86,400,000 ms is 24 hours. The limit drops to 0 when the activity is returning
                // from showing or fetching track info, and the manager receives it as
                // MAX_AGE_MILLISECS.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                // Load the saved playlist
                loadPlaylist(maxAge);
            }
            else {
                // No saved playlist. Build it from the resource arrays.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The name matches the one expandPlaylist uses, so both paths build playlists with
                // the same identity.
                playlistBuilder.name = "Audio537662/playlist_978813_850642_537662";
                playlistBuilder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
                Resources resources = getResources();
                // The four resource arrays are passed together to setTracks as per-track files,
                // titles, descriptions and types.
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio537662_track_files), resources.getStringArray(R.array.Audio537662_track_titles),
                                  resources.getStringArray(R.array.Audio537662_track_descriptions), resources.getStringArray(R.array.Audio537662_track_types));
                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // The modes come from the stored preferences, so the new playlist agrees with the
                // shuffle and repeat icons.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // Refresh the recycler view adapter
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            // An expand already in progress shows the spinner again; if the menu does not exist
            // yet, the request waits in progressRunning.
            if (Audio537662_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Make sure the volume up/down keys affect music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    // Create a dialog
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info in a custom view, and dialog 3 is the indeterminate
        // progress shown while the info loads. Managed dialogs are created once per id until
        // removed, so content that changes per show is set in onPrepareDialog.
        switch (id) {
            case 2:
                // Inflate the dialog with custom view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Return the track info dialog
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so the saved state no longer
                            // marks the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        // Handle the cancel event
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress interrupts the running task and removes the
                        // dialog, so the next show creates and prepares it afresh. With no task
                        // pending, nothing is removed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu from the XML file
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items come from the XML and are then kept, restyled or removed
        // according to the flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share item in the app bar
        if (shareMenuEnabled) {
            // The share item is forced into the app bar with its own icon, whatever the XML sets.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Remove the refresh item if it isn't needed or get a reference to it if it is needed so we can start it animating.
        if (needRefreshAction) {
            // refreshMenuItem is remembered so the spinner methods can expand or collapse its
            // action view; a spinner that was requested earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Delayed ad loading
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the advertisement
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    // Destroy the activity
    @Override
    protected void onDestroy() {
        // If we have a pending AsyncTask, cancel it.
        if (pendingTask != null) {
            // The info task is cancelled with interruption and the references are dropped before
            // the superclass tears the activity down.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    // Select menu option
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // changed marks the item as handled here. Shuffle items and unknown items fall through to
        // the superclass, and repeat items also fall through when there is no playlist.
        boolean changed = true;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                changed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                changed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    changed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    changed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    changed = false;
                }
                break;

            // Share
            case R.id.share:
                // Prefers the service's now-playing text, with the item's URL added when the item
                // allows it. Next comes a description of the playlist's current item. Last is a
                // default naming this screen.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Empty text and the no-track placeholder are skipped, so "listening to" is
                    // never paired with the placeholder.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShowUrl()) {
                        // Include the link in the message
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // Provide a default message
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.goto_current_track:
                // Show a toast indicating there's no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save the playback state and then expand the playlist (the operation will complete asynchronously)
                savePlaybackState();
                // The list position and state are written before the expand starts, because the
                // expanded playlist later replaces the current one.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stop player
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                changed = false;
                break;
        }

        if (!changed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    // Called if the activity loses focus
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        retainingInstance = false;
    }

    // Prepare a dialog (called every time the dialog is shown)
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every show of a managed dialog, so dialog 2 is refilled from the trackInfo
        // fields and dialog 3 starts a fresh fetch each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider line and text are shown together when the field
                // has text and hidden together when it does not, so empty fields leave no gap. The
                // title instead falls back to a placeholder string.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show the track info or hide it if it is empty
                    TextView textView = null;
                    View view = null;
                    String text = null;

                    // Set the title
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    // Set the artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast info
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll the Scroll View to where it should be
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout pass;
                                // scrolling before the content is measured would have no effect.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream is fetched with LiveInfoTask only when its URL differs from
                // lastBadHtml; otherwise the dialog shows the track with empty stream info. Other
                // tracks have their tags read by AssetInfoTask for bundled assets or by
                // TrackInfoTask for URIs.
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if (track.streamInfo.isLiveStream()) {
                        if (hasChangedHtml(pendingTrack.uri)) {
                            pendingTrack = track;

                            // Success hands off to showTrackInfo, which posts the dialog work; the
                            // error path also posts, so removing the dialog and showing the toast
                            // run on the UI thread.
                            LiveInfoTaskListener listener = new LiveInfoTaskListener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    pendingTask = null;
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void onTrackInfoError() {
                                    pendingTask = null;
                                    pendingTrack = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio537662.this, getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            // Get the stream info
                            LiveInfoTask liveInfoTask = new LiveInfoTask(listener);
                            pendingTask = liveInfoTask;
                            liveInfoTask.execute(new String[] { track.uri });
                        }
                        else {
                            // Show the track info without stream details
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = track;

                        // On success, every field is reset before being filled, so values from an
                        // earlier track never show in this dialog. The track's own description is
                        // kept unless the task returns one.
                        InfoLoadTaskListener listener = new InfoLoadTaskListener() {
                            // Handle getting of the track info
                            @Override public void onTrackInfo(String title, String album, String artist, String date, String trackNumber,
                                                              String description, String streamTitle, boolean parseError) {
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                if (parseError) {
                                    showToast(getString(R.string.error_could_not_get_track_info));
                                }
                                else {
                                    // A parse error removes the progress dialog and shows a short
                                    // toast, and the fields keep their previous values.
                                    trackInfoTitle = "";
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    // The retriever reads no description tag: the track's own is shown.
                                    trackInfoDescription = track.description;

                                    if (title != null) {
                                        trackInfoTitle = title;
                                    }
                                    if (album != null) {
                                        trackInfoAlbum = album;
                                    }
                                    if (artist != null) {
                                        trackInfoArtist = artist;
                                    }
                                    // The date and the track number share the year line: a date of
                                    // 1999 with track 7 gives "1999; 7", and a track number alone
                                    // gives "7".
                                    if (date != null && date.length() > 0) {
                                        trackInfoYear = date;
                                    }
                                    if (trackNumber != null && trackNumber.length() > 0) {
                                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                            trackInfoYear += "; ";
                                        }
                                        trackInfoYear += trackNumber;
                                    }
                                    if (streamTitle != null) {
                                        trackInfoShoutcast = streamTitle;
                                    }
                                    if (description != null) {
                                        trackInfoDescription = description;
                                    }
                                    // The scroll offset is reset so a new track's info opens at
                                    // the top.
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }

                            // Handle getting of the stream info
                            @Override public void onStreamInfo(StreamInfo streamInfo) {
                            }
                        };

                        // Create the task that reads the track info
                        InfoLoadTask task = null;
                        // The task type follows the storage: bundled assets are opened as file
                        // descriptors, and everything else is read by URI.
                        if (track.isAsset()) {
                            task = new AssetInfoTask(listener);
                        }
                        else {
                            task = new TrackInfoTask(listener);
                        }
                        pendingTask = task;

                        // Start the task
                        if (track.isAsset()) {
                            try {
                                String uri = track.uri;

                                // Prefix the asset folder of the playlist
                                String path = playlist.folder;
                                // Asset paths are relative to the playlist's folder when it has
                                // one: folder "music" with the URI "a.mp3" opens "music/a.mp3".
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }

                                // openFd throws IOException for a missing asset, and also for an
                                // asset that is stored compressed; both cases take the error path
                                // below.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                                AssetInfoTask assetInfoTask = (AssetInfoTask)task;
                                assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened the task never starts, so this
                                // path clears the pending state itself and removes the progress
                                // dialog from a posted runnable.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio537662.this, getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            TrackInfoTask trackInfoTask = (TrackInfoTask)task;
                            trackInfoTask.execute(new String[] { track.uri });
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio537662.this, getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    // Prepare the options menu. Checks the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The submenu entry for the stored mode is checked; other entries are left for the group's
        // single-choice behavior defined in the menu resource.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = 0;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SHUFFLE:
                        selectedId = R.id.shuffle_mode_on;
                        break;
                    default: // Be safe
                    case SEQUENTIAL:
                        selectedId = R.id.shuffle_mode_off;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default: // Be safe
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission passed as the
        // request code, so the code alone selects ringtone, notification or alarm, and the track
        // comes from pendingTrackIndex. Denial or an empty result only clears the pending values.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending request code and track index
        pendingRequestCode = -1;
        // Runs for every request code, so a result for the superclass also clears any pending
        // sound request.
        pendingTrackIndex = -1;
    }

    // Called if the activity is re-entered after being stopped
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed from the manager's
        // recorded status: EXPANDED expands again from resources, SAVED reloads the saved file
        // with a 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            // Refresh the ads
            AdManager.refresh();

            // Expand or load the saved playlist depending on its status
            PlaylistStatus status = Audio537662_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;  // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    // Restore the activity instance state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Called if the activity is resumed
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Called to save retained instance information
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save the track info and the status text
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here must match the reads in onCreate. The scroll offset is captured from
        // the dialog only while it is showing; otherwise the key is absent and onCreate restores
        // 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Bind to the audio service and register the broadcast receivers
    @Override
    protected void onStart() {
        // Binding and registration are guarded by the bound flags and by null receiver fields, so
        // onStart does not bind or register twice between stops.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalrovik.harmonize.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalrovik.harmonize.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the service when needed; the bind completes asynchronously
            // in cacheConnection.onServiceConnected.
            this.bindService(new Intent("com.dalrovik.harmonize.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver filters by playlist itself, so broadcasts about another screen's playback
        // arrive here and are dropped there.
        if (audioServiceReceiver == null) {
            // Create an intent filter for the state broadcast
            IntentFilter filter = new IntentFilter("com.dalrovik.harmonize.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrovik.harmonize.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrovik.harmonize.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrovik.harmonize.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrovik.harmonize.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Activate the broadcast receiver and listen for player state broadcasts
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Status, load, download and delete broadcasts all redraw the rows; LOADED also starts a
        // sync.
        if (cacheReceiver == null) {
            // The rows follow the cache states
            IntentFilter filter = new IntentFilter("com.dalrovik.harmonize.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalrovik.harmonize.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalrovik.harmonize.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalrovik.harmonize.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Create an intent filter for the ringtone broadcasts
            IntentFilter filter = new IntentFilter("com.dalrovik.harmonize.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrovik.harmonize.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Activate the broadcast receiver
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // All five playlist manager outcomes are listened for, including SAVED, which needs no UI
        // work.
        if (playlistReceiver == null) {
            // Create an intent filter for the playlist manager broadcasts
            IntentFilter filter = new IntentFilter("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Activate the broadcast receiver and listen for broadcasts
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // UI
        updatePlaybackUi();

    }

    // Called when the activity is no longer visible (stopped)
    @Override
    protected void onStop()
    {
        // Saves the playlist unless a save is already running, cancels the cache sync, unbinds
        // both services and unregisters every receiver.
        super.onStop();

        // Save the playlist if we can.
        if (playlistExpandable && !Audio537662_PlaylistManager.isSaving(this)) {
            // Only an expandable playlist is saved; a playlist built directly from resources is
            // not saved here.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Disconnect from the service
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            // Deactivate the broadcast receiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Deactivate the ringtone broadcast receiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Deactivate the playlist broadcast receiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped, so they are looked up again after a
        // restart.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();

    }

    /**
     * onToolbarSwatchReady
     *
     * Called when the toolbar palette colors become available. Used to set the player controls colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryDarkColor)
    {
        // Set the background of the music controls
        if (toolbarColor != -1) {
            // -1 means no toolbar color was found, and the controls keep their background; the
            // theme colors are applied either way, using the dark color.
            Audio537662.this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(Audio537662.this.toolbarColor);
            }
        }

        // Always apply the theme colors
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    // Playlist item clicked
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Build the context menu of a playlist item
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item carries its action in the group id and the row position in the item id, and
        // onContextItemSelected decodes both. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Play for every track; pause and stop only for the service's current track here.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // isCurrent is checked against this playlist's own index, and only after confirming
            // that the service holds a matching playlist.
            if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart for the service's current track, or a track with a saved position
            if (audioService != null && ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    || (audioCacheService != null && audioCacheService.getItem(playlist.getUrl(position)).savedPosition > 0))) {
                // The saved-position test reads the cache record through getItem for the row's
                // URL.
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Downloads for cacheable tracks that are not live; stop while queued or downloading
            boolean cached = audioItem != null && audioCacheService != null && audioCacheService.isCached(audioItem.uri);
            // Stop download is offered while the item is queued or downloading; both download
            // items are offered only when the item is not cached and no download is in progress.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLiveStream()) {
                CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
                }
                else if (!cached) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Delete for a cached track
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            // Ringtone is offered only on devices with a phone; hasTelephony also counts a missing
            // TelephonyManager as a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ************************************************
    // PRIVATE METHODS
    // ************************************************

    // Audio cache service broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so the adapter can be redrawn
         * directly here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on disk; any change redraws the rows
            if ("com.dalrovik.harmonize.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Starts the cache sync unless one is running
    private void startCacheSync() {
        // A task that is pending or running is left alone, and only a missing or FINISHED task is
        // replaced, so at most one sync started here runs at a time.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Receive local broadcasts from service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only proceed if the service is playing this playlist
            String action = intent.getAction();
            // Every action is ignored unless the service's playlist matches this one, so another
            // screen's playback leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Received when the state changes
            if ("com.dalrovik.harmonize.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dalrovik.harmonize.extra.STATE"));
                switch (state) {
                    // A new track is starting, so its title is shown, the pause state is shown and
                    // the position resets before the first progress update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Player is playing or buffering
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        // Player is paused
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // Player is stopped
                        if (seekBar == null) {
                            // The seek bar is looked up again if onStop dropped it.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared, while the no-track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so the current row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.dalrovik.harmonize.broadcast.POSITION_CHANGED".equals(action)) {
                // The current position has changed
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int value = intent.getIntExtra("com.dalrovik.harmonize.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormat.format(value));
                }
            }
            else if ("com.dalrovik.harmonize.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The "Now Playing" text has changed
                String nowPlayingText = intent.getStringExtra("com.dalrovik.harmonize.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the player is stopped and a real
                // title is shown, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The player is stopped and a title is shown
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalrovik.harmonize.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track has changed
            }
            else if ("com.dalrovik.harmonize.broadcast.ERROR".equals(action)) {
                // Display an error on the status text
                String errorMessage = intent.getStringExtra("com.dalrovik.harmonize.extra.ERROR_MESSAGE");
                // The error message replaces the title and is also kept in statusText, so it is
                // saved with the instance state.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache states of the playlist items with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it on the worker thread.
         */
        Audio537662 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked, and false is returned, so
            // no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Determine if media is mounted
                String state = Environment.getExternalStorageState();
                // Read-only media counts as storage, because the sync only checks whether files
                // exist.
                boolean hasStorage = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                // Auto-cache setting determines what gets auto-downloaded from queued status
                boolean autoCache = CacheSettings.isAutoCache();

                // Get the currently playing track
                AudioItem activeAudioItem = null;
                if (activity.audioService != null) {
                    // With the service, the active item is the service's current item when it
                    // plays this playlist, and a placeholder from AudioItem.none() otherwise.
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isActivePlaylist) {
                        // This is the current playlist so we can track the active item. Otherwise there is no active status.
                        activeAudioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        activeAudioItem = AudioItem.none();
                    }

                    // Update the cache status
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop can end a long sync
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;

                            // Determine if this playlist track is the same as the active track
                            boolean isActiveItem = false;
                            // URIs are normalized and compared without regard to case, so the same
                            // track written differently still matches the active item.
                            if (activeAudioItem != null && playlistItem.uri != null && activeAudioItem.uri != null) {
                                String normalizedPlaylist = AudioItem.normalize(playlistItem.uri);
                                String normalizedActive = AudioItem.normalize(activeAudioItem.uri);
                                isActiveItem = normalizedPlaylist.equalsIgnoreCase(normalizedActive);
                            }

                            // Match up cache records with files or reset/restart downloads.
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                // The file has an entry in the cache.
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A record marked as cached whose file is gone, or whose storage
                                // is unmounted, is set to uncached.
                                if (item.cached) {
                                    if (!hasStorage || !fileExists(activity, item.fileName)) {
                                        // The item is marked as cached but the file doesn't exist.
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The item is downloaded. Check that the file still exists.
                                    if (hasStorage && fileExists(activity, item.fileName)) {
                                        // A DOWNLOADED record is confirmed as cached when its file
                                        // exists and is reset to NONE otherwise; either outcome
                                        // counts as a change.
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    }
                                    else {
                                        // The file doesn't exist so its cache record is invalid.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads if auto-caching is on
                                CacheItem.CacheState cacheState = item.state;
                                // QUEUED downloads start only when auto-cache is on and the track
                                // is cacheable and not a live stream.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.streamInfo.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Stop this cache item from showing as playing or streaming, but not if we're actually playing
                                    if (!isActiveItem || !isActivePlaylist) {
                                        // A record left as PLAYING or STREAMING is set to STOPPED
                                        // unless it belongs to the active item of this playlist.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the active item, playing becomes STREAMING or PLAYING according
                            // to the service's streaming flag, and paused becomes PAUSED; other
                            // states leave the record unchanged. This runs whether or not the item
                            // had a cache entry.
                            if (isActivePlaylist && isActiveItem) {
                                // This is the active item so mark it with the player state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service so we can't update playing/streaming status. Update all other cache states though.
                    int count = activity.playlist.size();
                    // The same file checks run without the player, and play states are left as
                    // they are, because there is no service to compare them with.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;

                            // Match up cache records with files.
                            if (activity.audioCacheService.isDownloaded(fromUri)) {

                                // The file has an entry in the cache.
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.cached) {
                                    if (!hasStorage || !fileExists(activity, item.fileName)) {
                                        // The item is marked as cached but the file doesn't exist.
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The item is downloaded. Check that the file still exists.
                                    if (hasStorage && fileExists(activity, item.fileName)) {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    }
                                    else {
                                        // The file doesn't exist so its cache record is invalid.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Runs on the UI thread. The rows are redrawn only when a record changed and the task
            // was not cancelled.
            boolean changed = (Boolean) o;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Returns true if the named cache file exists.
     *
     * @param name The file name to check.
     * @return True if the file exists.
     */
    private static boolean fileExists(Audio537662 activity, String name) {
        // The name is resolved through the cache service's file path. A null or empty name, or no
        // cache service, counts as missing, which makes the sync reset the record.
        if (activity.audioCacheService != null && name != null && name.length() > 0) {
            File file = new File(activity.audioCacheService.getFilePath(name));
            return file.exists();
        }
        return false;
    }

    // Playlist manager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Receive local broadcasts from services
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both swap in the manager's current playlist. The service is
            // given it only if it had no playlist or was playing the old one, and that test uses
            // the playlist held before the swap.
            if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded
                boolean playlistIsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio537662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Begin using the loaded playlist
                    playlist = newPlaylist;
                    // The stored preference modes are forced onto the loaded playlist, so the
                    // user's current choice replaces what the file held.
                    playlist.repeatMode = repeatMode; playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track in the loaded playlist
                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the list
                    refreshAdapter();

                    // Update the shuffle and repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after the load writes the playlist back with the current modes.
                    savePlaylist();

                    if (playlistIsMatch) {
                        // Copy the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist instead
                Audio537662.this.expandPlaylist();
            }
            else if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Similar to the PLAYLIST_LOADED block
                boolean playlistIsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Unlike LOADED, no save is sent here, because the expand request asked the
                // manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio537662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Begin using the expanded playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode; playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track in the expanded playlist
                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the list
                    refreshAdapter();

                    // Update the shuffle and repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsMatch) {
                        // Copy the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only an expand error needs UI work, which is
                // hiding the spinner that expandPlaylist showed.
                String statusString = intent.getStringExtra("com.dalrovik.harmonize.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // SetRingtoneService broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Receive local broadcasts from services
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalrovik.harmonize.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrovik.harmonize.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Returns the analytics event name
    private static String getEventName()
    {
        // Lower-cases the type and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Apply the control colors
    private void applyThemeColors(int primaryDarkColor)
    {
        // Without a given color, use the text color of the toolbar theme
        if (primaryDarkColor == -1) {
            // With -1, the active color is the text color of the toolbar theme; if that theme
            // cannot be resolved, activeColor keeps its previous value.
            int themeId = ThemeAttributes.getThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryDarkColor = ThemeAttributes.getTextColor(ThemeAttributes.resolveTheme(this, themeId));
                activeColor = primaryDarkColor;
            }
        }
        else {
            activeColor = primaryDarkColor;
        }

        // The inactive color starts equal to the active one and becomes the theme's contrast color
        // when a toolbar theme exists.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme
        int themeId = ThemeAttributes.getThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getContrastColor(ThemeAttributes.resolveTheme(this, themeId), activeColor);
        }

        // Apply the colors to the controls
        ImageView image = findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time texts take the active color;
        // shuffle and repeat start inactive until their update methods recolor them.
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Describe a track for sharing
    private String describeTrack(AudioItem ai)
    {
        // Builds "Title (Artist, Album, Year)" from the parts present: the title Song with no
        // artist, album A and year 2001 gives "Song (A, 2001)". The URL is added when the item
        // shows it. Without a title, the URI is used. The result is wrapped in the listening_to
        // string.
        String text = "";
        String title = null;
        String album = null;
        String artist = null;
        String year = null;

        if (ai != null) {
            title = ai.title;
            if (title != null && title.length() > 0) {
                artist = ai.artist;
                album = ai.album;
                year = ai.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the parts are joined by commas in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (ai.isShowUrl()) {
                    // Include the link in the message
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                text = title;
            }
            else {
                // An untitled item falls back to its URI; when both are empty, the text stays
                // empty inside the wrapper.
                title = ai.uri;
                if (title != null && title.length() > 0) {
                    text = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Fill in the track info fields of a stream
    private void setTrackInfo(AudioItem track, ShoutcastInfo info)
    {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
        // empty here.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a current song, the title becomes the track title, a blank line and then the
            // song; otherwise the title alone is used.
            trackInfoTitle = info.getCurrentSong().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getCurrentSong() : track.title;
            // Status, current and unique listeners, peak, maximum and bitrate each take one line;
            // a status of 0 reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year here, so those fields are cleared, and the
        // description comes from the track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    // Show the track info dialog for a stream
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        // The pending fields are cleared at once, so a save before the posted run does not record
        // a fetch in progress.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Posted to handler, so the dialog work runs on the UI thread when this is called from
            // a task listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(track.uri);
                }
            });
        }
    }

    // Give the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Tries to keep the service's current track selected in newPlaylist before handing
        // newPlaylist to the service. If the service's playlist differs from this activity's and
        // does not match newPlaylist, the method returns early and leaves the service alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logPlaylists();
                Playlist current = playlist;
                boolean same = true;
                // The activity's playlist is compared with the service's field by field; when they
                // are the same object or equal in every listed field, the index search is skipped.
                if (current != servicePlaylist) {
                    // instanceof is false for a null playlist, which therefore counts as
                    // different.
                    if (current instanceof Playlist) {
                        if (!EqualityUtil.areEqual(servicePlaylist.name, current.name) || !EqualityUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualityUtil.areEqual(servicePlaylist.source, current.source) || !EqualityUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtil.areEqual(servicePlaylist.type, current.type)
                                || !EqualityUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtil.areEqual(servicePlaylist.position, current.position)
                                || !EqualityUtil.areEqual(servicePlaylist.items, current.items) || !EqualityUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the
                    // service's current item; otherwise the item is searched for in newPlaylist.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // When no item is equal by equals, the URI is matched without
                                // regard to case, and the first matching row wins.
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied into the new playlist, so rows and saved state
                // reflect the running player.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    // Set a system sound, asking for storage permission first if needed
    private void setSoundWithPermission(int type, final int trackIndex)
    {
        // Set the pending request code and track index
        pendingRequestCode = type;
        // Second stage, after WRITE_SETTINGS: checks storage write permission. When it is held,
        // the sound is set now. When a rationale is due, a dialog asks first. Otherwise the
        // permission is requested directly. The type doubles as the request code, so
        // onRequestPermissionsResult knows which sound to set.
        pendingTrackIndex = trackIndex;

        // Check the storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. If we need to show the rationale, do so.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the rationale for requesting permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves OK and Cancel; any button other than OK clears
                        // the pending values, so no later callback retries the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio537662.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    // Handle the cancel event
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            }
            else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                // The values 1, 2 and 3 map to the three RingtoneManager types; any other type
                // sets nothing but still clears the pending values.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending request code and track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask the user to allow writing system settings
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // Set the pending request code and track index
        pendingRequestCode = type;
        // Records the request so onActivityResult can resume it once the user returns from the
        // settings screen opened with request code 50.
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the Write Settings screen for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's entry in the write-settings screen
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.dalrovik.harmonize"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            // Handle the cancel event
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    // Sends a LOAD intent to the PlaylistManager
    private void loadPlaylist(long maxAge)
    {
        // Create the playlist manager intent
        Intent intent = new Intent("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.LOAD", null, Audio537662.this, Audio537662_PlaylistManager.class);
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver handles either one.
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", "Audio537662_playlist.json");
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Send the intent to the playlist manager
        this.startService(intent);
    }

    // Show a permission dialog
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The OK listener is also set for the negative button and tells the two apart by its which
        // argument; dismissing the dialog goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
        // Cancel button
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    // Update the displayed playback controls based on the playback state
    private void updatePlayPauseButtons(boolean playing)
    {
        // The play button should be visible if we're not playing
        boolean showPlay = playing && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible: pause when playing and the service plays this
        // playlist, play otherwise. While another screen's playlist is playing, this screen shows
        // play.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the url is set and differs from the last bad one.
    private boolean hasChangedHtml(String url)
    {
        // A null URL counts as unchanged, so no live fetch starts for it.
        boolean changed = false;
        if (url != null) {
            if(!url.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    // Show a toast
    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Returns whether this app may write system settings.
    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for this setting, so it is treated as held.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    // Sets the specified system sound.
    private void setSystemSound(int trackIndex, int type)
    {
        // Checks in order: external storage is mounted, there is a playlist, the index is valid,
        // the track is not a live stream, and for ringtones the device has a phone. Each failure
        // shows a toast. On success SetRingtoneService receives the item, the playlist folder and
        // the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    if (ai.streamInfo.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone needs a phone.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start the ringtone service
                            Intent intent = new Intent(Audio537662.this, SetRingtoneService.class);
                            intent.putExtra("com.dalrovik.harmonize.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.dalrovik.harmonize.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalrovik.harmonize.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String total) {
        // The view is looked up lazily and cached, and the call is skipped when the layout has no
        // such view.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    // Play the selected track
    private void playTrack(int position) {
        // Make the clicked position the current one
        if (playlist != null) {
            // The current index is set even without the service, so the play button later starts
            // from this row.
            playlist.setCurrentIndex(position);
        }

        // If the audio service is available, start playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter's playlist, which refreshAdapter keeps in step
        // with playlist; with no adapter, or no item at the position, nothing is sent.
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // The service is given this playlist with force-restart cleared before the play
            // request carrying the index.
            audioService.setForceRestart(false);

            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalrovik.harmonize.extra.TRACK_INDEX", position);
            startService(intent);

            // In any case mark the title pending update
            titleView = null;

            // Bind if possible
            if (!serviceBound) {
                // Request a service bind for future actions.
                bindRequested = true;
                // When not yet bound, the same play intent is reused for binding, and
                // onServiceConnected then refreshes the controls; when bound, they are refreshed
                // at once.
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Set the current progress text
    private void setCurrentTime(String current)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    // Return the sound type name
    private String getSoundTypeName(int type) {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        int nameRes = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    // Set the current track title
    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, and it is saved with the instance
        // state.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Expand the current playlist from the resource arrays
    private void expandPlaylist()
    {
        // Create the playlist manager intent and set its parameters
        Intent intent = new Intent("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio537662_PlaylistManager.class);
        // Gives the manager a target playlist with this screen's name, type and modes and no
        // tracks set, plus the ids of the four resource arrays to fill it from, and asks it to
        // save to the JSON file afterwards.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio537662/playlist_978813_850642_537662";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The target playlist travels through the manager's static current-playlist slot, not
        // through the intent.
        Audio537662_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537662_track_files);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537662_track_titles);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537662_track_descriptions);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537662_track_types);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", "Audio537662_playlist.json");
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
        showRefreshSpinner();
    }

    // Refresh the adapter to reflect changes in the playlist reference.
    private void refreshAdapter()
    {
        // Nothing to do if the RecyclerView doesn't exist
        if (recyclerView == null) {
            return;
        }

        // Create the adapter or give it the current playlist
        if (recyclerView.getAdapter() == null) {
            // Connect the playlist adapter for the list
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            // An existing adapter keeps its view state and is only given the new playlist
            // reference.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePlaybackState, or to 0 when none was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listSelectedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listSelectedIndex);
            }
        }

        // If we're supposed to autoplay then do so.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay the requested track
                boolean playlistIsMatch = playlist.matches(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist, so audio that is already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsMatch)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when playback was skipped, so it never
                // fires later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // Autoplay from the first track
                boolean playlistIsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsMatch)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Returns the Shared Preferences for the audio activities
    private SharedPreferences getPrefs() {
        // A named preferences file rather than getPreferences, so the shuffle and repeat values
        // are not tied to this activity class.
        return this.getSharedPreferences("com.dalrovik.harmonize.AudioActivity", Context.MODE_PRIVATE);
    }

    // Save the list position and playback state
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example in an empty list.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name and the current index as an int, next
                        // to the list position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Returns whether the audio service is playing this playlist
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null) {
            if (playlist != null) {
                // True only when both the service and the playlist exist and the service's
                // playlist matches this one.
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.matches(servicePlaylist);
            }
        }

        return false;
    }

    // Returns whether the device has a phone
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts
        // as none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Show the refresh spinner
     */
    private void showRefreshSpinner()
    {
        // With the menu item known, its action view is expanded at once and the request is
        // cleared; otherwise onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            // Indicate that we should show the spinner when we have the refresh action item set
            progressRunning = true;
        }
    }

    // Hide the refresh spinner
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any request still waiting for the menu, so the spinner does not start after
        // the work has already ended.
        progressRunning = false;
    }

    // Set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            // Shuffling builds a new order in the local playlist.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // Reuse this playlist's shuffle order if it fits the service's playlist. Otherwise, reshuffle.
                    Playlist activePlaylist = playlist;
                    boolean shouldShuffle = true;
                    if (activePlaylist != null) {
                        if (activePlaylist.shuffleOrder != null) {
                            // The service reuses the local shuffle order when the sizes agree or
                            // when its playlist has no items, so both show the same order; a
                            // 10-entry order fits a 10-track service playlist, while a 12-track
                            // one is shuffled afresh.
                            if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || activePlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                                servicePlaylist.shuffleOrder = new ArrayList<>(activePlaylist.shuffleOrder);
                                shouldShuffle = false;
                            }
                        }
                    }
                    if (shouldShuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        // The icon and the stored PLAYLIST_MODE are updated even when there is neither a playlist
        // nor a service.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    // Update the shuffle icon graphic
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ibShuffle = findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            // SHUFFLE only recolors the icon; SEQUENTIAL and the default also reset the image.
            switch (mode) {
                case SHUFFLE:
                    ibShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    Resources res = getResources();
                    ibShuffle.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));        // Default icon
                    ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set/update the repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            // The service is told through setRepeatMode; the local playlist's field is set
            // directly.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    // Update the repeat mode icon graphic
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ibRepeat = findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            // ONE_TRACK uses the repeat-one image; ALL_TRACKS and OFF share the plain image and
            // differ only by color.
            switch (mode) {
                case ONE_TRACK:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(ThemeAttributes.getAttributeColor(this, R.attr.colorPrimary));
                    ibRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Get the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            // Stored by enum name under PLAYLIST_MODE with SEQUENTIAL as the default; a stored
            // name that is not a ShuffleMode makes valueOf throw.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());       // NOTE: Default value is SEQUENTIAL
            shuffle = Playlist.ShuffleMode.valueOf(value);
        }

        // Fall back to the playlist or the audio service
        if (shuffle == null) {
            if (playlist != null) {
                // Use the mode of the active playlist
                shuffle = playlist.shuffleMode;
            }
            else {
                // Use the mode of the audio service if we have a service instance
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                }
                else {
                    // We don't have a playlist or a player so just assume no shuffle
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    // Get the repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            // Stored by enum name under REPEAT_MODE with OFF as the default; an unknown stored
            // name makes valueOf throw.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(value);
        }

        // Fall back to the playlist or the audio service
        if (repeat == null) {
            if (playlist != null) {
                // Use the mode of the active playlist
                repeat = playlist.repeatMode;
            }
            else {
                // Use the mode of the audio service if we have a service instance
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                }
                else {
                    // We don't have a playlist or a player so just assume no repeat
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    // Update the playback controls from the audio service
    private void updatePlaybackUi() {
        // Looks the seek bar up again on every call. When the service plays this playlist, it
        // enables seeking, shows the duration, title and time, and starts the one-second progress
        // loop if playing. Otherwise it resets to the idle no-track state and redraws the list.
        // Without a seek bar view, nothing happens.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the "Now Playing" text
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show the current time
                    int currentTime = audioService.getCurrentPosition();
                    String currentText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentText = TimeFormat.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    // Show the total time
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

                    // Start the progress if the audio service is currently playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist plays; updates made
                        // by code are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The idle path disables seeking and clears the title, so nothing can seek within
            // another playlist's track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // The manager writes the playlist to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.SAVE", null, this, Audio537662_PlaylistManager.class);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", "Audio537662_playlist.json");
        // The playlist is placed in the manager's static slot just before the SAVE request,
        // because the intent carries only the file name.
        Audio537662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Start blinking the current time
    private void startBlinking() {
        if (blinkTicker != null) {
            // The running flag keeps a second call from posting the blink runnable again.
            if (!blinkTicker.running) {
                blinkTicker.handler.postDelayed(blinkTicker.runnable, blinkTicker.interval);
                blinkTicker.running = true;
            }
        }
    }

    // Stop blinking and make the current time visible
    private void stopBlinking() {
        if (blinkTicker != null && currentTimeView != null) {
            // The time view is made visible, so stopping during an invisible phase does not leave
            // it hidden.
            blinkTicker.handler.removeCallbacks(blinkTicker.runnable);
            blinkTicker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
