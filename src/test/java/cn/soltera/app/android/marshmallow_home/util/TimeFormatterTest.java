package cn.soltera.app.android.marshmallow_home.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void durationShowsHoursOnlyWhenNeededAndDaysPastOneDay() {
        // Fixes the default locale so the formatted text does not depend on the machine running
        // the test.
        Locale.setDefault(Locale.US);
        assertEquals("01:05", TimeFormatter.formatDuration(65));
        assertEquals("02:00:01", TimeFormatter.formatDuration(7201));
        // 65 s gives 1 min 5 s. 7201 s gives 2 h 0 min 1 s. 90000 s gives 1 day and 3600 s.
        assertEquals("1天 01:00:00", TimeFormatter.formatDuration(90000));
    }

    @Test
    public void centsAreRoundedNotTruncated() {
        // 0.29 * 100 is 28.999999999999996 in double, so truncating would give 28.
        assertEquals(29, TimeFormatter.toCents(0.29));
    }

    @Test
    public void timeScaleLabelsDropTheMillis() {
        // 62345 ms is 62.345 s; the label keeps 01:02.
        assertEquals("01:02", TimeFormatter.formatMillisWithDigits(62345, -1));
    }
}
