package com.zenrivio.csf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrivio.csf.frame.AbsFirewallKeywordList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.utils.ref.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A keyword added through the list screen's model is stored off the UI thread, the observer
 * hears of the queued work, its end and the changed list on the UI thread, and messages holding
 * the keyword then match the keyword filter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeywordListModelTest {

    private static class Recorder implements AbsModel.DataChangedObserver {
        int pre, post, changed;

        @Override
        public void onDataChanged() {
            changed++;
        }

        @Override
        public void onPreAsyncAction() {
            pre++;
        }

        @Override
        public void onPostAsyncAction() {
            post++;
        }
    }

    private static void waitIdle(AbsModel model) throws InterruptedException {
        for (int i = 0; i < 500 && !model.isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedKeywordIsStoredAndFiltersMessages() throws Exception {
        Reference<FirewallFrame> ref = FirewallFrame.getInstance(RuntimeEnvironment.getApplication());
        KeywordListModel model = new KeywordListModel(RuntimeEnvironment.getApplication(),
                FirewallFrame.Service.KeywordList, 1);
        Recorder recorder = new Recorder();
        model.addObserver(recorder);

        model.asyncLoadData();
        waitIdle(model);
        KeywordItem item = new KeywordItem();
        item.mKeyword = "prize";
        model.asyncAddData(item);
        waitIdle(model);

        assertTrue(model.isIdle());
        assertEquals(2, recorder.pre);
        assertEquals(2, recorder.post);
        assertTrue(recorder.changed > 0);
        assertEquals(1, model.getData().size());
        assertEquals("prize", model.getData().get(0).mKeyword);

        AbsFirewallKeywordList keywords = (AbsFirewallKeywordList) ref.get()
                .getService(FirewallFrame.Service.KeywordList);
        assertTrue(keywords.match("You won a PRIZE today"));
        assertFalse(keywords.match("See you at noon"));

        model.close();
        ref.release();
    }
}
