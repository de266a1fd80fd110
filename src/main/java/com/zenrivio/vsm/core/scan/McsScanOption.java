/*
 * Two scanner flags, both off by default, applied when the pre-install scan builds its scanner.
 */
package com.zenrivio.vsm.core.scan;

public final class McsScanOption {
    public boolean detectClean = false;
    public boolean detectSilent = false;
}
