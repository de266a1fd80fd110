package com.zenrivio.utils.algorithm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Block-list numbers match by their trailing digits, so a national and an international form of
 * the same long number match; short numbers and wildcards match whole.
 */
public class PostfixMapTest {

    @Test
    public void longNumbersMatchByTheirEnd() {
        PostfixMap map = new PostfixMap();
        map.addPattern("7946123456", 1);

        assertTrue(map.match("00447946123456", 1));
        assertTrue(map.match("7946123456", 1));
        assertFalse(map.match("7946123456", 2));
        assertFalse(map.match("7946123457", 1));

        map.deletePattern("7946123456", 1);
        assertFalse(map.match("00447946123456", 1));
    }

    @Test
    public void shortNumbersAndWildcardsMatchWhole() {
        PostfixMap map = new PostfixMap();
        map.addPattern("12345", 1);
        map.addPattern("0900*", 1);

        assertTrue(map.match("12345", 1));
        assertFalse(map.match("912345", 1));
        assertTrue(map.match("0900777", 1));
        assertFalse(map.match("0800777", 1));
    }

    @Test
    public void aShorterNumberKeepsBothLongerNumbersThatEndWithIt() {
        PostfixMap map = new PostfixMap();
        map.addPattern("447946123456", 1);
        map.addPattern("337946123456", 1);
        map.addPattern("7946123456", 2);

        assertTrue(map.match("447946123456", 1));
        assertTrue(map.match("337946123456", 1));
    }

    @Test
    public void deletingAWildcardRemovesOnlyTheEntryOfItsMask() {
        PostfixMap map = new PostfixMap();
        map.addPattern("0900*", 1);
        map.addPattern("0900*", 2);
        map.deletePattern("0900*", 2);

        assertTrue(map.match("0900777", 1));
        assertFalse(map.match("0900777", 2));
    }
}
