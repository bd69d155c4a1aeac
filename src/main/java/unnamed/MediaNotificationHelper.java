/*
 * Builds the playback notification from the player's current track and a given playback state, on
 * a low-importance channel that the constructor creates on Android 8 and later. Each of the four
 * buttons is a PendingIntent that starts the context's own class with a package-prefixed action,
 * so the context passed in must be the service that handles those actions. The middle button's
 * icon and label follow whether the state is STATE_PLAYING.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.solrotro.belgium.stream.R;
import com.solrotro.belgium.ypylibs.music.model.YPYMusicModel;

/**
 * Builds the media notification, whose buttons send the service's own intents.
 */
public class MediaNotificationHelper {

    private static final String CHANNEL_ID = "radio_playback";

    private final Context context;
    private final RadioPlayer player;

    /**
     * @param context the service, which the buttons' intents start
     */
    public MediaNotificationHelper(Context context, RadioPlayer player) {
        this.context = context;
        this.player = player;
        // NotificationChannel exists only from API 26; older versions skip this and
        // NotificationCompat ignores the channel id there.
        if (ApiUtils.isForegroundStartRequired()) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public Notification buildNotification(PlaybackStateCompat state, MediaSessionCompat.Token token) {
        YPYMusicModel track = player.getCurrentTrack();
        // A null state counts as not playing, so the middle button then offers Play.
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        // Indexes 0, 1 and 2 are previous, toggle and next, in the order the actions are added
        // below, so stop appears only in the expanded view.
        MediaStyle style = new MediaStyle().setShowActionsInCompactView(0, 1, 2);
        if (token != null) {
            style.setMediaSession(token);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(track != null ? track.getTitle() : context.getString(R.string.app_name))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, context.getString(R.string.title_previous),
                        serviceIntent(".action.ACTION_PREVIOUS"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        context.getString(playing ? R.string.title_pause : R.string.title_play),
                        serviceIntent(".action.ACTION_TOGGLE_PLAYBACK"))
                .addAction(android.R.drawable.ic_media_next, context.getString(R.string.title_next),
                        serviceIntent(".action.ACTION_NEXT"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.title_stop),
                        serviceIntent(".action.ACTION_STOP"))
                .setStyle(style)
                .build();
    }

    private PendingIntent serviceIntent(String action) {
        // The action is the package name plus the suffix, and setClass targets context.getClass(),
        // which is why the context must be the service itself.
        Intent intent = new Intent(context.getPackageName() + action).setClass(context, context.getClass());
        int flags = ApiUtils.isImmutableIntentRequired() ? PendingIntent.FLAG_IMMUTABLE : 0;
        // All buttons share request code 0; their intents differ by action, so PendingIntent keeps
        // four separate entries instead of reusing one.
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
