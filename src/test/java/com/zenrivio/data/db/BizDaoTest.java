package com.zenrivio.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Daily mobile-data rows: usage adds up per package and day, a day range selects rows, and an
 * existing row is not created twice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BizDaoTest {

    @Test
    public void usageAddsUpPerPackageAndDay() {
        BizDao dao = new BizDao(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dao.getWritableDatabase();
        dao.updateDataUsed(db, "2024-05-01", "a.pkg", 100, 10, 1, 2);
        dao.updateDataUsed(db, "2024-05-01", "a.pkg", 50, 5, 1, 0);
        dao.updateDataUsed(db, "2024-05-02", "a.pkg", 7, 7, 7, 7);
        dao.updateDataUsed(db, "2024-05-09", "b.pkg", 1, 1, 1, 1);
        db.close();

        BeanDataUsed day1 = dao.getDataUsed("a.pkg", "2024-05-01");
        assertEquals(150, day1.getMobiTx());
        assertEquals(15, day1.getMobiRx());
        assertEquals(2, day1.getMobiFg());
        assertNull(dao.getDataUsed("b.pkg", "2024-05-01"));

        List<BeanDataUsed> range = dao.queryDataUsedByDate("2024-05-01", "2024-05-02");
        assertEquals(2, range.size());
        assertEquals("2024-05-01", range.get(0).getUseDate());

        BeanDataUsed again = new BeanDataUsed();
        again.setPkgName("a.pkg");
        again.setUseDate("2024-05-01");
        db = dao.getWritableDatabase();
        assertFalse(dao.createIfNotExist(db, again));
        db.close();

        dao.clearDataUsed();
        assertEquals(0, dao.queryDataUsedByDate("2024-01-01", "2024-12-31").size());
    }
}
