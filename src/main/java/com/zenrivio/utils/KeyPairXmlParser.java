package com.zenrivio.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class keypairXmlParser.
 */
public class KeyPairXmlParser {
    /** The key pair being parsed. */
    KeyPair mPair;
    
    /** The parsed key pairs. */
    ArrayList<KeyPair> mPairs;
    
    /** The m value. */
    String mValue = "";

    /**
     * The Class XmlHandler. Used by the SAX parser to parse the XML.
     */
    public class XmlHandler extends DefaultHandler {

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (mPair != null) {
                if (ch != null && length > 0) {
                    // SAX may deliver one text node in several calls, so the pieces are appended.
                    // Text outside a pair, such as whitespace between children, is dropped because
                    // mPair is null then.
                    mValue += (new String(ch)).substring(start, start + length);
                }

                super.characters(ch, start, length);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#endDocument()
         */
        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
         * java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (mPair != null) {
                if (mValue != "") {
                    mPair.mValue = mValue;
                    mValue = "";
                }

                // The root's own end tag arrives with mPair null and adds nothing. A pair with no
                // text keeps the empty value given at creation.
                mPairs.add(mPair);
                mPair = null;
            }

            super.endElement(uri, localName, qName);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#startDocument()
         */
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
         * java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            // The root element only creates the list; each child element is a key pair
            if (mPairs == null) {
                // The first element seen is the root and only creates the list. Every later
                // element starts a pair named by its local name, so deeper nesting is not told
                // apart from a direct child.
                mPairs = new ArrayList<KeyPair>();
            } else {
                mPair = new KeyPair(localName, "");
                super.startElement(namespaceURI, localName, qName, atts);
            }
        }
    }

    /**
     * Parses the key pairs from a raw XML resource.
     * 
     * @param context the context
     * @param resource the resource
     * @return the key pair[]
     */
    public static KeyPair[] parse(Context context, int resource) {
        // Each call uses a fresh parser because parsing state lives in instance fields.
        KeyPairXmlParser xmlParser = new KeyPairXmlParser();
        return xmlParser.parseInternal(context, resource);
    }

    /**
     * Parses the key pairs from a raw XML resource.
     * 
     * @param context the context
     * @param resource the resource
     * @return the key pair[]
     */
    private KeyPair[] parseInternal(Context context, int resource) {

        InputStream in = context.getResources().openRawResource(resource);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            XmlHandler xmlHandler = new XmlHandler();
            xr.setContentHandler(xmlHandler);
            // Parse and I/O errors are swallowed, and pairs completed before the error are still
            // returned.
            xr.parse(new InputSource(in));
        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        return (KeyPair[]) mPairs.toArray(new KeyPair[mPairs.size()]);
    }

}
