/*
 * A player kind; STREAM is its only constant.
 */
package com.rentavik.blackpinkallsong;

public enum PlayerType {
	STREAM
}
