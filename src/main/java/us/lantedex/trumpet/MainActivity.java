/*
 * Turns microphone loudness into a trumpet animation with a looping sound, and shows interstitial
 * ads. onResume creates a SoundMeter and starts a thread that runs run(). Every 500 ms that thread
 * reads the peak amplitude and calls blowing() or stopBlowing(). Those two methods post view
 * changes to the UI thread and resume or pause the MediaPlayer at a saved offset. onPause clears
 * the loop flags, joins the thread and then stops the meter. A tutorial dialog appears at start
 * until the user opts out.
 */
package us.lantedex.trumpet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.Random;

/**
 * Implements Runnable so that the activity itself is the body of the meter thread created in
 * onResume.
 */
public class MainActivity extends Activity implements Runnable {
    /**
     * Created in onCreate from the "song" extra and set to loop; it is paused and resumed at a
     * saved offset, never restarted from zero while the activity lives.
     */
    MediaPlayer mPlayer;
    ImageView trumpet;
    boolean blowing = false;
    Random r = new Random();
    /**
     * Frames picked at random while blowing; R.drawable.first is the resting frame that
     * stopBlowing restores.
     */
    int trumpets[] = {R.drawable.second, R.drawable.third, R.drawable.fourth};

    /**
     * Guards showParticles so each blow builds one particle system; stopBlowing resets it on the
     * UI thread.
     */
    boolean showingNotes = false;
    /**
     * Playback offset in ms saved when the sound pauses, so the next blow continues the tune
     * instead of starting over.
     */
    int position = 0;
    Bitmap noteBitmap;
    ParticleSystem particleSystem;
    View emitter;
    SharedPreferences prefs;

    Activity activity = this;
    /**
     * Set from ad load callbacks; ads() and onBackPressed use them to pick which interstitial
     * placement to show.
     */
    boolean unityReady = false;
    /**
     * Epoch-millisecond threshold; until the clock passes it, no ads are shown and back simply
     * exits.
     */
    public static final long adsStartTime = 1696759200000L;
    boolean unityReady2 = false;

    /**
     * Builds a fresh system each call: up to 5 note particles living 2000 ms, random directions, a
     * random rotation speed below 360, alpha fading 255 to 0 between 500 and 2000 ms, emitted at 1
     * per second from the emitter view.
     */
    private void showParticles(View emitter) {
        particleSystem = new ParticleSystem(this, 5, noteBitmap, 2000);
        particleSystem.setSpeedModuleAndAngleRange(-0.1f, 0.1f, 0, 360)
                .setRotationSpeed(r.nextInt(360))
                .addModifier(new AlphaModifier(255, 0, 500, 2000))
                .setAcceleration(0.00017f, 90)
                .emit(emitter, 1);
        showingNotes = true;
    }

    /**
     * Runs on the meter thread, so view changes are posted with runOnUiThread while the player is
     * driven directly.
     */
    private void blowing() {
        blowing = true;
        // onPause clears isWorking before joining the thread, so the loop's last pass cannot swap
        // frames or restart playback.
        if (isWorking) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    trumpet.setImageResource(trumpets[r.nextInt(trumpets.length)]);
                    if (!showingNotes) {
                        showParticles(emitter);
                    }
                }
            });
            try {
                // Called every loud poll, so it only seeks and starts when paused. Example: play
                // from 0, go quiet at 1500 ms, position becomes 1500, the next blow seeks to 1500.
                if (!mPlayer.isPlaying()) {
                    mPlayer.seekTo(position);
                    mPlayer.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called on every quiet poll, twice a second even when already idle; resetting the frame and
     * flag is harmless when repeated.
     */
    private void stopBlowing() {
        blowing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trumpet.setImageResource(R.drawable.first);
                showingNotes = false;
                try {
                    // particleSystem stays null until the first blow, and the catch absorbs the
                    // resulting exception.
                    particleSystem.stopEmitting();
                } catch (Exception e) {
                }
            }
        });
        try {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            // Read after pausing, so the saved value is where the sound stopped.
            position = mPlayer.getCurrentPosition();
        } catch (Exception e) {
        }
    }

    /**
     * Prefers the first Unity placement, then the second, then a StartApp ad; it passes no
     * listener, so nothing waits on the result.
     */
    private void ads() {
        if (System.currentTimeMillis() > adsStartTime) {
            if (unityReady)
                UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), null);
            else if (unityReady2)
                UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), null);
            else
                StartAppAd.showAd(activity);
        }
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() > adsStartTime) {
            // With a Unity ad ready, finishing is left to the show listener, which finishes on
            // failure or completion, so the activity closes after the ad.
            if (unityReady)
                UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                        finish();
                    }

                    @Override
                    public void onUnityAdsShowStart(String s) {

                    }

                    @Override
                    public void onUnityAdsShowClick(String s) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                        finish();
                    }
                });
            else if (unityReady2)
                UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                        finish();
                    }

                    @Override
                    public void onUnityAdsShowStart(String s) {

                    }

                    @Override
                    public void onUnityAdsShowClick(String s) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                        finish();
                    }
                });
            else {
                // StartApp gets its back-press hook first, then super finishes the activity.
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            }
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//開啟螢幕常亮
        // Initialization is asynchronous; on success both placements load. A flag becomes true
        // only when its ad loads, so failures leave the StartApp fallback.
        UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String s) {
                        unityReady = true;
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {

                    }
                });
                UnityAds.load("Android_Interstitial", new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String s) {
                        unityReady2 = true;
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {

                    }
                });
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {

            }
        });
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
        StartAppAd.disableSplash();

        setContentView(R.layout.mainn);
        // The grant arrives asynchronously. Because run() calls soundMeter.start() on each pass,
        // the meter opens on a later poll once access is allowed.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Defaults to true, so the tutorial shows until the dialog stores false.
        if (prefs.getBoolean("tutorial", true)) {
            CustomDialogClass cdd = new CustomDialogClass(MainActivity.this);
            cdd.show();
        }

        trumpet = findViewById(R.id.imageView1);
        // Song numbers 1 to 5 select the raw sound; a missing extra plays song 1.
        final int n = getIntent().getIntExtra("song", 1);
        if (n == 1) {
            mPlayer = MediaPlayer.create(this, R.raw.a);
        } else if (n == 2) {
            mPlayer = MediaPlayer.create(this, R.raw.b);
        } else if (n == 3) {
            mPlayer = MediaPlayer.create(this, R.raw.c);
        } else if (n == 4) {
            mPlayer = MediaPlayer.create(this, R.raw.fanfare);
        } else if (n == 5) {
            mPlayer = MediaPlayer.create(this, R.raw.bad);
        }
        // Looping keeps the sound going for as long as the user stays loud.
        mPlayer.setLooping(true);
        noteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note);

        emitter = this.findViewById(R.id.b);
        try {
            AudioManager am;
            am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Sets music volume to half the maximum with integer division, e.g. max 15 gives 7.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        } catch (Exception e) {
        }

    }

    @Override
    public void onPause() {
        // Both flags are cleared before join so the loop exits after its current pass; join can
        // block for up to one 500 ms sleep.
        isWorking = false;
        isListening = false;
        try {
            myThread.join();
        } catch (Exception e) {
        }
        try {
            // The meter is stopped only after the thread is gone, so no poll reads a recorder
            // being released.
            soundMeter.stop();
        } catch (Exception e) {
        }
        // Cleared so onResume builds a fresh meter and thread.
        soundMeter = null;
        myThread = null;
        try {
            mPlayer.pause();
        } catch (Exception e) {
        }
        super.onPause();
    }

    protected void onDestroy() {
        // Stop and release each sit in their own try, so release still runs if stop throws.
        try {
            mPlayer.stop();
        } catch (Exception e) {
        }
        try {
            mPlayer.release();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    boolean isWorking = true;

    public void onResume() {

        // The meter must exist before the thread starts, because run() uses it on its first pass.
        soundMeter = new SoundMeter();
        isWorking = true;
        isListening = true;
        myThread = new Thread(this);
        myThread.start();
        try {
            // The thread may call start() at the same time; synchronized start() keeps this to one
            // recorder.
            soundMeter.start();
        } catch (Exception e) {
        }

        super.onResume();
    }


    /**
     * Inner class, so it writes the opt-out through the activity's prefs.
     */
    class CustomDialogClass extends Dialog implements
            View.OnClickListener {

        public Activity c;
        public Dialog d;
        public Button no;
        public CheckBox show;

        public CustomDialogClass(Activity activity) {
            super(activity);
            this.c = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.tutorial_dialog);
            no = findViewById(R.id.btn_no);
            no.setOnClickListener(this);
            show = findViewById(R.id.checkBox);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_no:
                    // The opt-out is saved only when the box is ticked; any other view just
                    // dismisses.
                    if (show.isChecked()) {
                        prefs.edit().putBoolean("tutorial", false).commit();
                    }
                    dismiss();
                default:
                    dismiss();
                    break;
            }
        }

    }

    /**
     * Wraps a MediaRecorder only to read input levels.
     */
    class SoundMeter {

        private MediaRecorder mRecorder = null;

        // Synchronized because onResume and the meter thread may call it at once, and each would
        // otherwise open its own recorder.
        public synchronized void start() {
            if (mRecorder == null) {
                try {
                    // Tries 3GP with AMR-NB first, then MPEG-4 with AAC. Errors from prepare are
                    // ignored, so start() is what decides whether a format works.
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // Recorded data is discarded; only getMaxAmplitude is used.
                    mRecorder.setOutputFile("/dev/null");
                    try {
                        mRecorder.prepare();
                    } catch (Exception e) {
                    }
                    mRecorder.start();
                } catch (Exception e) {
                    try {
                        mRecorder.release();
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setOutputFile("/dev/null");
                        try {
                            mRecorder.prepare();
                        } catch (Exception e2) {
                        }
                        mRecorder.start();
                    } catch (Exception e2) {
                        try {
                            // Last attempt: 3GP with AAC. If this fails too, the recorder is released
                            // and cleared, so the next start() tries again.
                            mRecorder.release();
                            mRecorder = new MediaRecorder();
                            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            mRecorder.setOutputFile("/dev/null");
                            try {
                                mRecorder.prepare();
                            } catch (Exception ee) {
                            }
                            mRecorder.start();
                        } catch (Exception eee) {
                            try {
                                mRecorder.release();
                            } catch (Exception e3) {
                            }
                            mRecorder = null;
                        }
                    }
                }
            }
        }

        public void stop() {
            if (mRecorder != null) {
                // The finally releases and clears the recorder even when stop throws; that
                // exception still reaches onPause, which catches it.
                try {
                    mRecorder.stop();
                } finally {
                    mRecorder.release();
                    mRecorder = null;
                }
            }
        }

        public double getAmplitude() {
            // getMaxAmplitude gives the peak since the last call, from 0 to 32767; with no
            // recorder this returns 0, which the loop treats as quiet.
            if (mRecorder != null)
                return (mRecorder.getMaxAmplitude());
            else
                return 0;

        }

    }

    private SoundMeter soundMeter;
    /**
     * Threshold on the 0 to 32767 amplitude scale, about 46 percent of full level.
     */
    private double BLOW_LOUDNESS = 15000;
    private Thread myThread = null;
    private boolean isListening = false;

    private int myCurrentLoudness = 0;

    public void run() {
        // Polls the microphone every 500 ms until onPause clears isListening. start() does nothing
        // while a recorder already exists, so calling it on each pass only restarts a meter that
        // failed to open.
        while (isListening) {

            soundMeter.start();
            // Read the microphone loudness and play or stop the trumpet accordingly
            myCurrentLoudness = (int) soundMeter.getAmplitude();
            // Example: a peak of 20000 calls blowing(), while 8000 calls stopBlowing().
            if (myCurrentLoudness > BLOW_LOUDNESS) {
                blowing();
            } else {
                stopBlowing();
            }
            // Check again after 500 ms
            try {
                // This interval also bounds how long onPause waits in join.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }
}
