package com.cymenex.android;

/* Wrapper class for the permission C2D_MESSAGE. */
public final class Manifest {
	/**
	 * Holds the full permission string: the package name plus the C2D_MESSAGE suffix.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cymenex.android.permission.C2D_MESSAGE";
	}
}
