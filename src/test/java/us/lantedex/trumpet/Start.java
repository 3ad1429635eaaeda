/*
 * Launches whichever activity the manifest names for the launcher, then walks its view tree
 * depth-first from the decor view and prints one line for each text view and each image backed by
 * a drawable. Images print the resource entry name of their drawable, as a tile when the view has
 * no id and as an icon otherwise. Other view groups are searched through their children, and all
 * other views print nothing.
 */
package us.lantedex.trumpet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as a phone's launcher does: the MAIN/LAUNCHER activity from the
 * manifest, then prints what its screen holds. Run by the README's start command, not by the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName needs the launcher activity on the test classpath, and asSubclass throws
		// at once if that class is not an Activity.
		String name = launcher.getComponent().getClassName();
		Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("Started " + name);
		print(screen.getWindow().getDecorView());
	}

	private void print(View view) {
		// TextView is checked first, so a Button, which extends TextView, prints as a label and
		// never as an icon.
		if (view instanceof TextView) {
			System.out.println("label: " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println((view.getId() == View.NO_ID ? "tile: " : "icon: ") + view.getResources().getResourceEntryName(image));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
