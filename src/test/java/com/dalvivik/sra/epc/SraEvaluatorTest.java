package com.dalvivik.sra.epc;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The rules an end point control literal is evaluated by (field 2 on; the type keyword anywhere, first match). */
@RunWith(RobolectricTestRunner.class)
public class SraEvaluatorTest {
    private final SraEvaluator evaluator = new SraEvaluator(RuntimeEnvironment.getApplication());

    @Test
    public void fileAndDirectoryLiterals() throws Exception {
        Path file = Files.createTempFile("epc", ".txt");
        Files.write(file, "abc".getBytes("UTF-8"));
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("FILE,," + file + ",>,2"));
        assertEquals(SraEvaluator.EVA_RET_NOTFOUND, evaluator.evaluateLiteral("FILE,," + file + ",<,2"));
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("FILE,," + file + ",,0,,,,,"
                + "900150983cd24fb0d6963f7d28e17f72"));
        assertEquals(SraEvaluator.EVA_RET_NOTFOUND, evaluator.evaluateLiteral("FILE,," + file.getParent()));
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("DIRECTORY,," + file.getParent()));
        assertEquals(SraEvaluator.EVA_RET_ERR, evaluator.evaluateLiteral("DIRECTORY,,"));
        assertEquals(SraEvaluator.EVA_RET_ERR, evaluator.evaluateLiteral("REGISTRY,,x"));
    }

    /** A file's date (mm/dd/yyyy) and time (hh\mm\ss), checked in the afternoon against a morning file. */
    @Test
    public void fileDateAndTimeLiterals() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 2 pm.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
        try {
            Path file = Files.createTempFile("epc", ".txt");
            file.toFile().setLastModified(new GregorianCalendar(2024, Calendar.MARCH, 15, 9, 30, 0).getTimeInMillis());
            assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("FILE,," + file + ",,,=,,03/15/2024"));
            assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("FILE,," + file + ",,,=,09\\30\\00,03/15/2024"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void versionEquipmentAndKeywordOrder() {
        String release = Build.VERSION.RELEASE;
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("OSVERSION,,=," + release));
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("OSVERSION,,=,x"));
        assertEquals(SraEvaluator.EVA_RET_NOTFOUND, evaluator.evaluateLiteral("OSVERSION,,>," + release));
        // A text part of the required version is compared as text: "15" comes before "v2".
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("OSVERSION,,<,v2"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("deviceID", "Dev-42").commit();
        assertEquals(SraEvaluator.EVA_RET_FOUND, evaluator.evaluateLiteral("EQUIPMENTID,,dev-42"));
        // A path naming another keyword: the first keyword of the list decides the type.
        assertEquals(SraEvaluator.LITERAL_PROCESS, evaluator.getLiteralType("FILE,,/data/PROCESS"));
    }

    /** The app's OESIS key is a placeholder that the licence check refuses: no product is detected. */
    @Test
    public void productLiteralsFindNothingWithoutALicence() {
        assertEquals(SraEvaluator.EVA_RET_NOTFOUND, evaluator.evaluateLiteral("OPSWATAV,,,Acme,Acme AV,>=,1"));
        assertEquals(SraEvaluator.EVA_RET_NOTFOUND, evaluator.evaluateLiteral("OPSWATPFW,,,Acme,Acme FW,>=,1"));
    }
}
