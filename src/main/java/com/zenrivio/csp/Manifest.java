/*
 * Exposes one custom permission name, nested like Android's generated Manifest.permission.
 */
package com.zenrivio.csp;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zenrivio.csp.permission.C2D_MESSAGE";
    }
}
