package com.zenrivio.utils.message;

public class MMSMessage
{
	public MMSMessage(String uri, String id, String number, String time, String text)
	{
		m_uri = uri;
		m_id = id;
		m_number = number;
		m_time = time;
		m_text = text;
	}
	
	public String getId()
	{
		return m_id;
	}
	
	public String getMessageBody()
	{
		return m_text;
	}
	
	public String getOriginatingAddress()
	{
		return m_number;
	}
		
	/**
	 * m_time holds milliseconds as decimal text; null or non-numeric text makes this throw
	 * NumberFormatException.
	 */
	public long getTimestampMillis()
	{
		return Long.parseLong(m_time);
	}

	public String getUri()
	{
		return m_uri;
	}
	
	private String m_uri = null;
	private String m_id = null;
	private String m_number = null;
	private String m_time = null;
	private String m_text = null; 
}
