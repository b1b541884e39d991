/*
 * Store names, looked up by exact constant name from the JSON store field.
 */
package it.evletec.android.server.transaction;

public enum StoreEnum {
	AppleStore, AndroidMarket;
}
