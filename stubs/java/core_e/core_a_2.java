package core_e;

/**
 * Stand-in for the recognizer plug-in's string decoder (vendor code, not present). The project's
 * rules forbid decoding the hidden strings, so it decodes nothing and gives "".
 */
public class core_a_2 {

    public static String core_a(short[][] data, long key) {
        return "";
    }
}
