package com.zenrivio.batteryadvisor.clouddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The per-app values of the cloud lookup are kept in the DataFromCloudTable table and replaced
 * whole by each lookup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataFromCloudTableTest {

    private static CloudAppsData app(String pack, double mean, double rating) {
        CloudAppsData data = new CloudAppsData();
        data.setPackagename(pack);
        data.setVersion(3);
        data.setMeanDelta(mean);
        data.setDeltaStdDev(0.5);
        data.setRating(rating);
        data.setTime(1000L);
        return data;
    }

    @Test
    public void lookupResultReplacesTheTable() {
        DataFromCloudTable table = new DataFromCloudTable(RuntimeEnvironment.getApplication());
        assertTrue(table.isEmpty());

        table.clearAndSet(Arrays.asList(app("com.example.game", 2.5, 4), app("com.example.mail", 1.0, 2)));
        CloudAppsData game = table.queryByPackageName("com.example.game");
        assertEquals(2.5, game.getMeanDelta(), 0.001);
        assertEquals(3, game.getVersion());
        assertEquals(2, table.query().size());

        table.clearAndSet(Arrays.asList(app("com.example.mail", 1.5, 2)));
        assertNull(table.queryByPackageName("com.example.game"));
        assertEquals(1.5, table.queryByPackageName("com.example.mail").getMeanDelta(), 0.001);
    }
}
