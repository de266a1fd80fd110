/*
 * Contract for starting background registration from JSON data and checking whether it is running.
 */
package com.zenrivio.oobe;

import org.json.JSONObject;

interface IBackgroundRegistration {
    BackgroundRegistrationError.ResultCode startRegistartion(JSONObject registrationData);

    boolean isOOBERegRunning();
}
