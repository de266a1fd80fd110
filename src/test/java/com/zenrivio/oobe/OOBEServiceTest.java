package com.zenrivio.oobe;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.oobe.aidl.IMMSOOBERegistration;
import com.zenrivio.oobe.aidl.RegResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A partner app binds OOBEService and asks for registration; a caller that is not verified by
 * its KEY gets UNKNOWN back and nothing is started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OOBEServiceTest {

    @Test
    public void requestWithoutVerifiedKeyIsRefused() throws Exception {
        OOBEService service = Robolectric.setupService(OOBEService.class);
        IMMSOOBERegistration reg = IMMSOOBERegistration.Stub.asInterface(service.onBind(new Intent()));

        Bundle param = new Bundle();
        param.putBoolean("EULA_ACCEPTED", true);
        RegResult result = reg.initiateRegistration(param);
        assertEquals(BackgroundRegistrationError.ResultCode.UNKNOWN.getResultcode(), result.getResultCode());

        assertEquals(BackgroundRegistrationError.ResultCode.UNKNOWN.getResultcode(),
                reg.initiateRegistration(null).getResultCode());
    }
}
