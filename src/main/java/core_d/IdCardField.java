package core_d;

/**
 * One field of the recognizer's result: the engine's field id and its text.
 */
public class IdCardField {

    public short id;
    public String content;
}
