/*
 * Declares a single no-argument callback, doReCreate, with no result.
 */
package com.melnetor.music.custom;

public interface ChangeModeCallback {
	public void doReCreate();
}
