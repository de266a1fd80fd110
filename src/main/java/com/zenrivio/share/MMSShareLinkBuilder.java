/*
 * Builds the share URL for the MMS app. Fixed common parameters are set once at construction, and
 * callers queue per-link parameters with addParam. getShareLink merges both with the stored
 * branding id, appends the encoded curl value and tries to shorten the result. Queued parameters
 * are cleared on each getShareLink call, so they apply to one link only. Every public method
 * except setShareUrl locks on the instance, so addParam and getShareLink calls from different
 * threads do not interleave.
 */
package com.zenrivio.share;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareLinkBuilder;
import com.zenrivio.share.manager.ShareStorage;
import com.zenrivio.share.popup.ShareUrlShortener;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MMSShareLinkBuilder implements ShareLinkBuilder
{
	
	private static final String TAG = "MMSShareLinkBuilder";
	
	private static final String CHARACTER_QUESTION_MARK = "?";
	private static final String CHARACTER_EQUAL = "=";
	private static final String CHARACTER_AND = "&";
	
	private static final String PARAM_SOURCE = "src";
	private static final String PARAM_SRC_OS = "s_os";
	private static final String PARAM_APP_NAME = "anm";
	private static final String PARAM_BID = "bid";
	private static final String PARAM_CWI = "curl";
	
	/**
	 * Parameters sent with every link; filled once by init and never cleared.
	 */
	private Map<String, String> mParamsInCommon;
	/**
	 * Per-link parameters from addParam; emptied by every getShareLink call, whether or not a link
	 * is built.
	 */
	private Map<String, String> mParams;
	
	private Context mContext;
	
	public MMSShareLinkBuilder(Context context)
	{
		mParamsInCommon = new HashMap<String, String>();
		mParams = new HashMap<String, String>();
		mContext = context.getApplicationContext();
		
		init();
	}
	
	private synchronized void init()
	{
		//app name
		mParamsInCommon.put(PARAM_APP_NAME, ShareStorage.getString(mContext, "shared_app_name", "MMS"));
		
		//src
		mParamsInCommon.put(PARAM_SOURCE, "MMS");
		
		//src_os(the source Operating system)
		mParamsInCommon.put(PARAM_SRC_OS, "android");
	}
	
	@Override
	public synchronized ShareLinkBuilder addParam(String key, String value)
	{
		mParams.put(key, value);
	
		return this;
	}

	@Override
	public synchronized String getShareLink()
	{
		// An empty stored value sends control to the else branch, which returns "" and drops the
		// queued parameters.
		String url = ShareStorage.getString(mContext, "share_content_product_link", "https://share.example/share");
		
		if (!TextUtils.isEmpty(url))
		{
			Map<String, String> params = new HashMap<String, String>();
			
			//add common parameters
			if (mParamsInCommon != null)
			{
				params.putAll(mParamsInCommon);
				
				//add branding id
				String bid = new StorageManager(mContext).getStorage("branding.referrer").getString(
						"bid", "");

				if ( ! TextUtils.isEmpty(bid))
				{
					params.put(PARAM_BID, bid);
					Logger.debug(TAG, "bid:" + bid);
				}
			}
			
			//add customized parameters
			if (mParams != null)
			{
				// Added after the common parameters, so a queued key such as "src" replaces the
				// common value.
				params.putAll(mParams);
				mParams.clear();
			}

			//construct url
			StringBuilder sb = new StringBuilder(url);
						
			boolean firstElement = true;
			if (params != null && params.size() > 0)
			{
				// HashMap order is unspecified, so parameter order in the URL can differ between
				// runs. Entries with empty values are skipped, and these values are appended
				// without URL encoding.
				for (String key : params.keySet())
				{	
					String value = params.get(key);
					if ( ! TextUtils.isEmpty(value))
					{
						if (firstElement)
						{
							sb.append(CHARACTER_QUESTION_MARK);
							firstElement = false;
						}
						else
						{
							sb.append(CHARACTER_AND);
						}
						
						sb.append(key).append(CHARACTER_EQUAL).append(value);
					}
				}
			}

			//add cwi by default
			if (firstElement)
			{
				sb.append(CHARACTER_QUESTION_MARK);
			}
			else
			{
				sb.append(CHARACTER_AND);
			}
			sb.append(PARAM_CWI).append(CHARACTER_EQUAL).append(getParamCWI());
			
			if (Logger.isLoggable(TAG, Log.DEBUG))
			{
				Logger.debug(TAG, "long url = " + sb.toString());
			}
			
			url = sb.toString();
			
			if ( ! TextUtils.isEmpty(url))
			{
				String shortUrl = ShareUrlShortener.getShortUrl(mContext, url);
				// An empty result from the shortener keeps the long URL.
				if( ! TextUtils.isEmpty(shortUrl))
				{
					url = shortUrl;
				}
				
				if (Logger.isLoggable(TAG, Log.DEBUG))
				{
					Logger.debug(TAG, "short url = " + shortUrl);
				}
			}
		}
		else
		{
			url = "";
			
			if (mParams != null)
			{
				mParams.clear();
			}
		}

		return url;
	}

	@Override
	public synchronized String getShareLinkString()
	{
		String app_name = Product.getString(mContext, "product_name");
		String url = getShareLink();
		// Puts the product name and the link into the download message; calling the synchronized
		// getShareLink while already holding the lock works because Java monitors are reentrant.
		return mContext.getString(R.string.share_message_download, app_name, url);
	}
	
	private String getParamCWI()
	{
		//get the default url by loading config
		String cwi = ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.SHARE_CWI_LINK);

		//url encode scheme
		try
		{
			// Encoding makes the configured URL safe to carry as a single query value; if encoding
			// throws, the raw value is returned.
			cwi = URLEncoder.encode(cwi, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.error(TAG, "getParamCWI: ", e);
		}

		return cwi;
	}

	@Override
	public void setShareUrl(String url)
	{
	}

}
