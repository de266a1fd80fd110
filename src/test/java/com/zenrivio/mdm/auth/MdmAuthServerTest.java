package com.zenrivio.mdm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zenrivio.mdm.crypto.SymmetricCrypto;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A vendor key sent encrypted with the session key is refused when it is blacklisted, and an
 * updated blacklist in the app's files is taken up by update(), which tells the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmAuthServerTest {

    private static String key(char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 88; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    @Test
    public void blacklistedVendorKeyIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String vendorKey = key('A');
        MdmBlackList blackList = MdmBlackList.getInstance(context, R.raw.vkblacklist);
        assertFalse(blackList.isBlackListed(vendorKey));

        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "vkblacklist"));
        out.write((vendorKey + "\n").getBytes("UTF-8"));
        out.close();
        final int[] changes = {0};
        blackList.registerListener(new MdmBlackList.MdmUpdateListner() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        });
        blackList.update();
        assertEquals(1, changes[0]);
        assertTrue(blackList.isBlackListed(vendorKey));

        MdmAuthServer server = new MdmAuthServer(context);
        String sessionKey = server.getSessionKey();
        assertEquals(sessionKey, server.getSessionKey());
        assertNull(server.verifyVendor(SymmetricCrypto.encrypt(vendorKey, sessionKey)));
        // a key of the wrong length is refused before any check
        assertNull(server.verifyVendor(SymmetricCrypto.encrypt("short", sessionKey)));
        assertNull(server.verifyVendor(null));
    }
}
