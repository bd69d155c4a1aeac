/*
 * Keeps one process-wide playing list and current index that the app fills and RadioPlayer reads
 * to play, skip or check seeking. getInstance creates the instance lazily without synchronization.
 */
package unnamed;

import com.solrotro.belgium.ypylibs.music.model.YPYMusicModel;

import java.util.List;

/**
 * The shared playing data: the list of models and the current one.
 */
public class MusicDataManager {

    private static MusicDataManager instance;

    private List<YPYMusicModel> playingList;
    /**
     * -1 means no current model, so getCurrentModel returns null.
     */
    private int currentIndex = -1;

    public static MusicDataManager getInstance() {
        if (instance == null) {
            instance = new MusicDataManager();
        }
        return instance;
    }

    /**
     * Set by the app before it sends ACTION_PLAY.
     */
    public void setPlayingList(List<YPYMusicModel> models, int index) {
        // The list is stored as given and the index is not range checked; an out-of-range index
        // makes getCurrentModel return null.
        playingList = models;
        currentIndex = index;
    }

    public YPYMusicModel getCurrentModel() {
        if (playingList != null && currentIndex >= 0 && currentIndex < playingList.size()) {
            return playingList.get(currentIndex);
        }
        return null;
    }

    /**
     * Moves to the next or previous model, wrapping around at the ends of the list.
     *
     * @return the new current model, or null when the list is empty
     */
    public YPYMusicModel moveToModel(boolean next) {
        if (playingList == null || playingList.isEmpty()) {
            return null;
        }
        int size = playingList.size();
        // Adding size before the modulo keeps the result non-negative: with size 2 at index 0,
        // previous gives (0 - 1 + 2) % 2 = 1; from -1, next gives 0.
        currentIndex = (currentIndex + (next ? 1 : -1) + size) % size;
        return getCurrentModel();
    }

    public boolean isSeekable() {
        YPYMusicModel model = getCurrentModel();
        return model != null && model.getDuration() > 0;
    }

    public void reset() {
        playingList = null;
        currentIndex = -1;
    }
}
