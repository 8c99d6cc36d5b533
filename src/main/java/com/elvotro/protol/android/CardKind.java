/*
 * Declares the two card kinds, HAN_YIN and HAN_XIN, with no extra behavior.
 */
package com.elvotro.protol.android;

public enum CardKind {
	HAN_YIN,HAN_XIN
}
