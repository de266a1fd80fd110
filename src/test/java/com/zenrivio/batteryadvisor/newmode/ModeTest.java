package com.zenrivio.batteryadvisor.newmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * A mode as the mode stores hold it: "name@type[#I]": state, read into ModeItems and written back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModeTest {

    private static Map<String, ModeItem> items(Mode mode) {
        Map<String, ModeItem> map = new HashMap<String, ModeItem>();
        for (ModeItem item : mode.getConfig()) {
            map.put(item.name, item);
        }
        return map;
    }

    @Test
    public void typedItemsAndInvalidMarkerAreRead() {
        Mode mode = Mode.fromJson("optimize", "{'wifi@B':false,'brightness@I':30,'timeout#I':15000}");
        Map<String, ModeItem> map = items(mode);

        assertEquals("optimize", mode.getName());
        assertEquals(3, map.size());
        assertEquals(Boolean.FALSE, map.get("wifi").state);
        assertTrue(map.get("wifi").valid);
        assertEquals(30, map.get("brightness").state);
        // No type letter means an integer; "#I" marks the item as invalid.
        assertEquals(15000, map.get("timeout").state);
        assertFalse(map.get("timeout").valid);
    }

    @Test
    public void configJsonReadsBackToTheSameItems() {
        Mode mode = Mode.fromJson("m", "{'wifi@B':true,'brightness@I':128,'timeout#I':30000}");
        Map<String, ModeItem> copy = items(Mode.fromJson("m", mode.toConfigJson()));

        assertEquals(Boolean.TRUE, copy.get("wifi").state);
        assertEquals(128, copy.get("brightness").state);
        assertFalse(copy.get("timeout").valid);
    }
}
