package so.dian.operator.utils;

/**
 * Network helpers for the Wi-Fi test.
 */
public class NetUtils {

    /**
     * True for a frequency (MHz) in the 5 GHz band; 0, a missing frequency, is not.
     */
    public static boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }
}
