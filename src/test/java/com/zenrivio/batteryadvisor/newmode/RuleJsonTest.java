package com.zenrivio.batteryadvisor.newmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules are stored as JSON and read through the battery factory into a condition (battery range,
 * mode, airplane) and an action (method and mode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleJsonTest {

    private static final String OPTIMIZE_SAVE = "{'priority':2,'type':'auto',"
            + "'condition':{'name':'ba','parameters':{'range':{'min':0,'max':40},'mode':'','airplane':'off'}},"
            + "'action':{'name':'ba','parameters':{'method':'optimize','mode':'save'}}}";

    private static RuleManager manager(Context context) {
        RuleManager manager = RuleManager.getInstance(context);
        manager.addFactory(new BaFactory());
        return manager;
    }

    @Test
    public void ruleIsReadAndWrittenBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuleManager manager = manager(context);

        RuleImpl rule = manager.fromJSON(context, "optimizeSave", OPTIMIZE_SAVE);
        assertEquals("optimizeSave", rule.getName());
        assertEquals(2, rule.getPriority());
        assertEquals("auto", rule.getType());
        BaCondition condition = (BaCondition) rule.getCondition();
        assertEquals(0, condition.getMinLevel());
        assertEquals(40, condition.getMaxLevel());

        RuleImpl again = manager.fromJSON(context, "optimizeSave", manager.toJSON(rule));
        assertEquals(40, ((BaCondition) again.getCondition()).getMaxLevel());
        assertEquals("auto", again.getType());

        // The threshold setting moves the range; a range whose min is not below max is ignored.
        condition.setRange(0, 30);
        condition.setRange(50, 20);
        assertEquals(30, BaCondition.fromJSON(condition.getContent()).getMaxLevel());
    }

    @Test
    public void invertedRangeOrMissingMethodGivesNoRule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuleManager manager = manager(context);

        assertNull(manager.fromJSON(context, "bad",
                OPTIMIZE_SAVE.replace("'min':0,'max':40", "'min':60,'max':40")));
        assertNull(manager.fromJSON(context, "bad",
                "{'priority':1,'type':'manual','condition':{'name':'ba'},'action':{'name':'ba'}}"));
    }
}
