/*
 * Declares the app-specific permission string constant for receiving maps.
 */
package com.valrotec.arghon;

public final class Manifest
{
	public static final class permission
	{
		public static final String MAPS_RECEIVE = "com.valrotec.arghon.permission.MAPS_RECEIVE";
	};
};
