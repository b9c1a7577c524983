package org.ksoap2clone.serialization;

/**
 * Stand-in for the repackaged ksoap2 SOAP client (not served): a text value of a reply.
 */
public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
