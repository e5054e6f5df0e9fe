/*
 * Checks Disease's JSON conversion and display names, and StatsLoadTask over the records stored in
 * Database. The task is expected to succeed, report whether any record falls within the last 7
 * days, and deliver its callback on the main thread.
 */
package ru.ixrevia.ecgdongle.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ixrevia.common.db2.Database;
import ru.ixrevia.common.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class DiseaseAndStatsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsWritesAndNamesDiseases() throws Exception {
        // Unknown names such as "flu" and null entries are dropped.
        EnumSet read = Disease.parseList(new JSONArray("[\"heart_disease\",\"flu\",null,\"saccharine_diabetes\"]"));
        assertEquals(EnumSet.of(Disease.HeartDisease, Disease.SaccharineDiabetes), read);
        assertEquals("[\"heart_disease\",\"saccharine_diabetes\"]", Disease.toJsonArray(read).toString());
        assertEquals("Diabetes mellitus", context.getString(Disease.SaccharineDiabetes.getNameResId()));
        assertEquals("Myocardial infarction", context.getString(Disease.MyocardialInfarction.getNameResId()));
    }

    @Test
    public void loadsStatisticsOfTheLastDays() throws Exception {
        assertEquals("true false true", load());
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days back, outside the 7-day window, so
        // there are still no records.
        Database.getInstance().records().add(5, System.currentTimeMillis() - 8 * 24L * 3600 * 1000);
        assertEquals("true false true", load());
        // A record one second old falls inside the window.
        Database.getInstance().records().add(6, System.currentTimeMillis() - 1000);
        assertEquals("true true true", load());
    }

    /** Success, whether there are records, and whether the callback ran on the main thread. */
    private String load() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        new StatsLoadTask(context, new UserProfile(1), 7, 0, false, (success, hasRecords) ->
                result.set(success + " " + hasRecords + " " + (Looper.myLooper() == Looper.getMainLooper()))).execute();
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so a
        // callback posted there can run; the result stays null if it never does.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
