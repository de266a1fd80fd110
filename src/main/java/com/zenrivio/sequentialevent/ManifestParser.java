/*
 * Reads an XML resource into a list of ReceiverDeclaration values. Inflater builds a tree through
 * ManifestFactory: a root ManifestNode holds port elements, each port holds receiver elements, and
 * each receiver holds intent-filter elements read as IntentFilter objects. After inflation, parse
 * walks that tree top-down, and every receiver contributes one declaration per filter, pairing the
 * enclosing port's class with the receiver's own class. Classes are loaded only during that walk,
 * so a bad class name drops just the affected port or receiver with a warning.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.intel.android.inflater.Inflater.ItemContainer;
import com.zenrivio.sequentialevent.SequentialReceiverRegistrationAgent.ReceiverDeclaration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ManifestParser extends Inflater<Object, ItemContainer<Object>> {
    private static final String TAG = "ManifestParser";

    private static final String TAG_PORT = "port";
    private static final String TAG_RECEIVER = "receiver";
    private static final String TAG_FILTER = "intent-filter";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_PRIORITY = "priority";

    public ManifestParser(Context context) {
        super(context, new ManifestFactory());
    }

    /**
     * An IntentFilter reads its own child elements from the parser through readFromXml, so the
     * inflater does not recurse into it; every other node recurses through rInflate so that nested
     * tags become its child items.
     */
    @Override
    protected Object createItemFromNode(XmlPullParser parser, AttributeSet attrs)
            throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException,
            XmlPullParserException {
        Object node = createItemFromTag(parser.getName(), attrs);
        if(node instanceof IntentFilter) {
            ((IntentFilter)node).readFromXml(parser);
        } else {
            rInflate(parser, node, attrs);
        }
        return node;
    }

    /**
     * Inflates into a fresh root node and then collects declarations from it; the list is empty
     * when the resource declares no ports or none of their classes load.
     */
    public List<ReceiverDeclaration> parse(int xmlId) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, XmlPullParserException {
        List<ReceiverDeclaration> list;
        list = new LinkedList<ReceiverDeclaration>();
        ManifestNode node = new ManifestNode();
        inflate(xmlId, node, true, new String[0]);
        node.getReceiverDeclarations(getContext(), list);
        return list;
    }

    /**
     * A filter's priority comes from an unprefixed "priority" attribute and defaults to 0; any
     * unrecognized tag yields null.
     */
    private static final class ManifestFactory implements Inflater.Factory<Object> {
        @Override
        public Object onCreateItem(String tagName, Context context, AttributeSet attrs) {
            Object item;
            if(TAG_FILTER.equals(tagName)) {
                IntentFilter intentFilter = new IntentFilter();
                item = intentFilter;
                intentFilter.setPriority(attrs.getAttributeIntValue(null, ATTRIBUTE_PRIORITY, 0));
            } else if(TAG_RECEIVER.equals(tagName)) {
                item = new ReceiverNode(attrs);
            } else if(TAG_PORT.equals(tagName)) {
                item = new PortNode(attrs);
            } else {
                item = null;
            }
            return item;
        }
    }

    /**
     * Base for elements whose class name comes from the unprefixed "name" attribute, which is null
     * when the attribute is absent.
     */
    private static class NamedNode {
        protected final String mClassName;

        public NamedNode(AttributeSet attrs) {
            mClassName = attrs.getAttributeValue(null, ATTRIBUTE_NAME);
        }

        /**
         * Loads the named class through the context's class loader; a name that cannot be found
         * throws ClassNotFoundException to the caller.
         */
        public Class<? extends BroadcastReceiver> getReceiverClass(Context context)
                throws ClassNotFoundException {
            return (Class<? extends BroadcastReceiver>)context.getClassLoader().loadClass(mClassName);
        }
    }

    /**
     * Receiver element; only IntentFilter children are kept, and anything else is logged and
     * dropped.
     */
    private static class ReceiverNode extends NamedNode implements ItemContainer<Object> {
        private final List<IntentFilter> mFilters = new LinkedList<IntentFilter>();

        public ReceiverNode(AttributeSet attrs) {
            super(attrs);
        }

        @Override
        public void addItem(Object item) {
            if(item instanceof IntentFilter) {
                mFilters.add((IntentFilter) item);
            } else if(Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "ReceiverNode.addItem() doens't support " + item.getClass());
            }
        }

        @Override
        public void onFinishInflate() {
            // Empty
        }

        /**
         * The first argument of each declaration is the class handed in by the enclosing port, and
         * the second is the class this element names. No filters gives one declaration with a null
         * filter, while three filters give three declarations. If the class fails to load, a
         * warning is logged and this receiver adds nothing.
         */
        public void getReceiverDeclarations(Context context,
                Class<? extends BroadcastReceiver> receiverClass,
                List<ReceiverDeclaration> list) {
            try {
                Class<? extends BroadcastReceiver> port = getReceiverClass(context);
                if(mFilters.isEmpty()) {
                    list.add(new ReceiverDeclaration(receiverClass, port, null));
                } else {
                    for(IntentFilter filter : mFilters) {
                        list.add(new ReceiverDeclaration(receiverClass, port, filter));
                    }
                }
            } catch(Exception e) {
                Logger.warn(TAG, "ReceiverNode.getReceiverDeclarations()", e);
            }
        }
    }

    /**
     * Port element grouping receivers; children other than ReceiverNode are logged and dropped.
     */
    private static class PortNode extends NamedNode implements ItemContainer<Object> {
        private final List<ReceiverNode> mReceivers = new LinkedList<ReceiverNode>();

        public PortNode(AttributeSet attrs) {
            super(attrs);
        }

        @Override
        public void addItem(Object item) {
            if(item instanceof ReceiverNode) {
                mReceivers.add((ReceiverNode)item);
            } else if(Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "PortNode.addItem() doens't support " + item.getClass());
            }
        }

        @Override
        public void onFinishInflate() {
            // Empty
        }

        @Override
        public Class<? extends BroadcastReceiver> getReceiverClass(Context context)
                throws ClassNotFoundException {
            // A port without a name attribute falls back to SequentialBroadcastPort.
            return mClassName == null ? SequentialBroadcastPort.class : super.getReceiverClass(context);
        }

        /**
         * If the port class fails to load, none of its receivers are added; a failure inside a
         * single receiver is caught there and does not stop the loop.
         */
        public void getReceiverDeclarations(Context context, List<ReceiverDeclaration> list) {
            try {
                Class<? extends BroadcastReceiver> port = getReceiverClass(context);
                for(ReceiverNode node : mReceivers) {
                    node.getReceiverDeclarations(context, port, list);
                }
            } catch(Exception e) {
                Logger.warn(TAG, "PortNode.getReceiverDeclarations()", e);
            }
        }
    }

    /**
     * Root container of the inflated tree; it keeps only port children.
     */
    private static class ManifestNode implements ItemContainer<Object> {
        private final List<PortNode> mPorts = new LinkedList<PortNode>();

        @Override
        public void addItem(Object item) {
            if(item instanceof PortNode) {
                mPorts.add((PortNode)item);
            } else if(Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "ManifestNode.addItem() doens't support " + item.getClass());
            }
        }

        @Override
        public void onFinishInflate() {
            // Empty
        }

        /**
         * Ports are visited in the order they were added, so declarations keep that order.
         */
        public void getReceiverDeclarations(Context context, List<ReceiverDeclaration> list) {
            for(PortNode port : mPorts) {
                port.getReceiverDeclarations(context, list);
            }
        }
    }
}
