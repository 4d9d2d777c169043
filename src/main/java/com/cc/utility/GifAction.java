/*
 * Declares a package-private callback taking a status flag, frame index and GifDecoder.
 */
package com.cc.utility;

interface GifAction {
	public void parseOk(boolean parseStatus, int frameIndex,GifDecoder frameDecoder);
}
