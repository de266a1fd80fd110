/*
 * Holds this package's fully qualified permission names as string constants in a nested class.
 */
package com.zenrivio.vsm_android_sbm;

public final class Manifest {

	public static final class permission {
		public static final String privileged = "com.zenrivio.vsm_android_sbm.permission.privileged";
		public static final String C2D_MESSAGE = "com.zenrivio.vsm_android_sbm.permission.C2D_MESSAGE";
	}
}
