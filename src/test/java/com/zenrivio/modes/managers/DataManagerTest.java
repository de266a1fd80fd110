package com.zenrivio.modes.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.modes.ModeDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Without a modes_details.txt asset, the profile database is seeded with the three predefined
 * modes: Kids open, Office and Guest locked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {

    @Test
    public void predefinedModesAreSeeded() {
        Map<String, ModeDetails> profiles = new DataManager(RuntimeEnvironment.getApplication()).getProfileMap();

        assertTrue(profiles.keySet().containsAll(java.util.Arrays.asList("Kids", "Office", "Guest")));
        assertEquals(0, profiles.get("Kids").getStatus());
        assertEquals(1, profiles.get("Office").getStatus());
        assertEquals(1, profiles.get("Guest").getStatus());
    }
}
