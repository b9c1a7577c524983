package org.ksoap2clone.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the repackaged ksoap2 SOAP client (not served): a request operation or a reply
 * element with its named properties. toString gives name{key=value; ...; } as ksoap2 does.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo pi) {
        // Only the name and value are kept, so the PropertyInfo's type is dropped; ksoap2 stores
        // the PropertyInfo itself, type included.
        return addProperty(pi.name, pi.getValue());
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
