/*
 * Turns an XML scan response body into a ScanResponse using Android's SAX element tree. parse()
 * first registers listeners on a RootElement tree, one branch per tag path under response and
 * response/app, and then feeds the body through Xml.parse. As elements start and end, the
 * listeners fill the shared fields mResponse, mApp, mRiskyLib, mRatingURL and mDescription, and
 * each finished app is appended to mResponse.apps. Trust and privacy branches are registered only
 * when the flags set at construction allow them. Numeric reputation children are buffered in
 * TagBodyListener maps and copied into the reputation object when its trust or priv element
 * closes.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Log;
import android.util.Xml;

import com.intel.android.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * All parse state lives in instance fields that the anonymous listeners read and write during one
 * Xml.parse call, so the order of start and end callbacks in the XML decides what ends up in each
 * AppResponse.
 */
public class ResponseParser {
	private static final String TAG = "ResponseParser";
	private static final String TAG_RESPONSE = "response";
	private static final String TAG_ERROR = "error";
	private static final String TAG_APP = "app";

	private static final String TAG_SOURCE = "source";
	private static final String TAG_FIRSTFOUND = "firstFoundDate";
	private static final String TAG_RESULT = "result";
	private static final String TAG_PREVL = "prevalence";
	private static final String TAG_RPUT = "reputation";
	private static final String TAG_PROP = "prop";
	private static final String TAG_UPDATE_TIME="updatedDate";

	private static final String TAG_SCORE = "score";
	private static final String TAG_RATING = "rating";
	private static final String TAG_CATEGORY = "appCategory";
	private static final String TAG_CATEGORYSCORE = "categoryScore";
	private static final String TAG_CATEGORYRATING = "categoryRating";
	private static final String TAG_DEVSCORE = "devScore";
	private static final String TAG_NOTABLE = "notable";
	private static final String TAG_SUMMARY = "summary";

	private static final String ATR_CATEGORY_CODE = "code";
	private static final String ATR_CODE = "code";
	private static final String ATR_NAME = "name";
	private static final String ATR_VER = "ver";
	private static final String ATR_HASH = "hash";
	private static final String ATR_SIZE = "size";
	private static final String ATR_GROUP = "group";
	private static final String ATR_RATING = "rating";
	/**
	 * Child tags of reputation/trust and reputation/priv whose text is buffered by
	 * initTagBodyListener; the privacy list is the trust list plus four privacy-only tags.
	 */
	static final String[] TRUST_REPUTATION_TAGS= {TAG_SCORE, TAG_RATING, TAG_DEVSCORE};
	static final String[] PRIV_REPUTATION_TAGS= {TAG_SCORE, TAG_RATING, TAG_DEVSCORE, TAG_CATEGORYSCORE, TAG_CATEGORYRATING, TAG_NOTABLE, TAG_SUMMARY};
	private static final String TAG_PRIV = "priv";
	private static final String TAG_TRUST = "trust";


	/**
	 * Letters read by parseRating: H maps to 4, M to 3, L to 2 and G to 1; any other value maps to
	 * 0.
	 */
	private static final String APP_RATING_VALUE_HIGH = "H";
	private static final String APP_RATING_VALUE_MEDIUM = "M";
	private static final String APP_RATING_VALUE_LOW = "L";
	private static final String APP_RATING_VALUE_GOOD = "G";

	/**
	 * Letters read by parseDescRating: R maps to 4, O to 3, Y to 2 and G to 1; anything else maps
	 * to 0.
	 */
	private static final String DESC_RATING_VALUE_HIGH = "R";
	private static final String DESC_RATING_VALUE_MEDIUM = "O";
	private static final String DESC_RATING_VALUE_LOW = "Y";
	private static final String DESC_RATING_VALUE_GOOD = "G";

	/**
	 * Letters read by parseUrlRating: R maps to 3, Y to 2 and G to 0; anything else, including
	 * null, maps to 1.
	 */
	private static final String URL_RATING_VALUE_HIGH = "R";
	private static final String URL_RATING_VALUE_MEDIUM = "Y";
	private static final String URL_RATING_VALUE_GOOD = "G";

	private static final String TAG_URL = "url";
	private static final String TAG_NAME = "name";
	private static final String VALUE_NAME = "name";

	private static final String VALUE_RATING = "rating";
	private static final String TAG_ADLIB = "adLib";

	private static final String VALUE_SCORE = "score";

	private static final String VALUE_MWTYPE = "mwtype";
	private static final String VALUE_MWSDBTYPE = "mwtypesdb";
	private static final String VALUE_MWNAME = "mwname";
	private static final String VALUE_TIMESTAMP="timestamp";
	private static final String VALUE_WHITE_LIST="whitelist";

	/**
	 * Built by initRoot at the start of every parse and set to null by the root end listener.
	 * parse takes the content handler before parsing starts, so clearing it at the end does not
	 * disturb the running parse.
	 */
	private RootElement mRoot;
	/**
	 * Created when the response element starts, then handed to the caller and cleared by parse.
	 */
	private ScanResponse mResponse;
	/**
	 * The app being built between app start and app end, and null outside it. Several child
	 * listeners dereference it without a check, so their elements are expected only inside an app
	 * element.
	 */
	private ScanResponse.AppResponse mApp;
	private RiskyLib mRiskyLib;
	private RatingURL mRatingURL;
	private ReputationDesc mDescription;
    /**
     * Map from tag name to the listener that buffers that tag's text. It is created once, and on
     * later parses initTagBodyListener replaces each entry with a fresh listener.
     */
    HashMap<String, TagBodyListener> mTrustTagBodies;
    HashMap<String, TagBodyListener> mPrivTagBodies;
    
	/**
	 * true if trust reputation is enabled also in the response
	 */
	private boolean mTrustEnabled = false;
	
	/**
	 * true if privacy reputation is enabled in the response
	 */
	private boolean mPrivEnabled = false;

	/**
	 * Reads both reputation flags from the CloudScanManager instance; parse uses them to decide
	 * which trust and privacy branches get listeners.
	 */
	public ResponseParser(Context context) {
		CloudScanManager cloudScan = CloudScanManager.getInstance(context);
		this.mTrustEnabled = cloudScan.isTrustReputationEnabled();
		this.mPrivEnabled = cloudScan.isPrivacyReputationEnabled();
	}
	
	/**
	 * Same as above, except that the trust flag comes from the caller instead of the manager.
	 */
	public ResponseParser(Context context, boolean trustEnabled) {
		CloudScanManager cloudScan = CloudScanManager.getInstance(context);
		this.mTrustEnabled = trustEnabled;
		this.mPrivEnabled = cloudScan.isPrivacyReputationEnabled();
	}

	/**
	 * Sets notable back to 0 when it is 1 while rating is 0. It only acts on a privacy reputation
	 * that already exists when a source element ends, for example a priv block that appears before
	 * source in the same app.
	 */
	private void correctResponseError() {
		if (mApp.privacyReputation != null && mApp.privacyReputation.notable == 1 && mApp.privacyReputation.rating == 0) {
			mApp.privacyReputation.notable = 0;
		} 
	}

	private void initRoot() {
		mRoot = new RootElement(TAG_RESPONSE);

		mRoot.setElementListener(new ElementListener() {

			@Override
			public void end() {
				// Releases the element tree once the whole response has been read; the next parse
				// rebuilds it.
				mRoot = null;
				Logger.debug(TAG, "end !!!!");
			}

			@Override
			public void start(Attributes attributes) {
				// Each response element starts a fresh ScanResponse, so apps from an earlier parse
				// are not carried over.
				mResponse = new ScanResponse();
			}
		});
	}

	/**
	 * For each tag, creates a new TagBodyListener, stores it under the tag name and attaches it as
	 * the end-text listener of that child of parent. A repeated tag name replaces the earlier map
	 * entry.
	 */
	private void initTagBodyListener(Element parent, HashMap<String, TagBodyListener> tbListener, String[] childTags){
		TagBodyListener tbl;
		for(String t : childTags){
			tbl = new TagBodyListener();
			tbListener.put(t, tbl);
			parent.getChild(t).setEndTextElementListener(tbl);
		}
	}
	
	private void parseBaseAppInfo() {
		mRoot.getChild(TAG_APP).setElementListener(new ElementListener() {

			@Override
			public void end() {
				// Combines the malware name, type and sdb type that parseMalwareInfo gathered from
				// this app's prop elements. This happens at app end, so the order of prop and
				// reputation elements inside the app does not matter.
				if (mApp != null) {
					if (malwareType != null) {
						// set trust reputation in mApp
						MalwareInfo malware_info = new MalwareInfo(malwareName,malwareType,malwareTypeSdb);
						if(mApp.trustReputation == null){
							mApp.trustReputation = new TrustReputation(mApp.appInfo.pkgName);
						}
						// The type comes from the MalwareInfo built from the strings. Types 3 and
						// 8 give rating 3, any other type from 1 to 8 gives 4, and types outside
						// 1..8 leave the rating as it was. For example, type 5 gives rating 4.
						if (malware_info.type>=1 && malware_info.type<=8){
							if (malware_info.type==3 || malware_info.type==8){
								mApp.trustReputation.rating = 3;
							} else {
								mApp.trustReputation.rating = 4;
							}
						} 
						mApp.trustReputation.malware = malware_info;
						// Cleared so that a following app without malware props does not inherit
						// this app's values.
						malwareName = null;
						malwareType = null;
						malwareTypeSdb = null;
					}
					// appInfo.category is filled by parseCategory. Copying it here at app end
					// works whether appCategory comes before or after the reputation block.
					if (mApp.privacyReputation != null && mApp.appInfo != null) {
						mApp.privacyReputation.category = mApp.appInfo.category;
					}
					// Adding the app and then setting mApp to null makes the null checks in the
					// text listeners skip any stray element outside an app.
					mResponse.apps.add(mApp);
					mApp = null;
				}
			}

			@Override
			public void start(Attributes attributes) {
				mApp = new ScanResponse.AppResponse();
				mApp.appInfo = new AppInfo();
				// Reset again at start, in case an app ended without its end handler clearing
				// them.
				malwareName = null;
				malwareType = null;
				malwareTypeSdb = null;
				
				// Attribute names match case-insensitively. A ver or size value that cannot be
				// parsed becomes -1, and unknown attributes are ignored.
				for (int i = 0; i < attributes.getLength(); ++i) {
					String name = attributes.getLocalName(i);
					String value = attributes.getValue(i);

					if (name.equalsIgnoreCase(ATR_NAME)) {
						mApp.appInfo.pkgName = value;
					} else if(name.equalsIgnoreCase(ATR_VER)) {
						mApp.appInfo.versionCode = strToInt(value, -1);
					}else if(name.equalsIgnoreCase(ATR_HASH)) {
						mApp.appInfo.appHash = value;
					}else if(name.equalsIgnoreCase(ATR_SIZE)) {
						mApp.appInfo.size = strToLong(value, -1);
					}
				}
			}
		});

	}

	/**
	 * The start listener creates the trust or privacy reputation for the current app if none
	 * exists yet; a whitelist prop may already have created the privacy one. The end listener
	 * copies the buffered child texts into it.
	 */
	private void parseBaseReputation(Element rput, final String type) {
		Element prop = rput.getChild(type);

		prop.setElementListener(new ElementListener() {
            boolean isPriv = TAG_PRIV.equals(type);
            boolean isTrust = TAG_TRUST.equals(type);
			@Override
			public void end() {
			    // Each setter takes only the first buffered body for its tag and then clears that
			    // list, so values never carry over into the next app's reputation.
			    if (isPriv){
	                if (mPrivTagBodies != null){
	                    setScore(mApp.privacyReputation, mPrivTagBodies);
	                    setDevScore(mApp.privacyReputation, mPrivTagBodies);
	                    setRating(mApp.privacyReputation, mPrivTagBodies);
	                    setCategoryScore(mApp.privacyReputation, mPrivTagBodies);
	                    setCategoryRating(mApp.privacyReputation, mPrivTagBodies);
	                    setNotable(mApp.privacyReputation, mPrivTagBodies);
	                    setSummary(mApp.privacyReputation, mPrivTagBodies);
	                }
			    } else {
	                if (mTrustTagBodies != null){
	                    setScore(mApp.trustReputation, mTrustTagBodies);
                        setDevScore(mApp.trustReputation, mTrustTagBodies);
                        setRating(mApp.trustReputation, mTrustTagBodies);
	                }
			    }
			}

			@Override
			public void start(Attributes attributes) {
				// privacy and trust object is only created if reputation is enabled
				if(isPriv && mApp.privacyReputation == null){
				    mApp.privacyReputation = new PrivacyReputation(mApp.appInfo.pkgName);
				}
				if(isTrust && mApp.trustReputation == null){
				    mApp.trustReputation = new TrustReputation(mApp.appInfo.pkgName);
				}
			}
		});
	

		// The map is kept across parses and its listeners are attached to the children of this
		// trust or priv element, so they collect text only for those paths.
		if(type.equals(TAG_TRUST)){
		    if (mTrustTagBodies == null){
	            mTrustTagBodies = new HashMap<String, ResponseParser.TagBodyListener>();
		    }
		    initTagBodyListener(prop, mTrustTagBodies, TRUST_REPUTATION_TAGS);
		} else if(type.equals(TAG_PRIV)){
	        if (mPrivTagBodies == null){
	            mPrivTagBodies = new HashMap<String, ResponseParser.TagBodyListener>();
            }
	        initTagBodyListener(prop, mPrivTagBodies, PRIV_REPUTATION_TAGS);
		}
	}
	
	/**
	 * Returns 1 only for "true" in any letter case; anything else, null included, gives 0.
	 */
	private int parseBooleanProperty(String str){
		return "TRUE".equalsIgnoreCase(str) ? 1 : 0;
	}


	/**
	 * The element text becomes appInfo.category and the code attribute becomes
	 * appInfo.categoryCode.
	 */
	private void parseCategory() {
		Element appCategory = mRoot.getChild(TAG_APP).getChild(TAG_CATEGORY);

		appCategory.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (mApp != null) {
					mApp.appInfo.category = body;
				}
			}
		});

		appCategory.setElementListener(new ElementListener() {

			@Override
			public void end() {
			}

			@Override
			public void start(Attributes attributes) {
				for (int i = 0; i < attributes.getLength(); ++i) {
					String name = attributes.getLocalName(i);
					String value = attributes.getValue(i);

					if (name.equalsIgnoreCase(ATR_CATEGORY_CODE)) {
						mApp.appInfo.categoryCode = value;
					}
				}
			}
		});

	}

	/**
	 * Used for the rating attribute of reputation prop elements. For example, "o" gives 3, because
	 * the match ignores case.
	 */
	private int parseDescRating(String str) {
		if (DESC_RATING_VALUE_HIGH.equalsIgnoreCase(str)) {
			return 4;
		} else if (DESC_RATING_VALUE_GOOD.equalsIgnoreCase(str)) {
			return 1;
		} else if (DESC_RATING_VALUE_LOW.equalsIgnoreCase(str)) {
			return 2;
		} else if (DESC_RATING_VALUE_MEDIUM.equalsIgnoreCase(str)) {
			return 3;
		}

		return 0;
	}

	/**
	 * The error text is stored only if this error element or an earlier one carried a code
	 * attribute, because isFormatRight is never reset. A non-numeric code is stored as -1 but
	 * still counts as well formed.
	 */
	private void parseErrCode() {
		mRoot.getChild(TAG_ERROR).setTextElementListener(
				new TextElementListener() {

					boolean isFormatRight = false;

					@Override
					public void end(String body) {
						if (isFormatRight) {
							mResponse.errMsg = body;
							if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.debug(TAG, "error msg = " + body);

							}
						}
					}

					@Override
					public void start(Attributes attributes) {
						int len = attributes.getLength();

						for (int i = 0; i < len; ++i) {
							String attr = attributes.getLocalName(i);
							if (ATR_CODE.equalsIgnoreCase(attr)) {
								String code = attributes.getValue(i);
								mResponse.errCode = strToInt(code, -1);
								isFormatRight = true;
							}
						}

					}
				});
	}

	/**
	 * The date text is turned into a time value by DateUtils.parseTime; elements outside an app
	 * are ignored.
	 */
	private void parseFirstFoundDate() {
		mRoot.getChild(TAG_APP).getChild(TAG_FIRSTFOUND)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						if (mApp != null) {
							mApp.appInfo.firstFoundTime = DateUtils.parseTime(body);
						}
					}
				});
	}

	/**
	 * Registered only when privacy is enabled. Each app/reputation/priv/adLib element becomes a
	 * RiskyLib holding a name attribute, a score, a rating, prop descriptions and URL names.
	 * Because adLib sits inside priv, the priv start listener has already created
	 * privacyReputation before these listeners run.
	 */
	private void parseLibInPriv() {
	    if(mPrivEnabled) {
			Element reputation = mRoot.getChild(TAG_APP).getChild(TAG_RPUT);
			Element priv = reputation.getChild(TAG_PRIV);
			Element adlib = priv.getChild(TAG_ADLIB);
	
			Element prop = adlib.getChild(TAG_PROP);
			prop.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Every prop text under adLib is appended in document order.
					if (mRiskyLib.descList == null) {
						mRiskyLib.descList = new LinkedList<String>();
					}
					mRiskyLib.descList.add(body);
				}
			});
	
			adlib.setElementListener(new ElementListener() {
	
				@Override
				public void end() {
					if (mRiskyLib != null) {
						// The library is attached only when its adLib element closes, so child
						// listeners in between always write to the current mRiskyLib.
						mApp.privacyReputation.riskyLib.add(mRiskyLib);
						mRiskyLib = null;
					}
				}
	
				@Override
				public void start(Attributes attributes) {
					if (mApp.privacyReputation.riskyLib == null) {
						mApp.privacyReputation.riskyLib = new LinkedList<RiskyLib>();
					}
					mRiskyLib = new RiskyLib();
					mRiskyLib.pkgName = mApp.appInfo.pkgName;
					// Only the first attribute named name is used; the loop stops at it.
					for (int i = 0; i < attributes.getLength(); ++i) {
						String name = attributes.getLocalName(i);
						String value = attributes.getValue(i);
	
						if (VALUE_NAME.equalsIgnoreCase(name)) {
							mRiskyLib.name = value;
							break;
						}
					}
				}
			});
	
			Element score = adlib.getChild(TAG_SCORE);
			score.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// A score that cannot be parsed is stored as -128.
					mRiskyLib.score = strToInt(body, -128);
				}
			});
	
			Element rating = adlib.getChild(TAG_RATING);
			rating.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mRiskyLib.rating = parseRating(body);
				}
			});
	
			Element url = adlib.getChild(TAG_URL);
			url.setElementListener(new ElementListener() {
	
				@Override
				public void end() {
				}
	
				@Override
				public void start(Attributes attributes) {
					// The list is created at url start, so url/name texts are collected only for
					// url elements inside adLib.
					if (mRiskyLib.urlList == null) {
						mRiskyLib.urlList = new LinkedList<String>();
					}
				}
			});
	
			Element name = url.getChild(VALUE_NAME);
			name.setEndTextElementListener(new EndTextElementListener() {
	
				@Override
				public void end(String body) {
					if (mRiskyLib.urlList != null) {
						mRiskyLib.urlList.add(body);
					}
				}
			});
	    }
	}

	/**
	 * Registered only when trust is enabled. start picks the prop kind from the value of the first
	 * attribute, whatever that attribute is called, and end routes the text into the malware
	 * fields or the whitelist flag.
	 */
	private void parseMalwareInfo() {
		if(mTrustEnabled) {
			Element prop = mRoot.getChild(TAG_APP).getChild(TAG_PROP);
			
			prop.setTextElementListener(new TextElementListener() {
				int appPropType=APP_PROP_UNKNOWN;
				
				@Override
				public void end(String body) {
					switch(appPropType){
					case APP_PROP_MWNAME:
						malwareName = body;
						break;
					case APP_PROP_MWTYPE:
						malwareType = body;
						break;
					case APP_PROP_MWTYPESDB:
						malwareTypeSdb = body;
						break;
					case APP_PROP_WHITELIST:
						// A whitelist prop creates the privacy reputation itself, so this path
						// needs no priv element.
						if(mApp.privacyReputation == null){
							mApp.privacyReputation = new PrivacyReputation(mApp.appInfo.pkgName);
						}
						mApp.privacyReputation.whiteListed = parseBooleanProperty(body);
						break;
					default:
						break;
					}
				}
	
				@Override
				public void start(Attributes attributes) {
					// Starts from an empty string so that a prop with no attributes falls through
					// to the unknown kind, and its text is dropped.
					String value = "";
					if(attributes.getLength()>0){
						value=attributes.getValue(0);
					}
					if (value.equalsIgnoreCase(VALUE_MWNAME)) {
						appPropType=APP_PROP_MWNAME;
					}else if(value.equalsIgnoreCase(VALUE_MWTYPE)){
						appPropType=APP_PROP_MWTYPE;
					} else if(value.equalsIgnoreCase(VALUE_MWSDBTYPE)){
						appPropType=APP_PROP_MWTYPESDB;
					} else if(value.equalsIgnoreCase(VALUE_WHITE_LIST)){
						appPropType=APP_PROP_WHITELIST;
					}else{
						appPropType=APP_PROP_UNKNOWN;
					}
				}
			});
	
		}
	}

	/**
	 * A prevalence that cannot be parsed becomes 0.
	 */
	private void parsePrevalance() {
		Element prevl = mRoot.getChild(TAG_APP).getChild(TAG_PREVL);
		prevl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (mApp != null) {
					mApp.appInfo.prevalence = strToLong(body, 0);
				}
			}
		});
	}

	/**
	 * Used for the reputation rating, categoryRating and adLib rating texts; the letter mapping is
	 * listed at the constants above.
	 */
	private int parseRating(String str) {
		if (APP_RATING_VALUE_HIGH.equalsIgnoreCase(str)) {
			return 4;
		} else if (APP_RATING_VALUE_GOOD.equalsIgnoreCase(str)) {
			return 1;
		} else if (APP_RATING_VALUE_LOW.equalsIgnoreCase(str)) {
			return 2;
		} else if (APP_RATING_VALUE_MEDIUM.equalsIgnoreCase(str)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Trust is registered before privacy, and each enabled type gets both the numeric listeners
	 * and the prop description listener.
	 */
	private void parseReputation() {

	    Element reputation = mRoot.getChild(TAG_APP).getChild(TAG_RPUT);
		if(mTrustEnabled) {
	        parseBaseReputation(reputation, TAG_TRUST);
	        parseReputationDesc(reputation, TAG_TRUST);
		}
		
		if(mPrivEnabled) {
	        parseBaseReputation(reputation, TAG_PRIV);
	        parseReputationDesc(reputation, TAG_PRIV);
		}

	}

	/**
	 * Each prop under reputation/type becomes a ReputationDesc built from its name, group and
	 * rating attributes. Its text becomes desc and it is added when the element ends. The parent
	 * trust or priv start listener has already created the reputation object these lines
	 * dereference.
	 */
	private void parseReputationDesc(Element rput,final String type) {
		Element prop = rput.getChild(type).getChild(TAG_PROP);

		TextElementListener listener = new TextElementListener() {

			boolean isDesc = false;
			boolean isPriv = false;

			@Override
			public void end(String body) {
				if (isDesc) {
					mDescription.desc = body;
					if(isPriv) {
						mApp.privacyReputation.descList.add(mDescription);
					} else {
						mApp.trustReputation.descList.add(mDescription);
					}
					isDesc = false;
				}
			}

			@Override
			public void start(Attributes attributes) {
				// Every prop start is treated as a description, so the list is created on the
				// first one and mDescription is replaced each time.
				isDesc = true;
				isPriv = TAG_PRIV.equals(type);
				if (isDesc) {
					if(isPriv) {
						if (mApp.privacyReputation.descList == null) {
							mApp.privacyReputation.descList = new LinkedList<ReputationDesc>();
						}
					} else {
						if (mApp.trustReputation.descList == null) {
							mApp.trustReputation.descList = new LinkedList<ReputationDesc>();
						}
					}
					mDescription = new ReputationDesc();
					for (int i = 0; i < attributes.getLength(); ++i) {
						String name = attributes.getLocalName(i);
						String value = attributes.getValue(i);

						if (ATR_NAME.equalsIgnoreCase(name)) {
							mDescription.name = value;
						} else if (ATR_GROUP.equalsIgnoreCase(name)) {
							mDescription.group = value;
						} else if (ATR_RATING.equalsIgnoreCase(name)) {
							mDescription.rating = parseDescRating(value);
						}
					}
				}
			}
		};

		prop.setTextElementListener(listener);

	}

	private void parseResultCode() {
		Element res = mRoot.getChild(TAG_APP).getChild(TAG_RESULT);

		// A result that cannot be parsed is stored as -1.
		res.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (mApp != null) {
					mApp.result = strToInt(body, -1);
				}
			}
		});
	}

	private void parseSource() {
		Element src = mRoot.getChild(TAG_APP).getChild(TAG_SOURCE);
		src.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Every source text is appended to marketList in document order.
				// correctResponseError runs before each append.
				if (mApp != null) {
					if (mApp.appInfo.marketList == null) {
						mApp.appInfo.marketList = new LinkedList<String>();
					}
					correctResponseError();
					mApp.appInfo.marketList.add(body);
				}

			}
		});

	}

	/**
	 * Registered only when trust is enabled. Each app/reputation/trust/url becomes a RatingURL
	 * filled from its name and rating children and added to riskyURL when the url element ends.
	 */
	private void parseURLInTrust() {
	    if (mTrustEnabled) {
			Element app = mRoot.getChild(TAG_APP);
			Element rput = app.getChild(TAG_RPUT);
			Element trust = rput.getChild(TAG_TRUST);
	
			Element url = trust.getChild(TAG_URL);
			url.setElementListener(new ElementListener() {
				@Override
				public void end() {
					if (mRatingURL != null) {
						mApp.trustReputation.riskyURL.add(mRatingURL);
						mRatingURL = null;
					}
				}
	
				@Override
				public void start(Attributes attributes) {
					if (mApp.trustReputation.riskyURL == null) {
						mApp.trustReputation.riskyURL = new LinkedList<RatingURL>();
					}
					mRatingURL = new RatingURL();
				}
			});
	
			Element name = url.getChild(TAG_NAME);
			name.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mRatingURL.name = body;
				}
			});
	
			Element rating = url.getChild(TAG_RATING);
			rating.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// For example, "Y" gives 2 and "g" gives 0, following parseUrlRating's
					// mapping.
					mRatingURL.rating = parseUrlRating(body);
				}
			});
	    }
	}

	private void parseUpdateDate() {
		Element since = mRoot.getChild(TAG_APP).getChild(TAG_UPDATE_TIME);
		since.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (mApp != null) {
					// The updated date is parsed the same way as firstFoundDate and stored in
					// rputVersion.
					mApp.appInfo.rputVersion = DateUtils.parseTime(body);
				}
			}
		});
	}
    
	/**
	 * Written by the app/prop listener, then read and cleared at app end in parseBaseAppInfo.
	 */
	String malwareName = null;
	String malwareType = null;
	String malwareTypeSdb=null;
    /**
     * Prop kinds chosen in the prop start listener and switched on in its end listener.
     */
    private final static int APP_PROP_UNKNOWN = -1;
    private final static int APP_PROP_MWNAME = 0;
    private final static int APP_PROP_MWTYPE = 1;
    private final static int APP_PROP_MWTYPESDB = 2;
    private final static int APP_PROP_WHITELIST = 3;
    
	/**
	 * Written by the app/url listeners. They are cleared at url end only when all four are set;
	 * otherwise they keep their values into the next url.
	 */
	String urlName = null;
	String urlRating = null;
	String urlTimestamp=null;
	String urlScore=null;
	private final static int URL_PROP_RATING=0;
	private final static int URL_PROP_SCORE=1;
	private final static int URL_PROP_TIMESTAMP=2;
	
	/**
	 * Listens on app/url directly, not the one under reputation. The name is URL-decoded as UTF-8,
	 * with the raw text kept if that encoding is unsupported, and prop texts are routed by their
	 * first attribute value.
	 */
	private void parseUrlInfo(){
		Element rput = mRoot.getChild(TAG_APP);
		Element url = rput.getChild(TAG_URL);


		url.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if(urlName!=null && urlRating!=null && urlScore!=null && urlTimestamp!=null){
					urlName=null;
					urlRating=null;
					urlScore=null;
					urlTimestamp=null;
				}
			}
		
		});
		
		Element name = url.getChild(TAG_NAME);
		name.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try{
					urlName = URLDecoder.decode(body, "UTF-8");
				}catch(UnsupportedEncodingException e){
					Logger.debug(TAG, "parseUrlInfo()", e);
					urlName = body;
				}
			}
		});
		
		Element prop = url.getChild(TAG_PROP);
		prop.setTextElementListener(new TextElementListener() {
			int urlPropType=-1;
	
			@Override
			public void end(String body) {
				switch(urlPropType){
				case URL_PROP_RATING:
					urlRating=body;
					break;
				case URL_PROP_SCORE:
					urlScore=body;
					break;
				case URL_PROP_TIMESTAMP:
					urlTimestamp=body;
					break;
				default:
					break;
				}
			}
	
			@Override
			public void start(Attributes attributes) {
				String value = "";
				if(attributes.getLength()>0){
					value=attributes.getValue(0);
				}
				
				// Matching is case-insensitive, and an unrecognised kind sets -1 so its text is
				// ignored.
				if (value.equalsIgnoreCase(VALUE_RATING)) {
					urlPropType=URL_PROP_RATING;
				}else if(value.equalsIgnoreCase(VALUE_SCORE)){
					urlPropType=URL_PROP_SCORE;
				} else if(value.equalsIgnoreCase(VALUE_TIMESTAMP)){
					urlPropType=URL_PROP_TIMESTAMP;
				} else {
					urlPropType=-1;
				}
			}
			
		});
	}
	
	/**
	 * For example, null or an unknown letter returns 1, R returns 3 and G returns 0.
	 */
	private int parseUrlRating(String str) {
		/*
		 * mapping of URL rating and trust rating is different. URL -- Red,
		 * Yellow, Green Trust -- Unknown, High, Medium, Low, Good
		 */
		if (URL_RATING_VALUE_HIGH.equalsIgnoreCase(str)) {
			return 3;
		} else if (URL_RATING_VALUE_GOOD.equalsIgnoreCase(str)) {
			return 0;
		} else if (URL_RATING_VALUE_MEDIUM.equalsIgnoreCase(str)) {
			return 2;
		}

		return 1;
	}
	
	/**
	 * initRoot has to run first because every other registration call reads mRoot. The remaining
	 * calls only attach listeners and run nothing until Xml.parse drives them. Any exception
	 * during parsing is logged and null is returned.
	 */
	public ScanResponse parse(String body, String http_type) {
		initRoot();
		parseErrCode();
		parseBaseAppInfo();
		parseResultCode();
		parsePrevalance();
		parseFirstFoundDate();
		parseUpdateDate();
		parseMalwareInfo();
		parseCategory();
		parseSource();
		parseReputation();
		parseURLInTrust();
		//privacy data response
		parseLibInPriv();
		//get url info
		parseUrlInfo();
		ScanResponse response = null;
		try {
			// Parses the whole string synchronously, so mResponse is complete when this call
			// returns normally.
			Xml.parse(body, mRoot.getContentHandler());
			response = mResponse;
			mResponse = null;
		} catch (Exception e) {
			Logger.debug(TAG, "parse()", e);
		}
		return response;
	}

	
	/**
	 * Like the other setters, it takes the first buffered body and clears the list. When nothing
	 * was buffered, the existing value stays.
	 */
	protected void setCategoryRating(PrivacyReputation priv,HashMap<String, TagBodyListener> tagListeners) {
        TagBodyListener tl = tagListeners.get(TAG_CATEGORYRATING);
        if(tl != null && tl.bodies != null && tl.bodies.size()>0){
            priv.categoryRating = parseRating(tl.bodies.get(0));
            tl.bodies.clear();
        }
    }

    protected void setNotable(PrivacyReputation priv,
            HashMap<String, TagBodyListener> tagListeners) {
        TagBodyListener tl = tagListeners.get(TAG_NOTABLE);
        if(tl != null && tl.bodies != null && tl.bodies.size()>0){
            // Stored as 1 only for a case-insensitive "true" body.
            priv.notable = parseBooleanProperty(tl.bodies.get(0));
            tl.bodies.clear();
        }
    }

    protected void setSummary(PrivacyReputation priv,
            HashMap<String, TagBodyListener> tagListeners) {
        // Reset first, so a priv block without a summary leaves summary null instead of keeping an
        // older value.
        priv.summary = null;
        TagBodyListener tl = tagListeners.get(TAG_SUMMARY);
        if(tl != null && tl.bodies != null && tl.bodies.size()>0){
            priv.summary = tl.bodies.get(0);
            tl.bodies.clear();
        }
    }

    private void setCategoryScore(PrivacyReputation app,
			HashMap<String, TagBodyListener> tagListeners) {
		TagBodyListener tl = tagListeners.get(TAG_CATEGORYSCORE);
		if(tl != null && tl.bodies != null && tl.bodies.size()>0){
			// Integer.parseInt throws NumberFormatException on a non-numeric body; it escapes the
			// listener and Xml.parse, and parse then returns null.
			app.categoryScore = Integer.parseInt(tl.bodies.get(0));
			tl.bodies.clear();
		}
	}

	private void setDevScore(BaseReputation app,
			HashMap<String, TagBodyListener> tagListeners) {
		TagBodyListener tl = tagListeners.get(TAG_DEVSCORE);
		if(tl != null && tl.bodies != null && tl.bodies.size()>0){
			// Applies to both trust and privacy, since both tag lists include devScore.
			app.devScore = Integer.parseInt(tl.bodies.get(0));
			tl.bodies.clear();
		}
	}

	private void setRating(BaseReputation app, HashMap<String, TagBodyListener> tagListeners) {
        TagBodyListener tl = tagListeners.get(TAG_RATING);
        if(tl != null && tl.bodies != null && tl.bodies.size()>0){
            // Goes through parseRating, so an unknown letter leaves rating 0.
            app.rating = parseRating(tl.bodies.get(0));
            tl.bodies.clear();
        }
    }

	private void setScore(BaseReputation rep, HashMap<String, TagBodyListener> tagListeners) {
		TagBodyListener tl = tagListeners.get(TAG_SCORE);
		if(tl != null && tl.bodies != null && tl.bodies.size()>0){
			// Non-numeric text fails here just as it does in setCategoryScore, ending the whole
			// parse.
			rep.score = Integer.parseInt(tl.bodies.get(0));
			tl.bodies.clear();
		}
	}

	/**
	 * Returns defaultValue when the text is null or not a decimal int; for example, "12x" with
	 * default -1 gives -1.
	 */
	private static int strToInt(String string, int defaultValue) {
		int data = defaultValue;
		try {
			data = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			Logger.debug(TAG, "strToInt()", e);
		}
		return data;
	}

	/**
	 * The int default is widened to long. Null or non-numeric text returns it, so strToLong("abc",
	 * -1) gives -1L.
	 */
	private static long strToLong(String string, int defaultValue) {
		long data = defaultValue;
		try {
			data = Long.parseLong(string);
		} catch (NumberFormatException e) {
			Logger.debug(TAG, "strToLong()", e);
		}
		return data;
	}
	
    /**
     * Collects every text body for one tag across the current priv or trust element; the setters
     * read only the first and then clear the list.
     */
    private class TagBodyListener implements EndTextElementListener{
        List<String> bodies = new LinkedList<String>();

        @Override
        public void end(String body) {
            bodies.add(body);
        }
       
    }
}
