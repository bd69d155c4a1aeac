/*
 * Drives one MediaPlayer through connecting, playing, paused, stopped and error, and reports each
 * change through setState to the listener as a PlaybackStateCompat carrying the fixed action set
 * and current position. Play, next and previous take their tracks from MusicDataManager;
 * preparation is asynchronous, and onPrepared starts playback and fetches stream info on a
 * background thread whose result is posted back to the main looper. Stop and errors release the
 * player and clear the current track, so the next play starts again from MusicDataManager.
 * Recording copies the track's link to a file on its own thread, apart from the MediaPlayer.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.solrotro.belgium.ypylibs.music.model.YPYMusicModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Plays the models through MediaPlayer and reports each state change to the listener.
 */
public class RadioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = RadioPlayer.class.getSimpleName();

    /**
     * The fast-forward and rewind step, also the service's seek step.
     */
    public static final long SEEK_STEP = 15000;

    /**
     * The same action set is reported in every state.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    private final Context context;
    private final MediaSessionCompat mediaSession;
    private final PlaybackListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private YPYMusicModel currentTrack;
    /**
     * The only record of playback state; isPlaying, isLoaded and buildState all read this, never
     * the MediaPlayer.
     */
    private int state = PlaybackStateCompat.STATE_NONE;

    /**
     * Volatile because the record thread reads it in its copy loop while stopRecord clears it from
     * another thread.
     */
    private volatile boolean recording;
    private Thread recordThread;
    private File recordFile;

    public RadioPlayer(Context context, MediaSessionCompat mediaSession, PlaybackListener listener) {
        this.context = context;
        this.mediaSession = mediaSession;
        this.listener = listener;
    }

    public void prepare() {
        mediaSession.setActive(true);
        // Created once and reused across tracks until releasePlayer drops it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
    }

    public void playModel(YPYMusicModel model) {
        if (model == null) {
            setState(PlaybackStateCompat.STATE_STOPPED);
            return;
        }
        prepare();
        currentTrack = model;
        // Connecting lasts until onPrepared or onError; meanwhile isLoaded is false, so position
        // and duration read 0.
        setState(PlaybackStateCompat.STATE_CONNECTING);
        listener.onCoverArtChanged(model.getArtwork());
        try {
            // reset returns a reused player to the idle state that setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(model.getLink());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.logD(TAG, "can't play " + model.getLink() + ": " + e);
            // A failed setDataSource or prepareAsync takes the same path as a player error:
            // release, then STATE_ERROR.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        listener.onLoadingDone();
        // Captured so the check below can tell whether another track or a release has replaced it
        // by the time the info arrives.
        YPYMusicModel track = currentTrack;
        new Thread(() -> {
            StreamMetadata.Info info = StreamMetadata.read(track.getLink());
            mainHandler.post(() -> {
                // Info of a stream that no longer plays is dropped.
                if (track == currentTrack) {
                    listener.onInfoChanged(info);
                }
            });
        }).start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackStateCompat.STATE_ERROR);
        // Returning true marks the error handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    /**
     * Resumes when paused, plays the current model when nothing is loaded, and does nothing while
     * playing or connecting.
     */
    public void play() {
        if (state == PlaybackStateCompat.STATE_PAUSED) {
            mediaPlayer.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else if (currentTrack == null) {
            playModel(MusicDataManager.getInstance().getCurrentModel());
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Reports STATE_STOPPED even when nothing plays, so the service always stops.
     */
    public void stop() {
        releasePlayer();
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    /**
     * Moves to the position and reports it on the session; does nothing while no track is loaded.
     */
    public void seekTo(long pos) {
        if (isLoaded()) {
            // MediaPlayer takes int milliseconds, so the long is narrowed; this state goes to the
            // session directly, not through the listener.
            mediaPlayer.seekTo((int) pos);
            mediaSession.setPlaybackState(buildState());
        }
    }

    public void fastForward() {
        long max = getDuration();
        if (max > 0) {
            // With a duration of 60000 at position 50000 this seeks to min(65000, 60000) = 60000;
            // a live stream reports no duration and is skipped.
            seekTo(Math.min(getCurrentPosition() + SEEK_STEP, max));
        }
    }

    public void rewind() {
        // Clamped at 0: from 10000 a rewind goes to 0, not -5000.
        seekTo(Math.max(getCurrentPosition() - SEEK_STEP, 0));
    }

    public void skipToNext() {
        // On an empty list moveToModel returns null, and playModel then reports STATE_STOPPED.
        playModel(MusicDataManager.getInstance().moveToModel(true));
    }

    public void skipToPrevious() {
        playModel(MusicDataManager.getInstance().moveToModel(false));
    }

    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING;
    }

    public YPYMusicModel getCurrentTrack() {
        return currentTrack;
    }

    public long getDuration() {
        return isLoaded() ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isLoaded() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Saves the current track's stream, as the link serves it, to a new file in the app's files
     * folder until the stream ends or stopRecord is called.
     */
    public void startRecord() {
        if (currentTrack == null || recordThread != null) {
            return;
        }
        File file = new File(context.getFilesDir(), "record_" + System.currentTimeMillis() + ".mp3");
        // The link is read now, so the thread keeps recording this address even if currentTrack
        // changes.
        String link = currentTrack.getLink();
        recording = true;
        recordFile = file;
        recordThread = new Thread(() -> {
            try {
                try (InputStream in = new URL(link).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a stop takes effect only once the
                    // read in progress returns.
                    while (recording && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } catch (IOException e) {
                LogUtils.logD(TAG, "recording ended: " + e);
            }
        });
        recordThread.start();
    }

    /**
     * Ends the recording, if one runs, and broadcasts the action with the saved file's path.
     */
    public void stopRecord(String action) {
        if (recordThread == null) {
            return;
        }
        recording = false;
        try {
            // A live stream keeps sending, so the thread sees the flag at its next read and closes the
            // file; a stalled one is not waited for longer than a second.
            recordThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        Intent intent = new Intent(context.getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        intent.putExtra("KEY_ACTION", action);
        intent.putExtra("value", recordFile.getPath());
        context.sendBroadcast(intent);
    }

    private boolean isLoaded() {
        // Only playing and paused mean a prepared player, so duration, position and seeking never
        // query it in other states.
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clearing the track makes play start over from MusicDataManager and drops pending
        // metadata in onPrepared.
        currentTrack = null;
    }

    private void setState(int newState) {
        // Assigned before building so the reported state and position match the new state.
        state = newState;
        listener.onPlaybackStateChanged(buildState());
    }

    private PlaybackStateCompat buildState() {
        return new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, getCurrentPosition(), 1f)
                .build();
    }
}
