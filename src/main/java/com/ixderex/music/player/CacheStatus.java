/*
 * Error codes: LocalPlayer passes WHAT as what and the others as extra.
 */
package com.ixderex.music.player;

public class CacheStatus {
	public static final int WHAT = -90001 ;
	public static final int IO_EXCEPTION = 10000 ;
	public static final int NOT_VIP_USER = 10001 ;
}
