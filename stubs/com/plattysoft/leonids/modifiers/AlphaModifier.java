// Stand-in for the particle library's alpha modifier (see ParticleSystem): a note's alpha goes
// from the initial to the final value between two moments of its life.
package com.plattysoft.leonids.modifiers;

public class AlphaModifier {
	private final int initialValue, finalValue;
	private final long startMillis, endMillis;

	public AlphaModifier(int initialValue, int finalValue, long startMillis, long endMillis) {
		this.initialValue = initialValue;
		this.finalValue = finalValue;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}

	/** The alpha, 0 to 255, at the given age in milliseconds. */
	public float alphaAt(long age) {
		if (age <= startMillis) return initialValue;
		if (age >= endMillis) return finalValue;
		return initialValue + (finalValue - initialValue) * (age - startMillis) / (float) (endMillis - startMillis);
	}
}
