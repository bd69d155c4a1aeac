/*
 * Runs radio playback as a media browser service: it owns a media session and a RadioPlayer, and
 * turns start-command intents, media buttons and session transport calls into player calls. The
 * player reports back through PlaybackCallback. That callback pushes each state to the session,
 * shows or updates the foreground notification with id 503, and sends app broadcasts. Each
 * broadcast goes out under one package-prefixed action, with the sub-action in KEY_ACTION. Three
 * handlers hold the timed work: a sleep countdown, a one-second position loop, and stop runs, and
 * stopPlayback clears all three. onCreate must build the session, player and notification helper
 * before any command or callback can reach them.
 */
package com.solrotro.belgium.stream.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.solrotro.belgium.ypylibs.music.model.YPYMusicModel;
import com.solrotro.belgium.stream.R;

import java.util.List;

import unnamed.LogUtils;
import unnamed.StreamMetadata;
import unnamed.PlaybackListener;
import unnamed.RadioPlayer;
import unnamed.SettingsManager;
import unnamed.ApiUtils;
import unnamed.MusicDataManager;
import unnamed.MediaNotificationHelper;

/**
 * Media browser service that plays radio audio.
 */
public class XRadioAudioService extends MediaBrowserServiceCompat {

    /**
     * Also used as the tag of the wifi lock created in acquireWifiLock.
     */
    private static final String TAG = XRadioAudioService.class.getSimpleName();

    /**
     * Carries the sleep countdown, one tick per second; startSleepTimer and stopPlayback clear it
     * before anything new is posted.
     */
    private final Handler sleepHandler = new Handler();
    /**
     * Holds at most one pending broadcastPosition run at a time, because postPositionUpdate clears
     * it before posting.
     */
    private final Handler positionHandler = new Handler();
    private final Handler stopHandler = new Handler();

    private NotificationManager notificationManager;
    private MediaNotificationHelper notificationHelper;

    private WifiManager.WifiLock wifiLock;
    /**
     * Milliseconds left before sleep stops playback. It is set from the sleep setting in minutes
     * and lowered by 1000 on each tick, so 15 minutes gives 900000 and 900 ticks.
     */
    private int sleepRemainingMs;


    /**
     * Stays null until initMediaSession succeeds and is nulled again in onDestroy, which is why
     * every caller checks it first.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Created only together with the session, so any failure in initMediaSession leaves it null
     * and turns player commands into no-ops.
     */
    private RadioPlayer player;

    /**
     * Callback to listen playback updates
     */
    public class PlaybackCallback implements PlaybackListener {

        /**
         * The session always gets the new state first, so controllers see it before any
         * notification or broadcast work runs. PLAYING starts the position loop, while PAUSED
         * stops it through updateNotification. STOPPED and ERROR tear the service down. Any other
         * state only updates the session.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            try {
                mediaSession.setPlaybackState(state);
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        showForegroundNotification(state);
                        broadcastAction(".action.ACTION_PLAY");
                        postPositionUpdate();
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        updateNotification(state);
                        broadcastAction(".action.ACTION_PAUSE");
                        break;
                    case PlaybackStateCompat.STATE_STOPPED:
                        stopPlayback(state); // Stop the service
                        broadcastAction(".action.ACTION_STOP");
                        break;
                    case PlaybackStateCompat.STATE_CONNECTING:
                        // Connecting drops pending stop and position runs, so no stale position is
                        // broadcast while loading; the loop restarts once PLAYING arrives.
                        stopHandler.removeCallbacksAndMessages(null);
                        positionHandler.removeCallbacksAndMessages(null);
                        showForegroundNotification(state);
                        broadcastAction(".action.ACTION_LOADING");
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        stopPlayback(state); // Stop the service
                        // An error sends the same loading-finished action that onLoadingDone
                        // sends, then the error action itself.
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        broadcastAction(".action.ACTION_ERROR");
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        showForegroundNotification(state);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCoverArtChanged(String cover) {
            // A null or empty cover is sent as "", so receivers always get a string in the value
            // extra.
            broadcastText(".action.ACTION_UPDATE_COVER_ART", TextUtils.isEmpty(cover) ? "" : cover);
        }

        @Override
        public void onLoadingDone() {
            broadcastAction(".action.ACTION_DIMINISH_LOADING");
        }

        @Override
        public void onInfoChanged(StreamMetadata.Info info) {
            // Only the choice of action tells receivers whether info exists; the info object
            // itself is not put in the broadcast.
            broadcastAction(info != null ? ".action.ACTION_UPDATE_INFO" : ".action.ACTION_RESET_INFO");
        }
    }

    /**
     * Callback to listen media session updates
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        // Each transport callback here calls super first and then forwards to the player only if
        // one exists; with no player the call does nothing.
        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            if (player != null) {
                player.seekTo(pos);
            }
        }

        @Override
        public void onRewind() {
            super.onRewind();
            if (player != null) {
                player.rewind();
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            try {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        // Only key-down is handled, so one press does not fire twice on the
                        // matching key-up. A handled key returns true, so the default handler
                        // doesn't run it again.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    if (player != null) {
                                        player.stop();
                                    }
                                    // These keys are consumed by returning true even when there is
                                    // no player, so the default handler never sees them.
                                    return true;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    if (player != null) {
                                        player.play();
                                    }
                                    return true;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    if (player != null) {
                                        player.pause();
                                    }
                                    return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Key-up events, other key codes, intents that are not media buttons, and any
            // exception all fall through to the default handling.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            if (player != null) {
                player.play();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (player != null) {
                player.pause();
            }
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            if (player != null) {
                player.fastForward();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (player != null) {
                player.stop();
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            if (player != null) {
                player.skipToNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            if (player != null) {
                player.skipToPrevious();
            }
        }
    };

    /**
     * Stop player and notifications
     *
     * @param state for notification
     */
    private void stopPlayback(PlaybackStateCompat state) {
        // Teardown order: release the wifi lock, build a notification for the final state (state
        // may be null when called from onTaskRemoved), and clear all three handlers so no tick or
        // position broadcast runs afterwards. Then remove the notification, stop the service and
        // reset the shared music data.
        try {
            releaseWifiLock();
            startForegroundNotification(state, getSessionToken());
            stopHandler.removeCallbacksAndMessages(null);
            sleepHandler.removeCallbacksAndMessages(null);
            positionHandler.removeCallbacksAndMessages(null);
            stopForeground(true);
            stopSelf();
            MusicDataManager.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast actions
     *
     * @param action the update, sent as KEY_ACTION
     */
    private void broadcastAction(String action) {
        // -1 is the sentinel broadcastValue uses to leave out the value extra.
        broadcastValue(action, -1);
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a root; returning null for any other client refuses its
        // connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Browsing always yields a null list, so the service exposes no browsable items.
        result.sendResult(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification manager is set before the session is built, and the session build also
        // creates the player and notification helper; the wifi lock comes last.
        notificationManager = (NotificationManager) getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);
        initMediaSession();
        acquireWifiLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock and stops the player before releasing the session, then nulls the
        // session so later start commands skip media-button handling.
        releaseWifiLock();
        if (player != null) {
            player.stop();
        }

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With START_STICKY the system may restart the service with a null intent. getAction
            // then throws, the catch logs it, and no action runs.
            String action = intent.getAction();
            if (action != null && !TextUtils.isEmpty(action)) {
                if (mediaSession != null) {
                    // Media-button intents carry the plain platform action with no package prefix.
                    // handleIntent routes them to the session callback's onMediaButtonEvent, and
                    // this path returns the default start result instead of START_STICKY.
                    if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                        foregroundWithoutState();
                        MediaButtonReceiver.handleIntent(mediaSession, intent);
                        return super.onStartCommand(intent, flags, startId);
                    }
                }

                // The remaining actions are package-prefixed. The first five are matched ignoring
                // case; the rest are matched exactly.
                String pack = getPackageName();
                if (action.equalsIgnoreCase(pack + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    if (player != null) {
                        player.togglePlay();
                    }
                } else if (action.equalsIgnoreCase(pack + ".action.ACTION_PLAY")) {
                    foregroundWithoutState();
                    // Play and stop both restart the sleep countdown from the current setting.
                    startSleepTimer();
                    if (player != null) {
                        player.prepare();
                        player.playModel(MusicDataManager.getInstance().getCurrentModel());
                    }
                } else if (action.equalsIgnoreCase(pack + ".action.ACTION_STOP")) {
                    foregroundWithoutState();
                    startSleepTimer();
                    if (player != null) {
                        player.stop();
                    }
                } else if (action.equalsIgnoreCase(pack + ".action.ACTION_NEXT")) {
                    foregroundWithoutState();
                    if (player != null) {
                        player.prepare();
                        player.skipToNext();
                    }
                } else if (action.equalsIgnoreCase(pack + ".action.ACTION_PREVIOUS")) {
                    foregroundWithoutState();
                    if (player != null) {
                        player.prepare();
                        player.skipToPrevious();
                    }
                } else if (action.equals(pack + ".action.UPDATE_POS")) {
                    // A missing value extra seeks to -1.
                    int pos = intent.getIntExtra("value", -1);
                    if (player != null) {
                        player.seekTo(pos);
                    }
                } else if (action.equals(pack + ".action.ACTION_UPDATE_FAST")) {
                    // This action steps by a fixed amount through seekBy, while
                    // ACTION_UPDATE_FAST_SEEK below uses the player's own forward and rewind. A
                    // direction of 0 does nothing in both.
                    int direction = intent.getIntExtra("value", 0);
                    seekBy(direction);
                } else if (action.equals(pack + ".action.ACTION_UPDATE_FAST_SEEK")) {
                    int dir = intent.getIntExtra("value", 0);
                    if (player != null && dir != 0) {
                        if (dir > 0) {
                            player.fastForward();
                        } else {
                            player.rewind();
                        }
                    }
                } else if (action.equals(pack + ".action.ACTION_UPDATE_SLEEP_MODE")) {
                    startSleepTimer();
                } else if (action.equals(pack + ".action.ACTION_CONNECTION_LOST")) {
                    if (player != null) {
                        // Only while playing: togglePlay pauses, receivers are told the connection
                        // was lost, and any recording is ended with the finish action.
                        if (player.isPlaying()) {
                            player.togglePlay();
                            broadcastAction(".action.ACTION_CONNECTION_LOST");
                            player.stopRecord(".action.ACTION_RECORD_FINISH");
                        }
                    }
                } else if (action.equals(pack + ".action.ACTION_RECORD_START")) {
                    if (player != null) {
                        player.startRecord();
                    }
                } else if (action.equals(pack + ".action.ACTION_RECORD_STOP")) {
                    if (player != null) {
                        player.stopRecord(".action.ACTION_RECORD_FINISH");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every path except media-button handling asks to be restarted after being killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopPlayback(null); // Stop the service
    }

    // UTILS METHODS

    /**
     * Starts foreground notification without a playback state
     */
    private void foregroundWithoutState() {
        // Builds the notification with a null state and a null token.
        startForegroundNotification(null, null);
    }

    /**
     * Starts foreground notification
     *
     * @param state data
     */
    private void startForegroundNotification(PlaybackStateCompat state, MediaSessionCompat.Token token) {
        try {
            // Calls startForeground only when the ApiUtils check passes; otherwise nothing is
            // shown here. showForegroundNotification instead depends only on the session token.
            if (ApiUtils.isForegroundStartRequired()) {
                // Id 503 is shared by all three notification methods, so each call replaces the
                // same notification.
                startForeground(503, notificationHelper.buildNotification(state, token));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show foreground notification
     *
     * @param state data
     */
    private void showForegroundNotification(PlaybackStateCompat state) {
        try {
            if (getSessionToken() != null) {
                startForeground(503, notificationHelper.buildNotification(state, getSessionToken()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates notification
     *
     * @param state data
     */
    private void updateNotification(PlaybackStateCompat state) {
        try {
            if (getSessionToken() != null) {
                // Pausing ends the position loop. notify updates notification 503 in place instead
                // of calling startForeground again.
                positionHandler.removeCallbacksAndMessages(null);
                notificationManager.notify(503, notificationHelper.buildNotification(state, getSessionToken()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize media session
     */
    private void initMediaSession() {
        try {
            if (mediaSession == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
                // Flags stay 0 unless ApiUtils requires an immutable PendingIntent.
                int flags = 0;
                if (ApiUtils.isImmutableIntentRequired()) {
                    flags = PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                        mediaButtonIntent, flags);
                ComponentName receiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
                mediaSession = new MediaSessionCompat(getApplicationContext(), "RadioAudioService", receiver, pendingIntent);
                mediaSession.setCallback(mediaSessionCallback);
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // Publishing the token lets browser clients connect; from here on getSessionToken
                // is non-null, which the notification methods check.
                setSessionToken(mediaSession.getSessionToken());
                // The player and notification helper are created once, bound to this session; the
                // helper gets the player so it can build notifications from it.
                player = new RadioPlayer(this, mediaSession, new PlaybackCallback());
                notificationHelper = new MediaNotificationHelper(this, player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acquires wifi lock
     */
    private void acquireWifiLock() {
        try {
            WifiManager manager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                // High-performance mode is used under the same ApiUtils check that gates
                // startForeground.
                int mode = WifiManager.WIFI_MODE_FULL;
                if (ApiUtils.isForegroundStartRequired()) {
                    mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                }
                wifiLock = manager.createWifiLock(mode, TAG);
                if (wifiLock != null) {
                    // Each call creates a new lock and stores it in the field; isHeld keeps
                    // acquire from running twice on it.
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases wifi lock
     */
    private void releaseWifiLock() {
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast info to activity
     *
     * @param intentPart intent part
     * @param data       text info
     */
    private void broadcastText(String intentPart, String data) {
        try {
            // Every broadcast uses this one action; receivers tell updates apart by KEY_ACTION.
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", intentPart);
            intent.putExtra("value", data);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast info to activity
     *
     * @param intentPart intent path
     * @param data       numeric value
     */
    private void broadcastValue(String intentPart, long data) {
        Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        intent.putExtra("KEY_ACTION", intentPart);
        // A real value of -1 can't be sent through here, because -1 drops the extra.
        if (data != -1) {
            intent.putExtra("value", data);
        }
        sendBroadcast(intent);
    }

    /**
     * Schedules sleep tick
     */
    private void scheduleSleepTick() {
        try {
            // Only posts the next tick while time remains, so a countdown at 0 ends on its own.
            if (sleepRemainingMs > 0) {
                sleepHandler.postDelayed(this::tickSleepTimer, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules position update
     */
    private void postPositionUpdate() {
        // Each run of broadcastPosition posts the next one, which makes a one-second loop; a
        // pending run is dropped first, so only one loop runs.
        positionHandler.removeCallbacksAndMessages(null);
        positionHandler.postDelayed(this::broadcastPosition, 1000);
    }

    /**
     * Posts sleep mode update
     */
    private void startSleepTimer() {
        try {
            int sleepMinutes = SettingsManager.getSleepTime(this);
            // Pending ticks are cleared first, so a restart never leaves two countdowns running.
            sleepHandler.removeCallbacksAndMessages(null);
            if (sleepMinutes > 0) {
                sleepRemainingMs = sleepMinutes * 60 * 1000;
                scheduleSleepTick();
            } else {
                // A sleep setting of 0 or less sends 0 so receivers show the timer as off.
                broadcastValue(".action.ACTION_UPDATE_SLEEP_MODE", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time ticks
     */
    private void tickSleepTimer() {
        // Each tick subtracts one second and broadcasts what is left. With 60000 ms the broadcasts
        // run 59000 down to 0, and the tick that reaches 0 stops the player instead of
        // rescheduling.
        sleepRemainingMs -= 1000;
        broadcastValue(".action.ACTION_UPDATE_SLEEP_MODE", sleepRemainingMs);
        if (sleepRemainingMs <= 0) {
            if (player != null) {
                player.stop();
            }
        } else {
            scheduleSleepTick();
        }
    }

    /**
     * Broadcast position update
     */
    private void broadcastPosition() {
        // The loop keeps going only while the duration is positive and the position is below it. A
        // non-positive duration sends nothing and ends the loop.
        YPYMusicModel model = player != null ? player.getCurrentTrack() : null;
        if (model != null) {
            // Check the model
            try {
                long max = player.getDuration();
                if (max > 0) {
                    if (model.getDuration() == 0) {
                        // A model with no duration takes the player's duration the first time one
                        // is known.
                        model.setDuration(max);
                    }
                    long pos = player.getCurrentPosition();
                    broadcastValue(".action.UPDATE_POS", pos);
                    if (pos < max) {
                        postPositionUpdate();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enhance seek level direction
     *
     * @param direction +/-
     */
    private void seekBy(int direction) {
        try {
            // Seeks only when the shared music data reports the stream as seekable, the direction
            // is non-zero and a player exists.
            if (MusicDataManager.getInstance().isSeekable() && direction != 0 && player != null) {
                long pos = player.getCurrentPosition();
                long max = player.getDuration();
                // The result is clamped to the track. Position 175000, duration 180000 and a step
                // of 10000 give 185000, which is past the end, so it becomes 179000; a negative
                // result becomes 0.
                pos += direction * RadioPlayer.SEEK_STEP;
                if (pos <= 0) {
                    pos = 0;
                }
                if (pos > max) {
                    pos = max - 1000;
                }
                LogUtils.logD("DCM", "===>seek to=" + pos + "==>duration=" + max);
                player.seekTo(pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
