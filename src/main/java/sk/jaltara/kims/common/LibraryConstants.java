/*
 * Shared constants for character encoding, spatial reference and layer naming, plus one helper
 * that rounds a double.
 */
package sk.jaltara.kims.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;

public class LibraryConstants {
    public final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    public static final String TAG = "VVA";
    public static final int GPS_WKID_SR = 4326;
    public static final String LayerPartName_TMP = "TMP";
    public static final String LayerPartName_TML = "TML";
    public static final String TmlCodeKey = "TmlCode";
    public static final String TmpCodeKey = "TmpCode";

    /**
     * Rounds to seven significant digits, not seven decimal places, because MathContext counts
     * precision from the first nonzero digit: 48.123456789 becomes 48.12346.
     */
    public static double roundSeven(double value) {
        BigDecimal bd = new BigDecimal(value);
        BigDecimal rounded = bd.round(new MathContext(7, RoundingMode.HALF_UP));
        return rounded.doubleValue();
    }
}
