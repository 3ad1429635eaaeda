/*
 * A dialog with one click handler for both buttons: btn_rate stores the flag and tries the store
 * page, and any click then closes the dialog.
 */
package us.lantedex.trumpet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks the user to rate the app. Rating opens the app's store page and sets "triedRate", so
 * SelectActivity shows this dialog no more; declining only closes it.
 */
public class AccountRating extends Dialog implements View.OnClickListener {

	/**
	 * Kept so that the click handler can reach the app's preferences and start the store activity.
	 */
	Context c;

	public AccountRating(Context context) {
		super(context);
		this.c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating_dialog);
		findViewById(R.id.btn_rate).setOnClickListener(this);
		findViewById(R.id.btn_later).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_rate) {
			// commit writes synchronously before the store intent is tried, so the flag is set
			// even when no activity handles market links and the exception below is swallowed.
			c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("triedRate", true).commit();
			try {
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName())));
			} catch (Exception e) {
			}
		}
		// Reached for both buttons and after a failed store launch, so every click closes the
		// dialog.
		dismiss();
	}
}
