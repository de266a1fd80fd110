package com.zenrivio.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Maps section name to a table of key to value. Being a Hashtable, it holds no null sections, keys
 * or values, and iteration does not follow file order.
 */
public class INIParser extends Hashtable<String, Hashtable<String, String>> {
	private static final long serialVersionUID = 5458715270637957152L;
	private static final Set<String> EMPTY_SET = new HashSet<String>();

	/**
	 * Consulted by getValue only when this parser has no value, chaining recursively. merge and
	 * store ignore it.
	 */
	protected final INIParser mDefaults;

	/**
	 * Instantiates a new iNI parser.
	 */
	public INIParser() {
		mDefaults = null;
	}

	/**
	 * Instantiates a new iNI parser.
	 * 
	 * @param defaults
	 *            the defaults
	 */
	public INIParser(INIParser defaults) {
		mDefaults = defaults;
	}

	/**
	 * Delete a key from a section.
	 * 
	 * @param section
	 *            Section to delete key
	 * @param key
	 *            Key name to delete.
	 */
	public void deleteKey(String section, String key) {
		Hashtable<String, String> keytable = this.get(section);
		if (keytable != null) {
			keytable.remove(key);
		}
	}

	/**
	 * Return the keys in a section.
	 * 
	 * @param section
	 *            Section to get keys from
	 */
	public Set<String> getKeys(String section) {
		Hashtable<String, String> keytable = this.get(section);
		// The returned set is a live view, so removing from it removes keys. The shared EMPTY_SET
		// must not be modified by callers.
		return (keytable == null) ? EMPTY_SET : keytable.keySet();
	}

	/**
	 * Return the sections in the INI file.
	 */
	public Set<String> getSections() {
		return isEmpty() ? EMPTY_SET : keySet();
	}

	/**
	 * Get value for a specified key in a specified section.
	 * 
	 * @param section
	 *            Section name
	 * @param key
	 *            Key name
	 * @return value string
	 */
	public String getValue(String section, String key) {
		String value = null;

		Hashtable<String, String> keytable = this.get(section);
		if (keytable != null) {
			value = keytable.get(key);
		}

		if (value == null && mDefaults != null) {
			value = mDefaults.getValue(section, key);
		}

		return value;
	}

	/**
	 * Get value for a specified key in a specified section. Returns a default
	 * value if the key does not exist.
	 * 
	 * @param section
	 *            Section name
	 * @param key
	 *            Key name
	 * @param def
	 *            Default value string
	 * @return value string
	 */
	public String getValue(String section, String key, String def) {
		String value = getValue(section, key);
		if (value == null) {
			value = def;
		}
		return value;
	}

	/**
	 * Load an INI file from an InputStream. The Input stream is closed
	 * when completed.
	 * 
	 * @param in
	 *            Input stream to load.
	 * @exception IOException
	 *                If an I/O error occurred
	 */
	public void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			parse(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Load an INI file from a file.
	 * 
	 * @param filename
	 *            Name of the INI file to load.
	 * @exception IOException
	 *                If an I/O error occurred
	 */
	public void load(String filename) throws IOException {
		load(new FileInputStream(filename));
	}

	/**
	 * Merge the contents of another <i>INIParser</i>. This object takes
	 * precedent over the <i>INIParser</i> parameter. If both objects share the
	 * same key, the value in this object will be kept. All new entries in the
	 * parameter <i>INIParser</i> are added.
	 * 
	 * @param ini
	 *            The <i>INIParser</i>
	 */
	@SuppressWarnings("unchecked")
	public void merge(INIParser ini) {
		for (Map.Entry section : ini.entrySet()) {
			// Keys already present here win. A missing section is copied into a new table, so
			// later changes to that table in ini do not show up here.
			Hashtable<String, String> currentkeys = this.get(section.getKey());
			if (currentkeys == null) {
				Hashtable<String, String> newkeys = new Hashtable<String, String>(
						(Map<String, String>) section.getValue());
				this.put((String) section.getKey(), newkeys);
			} else {
				for (Map.Entry keyset : ((Hashtable<String, String>) section
						.getValue()).entrySet()) {
					if (!currentkeys.containsKey(keyset.getKey())) {
						currentkeys.put((String) keyset.getKey(),
								(String) keyset.getValue());
					}
				}
			}
		}
	}

	/**
	 * Parse lines in an INI file.
	 * 
	 * @param reader
	 *            Reader object for reading the ini file contents.
	 */
	protected void parse(BufferedReader reader) throws IOException {
		// Loading replaces all sections rather than adding to them.
		clear();

		// Keys that appear before any section header go into the section named "".
		String currentsection = "";
		String line = reader.readLine();
		while (line != null) {
			String linestr = line.trim();

			if (linestr.length() > 0) {
				// Is this a section?
				switch (linestr.charAt(0)) {
				case '[':
					String section = parseSectionLine(linestr);
					// A line like "[abc" with no ']' is ignored, and the previous section stays
					// current. "[a]x" yields section "a".
					if (section != null) {
						currentsection = section;
					}
					break;
				// Only whole lines starting with ';' or '#' are comments. A ';' later in a line
				// stays part of the value.
				case ';':
				case '#':
					// Ignore
					break;
				default:
					parseKeyLine(currentsection, linestr);
				}
			}

			line = reader.readLine();
		}
	}

	/**
	 * Parse a key=value pair. If there is no <i>=</i> in the string nothing
	 * is done; with more than one, the line is split at the first one.
	 * 
	 * @param section
	 *            Section to parse the key=value pair into
	 * @param line
	 *            Key=value string
	 */
	protected void parseKeyLine(String section, String line) {
		// split keeps trailing empty strings, so "key=" stores an empty value and "key==" stores
		// "=". "=x" gives two elements and stores key "" with value "x".
		String values[] = line.split("=", -1);
		if (2 == values.length) {
			setValue(section, values[0].trim(), values[1].trim());
		} else if (2 < values.length) {
			// Parse string as if there is more than one '=' in the line. Only
			// care about the first occurrence of '='
			int index = line.indexOf('=');
			// Splits at the first '=', so "a=b=c" stores key "a" with value "b=c". A line such as
			// "=b=c", with '=' at index 0, is ignored.
			if (index > 0) {
				setValue(section, line.substring(0, index).trim(),
						line.substring(index + 1).trim());
			}
		}
	}

	/**
	 * Parse a section line.</br>This function assumes that the first char is
	 * '['. If line is not in the format [section_name], then this function
	 * returns null;
	 * 
	 * @param line
	 *            Section line in the INI File
	 * @return The section if the line is in the correct format, otherwise null;
	 */
	protected String parseSectionLine(String line) {
		String section = null;
		int index = line.indexOf(']');
		if (-1 != index) {
			section = line.substring(1, index).trim();
		}

		return section;
	}

	/**
	 * Add or set a value to the INI file.
	 * 
	 * @param section
	 *            Section to add or set the value into
	 * @param key
	 *            Key to add or set
	 * @param value
	 *            Value to add/set
	 */
	public String setValue(String section, String key, String value) {
		Hashtable<String, String> keytable = this.get(section);
		if (keytable == null) {
			keytable = new Hashtable<String, String>();
			this.put(section, keytable);
		}

		// Returns the previous value for the key, or null if there was none.
		return keytable.put(key, value);
	}

	/**
	 * Store the current <i>INIParser</i> data to a given stream.
	 * 
	 * @param out
	 *            The stream to store the data into
	 * @throws IOException
	 *             If an errors occurs stroing to the stream
	 */
	@SuppressWarnings("unchecked")
	public void store(OutputStream out) throws IOException {
		for (Map.Entry section : this.entrySet()) {
			// Sections with no keys are not written, so a store-then-load loses them. Text uses
			// the platform default charset, and order follows Hashtable iteration. The stream is
			// left open.
			if (!((Hashtable<String, String>) section.getValue()).isEmpty()) {
				out.write(("[" + (String) section.getKey() + "]\n").getBytes());
				for (Map.Entry keyset : ((Hashtable<String, String>) section
						.getValue()).entrySet()) {
					out.write(((String) keyset.getKey() + "=" + (String) keyset
							.getValue()).getBytes());
					out.write("\n".getBytes());
				}
			}
		}
	}

	/**
	 * Store the <i>INIParser</i> data into a new file.
	 * 
	 * @param filename
	 *            Filename
	 * @throws IOException
	 *             If an error occurs while storing the data
	 */
	public void store(String filename) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		try {
			store(out);
		} finally {
			out.close();
		}
	}
}
