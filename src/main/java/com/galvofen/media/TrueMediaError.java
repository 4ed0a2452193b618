package com.galvofen.media;

/**
 * Result codes of the media library. TrueMediaServer.last_error holds the last one set, and
 * tvm_get_last_error hands out its number.
 */
public enum TrueMediaError {
	TVM_OK (0),
	TVM_ERROR_BAD_PARAMS (-1),
	TVM_ERROR_AUTHENTICATION (-2),
	TVM_ERROR_CONNECTION_FAILED (-3),
	TVM_ERROR_CONNECTION_TIMEOUT (-4),
	TVM_ERROR_OPEN_PIPELINE (-5),
	TVM_ERROR_OPEN_V_DECODER (-6),
	TVM_ERROR_OPEN_A_DECODER (-7);

	private final int value;

	private TrueMediaError(int n) {
		this.value = n;
	}

	public static int forType(TrueMediaError type) {
		return type.value;
	}
}
