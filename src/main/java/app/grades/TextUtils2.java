package app.grades;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Scanner;

public abstract class TextUtils2 {
    public static String readStream(InputStream is) {
        Scanner s = new Scanner(is);
        // "\\A" matches only at input start, so the whole stream becomes one token. An empty
        // stream yields "". Closing the Scanner also closes the stream.
        s.useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

    /**
     * Repeat string n times
     *
     * @param iterations The amount of times to repeat the string
     * @param orig Original string
     * @return Original string repeated n times
     */
    public static String repeat(int iterations, String orig) {
        // Zero or negative iterations return "".
        String result = "";
        for (int i=0; i<iterations; i++) {
            result = result.concat(orig);
        }
        return result;
    }

    /**
     * Parse DD/MM/YYYY, return the default calendar instance if nothing found
     *
     * @param str Input date string
     * @return Parsed Calendar
     */
    public static Calendar parseDate(String str) {
        Calendar ret = Calendar.getInstance();
        // An empty string returns the current date and time, while a non-numeric or missing part
        // resets the result to the epoch.
        if (str.equals("")) {
            return ret;
        }
        try {
            String[] values = str.split("/");
            ret.set(Integer.valueOf(values[2]), Integer.valueOf(values[1]), Integer.valueOf(values[0]));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfx) {
            ret.setTimeInMillis(0);
        }
        return ret;
    }
}
