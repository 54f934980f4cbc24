/*
 * Robolectric tests drive the manifest's launcher activity through its buttons, list rows and seek
 * bar, then check what the shadowed MediaPlayer is doing. The setup hooks store each newly created
 * player and its shadow in fields, give every source a 3000 ms duration, and turn asset file
 * descriptors into strings built from their start offset. assertPlaying can then tell which track
 * is loaded by reopening the asset and comparing offsets. Playback time moves only when a test
 * idles the main looper, so track ends and seek bar ticks happen only inside idle calls.
 */
package com.ixvodor.mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Asset base names in list order; the list is expected to show them with spaces in place of
	 * underscores.
	 */
	private static final String[] TRACKS = { "Blue_Sky", "Morning_Walk", "Sunset_Road" };
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Set again by the create listener each time the app creates a player, so these hold the
	 * latest one.
	 */
	private MediaPlayer media;
	private ShadowMediaPlayer player;

	@Before
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Two tracks packed in one asset bundle share a file descriptor and differ only by their
		// start offset, so the offset alone identifies the track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// Every source gets a 3000 ms duration with no preparation delay, which is why the seek
		// bar max is 3000 and idle(3000) ends a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			media = mp;
			player = shadow;
			// A call made in the wrong state is emulated the way a device handles it instead of
			// throwing.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// Launches the activity that the manifest names as the launcher, as the host does.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixvodor.mp3");
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		controller = Robolectric.buildActivity((Class<MainActivity>) launcher, launch).setup();
		activity = controller.get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void tapRow(int position) {
		ListView list = activity.findViewById(R.id.listView1);
		// There is no row view, and the position doubles as the item id.
		list.performItemClick(null, position, position);
	}

	private void touch(SeekBar bar, int action, float x) {
		// idle(0) runs the work that is already due, so the seek bar handlers have acted before
		// the test checks anything.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertPlaying(String track) throws Exception {
		long offset;
		try (AssetFileDescriptor fd = activity.getAssets().openFd("music/" + track + ".mp3")) {
			offset = fd.getStartOffset();
		}
		// For example, an asset starting at offset 1234 must match the source built from "offset
		// 1234".
		assertEquals(DataSource.toDataSource("offset " + offset), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	private int shownImage(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startListsTheMusicAssetsAndLoadsTheBanner() {
		ListView list = activity.findViewById(R.id.listView1);
		String[] shown = new String[list.getCount()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		assertArrayEquals(new String[] { "Blue Sky", "Morning Walk", "Sunset Road" }, shown);
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
	}

	@Test
	public void playButtonPlaysTheFirstTrackThenPausesAndResumesIt() throws Exception {
		ImageView play = activity.findViewById(R.id.playButton);
		play.performClick();
		assertPlaying(TRACKS[0]);
		assertEquals(3000, ((SeekBar) activity.findViewById(R.id.progressBar)).getMax());
		assertEquals(R.drawable.pause96, shownImage(play));
		// Plays 1000 ms, so the resumed player must report position 1000.
		idle(1000);
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(R.drawable.play96, shownImage(play));
		play.performClick();
		assertPlaying(TRACKS[0]);
		assertEquals(1000, media.getCurrentPosition());
		assertEquals(R.drawable.pause96, shownImage(play));
	}

	@Test
	public void tappingARowPlaysItAndShowsTheInterstitialOnceLoaded() throws Exception {
		tapRow(1);
		assertPlaying(TRACKS[1]);
		// The interstitial's load callback is posted to the main looper, so no dialog appears
		// until it runs.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void nextAndBackMoveOneRowAndStopAtTheEnds() throws Exception {
		// Nothing has played yet, so the current row counts as 0: back loads nothing, and the
		// first next goes to row 1.
		click(R.id.backButton);
		assertNull(player.getDataSource());
		click(R.id.nextButton);
		assertPlaying(TRACKS[1]);
		click(R.id.nextButton);
		click(R.id.nextButton);
		assertPlaying(TRACKS[2]);
		click(R.id.backButton);
		assertPlaying(TRACKS[1]);
		click(R.id.backButton);
		click(R.id.backButton);
		assertPlaying(TRACKS[0]);
	}

	@Test
	public void shufflePlaysTracksFromTheWholeList() throws Exception {
		Set<DataSource> played = new HashSet<>();
		for (int i = 0; i < 40; i++) {
			click(R.id.shuffleButton);
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
			played.add(player.getDataSource());
		}
		assertEquals(3, played.size());
	}

	@Test
	public void anEndedTrackIsFollowedByTheNextRowAndTheLastByTheFirst() throws Exception {
		tapRow(1);
		// Row 1 reaches its 3000 ms end, so row 2 starts and its title is toasted; the next end
		// wraps to row 0.
		idle(3000);
		assertPlaying(TRACKS[2]);
		assertEquals("Sunset Road", ShadowToast.getTextOfLatestToast());
		idle(3000);
		assertPlaying(TRACKS[0]);
		assertEquals("Blue Sky", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seekBarFollowsPlaybackAndSeeksOnRelease() {
		SeekBar bar = activity.findViewById(R.id.progressBar);
		click(R.id.playButton);
		idle(1000);
		assertEquals(1000, bar.getProgress());
		// The user drags the thumb to 500 ms, holds it while the ticks go on, and lets go;
		// then drags to 2500 ms and holds until the gesture is cancelled.
		float sixth = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 6f;
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + sixth);
		// Pressing alone does not seek.
		assertEquals(1000, media.getCurrentPosition());
		// Ticks keep running while the thumb is held, but the release still seeks to the thumb's
		// 500.
		idle(1500);
		touch(bar, MotionEvent.ACTION_UP, bar.getPaddingLeft() + sixth);
		assertEquals(500, media.getCurrentPosition());
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 5 * sixth);
		idle(1500);
		// A cancel also seeks, this time to 2500.
		touch(bar, MotionEvent.ACTION_CANCEL, bar.getPaddingLeft() + 5 * sixth);
		assertEquals(2500, media.getCurrentPosition());
	}

	@Test
	public void closingStopsPlaybackAndSeekBarUpdates() {
		click(R.id.playButton);
		controller.pause().stop().destroy();
		// A seek bar update left running would read the released player and throw here.
		idle(2000);
		// END is the state after release().
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}
