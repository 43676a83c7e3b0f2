package com.anythink.core.api;

/** Stand-in for the Taku ads SDK's description of a shown ad. */
public class ATAdInfo {
}
