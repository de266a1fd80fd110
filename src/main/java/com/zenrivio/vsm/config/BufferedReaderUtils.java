/*
 * Reads a file line by line through a 256-byte buffer kept on top of FileInputStream. getNextSym
 * hands out buffered bytes and refills the buffer only once all of them are used. readLine
 * collects those bytes up to '\n'. End of file shows up as an IOException from readLine, since a
 * null return means an empty line.
 */
package com.zenrivio.vsm.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BufferedReaderUtils extends FileInputStream {

	protected static final int INTERNAL_BUF_LEN = 256;
	protected byte[] m_bufData = new byte[INTERNAL_BUF_LEN];
	protected int m_iCurPos = 0;
	protected int m_iDataLen = 0;

	public BufferedReaderUtils(String name) throws FileNotFoundException {
		super(name);
	}

	public void close() throws IOException {
		m_bufData = null;
		m_iCurPos = 0;
		m_iDataLen = 0;
		super.close();
	}

	protected short getNextSym() {
		short ret = (short) -1;
		int reads = 0;
		try {
			if (m_iCurPos == m_iDataLen) {
				reads = read(m_bufData, 0, m_bufData.length);
				if (reads > 0) {
					m_iDataLen = reads;
					m_iCurPos = 0;
				}
			}

			if (reads != -1) {
				ret = (short) m_bufData[m_iCurPos++];
			}
		} catch (IOException e) {
		}
		// -1 covers both end of stream and a swallowed read error.
		return ret;
	}
	
	public String readLine() throws IOException {
		if(m_iCurPos == m_iDataLen && this.available() <= 0) {
			throw new IOException();
		}
		
		int iLen = 0;
		byte[] bufLine = new byte[128];
		short sym = 0;
		while ((sym = getNextSym()) != -1) {
			if (sym == '\n')
				break;
			if (iLen >= bufLine.length) {
				byte[] newbuff = new byte[bufLine.length + 128];
				System.arraycopy(bufLine, 0, newbuff, 0, bufLine.length);
				bufLine = newbuff;
			}
			bufLine[iLen++] = (byte)sym;
		}

		// Skip '\r'
		if (sym == '\n') {
			// Only a line ended by '\n' loses its trailing '\r'; a last line without '\n' keeps
			// it.
			while (iLen > 0
					&& bufLine[iLen - 1] == '\r') {
				iLen--;
			}
		}

		String str;
		if (iLen > 0) {
			str = new String(bufLine, 0, iLen);
		} else {
			str = null;
		}

		return str;
	}
}
