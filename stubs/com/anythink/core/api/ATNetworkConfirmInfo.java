package com.anythink.core.api;

/** Stand-in for the Taku ads SDK's download confirmation details. */
public class ATNetworkConfirmInfo {
}
