package com.zenrivio.ap.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrivio.resources.R;

/**
 * Turns the raw facts about one app (InParams) into the values the UI shows (OutParams). Every
 * method here only reads its InParams.
 */
public class AppUIhelper {

	public static final int REPUTATION_TYPE_NOT_RATED = 1;
	public static final int REPUTATION_TYPE_CLOUD = 2;
	public static final int REPUTATION_TYPE_LOCAL_RATED = 3;
	public static final int REPUTATION_TYPE_LOCAL_WITHIN_CATEGORY = 4;
	public static final int REPUTATION_TYPE_LOCAL_ABOVE_CATEGORY = 5;

	public static final String ACCOUNTS = "ACCOUNTS"; //$NON-NLS-1$
	public static final String LOCATION = "LOCATION"; //$NON-NLS-1$
	public static final String DEVICE = "DEVICE"; //$NON-NLS-1$
	public static final String STORAGE = "STORAGE"; //$NON-NLS-1$
	public static final String CONTACTS = "CONTACTS"; //$NON-NLS-1$
	public static final String BOOKMARKS = "BOOKMARKS"; //$NON-NLS-1$
	public static final String AUDIO = "AUDIO"; //$NON-NLS-1$
	public static final String MESSAGING = "MESSAGING"; //$NON-NLS-1$
	public static final String CALENDAR = "CALENDAR"; //$NON-NLS-1$
	public static final String APPS = "APPS"; //$NON-NLS-1$

	/** App type: normal **/
	public static final int APP_TYPE_NORMAL = 0x00;
	/** App type: system **/
	public static final int APP_TYPE_SYSTEM = 0x01;
	/** App type: trusted by you **/
	public static final int APP_TYPE_TRUSTED_BY_YOU = 0x02;
	/** App type: white list **/
	public static final int APP_TYPE_WHITELIST = 0x03;

	/** Button type: none **/
	public static final int BUTTON_TYPE_NONE = 0x00;
	/** Button type: ok **/
	public static final int BUTTON_TYPE_OK = 0x01;
	/** Button type: trust **/
	public static final int BUTTON_TYPE_TRUST = 0x02;
	/** Button type: uninstall **/
	public static final int BUTTON_TYPE_UNINSTALL = 0x04;

	/**
	 * Callers fill this in. rating is expected to be 0 to 4, and 0 means no rating. category is
	 * used only when bHaveCategory is true.
	 */
	public static class InParams {
		public boolean bNotable;
		public boolean bIsWhiteListed;
		public boolean bIsSystem;
		public boolean bHaveCategory;
		public boolean bTrusted;
		public String category = null;
		public String notbaleDescrption;
		public int rating;
	}

	/**
	 * Result of getUIDataParams. It is Parcelable so it can be passed in a Bundle or Intent.
	 */
	public static class OutParams implements Parcelable {
		public boolean bInNotableList;
		public boolean bNotRated;
		public int colorCode;
		/** One of the REPUTATION_TYPE_* values **/
		public int reputationType;
		/** reputation text **/
		public String reputation;
		/** app type, one of the APP_TYPE_* values **/
		public int appType;
		public String appTypeDesc;
		/** category text **/
		public String category;
		/** button type flags, made of the BUTTON_TYPE_* values **/
		public int buttonType;
		/** The exposure is high risk **/
		public boolean bIsRiskyExposure;

		public OutParams() {}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Must read fields in exactly the order writeToParcel writes them. bNotRated comes after
		 * buttonType, not beside the other flags. A new field must go at the same position in both
		 * methods.
		 */
		private OutParams(Parcel p) {
			// Booleans travel as ints; any nonzero value reads back as true.
			bInNotableList = p.readInt() == 0 ? false : true;
			colorCode = p.readInt();
			reputationType = p.readInt();
			reputation = p.readString();
			appType = p.readInt();
			appTypeDesc = p.readString();
			category = p.readString();
			buttonType = p.readInt();
			bNotRated = p.readInt() == 0 ? false : true;
			bIsRiskyExposure = p.readInt() == 0 ? false : true;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(bInNotableList ? 1 : 0);
			dest.writeInt(colorCode);
			dest.writeInt(reputationType);
			dest.writeString(reputation);
			dest.writeInt(appType);
			dest.writeString(appTypeDesc);
			dest.writeString(category);
			dest.writeInt(buttonType);
			dest.writeInt(bNotRated ? 1 : 0);
			dest.writeInt(bIsRiskyExposure ? 1 : 0);
		}

		@SuppressWarnings("hiding")
		public static final Parcelable.Creator<OutParams> CREATOR = new Parcelable.Creator<OutParams>() {


			@Override
			public OutParams createFromParcel(Parcel source) {
				return new OutParams(source);
			}

			@Override
			public OutParams[] newArray(int size) {
				return new OutParams[size];
			}

		};
	}

	/**
	 * Returns null when bHaveCategory is false, even if category holds a value.
	 */
	public static String getCategory(InParams params) {
		if (params.bHaveCategory) { return params.category; }
		return null;
	}

	/**
	 * Precedence is whitelist, then trusted, then system, then normal. For example, a whitelisted
	 * system app reports APP_TYPE_WHITELIST.
	 */
	public static int getAppType(InParams params) {
		int type = APP_TYPE_NORMAL;

		if (params.bIsWhiteListed) {
			return APP_TYPE_WHITELIST;
		} else if (params.bTrusted) {
			return APP_TYPE_TRUSTED_BY_YOU;
		} else if (params.bIsSystem) { return APP_TYPE_SYSTEM; }
		return type;
	}

	/**
	 * Whitelisted and system apps get only OK, even when notable. A notable untrusted app gets
	 * TRUST | UNINSTALL (0x06). A trusted notable app gets UNINSTALL only. Any other app with
	 * rating 3 or 4 gets UNINSTALL. Everything else gets OK.
	 */
	public static int getButtonType(InParams params) {
		int type = BUTTON_TYPE_OK;

		if (params.bIsWhiteListed || params.bIsSystem) {
			type = BUTTON_TYPE_OK;
		} else if (params.bNotable) {
			if (!params.bTrusted) {
				type = BUTTON_TYPE_TRUST | BUTTON_TYPE_UNINSTALL;
			} else {
				type = BUTTON_TYPE_UNINSTALL;
			}
		} else if (isRiskyExposure(params)) {
			type = BUTTON_TYPE_UNINSTALL;
		}

		return type;
	}

	public static boolean isRiskyExposure(InParams params) {
		// Ratings 3 and 4 are the medium and high levels in getStringByRating.
		return params.rating > 2; // Medium and High
	}

	/**
	 * The notable-list check runs first, so orange wins over grey. Grey is used only for an
	 * uncategorised app rated 4. All other apps are black.
	 */
	public static int getColorCode(Context context, InParams params) {
		int color_code = context.getResources().getColor(R.color.text_black);
		if (isInNotableList(params)) {
			color_code = context.getResources().getColor(R.color.text_orange);
		} else {
			if (!params.bHaveCategory) {
				if (params.rating == 4) {
					color_code = context.getResources().getColor(R.color.text_grey);
				}
			}
		}
		return color_code;
	}

	/**
	 * Note: if wants to get the right reputation type, the params should be valued as follow:
	 * <code>
	 * <p>
	 * bNotable = whether or not an app is in the Notable list
	 * <p>
	 * notbaleDescrption = Notable description string which will be shown, it should be null for a non-notable app
	 * <p>
	 * bHaveCategory = true or false
	 * <p>
	 * rating = 0 ~ 4
	 * </code>
	 */
	public static int getReputationType(InParams params) {
		// A notable app with a description is CLOUD. A notable app without one is ABOVE_CATEGORY
		// when it has a category. Otherwise it is LOCAL_RATED when rated, else NOT_RATED. A
		// non-notable app rated 0 is NOT_RATED whatever its category.
		int type = REPUTATION_TYPE_NOT_RATED;

		if (params.bNotable) {
			if (TextUtils.isEmpty(params.notbaleDescrption)) {
				if (params.bHaveCategory) {
					type = REPUTATION_TYPE_LOCAL_ABOVE_CATEGORY;
				} else {
					if (params.rating != 0) {
						type = REPUTATION_TYPE_LOCAL_RATED;
					}
				}
			} else {
				type = REPUTATION_TYPE_CLOUD;
			}
		} else {
			if (params.rating != 0) {
				if (params.bHaveCategory) {
					type = REPUTATION_TYPE_LOCAL_WITHIN_CATEGORY;
				} else {
					type = REPUTATION_TYPE_LOCAL_RATED;
				}
			}
		}
		return type;
	}

	/**
	 * Only 1 to 4 have their own text. 0, negatives and anything above 4 all give the not-rated
	 * text.
	 */
	public static String getStringByRating(Context context, int rating) {
		int resourceID;
		switch (rating) {
		case 1:
			resourceID = R.string.ap_risk_rating_safe;
			break;
		case 2:
			resourceID = R.string.ap_risk_rating_low;
			break;
		case 3:
			resourceID = R.string.ap_risk_rating_medium;
			break;
		case 4:
			resourceID = R.string.ap_risk_rating_high;
			break;
		default:
			resourceID = R.string.ap_risk_rating_not_rated;
			break;
		}

		return context.getResources().getString(resourceID);
	}

	public static String getReputationTypeDesc(Context context, InParams params) {
		String reputationTypeDesc = null;
		switch (getReputationType(params)) {
		case REPUTATION_TYPE_NOT_RATED:
			// NOT_RATED implies rating 0, so this yields the not-rated text. A whitelisted app
			// gets null instead.
			if (!params.bIsWhiteListed) {
				reputationTypeDesc = getStringByRating(context, params.rating);
			}
			break;
		case REPUTATION_TYPE_CLOUD:
			// A notable app's own description is shown as is.
			reputationTypeDesc = params.notbaleDescrption;
			break;
		case REPUTATION_TYPE_LOCAL_RATED:
			reputationTypeDesc = getStringByRating(context, params.rating);
			break;
		case REPUTATION_TYPE_LOCAL_WITHIN_CATEGORY:
			reputationTypeDesc = context.getResources().getString(R.string.ap_risk_rating_high_with_category);
			break;
		case REPUTATION_TYPE_LOCAL_ABOVE_CATEGORY:
			reputationTypeDesc = context.getResources().getString(R.string.ap_notable_desc_default);
			break;
		default:
			reputationTypeDesc = null;
			break;
		}

		return reputationTypeDesc;
	}

	/**
	 * whether or not an app  is in the Notable list
	 */
	public static boolean isInNotableList(InParams params) {
		// Whitelisting or user trust overrides bNotable. A trusted notable app is not in the list.
		return !params.bIsWhiteListed && params.bNotable && !params.bTrusted;
	}

	public static boolean isRealNotRated(InParams params) {
		return getReputationType(params) == REPUTATION_TYPE_NOT_RATED;
	}

	/**
	 * A normal app gives an empty string, not null.
	 */
	public static String getAppTypeDesc(Context context, InParams params) {
		String appTypeDesc = "";
		switch (getAppType(params)) {
		case APP_TYPE_WHITELIST:
			appTypeDesc = context.getResources().getString(R.string.ap_notable_desc_whitelist);
			break;
		case APP_TYPE_TRUSTED_BY_YOU:
			appTypeDesc = context.getResources().getString(R.string.ap_notable_desc_kept);
			break;
		case APP_TYPE_SYSTEM:
			appTypeDesc = context.getResources().getString(R.string.ap_notable_desc_system_app);
			break;
		}

		return appTypeDesc;
	}

	/**
	 * if you want get the right data, the per member of in-params should be filled with valid and right value.<br/>
	 * In details as follows:
	 * <code>
	 * <p>
	 * bNotable = whether or not an app is in the Notable list
	 * <p>
	 * notbaleDescrption = Notable description string which will be shown, it should be null for a non-notable app
	 * <p>
	 * bHaveCategory = true or false
	 * <p>
	 * category = null or the category name for desc
	 * <p>
	 * rating = 0 ~ 4
	 * </code>
	 */
	public static OutParams getUIDataParams(Context context, InParams params) {
		// Each field is derived on its own from params, so the assignment order does not matter.
		OutParams outP = new OutParams();

		outP.bInNotableList = isInNotableList(params);
		outP.colorCode = getColorCode(context, params);
		outP.reputation = getReputationTypeDesc(context, params);
		outP.appTypeDesc = getAppTypeDesc(context, params);
		outP.category = getCategory(params);
		outP.buttonType = getButtonType(params);
		outP.bNotRated = isRealNotRated(params);
		outP.reputationType = getReputationType(params);
		outP.appType = getAppType(params);
		outP.bIsRiskyExposure = isRiskyExposure(params);

		return outP;
	}
}
