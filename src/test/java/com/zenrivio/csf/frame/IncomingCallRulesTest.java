package com.zenrivio.csf.frame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.utils.ref.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The incoming-call rules over the stored lists: the blocked-list rule blocks a listed number in
 * any written form and lets others through; the allowed-list rule blocks every unlisted number;
 * "allow all" and "block all" ignore the lists; an anonymous call is blocked when asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncomingCallRulesTest {

    private static BWItem item(String number) {
        BWItem item = new BWItem();
        item.mNumber = number;
        item.mMask = BWItem.MASK_ALL;
        item.mNote = "";
        return item;
    }

    @Test
    public void rulesDecideOverTheLists() throws Exception {
        Reference<FirewallFrame> ref = FirewallFrame.getInstance(RuntimeEnvironment.getApplication());
        FirewallFrame frame = ref.get();
        ((FirewallBWList) frame.getService(FirewallFrame.Service.BlackList)).add(item("07946123456"));
        ((FirewallBWList) frame.getService(FirewallFrame.Service.WhiteList)).add(item("0201234567"));

        NumberFilterStrategy strategy = NumberFilterStrategy.getInCallFilterStrategy(frame);
        strategy.setPermitNumberInContacts(false);

        strategy.setFilterRules(NumberFilterStrategy.FILTER_RULES_BLOCK_BLACKLIST);
        assertTrue(strategy.shallBlock("+44 7946 123456"));
        assertTrue(strategy.shallBlock("07946123456"));
        assertFalse(strategy.shallBlock("07946123457"));

        strategy.setFilterRules(NumberFilterStrategy.FILTER_RULES_ALLOW_WHITELIST);
        assertFalse(strategy.shallBlock("+44201234567"));
        assertTrue(strategy.shallBlock("07946999999"));

        strategy.setFilterRules(NumberFilterStrategy.FILTER_RULES_ALLOW_All);
        assertFalse(strategy.shallBlock("07946123456"));
        strategy.setFilterRules(NumberFilterStrategy.FILTER_RULES_BLOCK_All);
        assertTrue(strategy.shallBlock("0201234567"));

        strategy.setFilterRules(NumberFilterStrategy.FILTER_RULES_ALLOW_All);
        strategy.setDenyAnnoymousNumber(true);
        assertTrue(strategy.shallBlock(""));
        ref.release();
    }
}
