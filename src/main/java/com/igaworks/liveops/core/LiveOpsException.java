package com.igaworks.liveops.core;

/**
 * The error that LiveOps callbacks receive; its message says what went wrong.
 */
public class LiveOpsException extends Exception {

	private static final long serialVersionUID = 1L;

	public LiveOpsException(String message) {
		super(message);
	}
}
