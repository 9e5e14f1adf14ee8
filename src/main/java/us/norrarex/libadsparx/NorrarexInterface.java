/*
 * Callback contract handed to setContext; its three methods report ad completion, click and skip.
 */
package us.norrarex.libadsparx;

public interface NorrarexInterface {
	void adCompleted();
	void adWasClicked();
	void adWasSkipped();
}
