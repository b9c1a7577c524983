package core_d;

import java.util.LinkedList;
import java.util.List;

/**
 * The recognizer's result: the fields the engine read.
 */
public class core_a_2 {

    public List<core_b_2> core_a = new LinkedList<core_b_2>();
}
