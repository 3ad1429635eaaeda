/*
 * Drives SelectActivity under Robolectric from the manifest's launcher intent and checks the
 * full-screen window, the tune previews, the slot buttons, the promo strip, the rating dialog and
 * back handling. Its static helpers are shared with MainActivityTest, and they turn resources into
 * values the shadows can compare, such as the data source a tune resolves to and the resource
 * behind a drawable. launch idles the main looper so that posted work has run before the asserts.
 * Some tests call launch more than once on purpose, so that preferences carry over from one launch
 * to the next.
 */
package us.lantedex.trumpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

	/**
	 * Every raw tune a slot may play; a tune left out has no media info and cannot be set as a
	 * data source.
	 */
	static final int[] TUNES = {R.raw.a, R.raw.b, R.raw.c, R.raw.fanfare, R.raw.bad};

	/** The host's part: Robolectric does not decode audio, so each tune gets a length of 1 s. */
	static void registerTunes() {
		for (int tune : TUNES) {
			// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so preparing
			// completes at once.
			ShadowMediaPlayer.addMediaInfo(source(tune), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	static DataSource source(int tune) {
		// Built from the package name and the numeric resource id; DataSource equality holds only
		// if the app sets its source through the same URI.
		return DataSource.toDataSource("android.resource://us.lantedex.trumpet/" + tune);
	}

	static int icon(ImageView view) {
		// Robolectric records which resource id built the drawable, so a playing slot's icon reads
		// back as R.drawable.pause.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	ActivityController<SelectActivity> controller;
	SelectActivity activity;

	@Before
	public void setUp() {
		registerTunes();
	}

	private SelectActivity launch() {
		// The same intent a phone's launcher would send, so SelectActivity starts as the app's
		// entry point.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("us.lantedex.trumpet");
		controller = Robolectric.buildActivity(SelectActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return activity = controller.get();
	}

	static void pressBack(Activity activity) {
		// Both down and up are sent, because Android handles back on key up; a down event alone
		// would not reach onBackPressed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private ImageView[] playIcons() {
		return new ImageView[] {activity.play1, activity.play2, activity.play3, activity.play4, activity.play5};
	}

	private void assertAllIcons(int drawable) {
		for (ImageView play : playIcons()) {
			assertEquals(drawable, icon(play));
		}
	}

	@Test
	public void launchIsFullScreenAndStartsTheAdSdks() {
		launch();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// FLAG_FULLSCREEN is one bit among the window flags, so it is tested by masking.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		String log = ShadowLog.getLogs().toString();
		assertTrue(log.contains("initialize"));
		assertTrue(log.contains("load Interstitial_Android"));
		assertTrue(log.contains("load Android_Interstitial"));
		// The StartAppSDK stub logs the consent type and the enabled flag, so this line shows
		// consent "pas" was given as true.
		assertTrue(log.contains("consent pas=true"));
		assertTrue(log.contains("splash off"));
	}

	@Test
	public void playIconPlaysItsTuneUntilPausedAndClosing() {
		launch();
		activity.play4.performClick();
		MediaPlayer player = activity.mPlayer;
		assertEquals(source(R.raw.fanfare), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.pause, icon(activity.play4));
		assertEquals(R.drawable.play, icon(activity.play1));

		// Pausing is expected to stop the preview without releasing it; destroy later releases it,
		// which moves the shadow to END.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		controller.stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void anotherPlayIconStopsTheTuneInsteadOfSwitching() {
		launch();
		activity.play1.performClick();
		MediaPlayer player = activity.mPlayer;
		// Clicking another slot ends and releases the first tune rather than switching; mPlayer
		// still holds that released player, and every icon is back to play.
		activity.play2.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(player, activity.mPlayer);
		assertAllIcons(R.drawable.play);

		// Only a further click on the same slot starts its tune, here b.
		activity.play2.performClick();
		assertTrue(activity.mPlayer.isPlaying());
		assertEquals(source(R.raw.b), shadowOf(activity.mPlayer).getDataSource());
	}

	@Test
	public void theTunesEndResetsTheIcons() {
		launch();
		activity.play3.performClick();
		// 1100 ms of looper time passes the 1 s length registered for every tune, so completion
		// fires and the icons reset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(activity.mPlayer.isPlaying());
		assertAllIcons(R.drawable.play);
		activity.play5.performClick();
		assertEquals(source(R.raw.bad), shadowOf(activity.mPlayer).getDataSource());
	}

	@Test
	public void labelOpensTheTrumpetForItsTune() {
		launch();
		activity.play1.performClick();
		// The label is expected to stop the running preview and open MainActivity with its 1-based
		// slot as song.
		activity.songLabel1.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("song", 0));
		assertFalse(activity.mPlayer.isPlaying());
		assertEquals(R.drawable.play, icon(activity.play1));
	}

	@Test
	public void addIconOfAnotherSlotOpensItsOwnTune() {
		launch();
		activity.add3.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("song", 0));
	}

	@Test
	public void stripShowsATileForEachMissingAppThatOpensItsStorePage() {
		launch();
		// With no promoted app installed there is one tile per package, in array order, so tile 1
		// shows packageDrawables[1] and links to packages[1].
		assertEquals(AccountFirst.packages.length, activity.layout.getChildCount());
		ImageView tile = (ImageView) activity.layout.getChildAt(1);
		assertEquals(AccountFirst.packageDrawables[1], icon(tile));
		// Each tile is expected to be 400 px wide.
		assertEquals(400, tile.getLayoutParams().width);
		tile.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + AccountFirst.packages[1], started.getDataString());
	}

	@Test
	public void installedAppsGiveOneSurpriseTileInstead() {
		// Installing every promoted package leaves nothing to promote; one surprise tile is
		// expected instead, and clicking it starts nothing.
		for (String name : AccountFirst.packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		launch();
		assertEquals(1, activity.layout.getChildCount());
		ImageView tile = (ImageView) activity.layout.getChildAt(0);
		assertEquals(R.drawable.surprise, icon(tile));
		tile.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void stripScrollsAndTurnsWhereItStops() throws Exception {
		launch();
		HorizontalScrollView strip = activity.adScroll;
		// A real sleep lets the scrolling thread move the strip, and idling applies the scrolls it
		// posted.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(strip.getScrollX() > 0);

		// scrollTo clamps at the strip's last position; from there the strip is expected to turn
		// back, clearing side and moving left.
		strip.scrollTo(100000, 0);
		int end = strip.getScrollX();
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.side);
		assertTrue(strip.getScrollX() < end);

		controller.pause().stop().destroy();
		// Destroying the activity must end the scrolling thread within 1 s.
		activity.scrollThread.join(1000);
		assertFalse(activity.scrollThread.isAlive());
	}

	@Test
	public void ratingDialogFromTheSecondLaunchUntilRated() {
		launch();
		// Robolectric's preferences persist across launches within one test, so the first launch
		// shows no dialog and the second one does.
		assertNull(ShadowDialog.getLatestDialog());

		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccountRating && dialog.isShowing());
		// Later only closes the dialog, so the third launch asks again.
		dialog.findViewById(R.id.btn_later).performClick();
		assertFalse(dialog.isShowing());
		ShadowDialog.reset();

		launch();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_rate).performClick();
		assertFalse(dialog.isShowing());
		// The file name is the package name, the same one AccountRating writes to, so this reads
		// the flag it stored.
		SharedPreferences prefs = activity.getSharedPreferences("us.lantedex.trumpet", 0);
		assertTrue(prefs.getBoolean("triedRate", false));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=us.lantedex.trumpet", store.getDataString());
		ShadowDialog.reset();

		// Once triedRate is set, no launch shows the dialog again.
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backWithNoPlacementReadyClosesThroughStartIo() {
		launch();
		pressBack(activity);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowLog.getLogs().toString().contains("onBackPressed"));
	}

	@Test
	public void backWithAReadyPlacementClosesWhenTheAdFails() {
		launch();
		// Set by hand, because the UnityAds stub's load never reports success; back then tries
		// that placement instead of StartApp's back handling.
		activity.unityReady = true;
		pressBack(activity);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowLog.getLogs().toString().contains("show Interstitial_Android"));
		assertFalse(ShadowLog.getLogs().toString().contains("onBackPressed"));
	}
}
