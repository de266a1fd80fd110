/*
 * Produces help HTML by running XSLT stylesheets stored as raw resources, either returning the
 * markup or writing it to a file in the app's files directory. The instance also serves as the
 * transformer's URIResolver. Four fixed names get XML built at run time: text direction, the legal
 * text with the app name filled in, CSS that hides sections for features that are not visible, and
 * a link to the login site. Any other name loads the raw resource with the same base name. Three
 * of the generated documents are kept as strings after first use, and synchronized getters guard
 * those caches.
 */
package com.zenrivio.help;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class HelpGenerator implements URIResolver {

    private static final String TAG = "HelpGenerator";

    private static final String DIR_XML_PATH = "dir.xml";
    /**
     * The %s receives "rtl" or "ltr".
     */
    private static final String DIR_XML_TPL = "<?xml version=\"1.0\" encoding=\"utf-8\"?><dir>%s</dir>";
    
    private static final String LEGAL_XML_PATH = "help_legal.xml";
    
    private static final String ONLINE_CSS_XML_PATH = "online_css.xml";
    private static final String ONLINE_CSS_XML_TPL = "<?xml version=\"1.0\" encoding=\"utf-8\"?><css>%s</css>";
    
    private static final String URL_FACTORY_XML_PATH = "help_url_factory.xml";
    /**
     * Both %s receive the same login URL, once as the link target and once as the visible text.
     */
    private static final String URL_FACTORY_XML_TPL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factory><url id=\"app_site\"><a href=\"%s\">%s</a></url></factory>";
    
    /**
     * Filled in order as module-path, feature-id and css. Both callers pass their path argument
     * first, so path lands in module-path and module lands in feature-id.
     */
    private static final String CT_REQ_TPL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><contextual-help><url-path>help_url_factory.xml</url-path><module-path>%s</module-path><feature-id>%s</feature-id><css>%s</css></contextual-help>";
    
	private final Context mContext;
	private final String mPkgName;
	
	/**
	 * The last Source handed out for each generated document. The m...Doc strings are the real
	 * caches, and a fresh StreamSource is built from them on every request because a reader-backed
	 * source can be read only once.
	 */
	Source mLegalSource = null;
	Source mUrlFactorySource = null;
	Source mOnlineCssSource = null;
	private String mLegalDoc = null;
	private String mUrlFactoryDoc = null;
	private String mOnlineCssDoc = null;
	
	public HelpGenerator(Context ctx) {
		mContext = ctx.getApplicationContext();
		mPkgName = ctx.getPackageName();
	}
	
	/**
	 * Not cached: the direction follows the current default locale on every resolve.
	 */
	private synchronized Source getDirSource() {
		String dir = useRTL() ? "rtl" : "ltr";
		
		String doc = String.format(DIR_XML_TPL, dir);
		
		StringReader sr = new StringReader(doc);
		
		return new StreamSource(sr);
	}
	
	/**
	 * On the first call, reads the raw resource, appending '\n' after every line, replaces each
	 * {APP_NAME} token with the app_short_name string and caches the text. Later calls reuse the
	 * cache and ignore id. An IOException keeps whatever lines were read before it.
	 */
	private synchronized Source getLegalSource(int id) {
		if(mLegalDoc == null) {
		    InputStream is = mContext.getResources().openRawResource(id);
		    InputStreamReader isr = new InputStreamReader(is);
		    BufferedReader br = new BufferedReader(isr);

		    StringBuilder sb = new StringBuilder();
		    try {
		        String line;
		        while ((line = br.readLine()) != null) {
		            sb.append(line).append('\n');
		        }
		        
		        br.close();
		    } catch (IOException e) {
		    	// ignore
		    }
		    
		    String doc = sb.toString();
		    
		    // substitute in {APP_NAME}
		    CharSequence cs1 = "{APP_NAME}";
		    CharSequence cs2 = mContext.getString(R.string.app_short_name);
		    doc = doc.replace(cs1, cs2);
		    
			StringReader sr = new StringReader(doc);
			
			mLegalSource = new StreamSource(sr);
			mLegalDoc = doc;
		} else {
			mLegalSource = new StreamSource(new StringReader(mLegalDoc));
		}
		
		return mLegalSource;
	}
	
	/**
	 * Built once per instance. Each feature group whose FeaturesUri is not visible adds a rule
	 * hiding its CSS classes. If only the "iot" group is hidden, the document is <css>.wearables
	 * {display: none;}</css>, and with everything visible it is <css></css>. Visibility changes
	 * after the first call are not reflected by this instance.
	 */
	private synchronized Source getOnlineCssSource() {
		if(mOnlineCssDoc == null) {
			StringBuilder sb = new StringBuilder();
			
			// css vsm
			if(!(new FeaturesUri(mContext, "vsm").isVisible())) {
				sb.append(".vsm {display: none;}");
			}
				
			// css privacy
			if(!(new FeaturesUri(mContext, "aa|la|mm|csf").isVisible())) {
				sb.append(".privacy {display: none;}");
			}
			
			// css ws
			if(!(new FeaturesUri(mContext, "sa|wp").isVisible())) {
				sb.append(".ws {display: none;}");
			}
			
			// css backup
			if(!(new FeaturesUri(mContext, "ws.view.secure|ws.view.restore|ws.view.backup").isVisible())) {
				sb.append(".backup {display: none;}");
			}
			
			// css find
			if(!(new FeaturesUri(mContext, "ws.view.secure|ws.lock|ws.track.location").isVisible())) {
				sb.append(".find {display: none;}");
			}
			
			// css webacct, smscmd
			if(!(new FeaturesUri(mContext, "ws").isVisible())) {
				sb.append(".webacct, .smscmd {display: none;}");
			}
			
			// css optimize
			if(!(new FeaturesUri(mContext, "mc|bo|dm|sc").isVisible())) {
				sb.append(".optimize {display: none;}");
			}
			
			// css memory
			if(!(new FeaturesUri(mContext, "mc").isVisible())) {
				sb.append(".memory {display: none;}");
			}
			
			// css data
			if(!(new FeaturesUri(mContext, "dm").isVisible())) {
				sb.append(".data {display: none;}");
			}
					
			// css battery
			if(!(new FeaturesUri(mContext, "bo").isVisible())) {
				sb.append(".battery {display: none;}");
			}
			
			// css aa-lock
			if(!(new FeaturesUri(mContext, "la").isVisible())) {
				sb.append(".aa-lock {display: none;}");
			}
			
			// css aa-profiles
			if(!(new FeaturesUri(mContext, "mm").isVisible())) {
				sb.append(".aa-setprofile, .aa-editprofile, .aa-renameprofile {display: none;}");
			}
			
			// css aa-csf
			if(!(new FeaturesUri(mContext, "csf").isVisible())) {
				sb.append(".aa-trustnumber, .aa-blocknumber, .aa-removenumber, .aa-keywordblacklist, .aa-blockphone, .aa-blockhiddennumber, .aa-viewblockedcontent {display: none;}");
			}
						
			// css ws-web
			if(!(new FeaturesUri(mContext, "sa").isVisible())) {
				sb.append(".ws-web {display: none;}");
			}
							
			// css ws-wifi
			if(!(new FeaturesUri(mContext, "wp").isVisible())) {
				sb.append(".ws-wifi {display: none;}");
			}
						
			// css find-cam
			if(!(new FeaturesUri(mContext, "ws.mugshot").isVisible())) {
				sb.append(".find-cam {display: none;}");
			}
			
			// css wearables
			if(!(new FeaturesUri(mContext, "iot").isVisible())) {
				sb.append(".wearables {display: none;}");
			}

			
			mOnlineCssDoc = String.format(ONLINE_CSS_XML_TPL, sb);
			StringReader sr = new StringReader(mOnlineCssDoc);
			
			mOnlineCssSource = new StreamSource(sr);
		} else {
			mOnlineCssSource = new StreamSource(new StringReader(mOnlineCssDoc));
		}

		return mOnlineCssSource;
	}
	
	/**
	 * Cached after the first call, so a later change to SERVER_LOGIN_URL is not picked up by this
	 * instance.
	 */
	private synchronized Source getUrlFactorySource() {
		if(mUrlFactoryDoc == null) {
			String siteUri = ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
			String doc = String.format(URL_FACTORY_XML_TPL, siteUri, siteUri);

			StringReader sr = new StringReader(doc);
			
			mUrlFactorySource = new StreamSource(sr);
			mUrlFactoryDoc = doc;
		} else {
			mUrlFactorySource = new StreamSource(new StringReader(mUrlFactoryDoc));
		}					
		return mUrlFactorySource;
	}
	
	
	/**
	 * True for Arabic ("ar") and Hebrew, which Java reports with the legacy code "iw".
	 */
	private boolean useRTL() {
		String lang = Locale.getDefault().getLanguage();
		if ( lang.equals("ar") || lang.equals("iw") )
			return true;
		else
			return false;
	}

	/**
	 * Close that tolerates null and drops IOException, for finally blocks where the stream may
	 * never have been opened.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Runs the contextual stylesheet over a generated request whose css element is empty and
	 * returns the HTML as a string. Any failure is logged and null is returned.
	 */
	public String getContextualHelp(String path, String module) {
		String result = null;
		InputStream styleIs = null;
		try {
			String builder = "";
			StringReader sr = new StringReader(String.format(CT_REQ_TPL,
					path, module, builder));
			Source inputSource = new StreamSource(sr);
			styleIs = mContext.getResources().openRawResource(
							R.raw.help_xsl_contextual);
			Source styleSource = new StreamSource(styleIs);
			Transformer trans = TransformerFactory.newInstance()
					.newTransformer(styleSource);
			// Routes every document the stylesheet requests by URI through resolve, so the
			// generated and raw-resource sources are used.
			trans.setURIResolver(this);
			StringWriter sw = new StringWriter();
			trans.transform(inputSource, new StreamResult(sw));
			result = sw.toString();
		} catch (Exception e) {
			Logger.e(TAG, "error generating html file", e);
		} finally {
			closeQuietly(styleIs);
		}

		return result;
	}

	/**
	 * Transforms the help_online_master resource with the online stylesheet and writes help.html
	 * in the files directory, replacing any earlier copy. Returns its absolute path, or null after
	 * a logged failure.
	 */
	public String getOnlineHelpPath() {
		String result = null;
		InputStream masterIs = null;
		InputStream styleIs = null;

		try {
			masterIs = mContext.getResources().openRawResource( R.raw.help_online_master);
			Source masterSource = new StreamSource(masterIs);
			styleIs = mContext.getResources().openRawResource(R.raw.help_xsl_online);
			Source megerSrc = new StreamSource(styleIs);
			Transformer trans = TransformerFactory.newInstance().newTransformer(megerSrc);
			trans.setURIResolver(this);
			File pdfPath = new File(mContext.getFilesDir(), "help.html");
			trans.transform(masterSource, new StreamResult(pdfPath));
			result = pdfPath.getAbsolutePath();
		} catch (Exception e) {
			Logger.e(TAG, "error generating html file", e);
		} finally {
			closeQuietly(masterIs);
			closeQuietly(styleIs);
		}
		
		return result;
	}

	/**
	 * Same request shape as getContextualHelp, but css is passed through and the output goes to
	 * tutorial.html in the files directory, whose absolute path is returned.
	 */
	public String getTutorialHelpPath(String path, String module, String css) {
		String result = null;
		InputStream styleIs = null;
		try {
			StringReader sr = new StringReader(String.format(CT_REQ_TPL,
					path, module, css));
			Source inputSource = new StreamSource(sr);
			styleIs = mContext.getResources().openRawResource(
							R.raw.help_xsl_tutorial);
			Source styleSource = new StreamSource(styleIs);
			Transformer trans = TransformerFactory.newInstance()
					.newTransformer(styleSource);
			trans.setURIResolver(this);
			File pdfPath = new File(mContext.getFilesDir(), "tutorial.html");
			trans.transform(inputSource, new StreamResult(pdfPath));
			result = pdfPath.getAbsolutePath();
		} catch (Exception e) {
			Logger.e(TAG, "error generating html file", e);
		} finally {
			// Closes the stylesheet stream whether or not the transform succeeded.
			closeQuietly(styleIs);
		}

		return result;
	}
	
	

	/**
	 * Looks up the raw resource named by href up to its first dot, so "help_legal.xml" gives
	 * "help_legal", before choosing a source. The four generated names are built in code, and only
	 * help_legal.xml uses the looked-up id. Any other href opens that raw resource directly. An
	 * href with no dot makes substring throw, and an unknown name gets id 0 from getIdentifier, so
	 * openRawResource throws. Both cases are logged and return null.
	 */
	public Source resolve(String href, String base) {
		Source ret = null;
		try {
			int pos = href.indexOf(".");
			String name = href.substring(0, pos);

			int rawResId = mContext.getResources().getIdentifier(name, "raw",
					mPkgName);
			if (href.equals(ONLINE_CSS_XML_PATH))
				ret = getOnlineCssSource();
			else if (href.equals(DIR_XML_PATH))
				ret = getDirSource();
			else if (href.equals(LEGAL_XML_PATH))
				ret = getLegalSource(rawResId);
			else if (href.equals(URL_FACTORY_XML_PATH))
				ret = getUrlFactorySource();
			else
				ret = new StreamSource(mContext.getResources()
						.openRawResource(rawResId));
		} catch (Exception e) {
			Logger.e(TAG, "failed to get raw resource", e);
		}
		return ret;
	}

}
