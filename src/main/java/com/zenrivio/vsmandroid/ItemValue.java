/*
 * Mutable pair of an integer id and a path string.
 */
package com.zenrivio.vsmandroid;

class ItemValue
{
	public int mId;
	public String mPath;

	public ItemValue(int anId, String aPath)
	{
		mId = 0;
		mPath = null;

		mId = anId;
		mPath = aPath;

	}
}
