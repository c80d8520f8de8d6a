/*
 * Gives the default locale's date and time format with default styles.
 */
package libs;

import java.text.DateFormat;

public final class DateFormats {
    public static DateFormat getDateTimeFormat() {
        return DateFormat.getDateTimeInstance();
    }
}
