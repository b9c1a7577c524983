package org.ksoap2clone.serialization;

/**
 * Stand-in for the repackaged ksoap2 SOAP client (not served): a named request parameter.
 */
public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;

    public String name;
    public Object type;
    private Object value;

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
