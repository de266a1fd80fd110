/*
 * Base class for analytics sinks that gates each tracking item and renames its keys before handing
 * it to a subclass to deliver. The constructor reads the sink name, key map, options, an
 * include/exclude condition filter and an optional attribute filter from configuration. send then
 * runs allowData on the raw data. Data that passes goes through addDefaultAttributes,
 * filterAttribute and transform in that order, and then to post, or to userAttribute when
 * "Event.Type" is "User_Attribute". Subclasses supply the default key map, option parsing and the
 * two delivery methods.
 */
package com.elmetor.analytics.framework.sink;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.filter.AttributeFilter;
import com.elmetor.analytics.framework.filter.AttributeFilterManager;
import com.elmetor.analytics.framework.filter.FilterContext;
import com.elmetor.analytics.framework.filter.IConditionCollection;
import com.elmetor.analytics.framework.filter.RegexConditionCollection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link ISink} with filtering and key mapping of tracking data.
 */

public abstract class TelemetrySink implements ISink {

    private static final String TAG = "TelemetrySink";

    public static final String HIGH_LEVEL_HIT_TYPE = "Event.Type";
    public static final String EVENT_TYPE_USER_ATTRIBUTE = "User_Attribute";

    private static final String FILTER = "filter";
    private static final String ATTRIBUTE_FILTER = "attributeFilter";
    private static final String TYPE = "type";
    private static final String CONDITIONS = "conditions";
    private static final String ATTRIBUTE_FILTER_TYPE = "type";
    private static final String ATTRIBUTES_KEYS = "attributes";
    private static final String INCLUDE = "include";
    private static final String EXCLUDE = "exclude";

    private String name;
    protected IConfiguration mConfiguration;
    private AttributeFilter attributeFilter;
    private FilterContext filterContext;

    protected Map<String, String> mKeyMap = new HashMap<String, String>();
    protected IConditionCollection conditions;
    protected boolean isIncludeFilter = false;

    protected final Context mContext;

    /**
     * defaultKeyMap and initializeOptions are overridden methods called from this constructor, so
     * they run before the subclass's own field initializers and constructor body.
     */
    protected TelemetrySink(final Context context, final IConfiguration configuration) {
        mContext = context;
        try {
            initialize(configuration);
            initializeFilter(configuration.getConfiguration(FILTER));
            FilterContext filterContext = initializeAttributeFilter(configuration.getConfiguration(ATTRIBUTE_FILTER));
            if (filterContext != null) {
                attributeFilter = new AttributeFilterManager(filterContext);
            }
        } catch (InitializationException exception) {
            InitializationException initializationException = new InitializationException(exception.getMessage());
            initializationException.setStackTrace(exception.getStackTrace());
            throw initializationException;
        }
    }

    private void initialize(final IConfiguration configuration) {

        if (configuration == null) {
            throw new NullPointerException("Cannot initialize Telemetry Sink with null configuration.");
        }

        mConfiguration = configuration;
        // The key map starts as the subclass defaults, so that map must be mutable:
        // initializeKeyMap adds to it, and configured entries replace defaults that share an
        // attributeKey.
        mKeyMap = defaultKeyMap();
        name = mConfiguration.getValue("name");

        // Without a name, the key map and options are not read, and the sink keeps only its
        // default key map.
        if (name == null || "".equals(name)) {
            return;
        }

        List<IConfiguration> keyMapConfiguration = mConfiguration.getConfigurations("keyMap");
        if (keyMapConfiguration != null) {
            initializeKeyMap(keyMapConfiguration);
        }

        IConfiguration optionConfig = mConfiguration.getConfiguration("options");
        if (optionConfig != null) {
            initializeOptions(optionConfig);
        }
    }

    private FilterContext initializeAttributeFilter(IConfiguration configuration) {

        FilterContext filterContext = null;
        if (configuration != null) {
            String type = configuration.getValue(ATTRIBUTE_FILTER_TYPE);
            List<String> attributes = configuration.getValues(ATTRIBUTES_KEYS);
            // An attribute filter is built only when both a non-empty type and at least one
            // attribute are given; otherwise filterAttribute passes data through unchanged.
            if (!TextUtils.isEmpty(type) && attributes != null && attributes.size() > 0) {
                filterContext = new FilterContext();
                filterContext.setType(type);
                filterContext.setAttributes(new HashSet<String>(attributes));
                this.filterContext = filterContext;
            }
        }
        return filterContext;
    }

    private void initializeFilter(final IConfiguration configuration) {

        // A filter needs at least one condition and a type of "include" or "exclude" in any letter
        // case; otherwise conditions stay null and allowData accepts everything.
        if (configuration == null
                || configuration.getConfigurations(CONDITIONS) == null
                || configuration.getConfigurations(CONDITIONS).size() <= 0) {
            return;
        }
        if (configuration.getValue(TYPE) == null || "".equalsIgnoreCase(configuration.getValue(TYPE))
                || !(INCLUDE.equalsIgnoreCase(configuration.getValue(TYPE)) || EXCLUDE.equalsIgnoreCase(configuration.getValue(TYPE)))) {
            return;
        }

        if (INCLUDE.equalsIgnoreCase(configuration.getValue(TYPE))) {
            isIncludeFilter = true;
        }
        conditions = new RegexConditionCollection(configuration.getConfigurations(CONDITIONS));
    }

    /**
     * Hook for subclasses to add their default entries to the attributes.
     */
    protected Map<String, String> addDefaultAttributes(final Map<String, String> attributes) {
        return attributes;
    }

    public boolean allowData(final Map<String, String> data) {

        if (conditions == null) {
            return true;
        }

        // Matching the conditions gives true for an include filter and false for an exclude
        // filter, and a non-match gives the reverse. For example, an exclude filter that matches
        // "Event.Type" drops those items and lets all others through.
        if (conditions.evaluate(data)) {

            return isIncludeFilter;
        }

        return !isIncludeFilter;
    }

    protected abstract Map<String, String> defaultKeyMap();

    public Map<String, String> filterAttribute(Map<String, String> data) {
        if (attributeFilter != null) {
            return attributeFilter.filter(data);
        }
        return data;
    }


    protected Map<String, String> getKeyMap() {
        return mKeyMap;
    }

    @Override
    public String getName() {
        return name;
    }

    protected void initializeKeyMap(final List<IConfiguration> configuration) {

        if (configuration == null) {
            return;
        }

        for (final IConfiguration keyMapConfiguration : configuration) {
            getKeyMap().put(keyMapConfiguration.getValue("attributeKey"),
                    keyMapConfiguration.getValue("sinkKey"));
        }
    }

    protected abstract void initializeOptions(final IConfiguration configuration);

    protected abstract boolean post(Map<String, String> data);

    @Override
    public boolean send(final ITrackingItem item) {

        // The filter and the user-attribute check both look at the item's data before defaults,
        // filtering and renaming, so they use the original key names.
        if (allowData(item.getData())) {

            boolean isUserAttribute = false;

            final Map<String, String> data = item.getData();
            if (EVENT_TYPE_USER_ATTRIBUTE.equals(data.get(HIGH_LEVEL_HIT_TYPE))) {
                isUserAttribute = true;
            }
            // Order matters: defaults are added first so the attribute filter can remove them, and
            // renaming comes last so filters work on source keys.
            Map<String, String> transformedData = transform(filterAttribute(addDefaultAttributes(data)));

            if (isUserAttribute) {
                return sendUserAttribute(transformedData);
            }
            return post(transformedData);
        }

        // Items rejected by the condition filter reach neither post nor userAttribute.
        return false;
    }

    @Override
    public boolean sendUserAttribute(final Map<String, String> data) {
        return userAttribute(data);
    }

    protected Map<String, String> transform(final Map<String, String> data) {
        String key;
        final Map<String, String> transformedData = new HashMap<String, String>();

        // Keys with no mapping, or mapped to an empty string, keep their name. If two source keys
        // map to the same sink key, the one visited last in the map's iteration order wins.
        for (final Map.Entry<String, String> entry : data.entrySet()) {

            if ((getKeyMap().get(entry.getKey()) == null)
                    || ("".equalsIgnoreCase(getKeyMap().get(entry.getKey())))) {
                key = entry.getKey();
                transformedData.put(key, entry.getValue());
            } else {
                key = getKeyMap().get(entry.getKey());
                transformedData.put(key, entry.getValue());
            }
        }

        return transformedData;
    }

    protected abstract boolean userAttribute(Map<String, String> data);
}
