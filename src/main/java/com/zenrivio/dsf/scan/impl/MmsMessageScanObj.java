package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads one MMS row and its parts when built; getData reads the attachment data again from the
 * provider.
 */
public class MmsMessageScanObj extends MessageBaseScanObj
{

	/**
	 * The TAG of current class
	 */
	private static final String TAG = "MmsMessageScanObj";
	
	/**
	 *  Count of Attachment
	 */
	private int mAttachmentCount = 0;

	
	/**
	 * Unlike the two-argument constructor, this one does not set mAttachmentID.
	 */
	public MmsMessageScanObj(Context ctx, Cursor cursor, String uriPath)
	{	
		super(ctx, ContentType.MMS.getTypeString(), uriPath);
		
		if(null != cursor && ctx != null)
		{
			// The id must be read first: the address, body and attachment lookups all build their
			// URIs from it.
			mMsgID = initMsgId(cursor);
			mStrSubject	= initSubject(cursor);
			mStrBody = initBody(cursor);
			mStrAddress = initAddr(cursor);
			mTimeStamp = initTimeStamp(cursor);
			mAttachmentCount = initAttachmentCount(cursor);
			mAttachmentName = initAttachmentsName(cursor);
			mMsgBox = initMsgBox(cursor);

			mTransactionId = initTransactionId(cursor);
		}
		
		
		
	}
	/**
	 * Constructor
	 * @param ctx Android context
	 * @param cursor cursor positioned at the message row
	 */
	public MmsMessageScanObj(Context ctx, Cursor cursor)
	{	
		super(ctx, ContentType.MMS.getTypeString(), "content://mms/");
		
		if(null != cursor && ctx != null)
		{
			mMsgID = initMsgId(cursor);
			mStrSubject	= initSubject(cursor);
			mStrBody = initBody(cursor);
			mStrAddress = initAddr(cursor);
			mTimeStamp = initTimeStamp(cursor);
			mAttachmentCount = initAttachmentCount(cursor);
			mAttachmentName = initAttachmentsName(cursor);
			mAttachmentID = initAttachmentID(cursor);
			mMsgBox = initMsgBox(cursor);
			mTransactionId = initTransactionId(cursor);
		}
		
		
		
	}

	
	private String getAttachmentName(Cursor cursor) {
		String name = "";

		if (mContext != null) {
			int partId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			Uri curi = Uri.parse(mStrUri + "part/" + partId);
			Cursor partCur = mContext.getContentResolver().query(curi, null,
					null, null, null);
			if (null != partCur) {
				try {
					while (partCur.moveToNext()) {
						// get different types of media messages ( including
						// attachments and webpage)
						name = partCur.getString(partCur
								.getColumnIndex("cl"));
						if (name == null) {
							name = "";
						}
						// Only the first row's "cl" value is used; a null value, no row or a
						// failure gives "".
						break; // here can figure out the part
					}
				} catch (Exception e) {
					Logger.debug(TAG, "initAttachName ", e);
				} finally {
					partCur.close();
				}
			}
		}
		return name;
	}
	
	/**
	 * Get the address of mms
	 * @param cursor cursor positioned at the message row
	 * @return addr of mms
	 */
	private String initAddr(Cursor cursor)
	{
		
		if(null != mContext && null != cursor)
		{
			String tempStrAddr = null;
			Uri uri = Uri.parse(mStrUri + mMsgID + "/addr");
			String[] projection = { "address" };
			Cursor curs = mContext.getContentResolver().query(uri, projection,
					null, null, null);
			try {
				while (null != curs && curs.moveToNext()) {
			
					tempStrAddr = curs.getString(curs
							.getColumnIndex("address"));
					if (null == tempStrAddr) {
						continue;
					}
					// Skips the placeholder token, so the first address that is neither null nor
					// the token is used.
					if (tempStrAddr.equals("insert-address-token")) {
						tempStrAddr = null;
						continue;
					}
					else
					{
						break;
					}
				}

			} catch (Exception e) {
				Logger.debug(TAG, "initAddr", e);
			} finally {
				if (null != curs) {
					curs.close();
				}
				curs = null;
			}	
			
			if(null == tempStrAddr)
			{
				// No usable address gives the same marker that initSubject uses for an empty
				// subject.
				tempStrAddr="$(VSMEMTPYSTR)";
			}

			return tempStrAddr;
		}
		
		// Null is returned only when the context or cursor is missing.
		return null;
	}
	

	private int initAttachmentCount(Cursor cursor)
	{
		Cursor c = null;
		int iCount = 0;
		try {
			// Only parts whose _data is not null are counted; a failed query gives 0.
			Uri uri = Uri.parse(mStrUri + Integer.toString(mMsgID) + "/part/");
			c = mContext.getContentResolver().query(uri,null,"_data is not null",null,null);
			iCount = c.getCount();
		}
		catch(Exception e)
		{
			Logger.debug(TAG, "initAttachmentCount", e);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		return iCount;
	}
	

	/**
	 * Returns the _id of the first part with stored data, or 0 when there is none or the query
	 * fails.
	 */
	private int initAttachmentID(Cursor cursor) {
		Cursor c = null;
		int id_Attach = 0;

		try {
			Uri uri = Uri
					.parse("content://mms/" + Integer.toString(mMsgID) + "/part/");
			c = mContext.getContentResolver().query(uri, null,
					"_data is not null", null, null);

			while (c.moveToNext()) {
				id_Attach = c.getInt(c.getColumnIndex("_id"));
				break;
			}

		} catch (Exception e) {
			id_Attach = 0;
		} finally {
			if (null != c) {
				c.close();
			}

		}

		return id_Attach;
	}
	
	/**
	 * Get the attachments name of mms
	 * @param cursor cursor positioned at the message row
	 * @return concatenated attachment names of mms
	 */
	private String initAttachmentsName(Cursor cursor)
	{
		Cursor c = null;
		
		StringBuilder sbfAttaName = new StringBuilder();

		try {
			Uri uri = Uri.parse("content://mms/" + Integer.toString(mMsgID) + "/part/");
			
			c = mContext.getContentResolver().query(uri,null,"_data is not null",null,null);
			
			while (c.moveToNext()) {

				// Names are joined without a separator, so "a.jpg" and "b.txt" give "a.jpgb.txt".
				// On failure, the names gathered so far are returned.
				sbfAttaName.append(getAttachmentName(c));
				mAttachmentName = sbfAttaName.toString();
			}

		} catch (Exception e) {
		} finally {
			if (null != c) {
				c.close();
			}

		}
		return sbfAttaName.toString();
	}


	/**
	 * Get the body of mms
	 * @param cursor cursor positioned at the message row
	 * @return body of mms
	 */
	private String initBody(Cursor cursor)
	{
		
		if(null != mContext && null != cursor)
		{
			String body = null;
		 	Uri uri = Uri.parse(mStrUri + mMsgID + "/part/");
			String[] projection = {"ct", "text" };
			Cursor curs = mContext.getContentResolver().query(uri, projection, null, null, null);
			
			if (null != curs) 
			{
				try {
					while (curs.moveToNext()) 
					{
						String ct = curs.getString(curs.getColumnIndex("ct"));
						// The SMIL layout part is skipped. The first other part with non-null text
						// becomes the body; if there is none, the body stays null.
						if (!ct.equals("application/smil"))
						{
							body = curs.getString(curs.getColumnIndex("text")); 
							
							if (null != body) {
								break;
							}
							
						}
					}
				} catch (Exception e) {
					Logger.debug(TAG, "initBody", e);
				} finally {
					curs.close();
					curs = null;
				}
			}
		
			return body;		
		}
		
		return null;
	}
	
	/**
	 * Get the msgbox of mms
	 * @param cursor cursor positioned at the message row
	 * @return msgbox of mms
	 */
	private int initMsgBox(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex("msg_box"));
	}
	
	/**
	 * Get the id of mms
	 * @param cursor cursor positioned at the message row
	 * @return id of mms
	 */
	private int initMsgId(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex("_id"));
	}
	
	/**
	 * Get the subject of mms
	 * @param cursor cursor positioned at the message row
	 * @return subject of mms
	 */
	private String initSubject(Cursor cursor)
	{
		String subject = null;
		
		try
		{
			subject = cursor.getString(cursor.getColumnIndex("sub"));
		}
		catch (Exception ex)
		{
			Logger.debug(TAG, "initSubject", ex);
		}
		
		if(TextUtils.isEmpty(subject))
		{
			subject = "$(VSMEMTPYSTR)";
		}
		
		return subject;
	}
	
	/**
	 * Get the timestamp of mms
	 * @param cursor cursor positioned at the message row
	 * @return timestamp of mms
	 */
	private long initTimeStamp(Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndex("date"));
	}
	
	/**
	 * Get the transaction id of mms
	 * @param cursor cursor positioned at the message row
	 * @return transaction id of mms
	 */
	private String initTransactionId(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("tr_id"));
	}
	
	/**
	 * Reads multimedia data into a buffer 
	 * from a certain part of the message 
	 *
	 * @param cursor cursor positioned at the part
	 * whose data is going to be read
	 * @return a byte buffer with the data 
	 * that has been read.
	 * null if the part is empty
	 */
	private byte[] retrieveAttachmentData(Cursor cursor) 
	{
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		byte[] data = null;
		
		try {
			int partId = cursor.getInt(cursor.getColumnIndex("_id"));
			
			is = mContext.getContentResolver().openInputStream(Uri.parse(mStrUri + "part/" + Integer.toString(partId)));
			
			// available() is taken as the part size. A part reporting 0 is treated as empty and
			// returns null, so getData leaves it out.
			int fileSize=is.available();
			
			if(fileSize <= 0)
			{
				return data;
			}
			else
			{
				if (Logger.isLoggable(TAG, Log.DEBUG))
				{
					Logger.debug(TAG, "file size " + fileSize);
				}
			}
			
			bos = new ByteArrayOutputStream(fileSize);
			// The part is copied in 256-byte chunks until read returns 0 or less; 1000 bytes take
			// four reads of 256, 256, 256 and 232.
			data = new byte[256];
						
			int numRead;
			while ((numRead = is.read(data)) > 0) {
				bos.write(data, 0, numRead);
			}
			
			data = bos.toByteArray();
		
		} catch (Exception e) {
			Logger.debug(TAG, "retrieveAttachmentData ", e);
		
		} finally {
			
			if (is != null)
			{
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					Logger.debug(TAG, "retrieveAttachmentData ", e);		
				}
			}
			
			if (bos != null)
			{
				try {
					bos.close();
					bos= null;
				} catch (IOException e) {
					Logger.debug(TAG, "retrieveAttachmentData ", e);
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Get the attachment count of mms
	 * @return attachment count
	 */
	public int getAttachmentCount()
	{
		return mAttachmentCount;
	}
	
	/**
	 * Get the entity of mms. 
	 * @return entity of mms
	 */
	@Override
	public byte[] getData()
	{
	
		byte[] value = null;
		ByteArrayOutputStream bos = null;
		ZipOutputStream zos = null;
		
		try {
			bos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(bos);
		
			// The empty-subject marker set by initSubject keeps the subject entry out of the
			// archive.
			if (null != mStrSubject && !mStrSubject.equals("$(VSMEMTPYSTR)")) {
				ZipEntry zipSubject = new ZipEntry("subject");
				zos.putNextEntry(zipSubject);
				zos.write(mStrSubject.getBytes());
				zos.closeEntry();
			}

			if (null != mStrBody) {
				ZipEntry zipBody = new ZipEntry("body");
				zos.putNextEntry(zipBody);
				value = mStrBody.getBytes();
				zos.write(value);
				Logger.debug(TAG, "body zip " + value);
				zos.closeEntry();
			}
			
			// Attachments handling
			if (mAttachmentCount > 0)
			{
				Cursor c = null;

				try
				{
					Uri uri = Uri.parse("content://mms/" + Integer.toString(mMsgID) + "/part/");
					c = mContext.getContentResolver().query(uri,null,"_data is not null",null,null);

					while (c.moveToNext()) {
						byte[] attachmentBuffer = retrieveAttachmentData(c);

						if (attachmentBuffer != null) {
							String zipEntryName = getAttachmentName(c);
							if (TextUtils.isEmpty(zipEntryName)) {
								// Two unnamed attachments both get this timestamp name. The second
								// putNextEntry then throws a ZipException, which is caught below,
								// and later attachments are left out.
								zipEntryName = String.valueOf(mTimeStamp);
							}
							ZipEntry zipAttachment = new ZipEntry(zipEntryName);
							zos.putNextEntry(zipAttachment);
							zos.write(attachmentBuffer);
							zos.closeEntry();
						}
						
					}

				}
				catch (Exception ex)
				{
					Logger.debug(TAG, "getData ", ex);
				}
				finally
				{
					if (null != c)
					{
						c.close();
						c = null;
					}
				}
			}
		} catch (IOException ex) {
			Logger.debug(TAG, "getData ", ex);
			return null;
		}

		if (zos != null) {
			try {
				// The zip stream must be closed before toByteArray so that the archive's trailing
				// directory is written; without it the bytes are not a complete archive.
				zos.close();
			} catch (IOException e) {
				Logger.debug(TAG, "getData ", e);
			}

		}
		if (bos != null) {
			try {
				bos.close();
			} catch (IOException e) {
				Logger.debug(TAG, "getData ", e);
			}
			
		}

		value = bos.toByteArray();
		
		return value;
	}
	
	/** @see MessageBaseScanObj#getHashCode */
	@Override
	public int getHashCode() {
		return this.hashCode();
	}

	/** @see MessageBaseScanObj#hasAttached */
	@Override
	public boolean hasAttached()
	{
		// Reports true for every MMS, whatever the attachment count.
		return true;
	}


}
