package com.zenrivio.wp.sdk;

import java.io.IOException;
import java.io.InputStream;

/** Simple JSON Response parser that streams calls to observers.
 * Terminology applied from json.org
 *  value		= string | number | array | object | "true" | "false" | "null"
 *  array 		= '[', [ element { ',', element } ], ']'
 *  element		= whitespace, value, whitespace
 *  object		= '{', [ key, value { ',', key, value } ], '}'
 *  key			= whitespace, string, whitespace, ':'
 *  string		= '"' { string-char } '"'	--  Standard escape sequences are not decoded
 *	number		= [ '-' ], not-0-digit, {digit}, [ '.', digit, { digit } ], [ ( 'e' | 'E' ), [ ( '+' | '-' ) ], digit, {digit} ]
 *						(implemented fairly liberally)
 *
 *  Notes: 
 *  1. This class is NOT thread safe. The caller need to lock if it is shared between threads.
 *  2. The observer callback shall be able to survive exception.
 */
final class ResponseParser {
	// Observer of low level events while parsing.
	interface IObserver {
		void startObject();
		void addObject(String key);
		void endObject();
		void startArray();
		void endArray();
		void setValue(String value) throws FormatException;
		void setValue(int value) throws FormatException;
		void setValue(double value);
		void setValue(boolean value);
	}

	// Thrown upon parse format error.
	static class FormatException extends Exception {
		public FormatException(String err) {
			super(err);
		}
	}
	
	/**
	 * CONTEXT_KEY sits on top of CONTEXT_OBJECT whenever a key string is expected. It is popped
	 * once that key is read, so a closed object pops only CONTEXT_OBJECT.
	 */
	private static final byte CONTEXT_OBJECT = 'o';
	private static final byte CONTEXT_ARRAY = 'a';
	private static final byte CONTEXT_KEY = 'k';
	
	private IObserver mObserver;
	private StateStack mContext;	//  Container stack that track nesting of: arrays, objects and keys.
	private StringBuilder mToken;
	private int mState;
	private boolean mEscapeChar;

    private static final int STATE_BEFORE_VALUE		= 10;
	private static final int STATE_PARSE_STRING		= 11;
	private static final int STATE_PARSE_OTHER		= 12;
	private static final int STATE_AFTER_VALUE		= 13;
	private static final int STATE_AFTER_KEY		= 14;
	
	public ResponseParser(IObserver observer) {
		mObserver = observer;
		reset();
	}
	
	private void emptyToken() {
		if (mToken.length() > 0) {
			mToken.delete(0, mToken.length());
		}
	}
	
	private void onArrayEnd() {
		mContext.pop();
		mObserver.endArray();
	}

	private void onArrayStart() {
		mContext.push(CONTEXT_ARRAY);
		mObserver.startArray();
	}

	private void onKeyRecorded() {
		mObserver.addObject(mToken.toString());
		mEscapeChar = false;		//  If escaped an escape, reset this before continuing to parse more string.
		emptyToken();
		mContext.pop();	//  Remove the CONTEXT_KEY container.
	}
	
	private void onLiteralValueRecorded() throws FormatException {
		String token = mToken.toString();
		if (token.equals("true")) {
			mObserver.setValue(true);
		} else if (token.equals("false")) {
			mObserver.setValue(false);
		} else if (token.equals("null")) {
			// A null argument cannot bind to the boolean or numeric overloads, so observers
			// receive setValue((String) null).
			mObserver.setValue(null);
		} else {
			try {
				// Integer is tried first so "12" reaches the int overload. "3000000000" or "1.5"
				// fall through to Double, and a token like "abc" fails both.
				int num = Integer.valueOf(token);
				mObserver.setValue(num);
			} catch (NumberFormatException e) {
				try {
					double num = Double.valueOf(token);
					mObserver.setValue(num);
				} catch (NumberFormatException e1) {
					throw new FormatException("Can't convert literal value '" + token + "' to boolean, int or double");
				}
			}
		}
		emptyToken();
	}

	private void onObjectEnd() {
		mContext.pop();
		mObserver.endObject();
	}

	private void onObjectStart() {
		mContext.push(CONTEXT_OBJECT);
		mContext.push(CONTEXT_KEY);	// Following an obj start is always a key.
		mObserver.startObject();
	}

	private void onStringValueRecorded() throws FormatException {
		mObserver.setValue(mToken.toString());
		mEscapeChar = false;		//  If escaped an escape, reset this before continuing to parse more string.
		emptyToken();
	}

	/** Parse a buffer.
	 *  A FormatException will be thrown if the buffer contains illegal format. The caller
	 *  should call reset before parsing new input following an exception.
	 */
	private void parseBuffer(byte[] buffer, int len) throws FormatException {
		// A len past the buffer is clamped. A zero or negative len parses nothing.
		if (buffer.length < len) {
			len = buffer.length;
		}
		for (int i = 0; i < len; ++i) {
			// Bytes are mapped one by one, so multi-byte UTF-8 is not decoded and a negative byte
			// becomes a char from U+FF80 up.
			char c = (char)buffer[i];
			switch (mState) {
				case STATE_BEFORE_VALUE:
					switch (c) {
						case '"':
							mState = STATE_PARSE_STRING;
							break;
						case '[':
							onArrayStart();
							break;
						case ']':
							// Reached for an empty array "[]".
							if (mContext.top() == CONTEXT_ARRAY) {
								onArrayEnd();
								mState = STATE_AFTER_VALUE;
							} else {
								throw new FormatException("Unexpected symbol '" + c + "' while expecting an array.");
							}
							break;
						case '{':
							onObjectStart();
							break;
						case '}':
							// For "{}" the key marker pushed by onObjectStart is still on top and
							// must be popped before the object is closed.
							switch (mContext.top()) {
								case CONTEXT_OBJECT:	//	Object end as an empty value.
									onObjectEnd();
									mState = STATE_AFTER_VALUE;
									break;
								case CONTEXT_KEY:		//	Object end while a key was expected.
									mContext.pop();
									if (mContext.top() == CONTEXT_OBJECT) {
										onObjectEnd();
										mState = STATE_AFTER_VALUE;
									} else {
										throw new FormatException("Unexpected symbol '" + c + "'.");						
									}
									break;
								default:
									throw new FormatException("Unexpected symbol '" + c + "' while expecting a key.");						
							}
							break;
						case '\t':
						case '\r':
						case '\n':
						case ' ':		//	whitespace
							break;
						default:
							// Keys must be quoted strings, so a bare literal is rejected while a
							// key is expected.
							if (Character.isLetterOrDigit(c) || c == '-' || c == '.') {
								if (mContext.top() == CONTEXT_KEY) {
									throw new FormatException("Found alphanumeric '" + c + "' while expecting a key (string)");
								} else {
									mToken.append(c);
									mState = STATE_PARSE_OTHER;
								}
							} else {
								throw new FormatException("Unexpected symbol '" + c + "' while expecting a new value");						
							}
					}
					break;
				case STATE_AFTER_KEY:
					switch (c) {
						case ':':
							mState = STATE_BEFORE_VALUE;
							break;
						case '\t':
						case '\r':
						case '\n':
						case ' ':		//	whitespace
							break;
						default:
							throw new FormatException("Unexpected symbol '" + c + "' while expecting ':'");
					}
					break;
				case STATE_AFTER_VALUE:
					switch (c) {
						case ',':
							// After a comma inside an object the next token must be a key. Inside
							// an array no marker is needed.
							if (mContext.top() == CONTEXT_OBJECT) {
								mContext.push(CONTEXT_KEY);
							}
							mState = STATE_BEFORE_VALUE;
							break;
						case ']':
							onArrayEnd();
							break;
						case '}':
							onObjectEnd();
							break;
						case '\t':
						case '\r':
						case '\n':
						case ' ':
							break;
						default:
							throw new FormatException("Unexpected symbol '" + c + "' while expecting end of value");						
					}
					break;
				case STATE_PARSE_OTHER:
					switch (c) {
						case ',':
							if (mContext.top() == CONTEXT_OBJECT) {
								mContext.push(CONTEXT_KEY);
							}
							onLiteralValueRecorded();
							mState = STATE_BEFORE_VALUE;
							break;
						case ']':
							onLiteralValueRecorded();
							onArrayEnd();
							// A literal ended by a closer leaves the parser after a value, so
							// another comma or closer may follow.
							mState = STATE_AFTER_VALUE;
							break;
						case '}':
							onLiteralValueRecorded();
							onObjectEnd();
							mState = STATE_AFTER_VALUE;
							break;
						case '\t':
						case '\r':
						case '\n':
						case ' ':
							// Whitespace only ends the literal. A following comma or closer is
							// handled in STATE_AFTER_VALUE.
							onLiteralValueRecorded();
							mState = STATE_AFTER_VALUE;
							break;
						default:
							if (Character.isLetterOrDigit(c) || c == '.' ||  c == '-') {
								mToken.append(c);
							} else {
								throw new FormatException("Unexpected symbol '" + c + "' while expecting a digit/literal value");						
							}
					}
					break;
				case STATE_PARSE_STRING:
					switch (c) {
						case '"':
							// If we find a " after an escape we take it as part of the string. Otherwise this signals the end of the string.
							if (mEscapeChar) {
								mToken.append(c);
								mEscapeChar = false;
							} else {
								if (mContext.top() == CONTEXT_KEY) {
									// onKeyRecorded pops CONTEXT_KEY, so the object context is
									// back on top before ':' is read.
									mState = STATE_AFTER_KEY;
									onKeyRecorded();
								} else {
									onStringValueRecorded();
									mState = STATE_AFTER_VALUE;
								}
							}
							break;
						case '\\':
							// If we had a single escape before, we now have an escaped escape. Otherwise remember the escape for the next character.
							if (mEscapeChar) {
								mToken.append(c);
								mEscapeChar = false;
							} else {
								mEscapeChar = true;
							}
							break;
						default:
							mEscapeChar = false;
							mToken.append(c);
							break;
					}
					break;
				default:
					// Reached only if mState holds a value outside the STATE_ constants.
					throw new FormatException("Unexpected state '" + mState + "' at '" + c + "'");
			}
		}
	}

	/** Parse a stream until it is exhausted.
	 *  Will not return until the end of the stream is reached.
	 *  A FormatException will be thrown if the stream contains illegal format; otherwise the entire stream will be consumed.
	 */
	public void parse(InputStream stream) throws FormatException, IOException {
		byte[] buffer = new byte[1024];
		// read blocks until data is available and returns -1 at end of stream, which ends the
		// loop.
		for (int l = stream.read(buffer); l > 0; l = stream.read(buffer)) {
			parseBuffer(buffer, l);
		}
	}

	/** Parse a JSON string piece by piece.
	 *  A "true" will be returned at the end of the parsing representing a complete JSON. For more detail please refer to parseBuffer method.
	 */
	public boolean parse(byte[] buffer, int len) throws FormatException {
		parseBuffer(buffer, len);
		// True once every opened array and object is closed, e.g. after the last '}' of {"a":1}.
		// Before any container opens it is also true.
		return mContext.isEmpty();
	}
	
	public void reset() {
		mState = STATE_BEFORE_VALUE;
		mEscapeChar = false;
		mToken = new StringBuilder();
		// A requested capacity of 16 becomes 24 in StateStack.
		mContext = new StateStack(16);
	}
}
