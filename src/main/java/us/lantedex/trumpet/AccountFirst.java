/*
 * Static, mutable arrays with no behaviour; SelectActivityTest expects one strip tile and one
 * store link per entry.
 */
package us.lantedex.trumpet;

/**
 * The apps promoted in SelectActivity's strip. Both arrays are read by the same index, so each
 * package keeps its tile image at the same position.
 */
public class AccountFirst {
	public static String[] packages = {"com.example.trumpet.promo1", "com.example.trumpet.promo2"};
	public static int[] packageDrawables = {R.drawable.promo1, R.drawable.promo2};
}
