package com.taptap.sdk.kit.internal.exception;

/** Stand-in for the TapTap SDK's error, unchecked here. */
public class TapTapException extends RuntimeException {
}
