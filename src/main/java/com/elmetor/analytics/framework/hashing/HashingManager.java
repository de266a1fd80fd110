/*
 * Replaces configured attribute values in a tracking-data map with hashes, and builds per-record
 * attribute maps that pair each hashed value with its original. The constructor reads
 * "hashedColumns" into parent and child lists and checks that the rest of the configuration is
 * consistent. applyHash then overwrites each configured column in place with a hash computed from
 * getHashedID() and the raw value. When asked, it also stores a hash-to-original entry through
 * SharedPrefDbHelper. createAttributeMap later reads those stored entries back to build one map
 * per parent/child pairing. Columns with a hashedEvent set are handled only for events whose
 * "Event.UniqueId" is in that set, or when the event has no id.
 */
package com.elmetor.analytics.framework.hashing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HashingManager {

	public static final String TAG = HashingManager.class.getName();
	/**
	 * Holds hash-to-original pairs: hashAttribute writes them and getAttributeObject reads them
	 * back by hash.
	 */
	private SharedPrefDbHelper sharedPrefDbHelper;
	private Context mContext;

	/**
	 * Columns whose attributeType is "child" (in any letter case) go to the child list; every
	 * other type, including a missing one, goes to the parent list.
	 */
	private List<HashVO> mParentHashedColumns = new ArrayList<HashVO>();
	private List<HashVO> mChildHashedColumns = new ArrayList<HashVO>();

	private String mHashedID;
	private String mHashedAttributeEventType;

	private List<String> mHashedIndex;
	/**
	 * Strategy that computes every hash in this class; each hash takes the configured hashedID as
	 * its first argument.
	 */
	private IHash mHash = new HashSHA256();

	public HashingManager(final Context context, final IConfiguration configuration) throws InitializationException {
		mContext = context;
		sharedPrefDbHelper = new SharedPrefDbHelper(mContext);

		// Columns must load first, because initializeHashedIndex only requires "hashDataIndex"
		// when at least one parent column exists.
		initializeHashedColumn(configuration);
		initializeHashedIndex(configuration);
	}
	
	
	/**
	 * Constructs the HashAttribute SP object from a parent and an optional child hashed column.
	 */
	private Map<String, String> getAttributeObject(Map<String, String> attribute,
			String appId, HashVO hashedParentIndex, HashVO hashedChildIndex) {

		Map<String, String> jsonObject = new HashMap<String, String>();
		jsonObject.put("key_type_id", hashedParentIndex.getColumnID());
		// The value in the map is expected to be a hash already, so the original is found by
		// looking that hash up in stored preferences.
		String keyValue = sharedPrefDbHelper.getAttribute(attribute.get(hashedParentIndex.getColumnName()));
		jsonObject.put("key_value",keyValue);  
		jsonObject.put("key_value_hash",attribute.get(hashedParentIndex.getColumnName()));		
		if (hashedChildIndex != null) {
			jsonObject.put("attr_type_id", hashedChildIndex.getColumnID());
			String attrValue = sharedPrefDbHelper.getAttribute(attribute.get(hashedChildIndex.getColumnName()));
			jsonObject.put("attr_original_value",attrValue);
			jsonObject.put("attr_hash_value",attribute.get(hashedChildIndex.getColumnName()));
		} else
			jsonObject.put("attr_type_id", "0");
		jsonObject.put("ref_app_id", appId);
		
		return jsonObject;
	}
	
	private void hashAttribute(Map<String, String> mData, boolean saveHashedValue, HashVO attribute, String attributeValue)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		
		// Empty or null values are left as they are and are never hashed or stored.
		if(TextUtils.isEmpty(attributeValue))
			return;
		
		String newValue = mHash.getHashValue(getHashedID(), attributeValue);

		// A stored pair is written only the first time a hash is seen, and only then is
		// "IsAttributeMap" set to "Yes", so a value already hashed earlier does not set the flag
		// again.
		if(saveHashedValue)
			if (!sharedPrefDbHelper.isExist(newValue)) {
				mData.put("IsAttributeMap", "Yes");
				sharedPrefDbHelper.setAttribute(newValue, attributeValue);
			}

		// The raw value is overwritten under the same key, so once this runs the map holds only
		// the hash.
		mData.put(attribute.getColumnName(), newValue);
	}
	
	private void initializeHashedColumn(final IConfiguration config) throws InitializationException {

		List<IConfiguration> configList = config.getConfigurations("hashedColumns");
		// With no "hashedColumns" both lists stay empty and none of the hashedID or event-type
		// checks run.
		if (configList != null) {
			Iterator<IConfiguration> itrConfig = configList.iterator();
			while (itrConfig.hasNext()) {
				IConfiguration hashedIndexConfig = itrConfig.next();
				HashVO attribute = new HashVO();

				attribute.setColumnName(hashedIndexConfig.getValue("columnName"));
				attribute.setColumnID(hashedIndexConfig.getValue("columnID"));
				attribute.setAttributeType(hashedIndexConfig.getValue("attributeType"));

				String attrType = hashedIndexConfig.getValue("attributeType");
				List<String> hashedEvents = hashedIndexConfig.getValues("hashedEvent");
				if (hashedEvents != null && !hashedEvents.isEmpty()) {
					attribute.setHashedEvents(new HashSet<String>(hashedIndexConfig.getValues("hashedEvent")));
				}
				attribute.setAttributeType(attrType);
				if ("child".equalsIgnoreCase(attrType)) {
					mChildHashedColumns.add(attribute);
				} else {
					mParentHashedColumns.add(attribute);
				}
			}

			// Child columns alone are rejected, because createAttributeMap builds records only for
			// each parent column.
			if (mParentHashedColumns.size() == 0 && mChildHashedColumns.size() > 0) {
				throw new InitializationException("Initialization is failed as Parent Hashed Attribute is not defined.");
			}

			mHashedID = config.getValue("hashedID");
			mHashedAttributeEventType = config.getValue("hashedEventType");
			// Only a value equal to the empty string fails these checks, and only when parent
			// columns exist; the hashedID check runs first.
			if (mParentHashedColumns.size() > 0 && "".equals(mHashedID)) {
				throw new InitializationException("Initialization is failed as HashedID is not defined.");
			} else if (mParentHashedColumns.size() > 0 && "".equals(mHashedAttributeEventType)) {
				throw new InitializationException("Initialization is failed as HashedEventType is not defined.");
			}
		}
	}

	private void initializeHashedIndex(final IConfiguration config) throws InitializationException {

		mHashedIndex = config.getValues("hashDataIndex");
		// Unlike the checks above, this one fails when the "hashDataIndex" values are absent
		// (null), not when they are empty.
		if (mParentHashedColumns.size() > 0 && mHashedIndex == null) {
			throw new InitializationException("Initialization is failed as HashDataIndex is not defined.");
		}
	}

	private boolean isQualifiedAttributeToMap(Map<String, String> data, HashSet<String> hashedEvents) {
		boolean isQualified = true;
		// Same event gate as applyHashingOnAttributes: with no event set, or with no event id in
		// the data, the column qualifies. Otherwise it qualifies only if the id is in the set,
		// e.g. set {"A","B"} with id "C" gives false.
		if (hashedEvents != null && !hashedEvents.isEmpty()) {
			String eventUniqueID = data.get("Event.UniqueId");
			if (TextUtils.isEmpty(eventUniqueID)) {
				isQualified = true;
			} else {
				isQualified = hashedEvents.contains(eventUniqueID);
			}
		}
		return isQualified;
	}

	/**
	 * Apply the hashing on attributes from parent and child Hash Columns List.
	 * @param attributes The dataset of tracking item. 
	 * @param isAttributeMap If true(Save as it is means save hashed value and original value into SP else update the attributes map with hashed values).
	 * @return The Map<String,String> of tracking item data after applying hashing.
	 */
	public Map<String, String> applyHash(Map<String, String> attributes, boolean isAttributeMap) {
		// Parents are hashed before children, and both passes change the given map, so the
		// returned map is the caller's own object.
		applyHashingOnAttributes(attributes, getParentHashedColumns(), isAttributeMap);
		applyHashingOnAttributes(attributes, getChildHashedColumns(), isAttributeMap);
		return attributes;
	}

	/**
	 * Apply hashing on columns.	
	 * @param data The tracking item to apply hasing.
	 * @param hashedColumns The parent/child hash columns.
	 * @param isAttributeMap if true(Save as it is means save hashed value and original value into SP) else update the attributes map with hashed values
	 */
	public void applyHashingOnAttributes(Map<String, String> data, List<HashVO> hashedColumns, boolean isAttributeMap) {
		String attributeValue;
		try {

			if (hashedColumns == null)
				return;

			for (HashVO attribute : hashedColumns) {

				// Only columns present as keys are processed; absent columns are skipped, not
				// added.
				if (!data.containsKey(attribute.getColumnName()))
					continue;

				attributeValue = data.get(attribute.getColumnName());

				if (attribute.getHashedEvents() == null || attribute.getHashedEvents().isEmpty()) {
					hashAttribute(data, isAttributeMap, attribute, attributeValue);
				} else {
					// A missing or empty event id counts as a match, so filtered columns are still
					// hashed for data without an id.
					String eventUniqueID = data.get("Event.UniqueId");
					if (TextUtils.isEmpty(eventUniqueID)) {
						hashAttribute(data, isAttributeMap, attribute, attributeValue);
					} else if (attribute.getHashedEvents().contains(eventUniqueID)) {
						hashAttribute(data, isAttributeMap, attribute, attributeValue);
					}
				}
			}
		} catch (NoSuchAlgorithmException e) {
			if (AnalyticsContext.getContext().isDebug())
				Log.d(TAG, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			if (AnalyticsContext.getContext().isDebug())
				Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Create the attribute objects for the hashed parent/child columns of the tracking item.
	 * @param data The tracking item data.
	 * @param appID The appID
	 * @return The ArrayList<Map<String,String>> where each Map<String,String> is hashed attribute map(parent/child).
	 */
	public ArrayList<Map<String, String>> createAttributeMap(Map<String, String> data,String appID ) {
		ArrayList<Map<String, String>> attributeList = new ArrayList<Map<String, String>>();
		// separate data
		for (HashVO hashedIndexParent : getParentHashedColumns()) {
			// Parents with no value, or whose event set rejects this event, produce no records at
			// all.
			if (TextUtils.isEmpty(data.get(hashedIndexParent.getColumnName())))// 1st content indexing as ParentAttr
				continue;
			if (!isQualifiedAttributeToMap(data, hashedIndexParent.getHashedEvents()))
				continue;

			// With no child columns configured, each qualifying parent gives exactly one
			// parent-only record.
			if (getChildHashedColumns() == null || getChildHashedColumns().size() == 0) {
				attributeList.add(getAttributeObject(data, appID, hashedIndexParent, null));
				continue;
			}
			boolean isAtLeastOneChildPresent = false;
			// Each qualifying child with a non-empty value gives its own record. For example, with
			// parent P and children C1 and C2, data holding P and C2 yields one record (P, C2),
			// and data holding both yields two.
			for (HashVO hashedIndexChild : getChildHashedColumns()) {
				if (!isQualifiedAttributeToMap(data, hashedIndexChild.getHashedEvents()))
					continue;
				if (!TextUtils.isEmpty(data.get(hashedIndexChild.getColumnName()))) {// 2nd content indexing as ChildAttr
					attributeList.add(getAttributeObject(data, appID, hashedIndexParent,
							hashedIndexChild));
					isAtLeastOneChildPresent = true;
				}
			}
			// If no child qualified, the parent still gets one record without a child.
			if (!isAtLeastOneChildPresent) { // add object without child
				attributeList.add(getAttributeObject(data, appID, hashedIndexParent, null));
			}
		}
		return attributeList;
	}
	
	
	/**
	 * These getters return the live internal lists and values, so changes made by callers affect
	 * later hashing.
	 */
	public List<HashVO> getChildHashedColumns() {
		return mChildHashedColumns;
	}

	public String getHashedAttributeEventType() {
		return mHashedAttributeEventType;
	}

	public String getHashedID() {
		return mHashedID;
	}

	public List<String> getHashedIndex() {
		return mHashedIndex;
	}

	public List<HashVO> getParentHashedColumns() {
		return mParentHashedColumns;
	}

}
