package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is utilized to adapt report from one to another
 * <p>
 * the {@code name} attribute is such a format:
 * 
 * <pre>
 * fromname:toname
 * </pre>
 * 
 * or
 * 
 * <pre>
 * fromname
 * </pre>
 * 
 * or
 * 
 * <pre>
 * fromname:!
 * </pre>
 * 
 * note: if toname is an exclamation mark, the report will not be adapted and
 * is dropped. A fromname of '*' is used for reports without an adapter of
 * their own.
 * <p>
 * if there is no {@code field} attribute, all fields in the source report will
 * be transfered to the target report. Otherwise the attribute is a comma
 * separated list of field mappings:
 * <ul>
 * <li>fromfield:tofield -- rename the field</li>
 * <li>fromfield -- keep the field as it is</li>
 * <li>!fromfield -- remove the field</li>
 * <li>* -- keep all fields that are not listed</li>
 * </ul>
 * Without '*', fields that are not listed are removed.
 * 
 * @see ReportChannel
 * 
 */
public class ReportAdapter {
	private static final String MARK_WIDCARD = "*";
	private static final String MARK_EXCLUSIVE = "!";

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_FIELD = "field";
	private static final String MARK_MAPPING_SEPARATOR = ":";
	private static final String MARK_FIELD_SEPARATOR = ",";

	/**
	 * Splits on ":" and trims each part. "a:b" gives (a, b), "a" gives (a, null), "!a" gives (a,
	 * "!"). A leading "!" wins over any ":" part, and parts after the second are ignored.
	 */
	private static final Pair<String, String> parseMappingString(String mapping) {
		String parts[] = mapping.split(MARK_MAPPING_SEPARATOR);
		String from = parts[0].trim();
		String to = null;

		if (from.startsWith(MARK_EXCLUSIVE)) {
			from = from.substring(MARK_EXCLUSIVE.length()).trim();
			to = MARK_EXCLUSIVE;
		} else {
			to = parts.length > 1 ? parts[1].trim() : null;
		}

		return new Pair<String, String>(from, to);
	}

	private final String mFromName;
	private final String mToName;
	private final Map<String, String> mFields;
	private final boolean mIsWidcardingFields;

	/**
	 * Public constructor for Inflater system.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ReportAdapter(Context context, AttributeSet attrs) {
		// The name attribute has to be present, because the mapping string is split without a null
		// check.
		Pair<String, String> mapping = parseMappingString(attrs
				.getAttributeValue(null, ATTRIBUTE_NAME));
		mFromName = mapping.first;
		mToName = mapping.second;

		// -- field container, note: if {*} only, mFields = null, means any
		// fields
		String fieldString = attrs.getAttributeValue(null, ATTRIBUTE_FIELD);
		if (fieldString == null) {
			mFields = null;
			mIsWidcardingFields = true; // if no declaration, widcard all
		} else {
			boolean isWidcardingFields = false;
			Map<String, String> fields = new HashMap<String, String>();
			String[] parts = fieldString.split(MARK_FIELD_SEPARATOR);
			for (String part : parts) {
				mapping = parseMappingString(part);
				if (MARK_WIDCARD.equals(mapping.first)) { // {*}
					isWidcardingFields = true; // widcard field name
				} else {
					fields.put(mapping.first, mapping.second);
				}
			}
			// -- if {*}, really any fields of the soruce report, or null;
			mFields = isWidcardingFields && fields.isEmpty() ? null : fields;
			mIsWidcardingFields = isWidcardingFields;
		}
	}

	/**
	 * This begin point of an adaptation.
	 * 
	 * @param report
	 * @return the adapted report
	 */
	public Report adapt(Report report) {
		Report target = null;
		// Returns null for a "!" adapter. When there is nothing to rename or remap, the source
		// itself is returned, so the channel gets the original, possibly locked, report.
		if (isAdaptable(report)) {
			if (needAdaptation(report)) {
				target = createAdaptationReport(report);
				adaptName(report, target);
				adaptData(report, target);
			} else {
				target = report;
			}
		}
		return target;
	}

	/**
	 * override this method if your adaptation of the data isn't same with
	 * AdaptableReportChannel.
	 * 
	 * @param source
	 * @param target
	 */
	protected void adaptData(Report source, Report target) {
		// A null mFields means keep every field as it is, and the clone already holds them all.
		if (mFields != null) {
			// Cleared first because the target is a clone that still carries every source field.
			target.removeAllField();
			for (Map.Entry<String, String> entry : source.getAllFields()) {
				String skey = entry.getKey();
				// With the wildcard, unlisted keys pass under their own name, since get() returns
				// null for them. Keys mapped to "!" are always skipped. Without the wildcard, only
				// listed keys pass.
				if (mIsWidcardingFields || mFields.containsKey(skey)) {
					String tkey = mFields.get(skey);
					if (!MARK_EXCLUSIVE.equals(tkey)) {
						tkey = tkey == null ? skey : tkey;
						target.putField(tkey, entry.getValue());
					}
				}
			}
		}
	}

	/**
	 * override this method if your adaptation of the name isn't same with
	 * AdaptableReportChannel.
	 * 
	 * @param source
	 * @param target
	 */
	protected void adaptName(Report source, Report target) {
		if (mToName != null) {
			target.setName(mToName);
		}
	}

	/**
	 * override this method if your adaptation of the creation isn't same with
	 * AdaptableReportChannel.
	 * 
	 * @param report
	 * @return the adapted report entity
	 */
	protected Report createAdaptationReport(Report report) {
		// Cloning gives an unlocked copy. setName and putField on the locked original would have
		// no effect.
		return report.clone(); // by clone to keep properties only interesting
		// to adapt
	}

	/**
	 * get from name for the source report.
	 * 
	 * @return the source report name.
	 */
	public String getFromName() {
		return mFromName;
	}

	/**
	 * check whether some kind of report is adaptable.
	 * <p>
	 * Note: if the report should not be reported through current channel, the
	 * first condition is to leave toName rule to {!}. otherwise it continue
	 * adapting report.
	 * 
	 * @param report
	 * @return
	 */
	protected boolean isAdaptable(Report report) {

		// check if the destination is exclusive, if so the report is no
		// adaptable
		if (MARK_EXCLUSIVE.equals(mToName)) {
			return false;
		}

		// otherwise yes, it is always adaptable
		return true;
	}

	/**
	 * check whether the report needs a renaming or a field mapping
	 * 
	 * @param report
	 * @return
	 */
	protected boolean needAdaptation(Report report) {
		// False only for a plain "fromname" adapter with no field attribute or a bare "*".
		return mToName != null || mFields != null;
	}
}
