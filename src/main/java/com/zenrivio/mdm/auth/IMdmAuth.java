/*
 * Contract for issuing a session key and verifying an encrypted vendor key.
 */
package com.zenrivio.mdm.auth;

import java.io.IOException;

public interface IMdmAuth {
    public String getSessionKey() throws Exception;
    public MdmPlainVendorKey verifyVendor(String encrypt_vk) throws IOException;
}
