/*
 * Base activity for pop-up screens that tracks whether it is being rebuilt after a configuration
 * change. onRetainCustomNonConfigurationInstance hands the next instance a SavedInstance flagged
 * as changed, and onCreate reads it back through loadConfigurationChangegState into m_cfgChanged.
 * canBeReinit then uses that flag to allow a restored state only after such a change.
 * isConfigurationChanged reports the flag once. willRestart tells a dying instance that it is
 * about to be rebuilt.
 */
package com.zenrivio.vsmandroid.sysbase;

import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.vsm.config.VsmGlobal;

public class PopUpActivityEx extends BaseActivity implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion {
    public PopUpActivityEx() {
    }

    private boolean m_cfgChanged;
    private boolean m_willRestart;

    /**
     * Returns true for a fresh start (null args); with saved state it returns true only if the
     * process was not killed before and m_cfgChanged was set by loadConfigurationChangegState in
     * onCreate.
     */
    protected boolean canBeReinit(Bundle args) {
        if (args != null) {
            if (VsmGlobal.isKilledBefore(this)) {
                return false;
            }

            if (!m_cfgChanged) {
                return false;
            }
        }
        return true;
    }

    protected boolean canCreate(Bundle savedInstanceState) {
        // Always returns true here, so unlike the checks in canBeReinit it never finishes the
        // activity.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getClass().getName(), ".onCreate()");
        loadConfigurationChangegState();

        if (savedInstanceState == null) {
            VsmGlobal.updatePidPref(this);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(getClass().getName(), ".onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the instance is handed over, so willRestart reports true during the onDestroy
        // that follows.
        m_willRestart = true;
        SavedInstance savedinst = createSavedInstance();
        savedinst.m_cfgChanged = true;
        return savedinst;
    }

    protected boolean willRestart() {
        return m_willRestart;
    }

    /**
     * 取出配置信息
     */
    protected SavedInstance loadConfigurationChangegState() {
        SavedInstance result = (SavedInstance) getLastCustomNonConfigurationInstance();
        if (result != null) {
            if (result.m_cfgChanged) {
                m_cfgChanged = true;
            }
        }
        return result;
    }

    protected class SavedInstance {
        public boolean m_cfgChanged = false;

        public SavedInstance() {
        }
    }

    protected SavedInstance createSavedInstance() {
        return new SavedInstance();
    }

    /**
     * Reading clears the flag, so only the first call after a rebuild returns true.
     */
    protected boolean isConfigurationChanged() {
        boolean result = m_cfgChanged;
        m_cfgChanged = false;
        return result;
    }
}
