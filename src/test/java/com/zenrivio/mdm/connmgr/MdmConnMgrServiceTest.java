package com.zenrivio.mdm.connmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.mdm.crypto.SymmetricCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A client binding the MDM connection service gets one session key per process, and a vendor
 * key that cannot be verified gives no command binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmConnMgrServiceTest {

    @Test
    public void unverifiedVendorKeyGetsNoCommandBinder() throws Exception {
        MdmConnMgrService service = Robolectric.buildService(MdmConnMgrService.class).create().get();
        IMdmConnMgr conn = IMdmConnMgr.Stub.asInterface(service.onBind(new Intent()));

        String sessionKey = conn.getSessionKey();
        assertNotNull(sessionKey);
        assertEquals(sessionKey, conn.getSessionKey());
        assertNull(conn.login(SymmetricCrypto.encrypt("not a vendor key", sessionKey)));
    }
}
