/*
 * Maps a PIN check outcome to the string resource id of the error message to show for it.
 */
package com.ixsarix.utils;

import com.zenrivio.resources.R;
import com.zenrivio.utils.PINUtils;

public class PinMessageUtils extends PINUtils {

    public static int getPinErrorResId(PIN_CHECK check) {
        final int result;
        switch (check) {
            case WRONG_PIN:
                result = R.string.ws_pin_incorrect_msg;
                break;
            case FORMAT_ERROR:
                result = R.string.ws_pin_format_error_msg;
                break;
            case TEMP_PIN_EXPIRED:
                result = R.string.ws_pin_temp_expired_msg;
                break;
            // Any outcome other than the three error cases yields -1, so callers must check for it
            // before loading a string; a null argument throws NullPointerException from the
            // switch.
            default:
                result = -1;
                break;
        }

        return result;

    }
}
