/*
 * Reads and edits an INI-style text file of "[section]" headers, "item = value" lines and '#'
 * comments, reopening the file on every call and keeping only the two paths as state. getValue
 * scans for one item, and listItems parses a whole file into ordered maps. setValue copies the
 * file into a ".tmp" sibling with one item line replaced or inserted, then renames that copy over
 * the original. mergeCfgFile drives getValue and setValue from another file's items. Only spaces
 * count as blanks, so tabs stay part of names and values.
 */
package com.zenrivio.vsm.config;

import android.util.Log;
import com.intel.android.log.Logger;
import com.zenrivio.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CfgParser {
	private final static String TAG = "CfgParser";

	private String m_strCfgFile;
	private String m_strCfgFileTmp;

	public CfgParser(String strCfgFile) {
		m_strCfgFile = strCfgFile;
		m_strCfgFileTmp = m_strCfgFile + ".tmp";

		// A missing file is created empty so later reads can open it; a failure here is ignored
		// and later surfaces as null from getValue or false from setValue.
		try {
			FileUtils fileCfg = new FileUtils(m_strCfgFile);
			if (!fileCfg.exists()) {
				// There is no config file. Create a new one
				fileCfg.createNewFile();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes a normalized line: ("scan", "1") becomes "scan = 1" and '\n', whatever spacing the
	 * replaced line had.
	 */
	private void appendItemLine(FileOutputStream outs, String strItem,
			String strValue) throws IOException {
		StringBuilder strItemLine = new StringBuilder();
		strItemLine.append(strItem);
		strItemLine.append(" = ");
		strItemLine.append(strValue);
		appendLine(outs, strItemLine.toString());
	}

	private void appendLine(FileOutputStream outs, String strLine)
			throws IOException {

		outs.write(strLine.getBytes());
		appendReturnSymbols(outs);
	}

	private void appendReturnSymbols(FileOutputStream outs) throws IOException {

		// A bare '\n', so lines copied from a CRLF file come back with LF endings.
		String strReturnSymbols = "\n";
		outs.write(strReturnSymbols.getBytes());
	}

	private void appendSecNameLine(FileOutputStream outs, String strSecName)
			throws IOException {
		StringBuilder strSecNameLine = new StringBuilder();
		strSecNameLine.append('[');
		strSecNameLine.append(strSecName);
		strSecNameLine.append(']');

		appendLine(outs, strSecNameLine.toString());
	}

	/**
	 * Maps each section name to its ordered item -> value map, in file order. Items above the
	 * first header, empty values and items under "[]" are dropped. A repeated item keeps its last
	 * value, and a repeated section replaces the earlier map whole. A file that cannot be opened
	 * gives an empty map.
	 */
	@SuppressWarnings({
			"unused", "null" })
	private Map<String, Map<String, String>> listItems(String strCfgFile) {
		Map<String, Map<String, String>> secs = new LinkedHashMap<String, Map<String, String>>();
		BufferedReaderUtils breader = null;
		String strSecName = null;
		String strLine = null;
		Map<String, String> items = null;

		try {
			breader = new BufferedReaderUtils(strCfgFile);
			// The end of the file is signalled by an IOException
			while (true) {
				strLine = breader.readLine();
				if (strLine == null) {
					// Empty line
					continue;
				}

				int pos = 0;
				int endpos = strLine.length() - 1;

				pos = skipBlank(strLine, pos, endpos);
				if (pos == strLine.length() || strLine.charAt(pos) == '#') {
					continue;
				}

				if (strLine.charAt(pos) == '[') {
					// New section
					if (strSecName != null && items != null) {
						secs.put(strSecName, items);
						strSecName = null;
						items = null;
					}
					int secNameEnd = strLine.indexOf(']', pos);
					// Needs a character between the brackets: "[a]" names "a", while "[]" or a
					// missing ']' leaves no current section, so the items under it are skipped.
					if (secNameEnd != -1 && pos + 1 < secNameEnd) {
						strSecName = strLine.substring(pos + 1, secNameEnd);
						items = new LinkedHashMap<String, String>();
					}
				} else {
					if (strSecName == null) {
						continue;
					}

					int iItemValDelimit = strLine.indexOf('=', pos);
					if (iItemValDelimit == -1 || iItemValDelimit == pos) {
						// Line is not in format: item = value
						continue;
					}

					// For " key = v ", pos is 1 and '=' is at 5, so itemEnd is 3 and the item is
					// "key"; then valStart and valEnd are both 7, giving "v".
					int itemEnd = skipBlankR(strLine, pos,
							iItemValDelimit - 1);
					if (pos > itemEnd) {
						// item is invalid
						continue;
					}

					String strItem = strLine.substring(pos, itemEnd + 1);

					iItemValDelimit++;
					int valEnd = strLine.length() - 1;
					int valStart = skipBlank(strLine, iItemValDelimit, valEnd);
					if (valStart == strLine.length()) {
						continue;
					}

					valEnd = skipBlankR(strLine, valStart, valEnd);
					String strVal = strLine.substring(valStart, valEnd + 1);

					if (items != null) {
						items.put(strItem, strVal);
					}
				}
			}
		} catch (IOException e) {
			// Reached at every normal end of file, since readLine throws once the data runs out;
			// the finally block then commits the last section.
			Logger.debug(TAG, "exception: ", e);
		} finally {
			if (strSecName != null && items != null) {
				secs.put(strSecName, items);
				strSecName = null;
				items = null;
			}
			if (breader != null) {
				try {
					breader.close();
				} catch (IOException e2) {
				}
			}
		}

		return secs;
	}

	private int skipBlank(String strLine, int start, int end) {
		return skipChar(strLine, ' ', start, end);
	}

	private int skipBlankR(String strLine, int start, int end) {
		return skipCharR(strLine, ' ', start, end);
	}

	/**
	 * Returns the first index in [start, end] whose char is not ch, or end + 1 if all match;
	 * skipCharR mirrors this from the right, returning start - 1 if all match.
	 */
	private int skipChar(String strLine, char ch, int start, int end) {
		int pos = start;
		while (pos <= end && strLine.charAt(pos) == ch) {
			pos++;
		}
		return pos;
	}

	private int skipCharR(String strLine, char ch, int start, int end) {
		int pos = end;
		while (pos >= start && strLine.charAt(pos) == ch) {
			pos--;
		}
		return pos;
	}

	/**
	 * Returns the trimmed value of the first matching item, or null when the item, its section or
	 * its value is missing or the file can't be read. A null section searches only the lines above
	 * the first header. Otherwise the search covers only the first header equal to strSec,
	 * untrimmed and case-sensitive, up to the next header.
	 */
	public String getValue(String strSec, String strItem) {
		if (strItem == null) {
			return null;
		}

		String strVal = null;

		BufferedReaderUtils breader = null;
		String strLine = null;
		boolean secFound = false;

		try {
			breader = new BufferedReaderUtils(m_strCfgFile);
			while (true) {
				if (strSec == null && secFound == true) {
					// Items without a section end at the first section
					strVal = null;
					break;
				}

				strLine = breader.readLine();
				if (strLine == null) {
					continue;
				}

				int pos = 0;
				int endpos = strLine.length() - 1;

				pos = skipBlank(strLine, pos, endpos);
				if (pos == strLine.length() || strLine.charAt(pos) == '#') {
					continue;
				}

				if (strLine.charAt(pos) == '[') {
					if (secFound == true) {
						strVal = null;
						break;
					}
					int secNameEnd = strLine.indexOf(']', pos);
					if (secNameEnd != -1) {
						if (strSec != null) {
							String strCurSec = strLine.substring(pos + 1,
									secNameEnd);
							if (strSec.compareTo(strCurSec) == 0) {
								secFound = true;
							}
						} else {
							secFound = true;
						}
					} else {
						// A header without ']' ends the search with null, even if the target
						// section comes later.
						strVal = null;
						break;
					}
				} else {
					if (strSec != null && secFound == false) {
						continue;
					}

					int iItemValDelimit = strLine.indexOf('=', pos);
					if (iItemValDelimit == -1 || iItemValDelimit == pos) {
						// Line is not in format: item = value
						continue;
					}

					int itemEnd = skipBlankR(strLine, pos,
							iItemValDelimit - 1);

					String strCurItem = strLine.substring(pos, itemEnd + 1);
					if (strItem.compareTo(strCurItem) == 0) {
						iItemValDelimit++;
						int valEnd = strLine.length() - 1;
						int valStart = skipBlank(strLine, iItemValDelimit,
								valEnd);

						// An item with an empty value reads as null, the same as a missing one.
						if (valStart == strLine.length()) {
							strVal = null;
							break;
						}

						valEnd = skipBlankR(strLine, valStart, valEnd);
						strVal = strLine.substring(valStart, valEnd + 1);
						break;
					}
				}
			}
		} catch (IOException e) {
			strVal = null;
		} finally {
			if (breader != null) {
				try {
					breader.close();
				} catch (IOException e2) {
				}
			}
		}

		return strVal;
	}

	/**
	 * Writes each item found under a section in strNew, in file order; with bNewItemOnly, only the
	 * items that getValue reports as null here (absent or empty) are written. Each write is a full
	 * setValue rewrite followed by cfg.notifyObservers(item, value), which runs even if setValue
	 * returned false.
	 */
	public void mergeCfgFile(VsmConfig cfg, String strNew, boolean bNewItemOnly) {
		Map<String, Map<String, String>> md = listItems(strNew);
		if (md == null || md.size() <= 0) {
			return;
		}

		Set<String> sects = md.keySet();
		if (sects == null || sects.size() <= 0) {
			return;
		}

		Iterator<String> itor_sects = sects.iterator();
		while (itor_sects != null && itor_sects.hasNext()) {
			String strSec = itor_sects.next();
			if (strSec == null)
				continue;

			Map<String, String> items = md.get(strSec);
			if (items == null || items.size() <= 0) {
				continue;
			}

			Set<String> keys = items.keySet();
			if (keys == null || keys.size() <= 0) {
				continue;
			}

			Iterator<String> itor_items = keys.iterator();
			while (itor_items != null && itor_items.hasNext()) {
				String strItem = itor_items.next();
				String strVal = items.get(strItem);
				if (strItem == null || strVal == null) {
					continue;
				}

				boolean changed;
				if (bNewItemOnly) {
					if (getValue(strSec, strItem) == null) {
						changed = true;
					} else {
						changed = false;
					}

					if (changed && Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Added new item, sec = " + strSec
								+ " item = " + strItem + " value = " + strVal);
					}
				} else {
					changed = true;
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Set item, sec = " + strSec + " item = "
								+ strItem + " value = " + strVal);
					}
				}
				if (changed) {
					setValue(strSec, strItem, strVal);
					cfg.notifyObservers(strItem, strVal);
				}
			}
		}
	}

	/**
	 * Returns false for a null item or value, on an I/O error (the temp file is then deleted), or
	 * when the rename can't complete. Untouched lines are copied as read, except that CRLF becomes
	 * LF and a last line gains '\n'.
	 */
	public boolean setValue(String strSec, String strItem, String strVal) {
		boolean ret = true;

		FileOutputStream outs = null;

		if (strItem == null || strVal == null) {
			return false;
		}

		BufferedReaderUtils breader = null;
		String strLine = null;
		boolean secFound = false;
		boolean itemUpdated = false;

		FileUtils file = null;
		FileUtils fileTmp = null;

		try {
			breader = new BufferedReaderUtils(m_strCfgFile);
			outs = new FileOutputStream(m_strCfgFileTmp);
			file = new FileUtils(m_strCfgFile);
			fileTmp = new FileUtils(m_strCfgFileTmp);

			while (true) {
				try {
					strLine = breader.readLine();
				} catch (IOException ex) {
					// End of the file
					break;
				}
				if (strLine == null) {
					// Empty line
					appendReturnSymbols(outs);
					continue;
				}

				int pos = 0;
				int endpos = strLine.length() - 1;

				pos = skipBlank(strLine, pos, endpos);
				if (pos == strLine.length()) {
					// This is a blank line. Keep it.
					appendLine(outs, strLine);
					continue;
				}

				if (strLine.charAt(pos) == '#') {
					// This is a comment. Keep original comment.
					appendLine(outs, strLine);
					continue;
				}

				// E.g. setValue("A", "b", "2") on "[A]", "a = 1", "[B]": "[A]" sets secFound, "a =
				// 1" is copied, and at "[B]" the line "b = 2" is written first, closing section A.
				// With a null section the item lands just above the first header.
				if (strLine.charAt(pos) == '[') {
					// This is a section name
					if (strSec == null || secFound == true) {
						// Section name is not Set
						// Or new item should have been added.
						// Append new item before other items or sections.
						appendItemLine(outs, strItem, strVal);
						itemUpdated = true;
						appendLine(outs, strLine);
						break;
					}

					appendLine(outs, strLine);
					int secNameEnd = strLine.indexOf(']', pos);
					if (secNameEnd != -1) {
						String strCurSec = strLine.substring(pos + 1, secNameEnd);
						if (strSec.compareTo(strCurSec) == 0) {
							secFound = true;
						}
					}
					continue;
				} else {
					if (strSec != null && secFound == false) {
						appendLine(outs, strLine);
						continue;
					}

					int iItemValDelimit = strLine.indexOf('=', pos);
					if (iItemValDelimit == -1 || iItemValDelimit == pos) {
						// Line is not in format: item = value
						appendLine(outs, strLine);
						continue;
					}

					int itemEnd = skipBlankR(strLine, pos, iItemValDelimit - 1);

					String strCurItem = strLine.substring(pos, itemEnd + 1);
					// Only the first match is replaced; the tail copy below keeps any later
					// duplicate unchanged.
					if (strItem.compareTo(strCurItem) == 0) {
						itemUpdated = true;
						appendItemLine(outs, strItem, strVal);
						break;
					} else {
						appendLine(outs, strLine);
					}
				}
			}

			// No header was met, so the item goes at the end of the file.
			if (strSec == null && itemUpdated == false) {
				// Item not found. Append it at the end.
				appendItemLine(outs, strItem, strVal);
			} else if (strSec != null && itemUpdated == false) {
				if (secFound == false) {
					// Can not find this section. Create a new section at the
					// end.
					appendSecNameLine(outs, strSec);
				}
				// Also reached when the target section is last in the file; an empty file becomes
				// "[A]" then "b = 2".
				appendItemLine(outs, strItem, strVal);
			} else {
				// Copy the rest of the file until its end
				try {
					while (true) {
						strLine = breader.readLine();
						if (strLine == null) {
							appendReturnSymbols(outs);
							continue;
						}
						appendLine(outs, strLine);
					}
				} catch (IOException ioe) {
				}
			}

			// Closed before the rename so all writes finish before the temp file takes the
			// original's place.
			outs.close();
			if (!fileTmp.renameTo(file)) {
				file.delete();
				if (!fileTmp.renameTo(file)) {
					// Keep the temp file, which holds the only full copy.
					ret = false;
				}
			}
		} catch (IOException e) {
			ret = false;
			if (fileTmp != null && fileTmp.exists()) {
				fileTmp.delete();
			}
		} finally {
			try {
				if (breader != null) {
					breader.close();
				}
				if (outs != null) {
					outs.close();
				}
			} catch (IOException e2) {
			}
		}

		return ret;
	}
}
