package com.calrenix.myfami.exception;

/**
 * A field that fails its input check; toString() is the text shown to the user.
 */
public class InputCheckException extends Exception {

	private final String fieldName;

	public InputCheckException(String fieldName, String message) {
		super(message);
		this.fieldName = fieldName;
	}

	@Override
	public String toString() {
		return fieldName + getMessage();
	}
}
