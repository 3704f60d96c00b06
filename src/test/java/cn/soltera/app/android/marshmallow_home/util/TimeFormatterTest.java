package cn.soltera.app.android.marshmallow_home.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void durationShowsHoursOnlyWhenNeededAndDaysPastOneDay() {
        Locale.setDefault(Locale.US);
        assertEquals("01:05", TimeFormatter.formatDuration(65));
        assertEquals("00:01:05", TimeFormatter.formatDurationOptionalHours(65, true));
        assertEquals("02:00:01", TimeFormatter.formatDuration(7201));
        assertEquals("1天 01:00:00", TimeFormatter.formatDuration(90000));
    }

    @Test
    public void millisKeepTheAskedDigits() {
        assertEquals("01:02.345", TimeFormatter.formatMillis(62345));
        assertEquals("01:02.34", TimeFormatter.formatMillisWithDigits(62345, 2));
        assertEquals("01:02.3", TimeFormatter.formatMillisWithDigits(62345, 1));
    }
}
