/*
 * Handles a find-device command when both the EWS component and the Found Device feature are
 * enabled. A non-empty ds status from the server is saved in the policy store. Status "1" turns
 * Wi-Fi on unless airplane mode is set; any other status unlocks a device that is still locked. A
 * command received from the server is then acked back with a per field holding a bitmask of
 * granted permissions. getACKString appends both the stored status and the mask to the ack text.
 */
package com.ixsarix.commands;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class FindDeviceCommand extends WSBaseCommand {

    private static final String TAG = FindDeviceCommand.class.getSimpleName();

    public static final CommandCreator creator = new CommandCreator() {
        @Override
        public Command newInstance(Context ctx, String tokens) {
            return new FindDeviceCommand(ctx, tokens);
        }
    };

    protected FindDeviceCommand(Context ctx, String cmdStr) {
        super(cmdStr, ctx);
    }

    public enum Keys {
        ds, per
    }

    @Override
    public void populateAckFields() {

    }

    private void setupFooter() {
        // Reads the airplane-mode setting with 0 as the default when it is absent, so Wi-Fi is
        // switched on only when airplane mode reads as off.
        int airPlanMode = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        if (airPlanMode == 0) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (!wm.isWifiEnabled()) {
                wm.setWifiEnabled(true);
            }
        }

    }

    private void setupFooterValues() {
        // Reads the lock state from the shared PolicyManager instance rather than the inherited
        // dataStore field.
        PolicyManager dataStore = PolicyManager.sharedInstance(mContext);
        if (dataStore.isDeviceLocked()) {
            // The device is still locked, unlock it
            CommandWrapper.unlockPhone(mContext);

        }
    }

    /**
     * @return a bitmask containing 1 for each permission we have and 0 for each
     *         one we don't. Little endian, so bit 0 maps to the
     *         "android.permission.CAMERA" permission and so on. These are
     *         reported back to the server with this command.
     */
    private int getPermissionMask() {
        // Each check adds a distinct power of two, so the sum acts as a bitwise OR. For example,
        // CAMERA and READ_PHONE_STATE granted gives 1 + 8 = 9, and all six granted gives 63.
        int ans = 0;

        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.CAMERA)) {
            ans += 1;
        }

        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS)) {
            ans += 2;
        }

        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ans += 4;
        }

        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            ans += 8;
        }

        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.SEND_SMS)) {
            ans += 16;
        }

        if (PermissionUtil.hasSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ans += 32;
        }

        return ans;
    }

    @Override
    protected void processResponse() {
        if (MSSComponentConfig.EWS.isEnabled(mContext)
                && WSFeatureConfig.EFound_Device.isEnabled(mContext)) {
            String status = getTrimmedField(Keys.ds.toString());
            // A literal "null" is treated like an empty value and leaves the stored status
            // unchanged.
            if (!TextUtils.isEmpty(status) && !status.equals("null")) {
                PolicyManager.sharedInstance(mContext).setDeviceStatus(status);
                if (status.equalsIgnoreCase("1")) {
                    // Turn on Wi-Fi unless airplane mode is on
                    setupFooter();
                } else {
                    setupFooterValues();
                }
            }

            // Only commands received from the server are acked; other directions skip the send.
            switch (mDirection) {
                case INCOMING_FROM_SERVER:
                    // post back to the server

                    setAckFlags(true);
                    // The mask is computed at ack time, so the server sees the permissions as they
                    // stand when the ack is built.
                    setField(Keys.per.toString(), Integer.toString(getPermissionMask()));

                    // Direction switches to ack before the command is queued, and this command
                    // acts as its own response listener.
                    mDirection = Direction.OUTGOING_SERVER_ACK;
                    MMSServerInterface server_intf = new MMSServerInterface(mContext, true);
                    server_intf.setServerResponseListener(this);

                    server_intf.addCommand(this);
                    server_intf.sendCommandsToServer();

                    break;
            }

        } else {
            Logger.debug(TAG, "Find Device feature not enabled");
        }
    }

    @Override
    protected String getFallbackAck() {
        return null;
    }

    @Override
    protected String getACKString(boolean clear_formatted_field) {
        String superStr = super.getACKString(clear_formatted_field);

        StringBuilder builder = new StringBuilder(superStr);

        String remoteStatus = PolicyManager.sharedInstance(mContext).getDeviceStatus();
        if (null == remoteStatus || TextUtils.isEmpty(remoteStatus)) {
            remoteStatus = "0";
        }

        builder.append(" -").append(Keys.ds.toString().toLowerCase())
                .append(" ").append(remoteStatus);

        builder.append(" -").append(Keys.per.toString().toLowerCase()).append(" ")
                .append(Integer.toString(getPermissionMask()));

        return builder.toString();
    }

}
