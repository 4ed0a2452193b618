package com.galvofen.media;

/**
 * What the native source calls back with its state changes (set through nativeSourceSetCallback).
 */
public interface TrueMediaSourceCallback {
	int Status(int status);
}
