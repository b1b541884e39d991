/*
 * Callback for icon loading: one call on failure, another with the response on success.
 */
package it.evletec.android;

public interface LoadIconsListener { 
	abstract void onIconNotLoaded();
    abstract void onIconLoaded(LoadIconsThreadResponse response);
}
