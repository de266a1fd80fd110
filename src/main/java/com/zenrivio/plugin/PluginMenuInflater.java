/*
 * Wraps a MenuInflater so that, after the base inflates a menu, item titles are re-read from the
 * application context's resources. get never wraps an existing wrapper. reviseMenu parses the same
 * menu XML again, takes each item's id, title and condensed title resource IDs, and sets the
 * resolved text on the matching item.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;

import org.xmlpull.v1.XmlPullParser;

final class PluginMenuInflater extends MenuInflater {

    private static final String TAG = "PluginMenuInflater";

    private final MenuInflater mBase;
    private final Context mContext;

    private static final String XML_ITEM = "item";

    private PluginMenuInflater(Context context, MenuInflater base) {
        super(context);

        mBase = base;
        // Titles are resolved against the application context, not the context passed in.
        mContext = context.getApplicationContext();
    }

    public static final MenuInflater get(Context context, MenuInflater base) {
        return (base instanceof PluginMenuInflater) ? base : new PluginMenuInflater(context, base);
    }

    // Re-applies item titles from the (possibly plugin-overlaid) resources
    private void reviseMenu(int menuResId, Menu menu) {
        XmlResourceParser parser = null;

        try {
            Resources res = mContext.getResources();

            parser = res.getLayout(menuResId);

            AttributeSet attrs = Xml.asAttributeSet(parser);

            // A flat walk over all events, so item tags inside submenus are visited too.
            for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG: {
                        String name = parser.getName();

                        if (name.equals(XML_ITEM)) {
                            int itemId = 0;
                            int itemTitle = 0;
                            int itemTitleCondensed = 0;

                            // getResourceId yields 0 when a title is literal text rather than a
                            // resource reference, so such items keep the base title.
                            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MenuItem);

                            itemId = a.getResourceId(R.styleable.MenuItem_android_id, 0);
                            itemTitle = a.getResourceId(R.styleable.MenuItem_android_title, 0);
                            itemTitleCondensed = a.getResourceId(R.styleable.MenuItem_android_titleCondensed, 0);

                            a.recycle();

                            // An item is touched only when it has an id and at least one title
                            // reference.
                            if ((0 != itemId) && ((0 != itemTitle) || (0 != itemTitleCondensed))) {
                                MenuItem item = menu.findItem(itemId);

                                if (null != item) {
                                    if (0 != itemTitle) {
                                        item.setTitle(res.getText(itemTitle));
                                    }

                                    if (0 != itemTitleCondensed) {
                                        item.setTitleCondensed(res.getText(itemTitleCondensed));
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure is only logged, and the menu keeps whatever titles were
            // already set.
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "reviseMenu(0x" + Integer.toHexString(menuResId) + ")", e);
            }
        } finally {
            if (null != parser) {
                parser.close();
            }
        }
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        // The base must inflate first, so the items exist for findItem in reviseMenu.
        mBase.inflate(menuRes, menu);

        reviseMenu(menuRes, menu);
    }
}
