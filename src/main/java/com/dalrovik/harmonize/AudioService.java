package com.dalrovik.harmonize;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with the platform's MediaPlayer. Clients bind to it to query
 * it and drive it with the START, PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back
 * with local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR). All of its work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String EXTRA = "com.dalrovik.harmonize.extra.";
    private static final String BROADCAST = "com.dalrovik.harmonize.broadcast.";

    /**
     * The running instance, so the static playlist hooks can reach it. Weak, so it never keeps a
     * destroyed service.
     */
    private static volatile WeakReference<AudioService> instance;

    /**
     * Echoed in the STATE_CHANGED broadcast. Set by clients directly or by a PLAYER_TYPE extra.
     */
    public int playerType;

    private LocalBroadcastManager broadcaster;
    private Handler handler;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;                  // The track loaded into the player
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;                       // The player has finished preparing currentItem
    private boolean streaming;                      // currentItem is read from the network
    private boolean forceRestart;                   // PLAY for the loaded track starts it over
    private String nowPlayingText = "";
    /**
     * A PLAY for a playlist the service does not hold waits here until playlistLoaded or
     * playlistExpanded hands over a playlist with this id.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    // Lets a running service pick up the playlist a waiting PLAY asked for
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    // Same as playlistLoaded, for a playlist built from its resources
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The playlist manager calls the hooks on its worker thread, so the work is posted to the main one.
    private static void handOver(final Playlist newPlaylist) {
        WeakReference<AudioService> reference = instance;
        final AudioService service = reference != null ? reference.get() : null;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isPendingPlaylist(newPlaylist)) {
                        service.setPlaylist(newPlaylist);
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return "com.dalrovik.harmonize.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dalrovik.harmonize.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dalrovik.harmonize.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.dalrovik.harmonize.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dalrovik.harmonize.audio.action.NEXT";
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The loaded track keeps playing; the playlist only decides what comes next. A PLAY waiting
    // for this playlist plays now.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
            if (isPendingPlaylist(playlist)) {
                pendingPlaylistId = null;
                play(pendingTrackIndex);
            }
        }
    }

    public void setForceRestart(boolean forceRestart) {
        this.forceRestart = forceRestart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // True once the player has prepared the track, while it plays or is paused
    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    // -1 when no track is loaded
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    // -1 when no track is loaded
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    // Playing or getting ready to play
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Playing from the network rather than from an asset or a file
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        if (instance != null && instance.get() == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
                String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    waitForPlaylist(intent, playlistId, index);
                }
                else {
                    // A later PLAY or STOP drops one still waiting for its playlist.
                    pendingPlaylistId = null;
                    play(index);
                }
            }
            else if (action.equals(getPauseAction())) {
                pause();
            }
            else if (action.equals(getStopAction())) {
                pendingPlaylistId = null;
                stop();
            }
            else if (action.equals(getPreviousAction())) {
                if (playlist != null) {
                    playlist.previous();
                    load(playlist.getCurrentItem());
                }
            }
            else if (action.equals(getNextAction())) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    load(playlist.getCurrentItem());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            prepared = true;
            // A track paused or stopped before resumes from its saved position.
            if (getSavedPosition() > 0) {
                mp.seekTo(getSavedPosition());
            }
            // A pause while preparing leaves the track loaded but not started.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    // At a track's end the playlist picks what follows by its repeat and shuffle modes.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // A finished track starts from the beginning next time, and stop() keeps no position.
            savePosition(0);
            prepared = false;
            if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                load(playlist.getCurrentItem());
            }
            else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Handled, so no completion follows.
        return true;
    }

    // Plays the track at index, or carries on with it when it is the one already loaded
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Without a valid index the playlist's current track plays, or the first one.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!forceRestart && player != null && state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        load(item);
    }

    // Loads the item into a new player and prepares it; onPrepared starts it
    private void load(AudioItem item) {
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        try {
            setDataSource(player, item);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    // Chooses where the track is read from: an asset under the playlist's folder through its file
    // descriptor, a local file by its path, and a URL or a live stream from the network.
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        }
        else {
            // A track in the download cache plays from its file.
            String cachedPath = getCachedPath(item);
            streaming = cachedPath == null && !AudioItem.TYPE_FILE.equals(item.type);
            mediaPlayer.setDataSource(cachedPath != null ? cachedPath : item.uri);
        }
    }

    // The file of a track in the download cache, or null
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getFilePath(item.uri)).exists()) {
            return cacheMap.getFilePath(item.uri);
        }
        return null;
    }

    // The current track's resume position, kept in the download cache's map; 0 when none
    private int getSavedPosition() {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        return cacheMap != null && currentItem != null ? cacheMap.getSavedPosition(currentItem.uri) : 0;
    }

    // Live streams keep no position.
    private void savePosition(int position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && currentItem != null && !currentItem.streamInfo.isLiveStream()) {
            cacheMap.setSavedPosition(currentItem.uri, position);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
                savePosition(player.getCurrentPosition());
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (prepared) {
            savePosition(player.getCurrentPosition());
        }
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Still bound clients keep the service alive.
        stopSelf();
    }

    // Stops on a track that can't be played and says so
    private void fail() {
        String title = nowPlayingText;
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    // Remembers the track and asks the playlist manager for its playlist through the sender's PendingIntent
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                Intent error = new Intent(BROADCAST + "ERROR");
                String title = intent.getStringExtra(EXTRA + "TITLE");
                error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, title != null ? title : ""));
                broadcast(error);
            }
        }
    }

    // The expand hands over its trackless source playlist, which leaves the PLAY waiting.
    private boolean isPendingPlaylist(Playlist newPlaylist) {
        return pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id) && newPlaylist.size() > 0;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
