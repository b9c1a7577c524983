package core_d;

import java.util.LinkedList;
import java.util.List;

/**
 * The recognizer's result: the fields the engine read.
 */
public class IdCardResult {

    public List<IdCardField> fields = new LinkedList<IdCardField>();
}
