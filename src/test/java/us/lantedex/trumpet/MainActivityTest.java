/*
 * Drives MainActivity under Robolectric, with the Mic shadow as its microphone, opening it from
 * SelectActivity's own intent or from a bare one. Tests set Mic.level and Mic.busy, then call tick
 * so that the meter thread takes a reading and its posted UI work runs on the paused main looper.
 * Assertions read the player's shadow state, the drawable resource behind the trumpet image, the
 * note views added to the content frame, the tutorial dialog and the log lines of the ad stubs.
 * Each test first resets Mic's statics, and leave pauses the activity so that no meter thread
 * outlives a test.
 */
package us.lantedex.trumpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mic.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		// Robolectric's media player accepts a data source only after media info is registered for
		// it, so every tune is registered before any activity starts.
		SelectActivityTest.registerTunes();
		// Mic's fields are static and outlive a test, so each test starts silent, with a free
		// microphone and no recorders counted.
		Mic.level = 0;
		Mic.busy = false;
		Mic.open.clear();
	}

	/** Stops the meter thread, as leaving the screen does. */
	@After
	public void leave() {
		// A test that has already destroyed the activity must not pause it again, because pausing
		// after destroy is not a valid lifecycle step.
		if (!activity.isDestroyed()) {
			controller.pause();
		}
	}

	/** Starts MainActivity from the intent that SelectActivity sends for the given slot. */
	private MainActivity open(int slot) {
		// setup takes SelectActivity through create, start and resume so that its labels exist;
		// slot is 1-based, so slot 2 clicks songLabel2.
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
		View[] labels = {select.songLabel1, select.songLabel2, select.songLabel3, select.songLabel4, select.songLabel5};
		labels[slot - 1].performClick();
		// MainActivity gets the exact intent SelectActivity passed to startActivity, so it sees
		// the same extras, such as song=2 for slot 2.
		return start(shadowOf(select).getNextStartedActivity());
	}

	private MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Runs the tasks posted to the main looper during setup, which Robolectric's paused looper
		// would otherwise hold back.
		shadowOf(Looper.getMainLooper()).idle();
		return activity = controller.get();
	}

	/** Lets the meter thread take one reading, then runs what it posted. */
	private void tick() throws InterruptedException {
		// A real sleep, because the meter runs on its own thread and advancing the looper clock
		// does not move it; idling afterwards runs what that thread posted.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ImageView> notes() {
		List<ImageView> notes = new ArrayList<>();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Index 0 is skipped as the screen's own layout; each later child of the content frame is
		// a note, which the ParticleSystem here adds directly to that frame.
		for (int i = 1; i < content.getChildCount(); i++) {
			notes.add((ImageView) content.getChildAt(i));
		}
		return notes;
	}

	private void closeTutorial(boolean tick) {
		// Whether the box is ticked decides if the tutorial comes back on the next open.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(tick);
		dialog.findViewById(R.id.btn_no).performClick();
		assertFalse(dialog.isShowing());
		// Clears the latest dialog so that a later getLatestDialog sees only dialogs opened after
		// this point.
		ShadowDialog.reset();
	}

	@Test
	public void tutorialShowsUntilClosedWithTheTick() {
		open(1);
		// The first open shows the tutorial, and closing it unticked is expected to keep the
		// tutorial coming back.
		assertTrue(ShadowDialog.getLatestDialog() instanceof MainActivity.CustomDialogClass);
		closeTutorial(false);
		open(1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		closeTutorial(true);
		// Closing with the tick stores tutorial=false in the activity's preferences.
		assertFalse(activity.prefs.getBoolean("tutorial", true));
		open(1);
		// After the reset inside closeTutorial, getLatestDialog returns null when no tutorial
		// opened, and null also fails instanceof.
		assertFalse(ShadowDialog.getLatestDialog() instanceof MainActivity.CustomDialogClass);
	}

	@Test
	public void chosenTuneLoopsAtHalfVolume() {
		open(4);
		assertEquals(SelectActivityTest.source(R.raw.fanfare), shadowOf(activity.mPlayer).getDataSource());
		assertTrue(activity.mPlayer.isLooping());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Half the maximum, by integer division: a maximum of 15 would give 7.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void withNoSongTheFirstTunePlays() {
		// An intent with no song extra, for which the test expects MainActivity to fall back to
		// tune a.
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertEquals(SelectActivityTest.source(R.raw.a), shadowOf(activity.mPlayer).getDataSource());
	}

	@Test
	public void blowingPlaysOnFromWhereItPaused() throws Exception {
		open(2);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(R.drawable.first, SelectActivityTest.icon(activity.trumpet));
		// The test relies on 20000 counting as blowing and 100 as silence; while blowing, the
		// image must move on from R.drawable.first.
		Mic.level = 20000;
		tick();
		int image = SelectActivityTest.icon(activity.trumpet);
		assertTrue(image == R.drawable.second || image == R.drawable.third || image == R.drawable.fourth);
		assertTrue(activity.mPlayer.isPlaying());

		// Advances the looper clock by 300 ms, which moves the shadow player's position, so the
		// pause that follows must keep at least 300.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Mic.level = 100;
		tick();
		assertEquals(R.drawable.first, SelectActivityTest.icon(activity.trumpet));
		assertFalse(activity.mPlayer.isPlaying());
		// The position held at the pause; on resuming, playback must continue from there and not
		// from 0.
		int kept = activity.mPlayer.getCurrentPosition();
		assertTrue(kept >= 300);

		Mic.level = 20000;
		tick();
		assertTrue(activity.mPlayer.isPlaying());
		assertTrue(activity.mPlayer.getCurrentPosition() >= kept);

		// Pausing must stop playback and release every recorder, which Mic.open counts.
		controller.pause();
		assertFalse(activity.mPlayer.isPlaying());
		assertTrue(Mic.open.isEmpty());
		controller.stop().destroy();
		// END is the shadow state after release, so destroying the activity frees its player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mPlayer).getState());
	}

	@Test
	public void aBusyMicrophoneIsOpenedOnALaterReading() throws Exception {
		// While busy, Mic's start throws; the test expects later readings to try the microphone
		// again once it is free.
		Mic.busy = true;
		open(1);
		tick();
		Mic.busy = false;
		Mic.level = 20000;
		tick();
		// Two readings are allowed after the microphone frees before playback is expected.
		tick();
		assertTrue(activity.mPlayer.isPlaying());
	}

	@Test
	public void notesFlyFromTheBellWhileBlowingAndFade() throws Exception {
		open(1);
		closeTutorial(true);
		Mic.level = 20000;
		tick();
		List<ImageView> notes = notes();
		assertEquals(1, notes.size());
		ImageView note = notes.get(0);
		int[] bell = new int[2];
		activity.findViewById(R.id.b).getLocationInWindow(bell);
		// translationY plus half the image height undoes the centring the particle system applies,
		// giving the point the note left from, which must lie within 60 px of the bell's top in
		// the window.
		assertEquals(bell[1], note.getTranslationY() + note.getDrawable().getIntrinsicHeight() / 2f, 60);

		// Eight half-second steps, 4 s of looper time in all: the number of notes on screen must
		// never pass 5, and the first note must be gone by the end.
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(notes().size() <= 5);
		}
		assertFalse(notes().contains(note));
		// Notes still on screen are expected to be partly faded by their alpha modifier.
		assertTrue(notes().get(0).getAlpha() < 1);

		Mic.level = 0;
		tick();
		// Once blowing stops, 2 s of looper time must be enough for every remaining note to be
		// removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(notes().isEmpty());
	}

	@Test
	public void backWithNoPlacementReadyClosesThroughStartIo() {
		open(1);
		SelectActivityTest.pressBack(activity);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowLog.getLogs().toString().contains("onBackPressed"));
	}

	@Test
	public void backWithAReadyPlacementClosesWhenTheAdFails() {
		open(1);
		// Set by hand, because the UnityAds stub's load always reports a failure and never marks a
		// placement ready.
		activity.unityReady2 = true;
		SelectActivityTest.pressBack(activity);
		assertTrue(activity.isFinishing());
		// The stub's show logs the placement and reports a failure, after which the activity is
		// expected to finish.
		assertTrue(ShadowLog.getLogs().toString().contains("show Android_Interstitial"));
	}
}
