package com.miletia.swordsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names carry their own prefix; extras use a separate shorter prefix, so
     * the two must not be assumed to share one.
     */
    static private final String ACTION_PREFIX = "com.miletia.swordsounds.Audioplayer_1586164545_677747021f" + ".PlaylistManager.";
    /**
     * The four actions onHandleIntent dispatches on; CANCEL does its real work earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.miletia.swordsounds.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.miletia.swordsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =  "com.miletia.swordsounds.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource ids name string arrays read in parallel, one entry per track.
     */
    public static final String EXTRA_FILES_RES_ID = "com.miletia.swordsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miletia.swordsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.swordsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =  "com.miletia.swordsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs a non-empty EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.swordsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name on the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = "com.miletia.swordsounds.PlaylistManager.extra.STATUS";

    static private final String BROADCAST_PREFIX = "com.miletia.swordsounds.Audioplayer_1586164545_677747021f" + ".PlaylistManager.broadcast.";
    /**
     * SAVED carries the file name, EXPANDED carries the playlist id, LOADED carries both, and
     * NOT_LOADED and ERROR also carry the status.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The shared preferences file in which the status is kept under PREFS_STATUS.
     */
    private static final String PREFS_NAME = "com.miletia.swordsounds.Audioplayer_1586164545_677747021f" + ".PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so the loaded playlist outlives this service instance, which stops itself whenever
     * its intent queue drains.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers never
     * find it unset.
     */
    private LocalBroadcastManager broadcastManager;

    // Set when cancel has been called
    private volatile boolean cancelled;

    /**
     * Replaced for every load and save. It is read from the main thread by onStartCommand and
     * onDestroy, which mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expansion and kept afterwards; the cancel paths and the post-load check
     * read it.
     */
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Returns an Intent that you can pass to a {@link Context#startService}
     * call.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No max age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough. In
     * every other case it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING in place after a cancel. Example: with maxAgeMillisecs 0, the age is never checked.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        PlaylistStatus statusCode;
        try {
            // The clock is read before the load, so time spent reading does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            // FileNotFoundException extends IOException, so the catch for it must come before the
            // general IOException catch.
            loader.load(this, filename);

            // A playlist is built only when the load completed and no cancel ended it; otherwise null
            // is returned with no status set here, so the LOADING status set by the caller remains.
            if (!loader.isFinished() && loader.state == Playlist.PlaylistLoader.State.LOADED) {
                long age = now - loader.timestamp;
                // A negative age means the stored timestamp is ahead of the clock and is
                // treated as stale. With the one-day default, a file stamped two days ago
                // gives age 172800000 > 86400000, so STALE.
                if (maxAgeMillisecs > 0 && (age < 0  || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, apart from other read errors, so
            // callers can tell the two apart.
            statusCode = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusCode = PlaylistStatus.ERROR_LOADING;
        }

        // Reached only from the two catch blocks, because the try block always returns.
        setStatus(statusCode);

        return playlist;
    }

    /**
     * Reads only the persisted value, so it reflects the most recent setStatus of any instance and
     * stays UNKNOWN until the first one.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (settings != null && settings.contains(PREFS_STATUS)) {
            // Stored as the enum constant's name, so renaming a constant makes valueOf throw
            // IllegalArgumentException for values already saved.
            result =  PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Supplies the playlist that EXPAND and SAVE work on when it was not loaded through
     * ACTION_LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input skips the save and goes straight to ERROR_SAVING with an error
        // broadcast.
        final boolean error = playlist == null || filename == null || "".equals(filename);

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel from onStartCommand reaches this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                // save stamps the current time into the file, which later loads measure age from.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is recorded before the broadcast, so a receiver that calls isSaving
                // already sees false.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves the extra out.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus statusCode) {
        status = statusCode;
        // Every status change is also persisted, so the static is*() checks can read it without a
        // reference to this service.
        saveStatusPref(PREFS_STATUS, statusCode);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        // Uses the same preferences file and key that getStatus reads.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the value is on disk
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Send a message with the current status indicating that an operation failed
     * @param filename the file of the playlist, if any
     * @param playlistId the playlist id of the playlist, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as set just before the call; callers must call setStatus first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like getStatus, these read the persisted status and need no running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving here, whether or not the expansion will save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that destroying the service does not mark a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.State.LOADING ||
                loader.state == Playlist.PlaylistLoader.State.SAVING)) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // cancel only moves RUNNING to STOPPING, so calling it when the expander is already
        // STOPPING changes nothing.
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.State.RUNNING ||
                expander.state == Playlist.PlaylistExpander.State.STOPPING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the extras are checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails before any file is opened, and reports ERROR_LOADING.
                final boolean error = filename == null || "".equals(filename);

                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancelled?
                    if (cancelled || (loader != null && loader.isFinished()) || (expander != null && expander.isFinished())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can call
                        // getCurrentPlaylist straight away.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else { // The playlist could not be loaded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded before currentPlaylist is checked, so an error still
                // passes through that status.
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // Each id defaults to 0, which is not a valid resource, so getStringArray
                    // throws Resources.NotFoundException unless the caller supplies all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one still reaches savePlaylist,
                    // which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final boolean error = currentPlaylist == null;
                    // Read once, so the decision below uses a single value even if a cancel
                    // arrives during expansion.
                    final boolean cancelled = this.cancelled;
                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (!error) {
                        Resources res = getResources();
                        if (res != null) {
                            // Only the id, base URI and metadata carry over; the tracks come
                            // entirely from the resource arrays, so the current playlist's tracks
                            // are replaced rather than added to.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.baseUri);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;

                            // build returns null when a cancel reached the expander, and in that
                            // case moves it to STOPPED for the check below.
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A STOPPED expander means the cancel hit during addTracks or build.
                    if (expander != null && expander.isFinished()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast, and only then does the optional save run.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);

                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                            // save the persisted status is no longer EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else { // Error
                        // Without a cancel, this is reached when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a playlist already in place, from a load or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and moves to
                // ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or a missing file name ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent works through queued intents one by one; a cancel must act here to reach
        // the operation in progress.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Unlike onDestroy, a cancel marks even a saving loader CANCELLED; save still
                // finishes writing, but its end call keeps CANCELLED.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The super call queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
