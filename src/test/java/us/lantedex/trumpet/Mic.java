/*
 * Shadow of MediaRecorder that MainActivityTest installs through its Config. The static fields are
 * the test's controls, and the recorder's thread reads them, so they are volatile and the set is
 * concurrent. native_setup adds each new recorder to open and release removes it, so an empty set
 * means that every recorder opened has been released.
 */
package us.lantedex.trumpet;

import android.media.MediaRecorder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's microphone: Robolectric's MediaRecorder with a loudness that the test sets. As on a
 * device, opening a recorder takes a moment, start fails while the microphone is busy, and the
 * loudness can only be read while recording.
 */
@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
	static volatile int level;
	static volatile boolean busy;
	/** Recorders opened and not yet released. */
	static final Set<MediaRecorder> open = ConcurrentHashMap.newKeySet();

	@RealObject MediaRecorder recorder;

	@Implementation
	protected void native_setup(Object self, String client, Parcel source) throws InterruptedException {
		open.add(recorder);
		// A 50 ms delay on every recorder construction, well inside the 700 ms that one tick
		// sleeps.
		Thread.sleep(50);
	}

	@Implementation
	protected void start() {
		// Checked at start and not at construction, so a recorder made while the microphone is
		// busy still counts in open until it is released.
		if (busy) {
			throw new IllegalStateException("microphone busy");
		}
		super.start();
	}

	@Implementation
	protected void release() {
		open.remove(recorder);
		super.release();
	}

	@Implementation
	protected int getMaxAmplitude() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("not recording");
		}
		return level;
	}
}
