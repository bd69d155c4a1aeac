/*
 * Callbacks RadioPlayer makes to its owner; onInfoChanged may receive null when a stream sends no
 * title.
 */
package unnamed;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * What RadioPlayer reports to the service.
 */
public interface PlaybackListener {

    void onPlaybackStateChanged(PlaybackStateCompat state);

    void onCoverArtChanged(String cover);

    void onLoadingDone();

    void onInfoChanged(StreamMetadata.Info info);
}
