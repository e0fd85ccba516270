package com.dravelor.nambukeco;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The device's SAX parser, for the host: Android's default parser reports each element's local
 * name, which the screens that parse with SAX read, while the JDK's default one leaves it empty
 * unless it is namespace aware. Named by javax.xml.parsers.SAXParserFactory in the pom.
 */
public class DeviceSAXParserFactory extends SAXParserFactory {

    /**
     * Every parser comes from this one JDK factory, so a feature set through setFeature holds for
     * each parser made after it.
     */
    private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

    public DeviceSAXParserFactory() {
        // Set once here and never reset, so every parser handed out is namespace aware.
        parsers.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return parsers.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        parsers.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return parsers.getFeature(name);
    }
}
