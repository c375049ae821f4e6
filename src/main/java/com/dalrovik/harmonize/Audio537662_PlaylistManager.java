/*
 * IntentService that loads, expands and saves playlists on its worker thread, one LOAD, EXPAND or
 * SAVE intent at a time, and reports each result as a local broadcast. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag work that is already running. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static helpers can
 * read progress from any context. The static currentPlaylist is shared between steps: LOAD and
 * EXPAND set it, EXPAND uses it as its source and SAVE writes it out, so EXPAND and SAVE need a
 * prior LOAD or setCurrentPlaylist.
 */
package com.dalrovik.harmonize;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio537662_PlaylistManager extends IntentService {

    /**
     * Storage behind the current load or save. It is volatile because CANCEL and onDestroy set its
     * state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.Storage playlistLoader;
    /**
     * Builder behind the current EXPAND. It is never cleared, so it stays set after that expand
     * ends and is seen by later intents in this instance.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set by CANCEL and never reset here, so every later LOAD or EXPAND handled by this instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Null until onCreate runs, so nothing can broadcast before then.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio537662_PlaylistManager() {
        // The name passed to super names the IntentService worker thread; status stays UNKNOWN
        // until the first setStatus call.
        super("Audio537662_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
     * extra instead gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String resourceFileName) {
        Intent intent = new Intent("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.LOAD", null, context, Audio537662_PlaylistManager.class);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", resourceFileName);
        intent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null in four cases: the read was cancelled or ended in FAILED with no exception
     * (status stays LOADING), the data is too old (STALE), the file is missing (NOT_FOUND), or
     * another IOException occurred (ERROR_LOADING). For example, with now = 1,000,000, timestamp =
     * 900,000 and a max age of 60,000, the age is 100,000, which is over the limit, so the result
     * is STALE.
     */
    private Playlist loadPlaylist(String resourceFileName, long maxAgeMilliseconds) {
        long now;
        long age;
        this.playlistLoader = new Playlist.Storage();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                now = System.currentTimeMillis();
                this.playlistLoader.read(this, resourceFileName);
                if (this.playlistLoader.isCancelled() == false && this.playlistLoader.state != Playlist.Storage.State.FAILED) {
                    age = now - this.playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = new Playlist(this.playlistLoader, this, (byte) 0);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.playlistLoaded(playlist);
                }
            } catch (FileNotFoundException notFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values come from setStatus as enum
     * names, which valueOf turns back into constants; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.dalrovik.harmonize.Audio537662.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action string in this class starts with this prefix, followed by "action." for
     * commands or "broadcast." for results.
     */
    public static String getActionPrefix() {
        return "com.dalrovik.harmonize.Audio537662.PlaylistManager.";
    }

    /**
     * Lets a caller supply the source for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio537662_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * On success the status goes SAVING, then SAVED, followed by a PLAYLIST_SAVED broadcast. A
     * null playlist, or a null or empty name, reports ERROR_SAVING straight away, and a null name
     * adds no FILENAME extra to that error.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        DataOutputStream output;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.Storage(playlist);
            if (this.playlistLoader != null) {
                try {
                    output = null;
                    // The Storage state moves from RUNNING to DONE or FAILED, and CANCEL and
                    // onDestroy check this state.
                    this.playlistLoader.state = Playlist.Storage.State.RUNNING;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name.
                        output = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
                        this.playlistLoader.write(output);
                        this.playlistLoader.state = Playlist.Storage.State.DONE;
                    } catch (IOException exception) {
                        // The exception is rethrown so the outer catch reports ERROR_SAVING; the
                        // finally block still flushes and closes the stream first.
                        this.playlistLoader.state = Playlist.Storage.State.FAILED;
                        throw exception;
                    } finally {
                        if (output != null) {
                            // close runs even if flush throws, and an IOException from either one
                            // reaches the outer catch, which replaces any exception already thrown
                            // by write.
                            try {
                                output.flush();
                            } finally {
                                output.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close all succeed.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The status is persisted with commit, which writes synchronously on the calling thread, so a
     * readStatus call elsewhere sees the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.dalrovik.harmonize.Audio537662.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers run setStatus first to give the reason. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistResourceFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistResourceFileName != null) {
            broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", playlistResourceFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING also counts here, so while an expand runs both isLoading and isSaving return true.
     * SAVED does not count as saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result is sent through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.state == Playlist.Storage.State.IDLE ||
                    this.playlistLoader.state == Playlist.Storage.State.RUNNING)) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Builder.State.IDLE ||
                this.playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so an invalid request moves
                // from LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.dalrovik.harmonize.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Broadcast a cancelled error if either subcomponent reported cancelled.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            Audio537662_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set before the source is checked, so a missing source moves from
                // EXPANDING to ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Audio537662_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // All four resource ids must be supplied. Their default of 0 is never a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException, and
                    // that exception is not caught here.
                    int filesResourceId = intent.getIntExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.dalrovik.harmonize.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.dalrovik.harmonize.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.dalrovik.harmonize.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME");
                    // The flag is honoured only when the filename is not empty. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalrovik.harmonize.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist sourceAndSpecialTracksPlaylist;
                    if (this.cancelled) {
                        sourceAndSpecialTracksPlaylist = null;
                    } else {
                        if (sourcePlaylist == null) {
                            sourceAndSpecialTracksPlaylist = null;
                        } else {
                            Resources resources = this.getResources();
                            if (resources == null) {
                                sourceAndSpecialTracksPlaylist = null;
                            } else {
                                // The builder takes the source's id and name here; title, author,
                                // description and artwork are copied onto it below.
                                this.playlistExpander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
                                if (this.playlistExpander == null) {
                                    sourceAndSpecialTracksPlaylist = null;
                                } else {
                                    String[] trackFiles = resources.getStringArray(filesResourceId);
                                    String[] trackTitles = resources.getStringArray(titlesResourceId);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    this.playlistExpander.title = sourcePlaylist.title;
                                    this.playlistExpander.author = sourcePlaylist.author;
                                    this.playlistExpander.description = sourcePlaylist.description;
                                    this.playlistExpander.artwork = sourcePlaylist.artwork;
                                    sourceAndSpecialTracksPlaylist = this.playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expand cancelled during
                    // build reports CANCELLED_EXPANDING even if a playlist was built.
                    if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    } else if (sourceAndSpecialTracksPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.playlistExpanded(sourceAndSpecialTracksPlaylist);

                        if (sourceAndSpecialTracksPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalrovik.harmonize.Audio537662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later SAVE or EXPAND
                            // works on the expanded version.
                            Audio537662_PlaylistManager.currentPlaylist = sourceAndSpecialTracksPlaylist;
                            broadcastIntent.putExtra("com.dalrovik.harmonize.PlaylistManager.extra.PLAYLIST_ID", sourceAndSpecialTracksPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(sourceAndSpecialTracksPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.dalrovik.harmonize.Audio537662.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist sets
                // SAVING again, or ERROR_SAVING if the playlist or filename is missing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio537662_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dalrovik.harmonize.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dalrovik.harmonize.Audio537662.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
