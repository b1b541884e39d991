/*
 * Told of connectivity changes; status is true when there is no connection.
 */
package it.evletec.android;

public interface ConnectionChangeListener {
	abstract void onConnectionChange(boolean status);
}
