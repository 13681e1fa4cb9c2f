package bridavo.com.bridavo.util;

/**
 * Formatea las distancias entre usuarios, que Location.distanceBetween da en metros.
 */
public class LocationDistance {

    /**
     * Truncates rather than rounds. For example, 850.7 gives "850m", 2345 gives "2.3km" and 15678
     * gives "15km".
     */
    public static String formatDist(float meters) {
        if (meters < 1000) {
            return (int) meters + "m";
        } else if (meters < 10000) {
            return formatDec(meters / 1000f, 1) + "km";
        } else {
            return (int) (meters / 1000f) + "km";
        }
    }

    // Formats val with the given number of decimal digits, truncating the rest
    static String formatDec(float val, int dec) {
        // With dec 1 and val 2.345: factor 10, front 2, and back (int)23.45 % 10 = 3, giving
        // "2.3".
        int factor = (int) Math.pow(10, dec);

        int front = (int) (val);
        int back = (int) Math.abs(val * (factor)) % factor;

        return front + "." + back;
    }
}
