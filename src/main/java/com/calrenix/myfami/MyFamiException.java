/*
 * Checked exception that carries only a message string.
 */
package com.calrenix.myfami;

public class MyFamiException extends Exception {
    public MyFamiException(String errorMessage) {
        super(errorMessage);
    }
}
