/*
 * Records paths in a set, either as String.hashCode values or as hex MD5 digests, and answers
 * whether a path or one of its ancestors was recorded. The mode is fixed in the constructor from
 * the "useMd5FileCache" attribute, and only the set for that mode is created. add trims trailing
 * slashes before storing a path. containsAncestors builds each slash-ended prefix of a path and
 * checks it with contains.
 */
package com.zenrivio.dsf.utils;

import android.content.Context;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class FileNameHashCache implements FileCache {

	private static final String TAG = "FileNameHashCache";

	private MessageDigestAdapter mMd5;

	private final Set<Integer> mMap;

	private final boolean mUseMd5;
	private final Set<String> mMapMd5;

	public FileNameHashCache(Context context) {

		Attributes config = new AttributesManager(context).getAttributes("com.zenrivio.vsm");
		boolean useMd5FileCache = null != config ? config.getBoolean("useMd5FileCache", false) : false;

		if (useMd5FileCache) {
			try {
				mMd5 = new MessageDigestAdapter();
			} catch (NoSuchAlgorithmException e) {
				Logger.e(TAG, "can not create MD5", e);
				mMd5 = null;
			}
		}

		// Digest mode depends on whether the adapter was built, not on the attribute alone, so a
		// configured MD5 cache that cannot get the algorithm falls back to hash codes.
		if (null != mMd5) {
			mUseMd5 = true;
			mMapMd5 = new HashSet<String>();
			mMap = null;
		} else {
			mUseMd5 = false;
			mMd5 = null;
			mMapMd5 = null;
			mMap = new HashSet<Integer>();
		}
	}

	@Override
	public void add(String path) {
		if (null == path || path.length() <= 0)
			return;

		int len = path.length();
		int i = len - 1;
		// Trailing slashes are skipped so "/a/b//" is stored as "/a/b"; a path of only slashes
		// such as "///" ends with i at -1 and is stored as "/".
		while (i >= 0 && path.charAt(i) == '/') {
			--i;
		}

		if (mUseMd5) {
			if (null == mMapMd5)
				return;

			String filename = i < 0 ? mMd5.digest("/") : mMd5.digest(path.substring(0, i + 1));

			if (null != filename)
				mMapMd5.add(filename);
		} else {
			if (i < 0)
				mMap.add("/".hashCode());
			else
				mMap.add(path.substring(0, i + 1).hashCode());
		}
	}

	@Override
	public void clear() {
		if (mUseMd5)
			mMapMd5.clear();
		else
			mMap.clear();
	}

	@Override
	public boolean contains(String path) {
		return mUseMd5 ? mMapMd5.contains(mMd5.digest(path)) : mMap.contains(path.hashCode());
	}

	@Override
	public boolean containsAncestors(String path) {
		if (null == path)
			return false;

		int i = -1;

		// walk the path separators until an ancestor is found in the cache
		do {
			// Each separator index gives the prefix before it, and index 0 gives "/" itself; for
			// "/a/b/c" the prefixes tried are "/", "/a" and "/a/b", stopping at the first hit, and
			// the full path is never tried because no slash follows it.
			i = path.indexOf('/', i + 1);
		} while (i != -1 && (i == 0 ? !contains(path.substring(0, 1)) : !contains(path.substring(0, i))));

		return i != -1;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		Object[] result = null;
		try {
			result = mUseMd5 ? mMapMd5.toArray(array) : mMap.toArray(array);
		} catch (ArrayStoreException e) {
		} catch (NullPointerException e) {
		}
		return (T[]) result;
	}

	private static class MessageDigestAdapter {
		private MessageDigest mMessageDigest;

		public MessageDigestAdapter() throws NoSuchAlgorithmException {
			mMessageDigest = MessageDigest.getInstance("MD5");
		}

		private String toHexString(byte[] input) {
			// Each byte is masked to 0..255 and padded to two hex digits (0x0A becomes "0a"), so a
			// 16-byte MD5 gives a 32-character key.
			StringBuffer hexString = new StringBuffer(input.length * 2);
			for (int i = 0; i < input.length; i++) {
				String hex = Integer.toHexString(0xFF & input[i]);
				if (hex.length() == 1) {
					hexString.append("0");
				}
				hexString.append(hex);
			}
			return hexString.toString();
		}

		/**
		 * The one MessageDigest is shared by every caller, hence the lock, and it is reset in
		 * finally so the next digest starts from an empty state.
		 */
		public synchronized String digest(final String text) {
			byte[] input = null;
			try {
				input = mMessageDigest.digest(text.getBytes("UTF-8"));
			} catch (final UnsupportedEncodingException e) {
			} finally {
				mMessageDigest.reset();
			}

			return input == null ? null : toHexString(input);
		}
	}
}
