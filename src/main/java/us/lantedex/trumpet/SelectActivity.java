/*
 * Shows a picker of five sounds. Each play icon toggles one raw clip through a single shared
 * MediaPlayer, and each label and add icon opens MainActivity with a song number from 1 to 5. All
 * five play handlers share isPlayingAnything and mPlayer, and stopAll runs before a clip starts,
 * so only one clip plays at a time. When a clip is stopped or ends, a coin flip may call ads() to
 * show an interstitial, and a back press can wait for one before leaving. onCreate also starts ad
 * SDK setup, may show a rating dialog, and builds an auto-scrolling strip of promotion tiles.
 */
package us.lantedex.trumpet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.UnityAdsInitializationError;
import com.unity3d.ads.UnityAds.UnityAdsLoadError;
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState;
import com.unity3d.ads.UnityAds.UnityAdsShowError;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.Random;

public class SelectActivity extends Activity {

	/**
	 * The one clip player shared by all five play icons. Each play tap replaces it with a new
	 * instance after stopAll has released the previous one.
	 */
	MediaPlayer mPlayer;
	ImageView play1, play2, play3, play4, play5;
	ImageView add1, add2, add3, add4, add5;
	TextView songLabel1, songLabel2, songLabel3, songLabel4, songLabel5;
	/**
	 * True from a tap that starts a clip until the clip ends, a tap stops it, or the activity
	 * pauses. While it is true, a tap on any of the five icons stops playback instead of starting
	 * a clip.
	 */
	boolean isPlayingAnything = false;
	/**
	 * Both fields point to this activity, so anonymous listeners can pass it without writing
	 * SelectActivity.this.
	 */
	Context context = this;
	Activity activity = this;
	/**
	 * Each flag is set only by its own placement's load callback. ads() clears it when it shows
	 * that placement, since a shown ad must be loaded again.
	 */
	boolean unityReady = false, unityReady2 = false;
	LinearLayout layout;
	private SharedPreferences prefs;
	/**
	 * Last horizontal offset seen by the strip animator. It starts at -1 so the first tick, whose
	 * offset is 0 or more, counts as movement rather than as a turn.
	 */
	int earlierScroll = -1;
	HorizontalScrollView adScroll;
	/**
	 * Direction of the strip animation: true moves one pixel right per tick, false moves one pixel
	 * left.
	 */
	boolean side = true;
	/**
	 * Keeps the surprise tile to at most one, however many promoted packages are already
	 * installed.
	 */
	boolean addedSurprise = false;
	Thread scrollThread;
	
	private void ads() {
		// Nothing is shown until the wall clock in milliseconds passes MainActivity.adsStartTime.
		if (System.currentTimeMillis() > MainActivity.adsStartTime) {
			// Checks the first placement before the second, and uses StartAppAd only when neither
			// placement has reported a load.
			if (unityReady) {
				UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
				unityReady = false;
			}else if (unityReady2) {
				UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), null);
				unityReady2 = false;
			}else {
				StartAppAd.showAd(activity);
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		// Before adsStartTime this is a plain back press. After it, a loaded placement delays
		// leaving until the ad completes or fails to show, and finish() is called from the
		// listener then.
		if (System.currentTimeMillis() > MainActivity.adsStartTime) {
			if (unityReady){
				UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
					@Override public void onUnityAdsShowFailure(String placementId, UnityAdsShowError error, String message) {finish();}
					@Override public void onUnityAdsShowClick(String placementId) {}
					@Override public void onUnityAdsShowComplete(String placementId, UnityAdsShowCompletionState state) {finish();}
					@Override public void onUnityAdsShowStart(String placementId) {}
				});
			}else if (unityReady2){
				UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
					@Override public void onUnityAdsShowFailure(String placementId, UnityAdsShowError error, String message) {finish();}
					@Override public void onUnityAdsShowClick(String placementId) {}
					@Override public void onUnityAdsShowComplete(String placementId, UnityAdsShowCompletionState state) {finish();}
					@Override public void onUnityAdsShowStart(String placementId) {}
				});
			}else {
				// StartAppAd receives the press first, then the default handling closes the
				// activity.
				StartAppAd.onBackPressed(this);
			    super.onBackPressed();
			}
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Loads start only inside the completion callback. If initialization fails, neither flag
		// is ever set and ads() always falls back to StartAppAd.
		UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false , new IUnityAdsInitializationListener() {
			@Override
			public void onInitializationComplete() {
				UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
					@Override public void onUnityAdsAdLoaded(String placementId) {unityReady = true;}
					// A failed load leaves its flag false, so that placement is skipped.
					@Override public void onUnityAdsFailedToLoad(String placementId, UnityAdsLoadError error, String message) {}
				});
				UnityAds.load("Android_Interstitial", new IUnityAdsLoadListener() {
					@Override public void onUnityAdsAdLoaded(String placementId) {unityReady2 = true;}
					@Override public void onUnityAdsFailedToLoad(String placementId, UnityAdsLoadError error, String message) {}
				});
			}
			@Override
			public void onInitializationFailed(UnityAdsInitializationError error, String message) {}
		});
		
		StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
		StartAppAd.disableSplash();
		
		setContentView(R.layout.selecting);
		
		// Runs after setContentView because it looks up the strip views by id.
		runHorizontalAds();
		
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The dialog appears only when triedRate is unset and this is not the first launch. On the
		// first launch "first" defaults to true, so no dialog shows, and false is then stored. On
		// the second launch, with triedRate still unset, the dialog shows.
		boolean showRating = !prefs.getBoolean("triedRate", false);
		if (prefs.getBoolean("first", true)) {
			showRating = false;
		}
		// commit writes synchronously, so the flag is saved before the dialog can appear.
		prefs.edit().putBoolean("first", false).commit();
		if (showRating) {
			new AccountRating(context).show();
		}
		
		play1=findViewById(R.id.play1);
		play2=findViewById(R.id.play2);
		play3=findViewById(R.id.play3);
		play4=findViewById(R.id.play4);
		play5=findViewById(R.id.play5);
		
		add1=findViewById(R.id.add1);
		add2=findViewById(R.id.add2);
		add3=findViewById(R.id.add3);
		add4=findViewById(R.id.add4);
		add5=findViewById(R.id.add5);
		
		songLabel1=findViewById(R.id.a1);
		songLabel2=findViewById(R.id.a2);
		songLabel3=findViewById(R.id.a3);
		songLabel4=findViewById(R.id.a4);
		songLabel5=findViewById(R.id.a5);
		
		// The five play handlers follow one pattern and differ only in the raw clip they create.
		play1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isPlayingAnything) {
					// Resets every icon and releases any earlier player, so setting the tapped
					// icon to pause afterwards leaves it as the only pause icon.
					stopAll();
					isPlayingAnything = true;
					((ImageView)view).setImageResource(R.drawable.pause);
					mPlayer = MediaPlayer.create(SelectActivity.this, R.raw.a);
					// When a clip ends on its own, icons are reset and the flag cleared, so the
					// next tap starts a clip again.
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							stopAll();
							isPlayingAnything = false;
							// nextBoolean is true about half the time, so roughly every second
							// stop or finish tries an ad.
							Random r = new Random();
							if (r.nextBoolean()) {
								ads();
							}
						}
					});
					mPlayer.start();
				}else {
					isPlayingAnything = false;
					stopAll();
					Random r = new Random();
					if (r.nextBoolean()) {
						ads();
					}
				}
			}
		});
		
		play2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isPlayingAnything) {
					stopAll();
					isPlayingAnything = true;
					((ImageView)view).setImageResource(R.drawable.pause);
					mPlayer = MediaPlayer.create(SelectActivity.this, R.raw.b);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							stopAll();
							isPlayingAnything = false;
							Random r = new Random();
							if (r.nextBoolean()) {
								ads();
							}
						}
					});
					mPlayer.start();
				}else {
					// In this handler and the three after it, the coin flip and possible ad come
					// before the stop, the reverse of the first icon's order.
					Random r = new Random();
					if (r.nextBoolean()) {
						ads();
					}
					isPlayingAnything = false;
					stopAll();
				}
				
			}
		});
		
		play3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isPlayingAnything) {
					stopAll();
					isPlayingAnything = true;
					((ImageView)view).setImageResource(R.drawable.pause);
					mPlayer = MediaPlayer.create(SelectActivity.this, R.raw.c);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							stopAll();
							isPlayingAnything = false;
							Random r = new Random();
							if (r.nextBoolean()) {
								ads();
							}
						}
					});
					mPlayer.start();
				}else {
					Random r = new Random();
					if (r.nextBoolean()) {
						ads();
					}
					isPlayingAnything = false;
					stopAll();
				}
			}
		});
		
		play4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isPlayingAnything) {
					stopAll();
					isPlayingAnything = true;
					((ImageView)view).setImageResource(R.drawable.pause);
					mPlayer = MediaPlayer.create(SelectActivity.this, R.raw.fanfare);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							stopAll();
							isPlayingAnything = false;
							Random r = new Random();
							if (r.nextBoolean()) {
								ads();
							}
						}
					});
					mPlayer.start();
				}else {
					Random r = new Random();
					if (r.nextBoolean()) {
						ads();
					}
					isPlayingAnything = false;
					stopAll();
				}
			}
		});
		
		play5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isPlayingAnything) {
					stopAll();
					isPlayingAnything = true;
					((ImageView)view).setImageResource(R.drawable.pause);
					mPlayer = MediaPlayer.create(SelectActivity.this, R.raw.bad);
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							stopAll();
							isPlayingAnything = false;
							Random r = new Random();
							if (r.nextBoolean()) {
								ads();
							}
						}
					});
					mPlayer.start();
				}else {
					Random r = new Random();
					if (r.nextBoolean()) {
						ads();
					}
					isPlayingAnything = false;
					stopAll();
				}
			}
		});
		
		// Each label and the add icon beside it pass the same song number. stopAll runs first so
		// playback does not continue behind MainActivity.
		songLabel1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 1);
				startActivity(i);
			}
		});	
		
		songLabel2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 2);
				startActivity(i);
			}
		});	
		
		songLabel3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 3);
				startActivity(i);
			}
		});	
		
		songLabel4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 4);
				startActivity(i);
			}
		});	
		
		songLabel5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 5);
				startActivity(i);
			}
		});	
		
		add1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 1);
				startActivity(i);
			}
		});	

		add2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 2);
				startActivity(i);
			}
		});	

		add3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 3);
				startActivity(i);
			}
		});	

		add4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 4);
				startActivity(i);
			}
		});	

		add5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopAll();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("song", 5);
				startActivity(i);
			}
		});	
	}
	
	/**
	 * Resets all five icons and stops and releases the player, which is never started again: the
	 * next play tap creates a new one. The calls are wrapped because mPlayer is null until the
	 * first play tap.
	 */
	private void stopAll() {
		play1.setImageResource(R.drawable.play);
		play2.setImageResource(R.drawable.play);
		play3.setImageResource(R.drawable.play);
		play4.setImageResource(R.drawable.play);
		play5.setImageResource(R.drawable.play);
		try{mPlayer.stop();}catch(Exception e){}
		try{mPlayer.release();}catch(Exception e){}
	}
	
	@Override
	protected void onPause() {
		// Clearing the flag makes the next tap go through stopAll, which releases this stopped
		// player before creating a new one.
		isPlayingAnything = false;
		try{mPlayer.stop();}catch(Exception e){}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		isPlayingAnything = false;
		try{mPlayer.stop();}catch(Exception e){}
		try{mPlayer.release();}catch(Exception e){}
		// Ends the strip loop: either sleep throws InterruptedException or the while check sees
		// the interrupt flag.
		scrollThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * Returns true when the package manager knows the package. NameNotFoundException is the
	 * not-installed case and yields false.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		}catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Adds one tile per promoted package that is not installed. packages and packageDrawables
	 * are read by the same index, so they must stay aligned entry for entry.
	 */
	private void runHorizontalAds() {
		adScroll=findViewById(R.id.ads);
	
		layout = findViewById(R.id.layout);
		// Example: with three packages of which two are installed, the strip gets one store tile
		// and one surprise tile.
		for (int i = 0;i<AccountFirst.packages.length;i++) {
			if (!isAppInstalled(this, AccountFirst.packages[i])) {
				ImageView newAds = new ImageView(activity);
				// Each tile is 400 px wide and as tall as the strip, with a 10 px margin on every
				// side.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(10, 10, 10, 10);
				newAds.setLayoutParams(params);
				newAds.setImageResource(AccountFirst.packageDrawables[i]);
				// Copied into a final local so the click listener can read the index after the
				// loop has moved on.
				final int index = i;
				newAds.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Opens the package's store page as a new task. If nothing handles the
							// market URI, startActivity throws, and a StartAppAd is shown instead.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="+AccountFirst.packages[index]));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}catch(Exception e) {
							StartAppAd.showAd(context);
						}
					}
				});
				layout.addView(newAds);
			}else {
				// Only the first installed package adds the surprise tile; later installed
				// packages add nothing.
				if (!addedSurprise) {
					addedSurprise = true;
					ImageView newAds = new ImageView(activity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(10, 10, 10, 10);
					newAds.setLayoutParams(params);
					newAds.setImageResource(R.drawable.surprise);
					newAds.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							StartAppAd.showAd(context);
						}
					});
					layout.addView(newAds);
				}
			}
		}
		
		// Scrolls the ad strip back and forth, turning when the scroll position stops changing
		scrollThread = new Thread() {
			// Ticks every 40 ms, about 25 one-pixel steps per second. Each step is posted to the
			// UI thread because views may only be touched there.
			public void run() {
				try {
					while (!isInterrupted()) {
						sleep(40);
						runOnUiThread(new Runnable() {
							public void run() {
								if (side) {
									adScroll.smoothScrollBy(1, 0);
									int nowScroll = adScroll.getScrollX();
									// An unchanged offset means the strip hit an end. Example: at
									// the right end the offset stays 600 after scrolling right,
									// equal to the stored 600, so side flips and later ticks move
									// left.
									if (nowScroll != earlierScroll) {
										earlierScroll = nowScroll;
									}else {
										side = !side;
									}
								}else {
									adScroll.smoothScrollBy(-1, 0);
									int nowScroll = adScroll.getScrollX();
									if (nowScroll != earlierScroll) {
										earlierScroll = nowScroll;
									}else {
										side = !side;
									}
								}
							}
						});
					}
				}catch(InterruptedException e) {}
			}
		};
		// Started once per onCreate. onDestroy interrupts it so the loop stops posting steps to a
		// destroyed activity.
		scrollThread.start();
	}
}
