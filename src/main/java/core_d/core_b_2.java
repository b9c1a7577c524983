package core_d;

/**
 * One field of the recognizer's result: the engine's field id and its text.
 */
public class core_b_2 {

    public short core_a;
    public String core_b;
}
