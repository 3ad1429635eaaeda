// Stand-in for the particle library, which no registry here serves: a small emitter that puts
// each particle in an ImageView over the activity's content and moves it on the main thread's
// clock.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.AlphaModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem implements Runnable {
	private static final long TICK = 16;

	private final ViewGroup parent;
	private final int maxParticles;
	private final Bitmap bitmap;
	private final long timeToLive;
	private final Random random = new Random();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Particle> particles = new ArrayList<>();
	private final List<AlphaModifier> modifiers = new ArrayList<>();
	private float speedMin, speedMax, rotationSpeed, accelerationX, accelerationY;
	private int angleMin, angleMax;
	private float originX, originY;
	private long interval, nextEmit;
	private boolean emitting;

	private class Particle {
		ImageView view;
		long born;
		float vx, vy;
	}

	public ParticleSystem(Activity activity, int maxParticles, Bitmap bitmap, long timeToLive) {
		this.parent = activity.findViewById(android.R.id.content);
		this.maxParticles = maxParticles;
		this.bitmap = bitmap;
		this.timeToLive = timeToLive;
	}

	/** Speeds in pixels per millisecond, angles in degrees (0 to the right, 90 down). */
	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int angleMin, int angleMax) {
		this.speedMin = speedMin;
		this.speedMax = speedMax;
		this.angleMin = angleMin;
		this.angleMax = angleMax;
		return this;
	}

	/** Degrees per second. */
	public ParticleSystem setRotationSpeed(float rotationSpeed) {
		this.rotationSpeed = rotationSpeed;
		return this;
	}

	public ParticleSystem addModifier(AlphaModifier modifier) {
		modifiers.add(modifier);
		return this;
	}

	/** Pixels per millisecond squared, in the given direction in degrees. */
	public ParticleSystem setAcceleration(float acceleration, int angle) {
		accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
		accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
		return this;
	}

	/** Emits that many particles a second from the emitter's centre until stopEmitting. */
	public void emit(View emitter, int particlesPerSecond) {
		int[] at = new int[2], base = new int[2];
		emitter.getLocationInWindow(at);
		parent.getLocationInWindow(base);
		originX = at[0] - base[0] + emitter.getWidth() / 2f;
		originY = at[1] - base[1] + emitter.getHeight() / 2f;
		interval = 1000 / particlesPerSecond;
		nextEmit = SystemClock.uptimeMillis();
		emitting = true;
		handler.removeCallbacks(this);
		run();
	}

	public void stopEmitting() {
		emitting = false;
	}

	@Override
	public void run() {
		long now = SystemClock.uptimeMillis();
		for (int i = particles.size() - 1; i >= 0; i--) {
			Particle p = particles.get(i);
			long age = now - p.born;
			if (age >= timeToLive) {
				parent.removeView(p.view);
				particles.remove(i);
			} else {
				place(p, age);
			}
		}
		if (emitting && now >= nextEmit && particles.size() < maxParticles) {
			Particle p = new Particle();
			p.born = now;
			float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
			double angle = Math.toRadians(angleMin + random.nextInt(angleMax - angleMin + 1));
			p.vx = (float) (speed * Math.cos(angle));
			p.vy = (float) (speed * Math.sin(angle));
			p.view = new ImageView(parent.getContext());
			p.view.setImageBitmap(bitmap);
			// Each particle is its own child view of the content frame; the real library draws
			// every particle inside a single field view that it adds there.
			parent.addView(p.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			place(p, 0);
			particles.add(p);
			nextEmit = now + interval;
		}
		if (emitting || !particles.isEmpty()) {
			handler.postDelayed(this, TICK);
		}
	}

	private void place(Particle p, long age) {
		p.view.setTranslationX(originX - bitmap.getWidth() / 2f + p.vx * age + accelerationX * age * age / 2);
		p.view.setTranslationY(originY - bitmap.getHeight() / 2f + p.vy * age + accelerationY * age * age / 2);
		p.view.setRotation(rotationSpeed * age / 1000);
		for (AlphaModifier modifier : modifiers) {
			p.view.setAlpha(modifier.alphaAt(age) / 255);
		}
	}
}
