/*
 * Reads string and string-array resources from an XML pull stream into maps keyed by resource id.
 * loadStringsFromXml first finds the root resources element, reads its signature and lets an
 * optional Filter skip the whole file. It then feeds each start tag, text and end tag to a State
 * object that builds up the current value. State writes finished strings into mStrings and
 * finished arrays into mStringArrays, which callers read through the getters after loading. Text
 * marked html is converted with Html.fromHtml, and other text is stored as a plain String.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Compressed strings parser which is based on XML.
 *
 */
final class FormattedStringsParser  {

    private static final String RESOURCE_TYPE_ARRAY = "array";
    private static final String RESOURCE_TYPE_STRING = "string";
    private static final String XML_ATTR_HTML = "html";
    private static final String XML_ATTR_NAME = "name";
    private static final String XML_ATTR_SIGNATURE = "signature";
    private static final String XML_ITEM = "item";
    private static final String XML_RESOURCES = "resources";
    private static final String XML_STRING = "string";
    private static final String XML_STRING_ARRAY = "string-array";


    /**
     * Returning true from bypass skips the file carrying the given signature, which may be null.
     */
    public interface Filter {
        boolean bypass(String signature);
    }

    /**
     * Per-element parse state: the id and html flag of the element being read, the text collected
     * for it and, while inside a string-array, its item list.
     */
    private class State {
        private boolean mIsHtml;
        /**
         * Inside a string-array, true when no item is open: set at the array's start and after
         * each item ends, false after an item starts. addString uses it to tell an item's end tag
         * from the array's end tag.
         */
        private boolean mIsItemAdded;
        private int mResId;
        private StringBuffer mStringValue = new StringBuffer(1024);
        private ArrayList<CharSequence> mStringArray;

        /**
         * Called at every end tag other than resources. A null mStringArray means the element was
         * a string; otherwise the flag decides. For <string-array><item>a</item></string-array>,
         * </item> finds it false and adds a, then </string-array> finds it true and stores {a}; an
         * array with no items is stored empty.
         */
        public void addString() {
            if (null == mStringArray) {
                mStrings.put(mResId, (mIsHtml ? Html.fromHtml(mStringValue.toString()) : mStringValue.toString()));
            } else if (mIsItemAdded) {
                mStringArrays.put(
                    mResId, mStringArray.toArray(new CharSequence[mStringArray.size()]));
            } else {
                mStringArray.add((mIsHtml ? Html.fromHtml(mStringValue.toString()) : mStringValue.toString()));
                mIsItemAdded = true;
            }
        }

        public void readItem(AttributeSet attrs) {
            mIsHtml = attrs.getAttributeBooleanValue(null, XML_ATTR_HTML, false);
            // Clears text gathered before the item, including whitespace between items.
            mStringValue.setLength(0);
            mIsItemAdded = false;
        }

        public void readString(AttributeSet attrs) {
            String name = attrs.getAttributeValue(null, XML_ATTR_NAME);
            mResId = mIdentifier.getIdentifier(name, RESOURCE_TYPE_STRING);
            mIsHtml = attrs.getAttributeBooleanValue(null, XML_ATTR_HTML, false);
            mStringValue.setLength(0);
            // Marks the current element as a plain string, so its end tag stores it in mStrings.
            mStringArray = null;
        }

        public void readStringArray(AttributeSet attrs) {
            String name = attrs.getAttributeValue(null, XML_ATTR_NAME);
            mResId = mIdentifier.getIdentifier(name, RESOURCE_TYPE_ARRAY);
            // The text buffer is not cleared here; each item clears it when it starts.
            mStringArray = new ArrayList<CharSequence>();
            mIsItemAdded = true;
        }

        public void readText(String text) {
            mStringValue.append(text);
        }
    }

    protected final SparseArray<CharSequence> mStrings = new SparseArray<CharSequence>();
    protected final SparseArray<CharSequence[]> mStringArrays = new SparseArray<CharSequence[]>();
    /**
     * Signature attribute of the last root element read, or null if absent; it is set even when
     * the filter then skips the file.
     */
    private String mSignature = null;
    protected final ResourceIdentifier mIdentifier;

    /**
     * Initialize a default strings parser on the specified package.
     * 
     * @param context
     *            The context that this ResourceIdentifier is initialized on.
     */
    public FormattedStringsParser(Context context) {
        mIdentifier = new ResourceIdentifier(context);
    }

    public String getSignature() {
        return mSignature;
    }

    public SparseArray<CharSequence[]> getStringArrays() {
        return mStringArrays;
    }

    /**
     * Returns the parser's own map, not a copy, so a caller that keeps it shares it with this
     * parser.
     */
    public SparseArray<CharSequence> getStrings() {
        return mStrings;
    }

    /**
     * Loads string and string array resources from an XML file.
     * 
     * @param input
     *            Resource Parser Object
     * @param filter
     *            Decides by the signature whether this XML file is skipped, may be null.
     * @return False if the filter bypassed this XML file, else True
     * @throws IOException
     * @throws XmlPullParserException
     */
    public boolean loadStringsFromXml(final XmlPullParser input, final Filter filter)
            throws IOException, XmlPullParserException {
        int eventType;
        final AttributeSet attrs = Xml.asAttributeSet(input);

        // Skips events before the first start tag; a document with no elements falls through to
        // the loop below, which then throws on END_DOCUMENT.
        eventType = input.getEventType();
        while (XmlPullParser.END_DOCUMENT != eventType) {
            if (XmlPullParser.START_TAG == eventType) {
                // The first element must be resources; anything else aborts with a
                // RuntimeException.
                if (!input.getName().equals(XML_RESOURCES)) {
                    throw new RuntimeException("Expecting resources, got " + input.getName());
                }
                mSignature = attrs.getAttributeValue(null, XML_ATTR_SIGNATURE);
                if (null != filter && filter.bypass(mSignature)) {
                    return false;
                }
                // Moves past the root start tag so the loop below does not treat it as an
                // unexpected tag.
                eventType = input.next();
                break;
            }
            eventType = input.next();
        }

        final State state = new State();
        // Runs until the root end tag; an unknown tag or an early END_DOCUMENT throws, leaving
        // whatever was stored so far in the maps.
        for (boolean isFinished = false; !isFinished;) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String name = input.getName();
                if (name.equals(XML_STRING)) {
                    state.readString(attrs);
                } else if (name.equals(XML_ITEM)) {
                    state.readItem(attrs);
                } else if (name.equals(XML_STRING_ARRAY)) {
                    state.readStringArray(attrs);
                } else {
                    throw new RuntimeException("Unexpected tag, got " + name);
                }
                break;

            case XmlPullParser.TEXT:
                state.readText(input.getText());
                break;

            case XmlPullParser.END_TAG:
                name = input.getName();
                if (name.equals(XML_RESOURCES)) {
                    isFinished = true;
                } else {
                    // Every other end tag closes a string, an item or a string-array.
                    state.addString();
                }
                break;

            case XmlPullParser.END_DOCUMENT:
                throw new RuntimeException("Unexpected end of document");

            default:
                break;
            }
            eventType = input.next();
        }

        return true;
    }
}
