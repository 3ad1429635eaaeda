package us.lantedex.trumpet;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The host's microphone: Robolectric's MediaRecorder with a loudness that the test sets. */
@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
	static volatile int level;

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}
}
