package com.elmetor.analytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.sink.TelemetrySink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracking data configured from JSON reaches the configured sink: keys are renamed by the sink's
 * key map, and data matching an exclude filter is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackTest {

    /** Sink that keeps what it is sent. */
    public static class RecordingSink extends TelemetrySink {
        static final List<Map<String, String>> POSTED = new ArrayList<Map<String, String>>();

        public RecordingSink(Context context, IConfiguration configuration) {
            super(context, configuration);
        }

        @Override
        protected Map<String, String> defaultKeyMap() {
            return new HashMap<String, String>();
        }

        @Override
        protected void initializeOptions(IConfiguration configuration) {
        }

        @Override
        protected boolean post(Map<String, String> data) {
            return POSTED.add(data);
        }

        @Override
        protected boolean userAttribute(Map<String, String> data) {
            return POSTED.add(data);
        }
    }

    private static final String CONFIG = "{\"common\":{\"enabled\":\"true\"},"
            + "\"telemetrySinks\":[{\"name\":\"rec\",\"className\":\"" + RecordingSink.class.getName() + "\","
            + "\"keyMap\":[{\"attributeKey\":\"Event.Type\",\"sinkKey\":\"hit\"}],"
            + "\"filter\":{\"type\":\"exclude\",\"conditions\":[{\"key\":\"Event.UniqueId\",\"value\":\"secret.*\"}]}}]}";

    @Test
    public void trackedDataReachesTheSinkThroughKeyMapAndFilter() throws Exception {
        Track.initialize(RuntimeEnvironment.getApplication(),
                new JsonConfigurationManager(new StringReader(CONFIG)));
        assertTrue(AnalyticsContext.getContext().isInitialized());

        assertTrue(Track.event("open").add("screen", "main").finish());
        assertTrue(Track.event("secret_pin").finish());
        // a finished tracker is single use
        assertEquals(1, RecordingSink.POSTED.size());
        Map<String, String> posted = RecordingSink.POSTED.get(0);
        assertEquals("event", posted.get("hit"));
        assertEquals("open", posted.get("Event.UniqueId"));
        assertEquals("main", posted.get("screen"));
        assertFalse(posted.containsKey("Event.Type"));
    }
}
