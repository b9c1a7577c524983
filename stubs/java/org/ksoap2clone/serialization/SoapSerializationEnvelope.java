package org.ksoap2clone.serialization;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the repackaged ksoap2 SOAP client (not served): a SOAP 1.1 envelope. It writes the
 * header elements and the request operation (in .NET style, the parameters in the operation's
 * namespace) and reads the reply body into SoapObject / SoapPrimitive.
 */
public class SoapSerializationEnvelope {

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Element[] headerOut;
    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;
    private final int version;

    /**
     * The version is stored but never read, so the envelope is always written in the SOAP 1.1
     * namespace; ksoap2 uses the SOAP 1.2 namespace for a VER12 envelope.
     */
    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object request) {
        bodyOut = request;
    }

    /**
     * The first value of the reply's operation element.
     */
    public Object getResponse() throws IOException {
        if (bodyIn instanceof IOException) {
            throw (IOException) bodyIn;
        }
        SoapObject reply = (SoapObject) bodyIn;
        return reply == null || reply.getPropertyCount() == 0 ? null : reply.getProperty(0);
    }

    public byte[] write() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element e : headerOut) {
                e.write(xml);
            }
        }
        xml.endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        SoapObject request = (SoapObject) bodyOut;
        String ns = request.getNamespace();
        xml.setPrefix("", ns);
        xml.startTag(ns, request.getName());
        for (int i = 0; i < request.names.size(); i++) {
            String propNs = dotNet ? ns : "";
            xml.startTag(propNs, request.names.get(i));
            Object v = request.values.get(i);
            xml.text(v == null ? "" : v.toString());
            xml.endTag(propNs, request.names.get(i));
        }
        xml.endTag(ns, request.getName());
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
        return out.toByteArray();
    }

    /**
     * Reads a reply: the body's first element becomes bodyIn; a SOAP fault becomes an IOException
     * with the fault text.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && "Body".equals(p.getName())) {
                while (p.next() != XmlPullParser.START_TAG) {
                }
                Object body = read(p);
                if (body instanceof SoapObject && "Fault".equals(((SoapObject) body).getName())) {
                    // A fault is kept as a plain IOException that carries the fault element's text
                    // form; ksoap2 keeps a SoapFault, an IOException subclass whose fault code and
                    // string are fields.
                    bodyIn = new IOException("SOAP fault: " + body);
                } else if (body instanceof SoapObject) {
                    bodyIn = body;
                } else {
                    bodyIn = new SoapObject(p.getNamespace(), p.getName()).addProperty("return", body);
                }
                return;
            }
        }
        throw new IOException("no SOAP body in the reply");
    }

    private Object read(XmlPullParser p) throws IOException, XmlPullParserException {
        String ns = p.getNamespace();
        String name = p.getName();
        SoapObject obj = new SoapObject(ns, name);
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String child = p.getName();
                obj.addProperty(child, read(p));
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        if (obj.getPropertyCount() == 0) {
            return new SoapPrimitive(ns, name, text.toString());
        }
        return obj;
    }
}
