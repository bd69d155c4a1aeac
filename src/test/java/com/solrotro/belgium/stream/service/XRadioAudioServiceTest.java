/*
 * Drives the player service under Robolectric by sending it start intents with package-prefixed
 * actions, then checks the broadcasts it sends, the shadow MediaPlayer's state, the session's
 * playback state and the foreground notification. Each test resets MusicDataManager and gets a
 * freshly created service; helpers fill the playing list, advance the main looper's fake clock and
 * filter broadcasts by their KEY_ACTION extra. Tests that need real bytes register paths on one
 * local HttpServer bound to a free port. Teardown destroys the service unless the test already
 * did, and stops the server.
 */
package com.solrotro.belgium.stream.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.solrotro.belgium.stream.R;
import com.solrotro.belgium.ypylibs.music.model.YPYMusicModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.MusicDataManager;

/**
 * Each job of the service, from its start under Robolectric; ShadowMediaPlayer stands in for the
 * device's player, and a local HTTP server for a radio stream where the bytes matter.
 */
@RunWith(RobolectricTestRunner.class)
public class XRadioAudioServiceTest {

    /**
     * Used as ShadowMediaPlayer data sources; no server in this test answers them, unlike the
     * links serve() returns.
     */
    private static final String STATION_A = "http://127.0.0.1:1/a";
    private static final String STATION_B = "http://127.0.0.1:1/b";
    private static final String COVER = "http://127.0.0.1:1/cover.png";
    /**
     * Given as the shadow's duration for a stream of unknown length; the service then sends no
     * position ticks, as playsCurrentStation checks.
     */
    private static final int LIVE = -1;

    private ServiceController<XRadioAudioService> controller;
    private XRadioAudioService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // MusicDataManager is a process-wide singleton, so a list left by the previous test would
        // otherwise be played.
        MusicDataManager.getInstance().reset();
        // Only onCreate runs here; each send then delivers onStartCommand with its intent.
        controller = Robolectric.buildService(XRadioAudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Ends what a test left playing; onDestroy clears the session, so a destroyed service is skipped.
        if (ReflectionHelpers.getField(service, "mediaSession") != null) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void browseRootOnlyForOwnPackage() {
        // The root is the app name only for the service's own package; any other caller gets null
        // and cannot browse.
        assertEquals(service.getString(R.string.app_name),
                service.onGetRoot(service.getPackageName(), 0, null).getRootId());
        assertNull(service.onGetRoot("com.example.other", 0, null));
    }

    @Test
    public void playsCurrentStation() {
        play(LIVE, STATION_A);
        assertInOrder(".action.ACTION_LOADING", ".action.ACTION_PLAY", ".action.ACTION_DIMINISH_LOADING");
        assertEquals(COVER, last(sent(".action.ACTION_UPDATE_COVER_ART")).getStringExtra("value"));
        assertEquals(DataSource.toDataSource(STATION_A), shadowOf(mediaPlayer()).getDataSource());
        assertEquals(State.STARTED, shadowOf(mediaPlayer()).getState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals(503, shadowOf(service).getLastForegroundNotificationId());
        // Three seconds of a live stream bring no UPDATE_POS at all, since LIVE gives no duration
        // to tick towards.
        idle(3000);
        assertEquals(Collections.emptyList(), values(".action.UPDATE_POS"));
    }

    @Test
    public void playWithNoStationStops() {
        // The list is empty after setUp, so the player gets a null model, reports STATE_STOPPED
        // and the service is expected to stop itself.
        send(".action.ACTION_PLAY");
        assertTrue(broadcasts().contains(".action.ACTION_STOP"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void togglePausesAndPlaysAgain() {
        // 60000 gives a known duration, so position ticks run before the pause.
        play(60000, STATION_A);
        idle(1000);
        send(".action.ACTION_TOGGLE_PLAYBACK");
        assertInOrder(".action.ACTION_PLAY", ".action.ACTION_PAUSE");
        assertEquals(State.PAUSED, shadowOf(mediaPlayer()).getState());
        Notification notification = shadowOf(service.getSystemService(android.app.NotificationManager.class))
                .getNotification(503);
        // Index 1 is the toggle button; while paused its title switches to Play.
        assertEquals(service.getString(R.string.title_play), notification.actions[1].title);
        int ticks = values(".action.UPDATE_POS").size();
        assertTrue(ticks > 0);
        // Three more seconds while paused must add no UPDATE_POS, so ticking stops with the pause.
        idle(3000);
        assertEquals(ticks, values(".action.UPDATE_POS").size());

        send(".action.ACTION_TOGGLE_PLAYBACK");
        // assertInOrder searches on from each match, so this needs a second PLAY after the PAUSE.
        assertInOrder(".action.ACTION_PLAY", ".action.ACTION_PAUSE", ".action.ACTION_PLAY");
        assertEquals(State.STARTED, shadowOf(mediaPlayer()).getState());
    }

    @Test
    public void stopEndsPlaybackAndService() {
        play(LIVE, STATION_A);
        // Captured before the stop so the same lock object can be checked as released afterwards.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(wifiLock.isHeld());
        send(".action.ACTION_STOP");
        assertTrue(broadcasts().contains(".action.ACTION_STOP"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(wifiLock.isHeld());
        assertNull(MusicDataManager.getInstance().getCurrentModel());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        // With two stations, NEXT from A goes to B and NEXT from B wraps to A; PREVIOUS from A
        // wraps back to B.
        play(LIVE, STATION_A, STATION_B);
        send(".action.ACTION_NEXT");
        idle(100);
        assertPlaying(STATION_B);
        // play gives COVER only to the first station; B's null artwork is expected to arrive as an
        // empty string.
        assertEquals("", last(sent(".action.ACTION_UPDATE_COVER_ART")).getStringExtra("value"));
        send(".action.ACTION_NEXT");
        idle(100);
        assertPlaying(STATION_A);
        send(".action.ACTION_PREVIOUS");
        idle(100);
        assertPlaying(STATION_B);
    }

    @Test
    public void seekMovesThePositionWithinBounds() {
        play(60000, STATION_A);
        // Before the first tick the model's duration is 0, so the seek is ignored.
        send(".action.ACTION_UPDATE_FAST", 1);
        assertEquals("not seekable before the duration is known", 0, mediaPlayer().getCurrentPosition());
        // The first tick fills in the model's duration, which makes it seekable.
        idle(1000);
        send(".action.UPDATE_POS", 10000);
        assertEquals(10000, mediaPlayer().getCurrentPosition());
        // From 10000, a value of 2 moves two steps of 15000 forward: 10000 + 30000 = 40000.
        send(".action.ACTION_UPDATE_FAST", 2);
        assertEquals(40000, mediaPlayer().getCurrentPosition());
        // FAST_SEEK -1 is one step back: 40000 - 15000 = 25000.
        send(".action.ACTION_UPDATE_FAST_SEEK", -1);
        assertEquals(25000, mediaPlayer().getCurrentPosition());
        send(".action.ACTION_UPDATE_FAST_SEEK", 1);
        assertEquals(40000, mediaPlayer().getCurrentPosition());
        // Five steps back would reach 40000 - 75000 = -35000, which is clamped to 0.
        send(".action.ACTION_UPDATE_FAST", -5);
        assertEquals(0, mediaPlayer().getCurrentPosition());
        // Ten steps would pass the 60000 end; the service is expected to stop at 59000.
        send(".action.ACTION_UPDATE_FAST", 10);
        assertEquals(59000, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void positionTicksUntilTheEnd() {
        // A 3000 ms track ticks once a second and stops at its end, so five seconds yield exactly
        // 1000, 2000 and 3000.
        play(3000, STATION_A);
        idle(5000);
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), values(".action.UPDATE_POS"));
    }

    @Test
    public void sleepTimerCountsDownAndStops() {
        // One minute of sleep time, committed synchronously so the service reads it at once.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("sleep_time", 1).commit();
        play(LIVE, STATION_A);
        idle(30000);
        send(".action.ACTION_UPDATE_SLEEP_MODE");
        idle(1000);
        // After 30 seconds of play, the request plus one second leaves 60000 - 1000 = 59000, so
        // the countdown starts at the request, not at play.
        assertEquals(Long.valueOf(59000), last(values(".action.ACTION_UPDATE_SLEEP_MODE")));
        // 59 more seconds reach 60000 ms after the request, when the remainder is 0 and the
        // service must stop.
        idle(59000);
        assertEquals(Long.valueOf(0), last(values(".action.ACTION_UPDATE_SLEEP_MODE")));
        assertTrue(broadcasts().contains(".action.ACTION_STOP"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sleepSettingOfZeroSendsZero() {
        // Without a stored sleep time the setting reads 0, and exactly one 0 is expected within
        // two seconds.
        send(".action.ACTION_UPDATE_SLEEP_MODE");
        idle(2000);
        assertEquals(Collections.singletonList(0L), values(".action.ACTION_UPDATE_SLEEP_MODE"));
    }

    @Test
    public void connectionLostPausesOnlyWhilePlayingAndFinishesRecording() throws Exception {
        // Nothing plays yet, so a lost connection must send no broadcast at all.
        send(".action.ACTION_CONNECTION_LOST");
        assertEquals(Collections.emptyList(), broadcasts());

        byte[] audio = new byte[4096];
        play(LIVE, serve("/live", audio, null));
        send(".action.ACTION_RECORD_START");
        // Waits until the file holds the whole 4096-byte body, so the recording has data when the
        // connection drops.
        awaitRecording(audio.length);
        send(".action.ACTION_CONNECTION_LOST");
        // Losing the connection pauses, reports it, then finishes the recording, in that order.
        assertInOrder(".action.ACTION_PAUSE", ".action.ACTION_CONNECTION_LOST", ".action.ACTION_RECORD_FINISH");
        assertEquals(State.PAUSED, shadowOf(mediaPlayer()).getState());
    }

    @Test
    public void recordingSavesTheStreamBytes() throws Exception {
        byte[] audio = new byte[50000];
        // A fixed seed gives the same bytes on every run, so any mismatch is repeatable.
        new Random(7).nextBytes(audio);
        play(LIVE, serve("/live", audio, null));
        send(".action.ACTION_RECORD_START");
        File recording = awaitRecording(audio.length);
        send(".action.ACTION_RECORD_STOP");
        assertEquals(recording.getPath(), last(sent(".action.ACTION_RECORD_FINISH")).getStringExtra("value"));
        assertArrayEquals(audio, Files.readAllBytes(recording.toPath()));

        int sent = broadcasts().size();
        // stopRecord cleared recordThread, so a second stop returns early and broadcasts nothing.
        send(".action.ACTION_RECORD_STOP");
        assertEquals("no recording runs, so nothing is sent", sent, broadcasts().size());
    }

    @Test
    public void streamInfoFromIcyMetadata() throws Exception {
        byte[] block = new byte[32];
        byte[] title = "StreamTitle='Song';".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(title, 0, block, 0, title.length);
        // An ICY body: 16 audio bytes, then a length byte of 2 meaning 2 × 16 = 32 metadata bytes,
        // then the zero-padded StreamTitle block; icy-metaint 16 says where the block starts.
        byte[] icy = new byte[16 + 1 + block.length];
        icy[16] = 2;
        System.arraycopy(block, 0, icy, 17, block.length);
        // The second station sends no icy-metaint header, so its read returns null.
        play(LIVE, serve("/icy", icy, "16"), serve("/plain", new byte[64], null));
        // The metadata is read on a background thread, so the broadcast is polled instead of
        // expected after one idle.
        awaitBroadcast(".action.ACTION_UPDATE_INFO");
        send(".action.ACTION_NEXT");
        idle(100);
        // The plain station's null info is expected to produce ACTION_RESET_INFO.
        awaitBroadcast(".action.ACTION_RESET_INFO");
    }

    @Test
    public void mediaButtonsControlThePlayer() {
        play(LIVE, STATION_A);
        pressButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(State.PAUSED, shadowOf(mediaPlayer()).getState());
        pressButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(State.STARTED, shadowOf(mediaPlayer()).getState());
        // Kept before the stop, since releasePlayer nulls the field; the released player's shadow
        // reads END.
        MediaPlayer playing = mediaPlayer();
        pressButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(State.END, shadowOf(playing).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void transportControlsReachThePlayer() {
        play(60000, STATION_A, STATION_B);
        // Each call goes straight into the session's callback stub, and session() idles the looper
        // so posted work runs.
        session("onPause");
        assertEquals(State.PAUSED, shadowOf(mediaPlayer()).getState());
        session("onPlay");
        assertEquals(State.STARTED, shadowOf(mediaPlayer()).getState());
        session("onSeekTo", from(long.class, 20000L));
        assertEquals(20000, mediaPlayer().getCurrentPosition());
        // From 20000, fast forward adds one 15000 step to 35000, and rewind takes it back to
        // 20000.
        session("onFastForward");
        assertEquals(35000, mediaPlayer().getCurrentPosition());
        session("onRewind");
        assertEquals(20000, mediaPlayer().getCurrentPosition());
        session("onNext");
        idle(100);
        assertPlaying(STATION_B);
        session("onPrevious");
        idle(100);
        assertPlaying(STATION_A);
        session("onStop");
        assertTrue(broadcasts().contains(".action.ACTION_STOP"));
    }

    @Test
    public void notificationButtonsSendTheServiceIntents() {
        play(LIVE, STATION_A);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The title is the link, because play uses each link as the model's title.
        assertEquals(STATION_A, notification.extras.getString(Notification.EXTRA_TITLE));
        String[] actions = {".action.ACTION_PREVIOUS", ".action.ACTION_TOGGLE_PLAYBACK", ".action.ACTION_NEXT",
                ".action.ACTION_STOP"};
        // Buttons are checked in the order MediaNotificationHelper adds them: previous, toggle,
        // next, stop.
        for (int i = 0; i < actions.length; i++) {
            ShadowPendingIntent button = shadowOf(notification.actions[i].actionIntent);
            assertTrue(button.isService());
            assertEquals(service.getPackageName() + actions[i], button.getSavedIntent().getAction());
            assertEquals(XRadioAudioService.class.getName(), button.getSavedIntent().getComponent().getClassName());
        }
        assertEquals(service.getString(R.string.title_pause), notification.actions[1].title);
        // Delivering the toggle button's saved intent as a start command must pause, so the intent
        // a button carries is one the service handles.
        controller.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(State.PAUSED, shadowOf(mediaPlayer()).getState());
    }

    @Test
    public void failingStreamReportsErrorAndStops() {
        // setDataSource for B throws, which playModel routes to onError, giving STATE_ERROR and a
        // stopped service.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STATION_B), new IOException("refused"));
        MusicDataManager.getInstance().setPlayingList(
                Collections.singletonList(new YPYMusicModel("B", STATION_B, null)), 0);
        send(".action.ACTION_PLAY");
        assertInOrder(".action.ACTION_DIMINISH_LOADING", ".action.ACTION_ERROR");
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A stream that fails while playing.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LIVE, 100);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION_A), info);
        MusicDataManager.getInstance().setPlayingList(
                Collections.singletonList(new YPYMusicModel("A", STATION_A, null)), 0);
        send(".action.ACTION_PLAY");
        idle(1000);
        assertInOrder(".action.ACTION_ERROR", ".action.ACTION_PLAY", ".action.ACTION_ERROR");
    }

    @Test
    public void taskRemovedStopsPlaybackAndService() {
        play(LIVE, STATION_A);
        MediaPlayer playing = mediaPlayer();
        // Removing the task must make the service stop itself while playing.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The host destroys the service that stopped itself.
        controller.destroy();
        // The player is released only when the service is destroyed, which leaves its shadow in
        // END.
        assertEquals(State.END, shadowOf(playing).getState());
    }

    // HELPERS

    /**
     * Sets the stations, each with the duration that the player will report, and plays the first.
     */
    private void play(int duration, String... links) {
        // Every station gets the same duration; only the first gets COVER as artwork, the rest
        // null.
        List<YPYMusicModel> models = new ArrayList<>();
        for (String link : links) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 100);
            // Without a later event the shadow ends playback at once; a live stream plays on.
            info.scheduleInfoAtOffset(3600000, 0, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), info);
            models.add(new YPYMusicModel(link, link, models.isEmpty() ? COVER : null));
        }
        MusicDataManager.getInstance().setPlayingList(models, 0);
        send(".action.ACTION_PLAY");
        // Idles long enough for asynchronous preparation to finish and onPrepared to start the
        // player before the test checks.
        idle(100);
    }

    private void send(String action) {
        // The action is prefixed with the package name, as the service's own notification intents
        // are.
        controller.withIntent(new Intent(service.getPackageName() + action)).startCommand(0, 1);
    }

    private void send(String action, int value) {
        controller.withIntent(new Intent(service.getPackageName() + action).putExtra("value", value)).startCommand(0, 1);
    }

    /**
     * A media button as MediaButtonReceiver hands it on, then as the system delivers it to the session.
     */
    private void pressButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.withIntent(intent).startCommand(0, 1);
        // Also calls the session's onMediaButton so the key reaches the MediaSessionCompat
        // callback as well.
        session("onMediaButton", from(Intent.class, intent), from(int.class, 0), from(ResultReceiver.class, null));
    }

    /**
     * Calls the session as the system does for a controller; Robolectric's binder does not carry it.
     */
    private void session(String method, ClassParameter<?>... args) {
        MediaSessionCompat mediaSession = ReflectionHelpers.getField(service, "mediaSession");
        // mCbStub is the framework session's callback stub; its methods take the caller's package
        // and two ints first, so those are prepended, the ints as 0.
        Object stub = ReflectionHelpers.getField((MediaSession) mediaSession.getMediaSession(), "mCbStub");
        List<ClassParameter<?>> all = new ArrayList<>(Arrays.asList(
                from(String.class, service.getPackageName()), from(int.class, 0), from(int.class, 0)));
        all.addAll(Arrays.asList(args));
        ReflectionHelpers.callInstanceMethod(stub, method, all.toArray(new ClassParameter<?>[0]));
        idle(0);
    }

    private String serve(String path, byte[] body, String metaInt) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port; one server holds every path a test
            // registers.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            if (metaInt != null) {
                exchange.getResponseHeaders().add("icy-metaint", metaInt);
            }
            // The content length is declared, so a reader sees the body end; the record loop then
            // stops at -1 with the whole body written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File awaitRecording(int length) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s, since the record thread writes on its own; the file
        // counts only when it is the only one and has the full length.
        for (int i = 0; i < 100; i++) {
            File[] files = service.getFilesDir().listFiles();
            if (files != null && files.length == 1 && files[0].length() == length) {
                return files[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no recording of " + length + " bytes");
    }

    private void awaitBroadcast(String action) throws InterruptedException {
        // Idles the looper between sleeps so the info result posted to the main thread is
        // delivered.
        for (int i = 0; i < 100 && !broadcasts().contains(action); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(action, broadcasts().contains(action));
    }

    private void idle(long ms) {
        // Advances the main looper's fake clock; tasks due within ms run with no real wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer mediaPlayer() {
        // Reads RadioPlayer's private field through the service's player field; it is null after a
        // stop or an error.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "mediaPlayer");
    }

    private void assertPlaying(String link) {
        assertEquals(link, MusicDataManager.getInstance().getCurrentModel().getLink());
        assertEquals(DataSource.toDataSource(link), shadowOf(mediaPlayer()).getDataSource());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    private int sessionState() {
        // Reads the state through a controller, as a client of the session would.
        return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState().getState();
    }

    /**
     * The broadcasts sent so far, all of them for a null action.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(service.getApplication()).getBroadcastIntents()) {
            // Every service broadcast names its action in KEY_ACTION; the intent's own action is
            // not compared.
            if (action == null || action.equals(intent.getStringExtra("KEY_ACTION"))) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent(null)) {
            actions.add(intent.getStringExtra("KEY_ACTION"));
        }
        return actions;
    }

    private List<Long> values(String action) {
        List<Long> values = new ArrayList<>();
        for (Intent intent : sent(action)) {
            // A missing value extra shows as -1.
            values.add(intent.getLongExtra("value", -1));
        }
        return values;
    }

    private void assertInOrder(String... actions) {
        List<String> sent = broadcasts();
        int from = 0;
        for (String action : actions) {
            // Searches only after the previous match, so the actions must appear in this order
            // though others may come between.
            int at = sent.subList(from, sent.size()).indexOf(action);
            assertTrue(action + " in order in " + sent, at >= 0);
            from += at + 1;
        }
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
