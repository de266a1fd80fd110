package com.ixsarix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.StateManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {
	public static String getRemainingTimeMessage(Context context,
			int[] remainingTimeText, boolean fullyRemaining, long daysLeft) {
		String remainingTime = context.getString(fullyRemaining ? remainingTimeText[3]
				: (1l < daysLeft) ? // more than 1 day remaining.
						remainingTimeText[0]
						: (0l >= daysLeft) ? // Expired
								remainingTimeText[2] : remainingTimeText[1]); // Expires
																				// in
																				// 1
																				// Day

		StateManager stateManager = StateManager.getInstance(context );

		String[] buddies = { stateManager.getAppName(),
				String.valueOf(daysLeft) };

		remainingTime = formatPlaceholders(remainingTime, buddies);
		return remainingTime;
	}

	public static String firstWord(String str) {
		int spaceLoc = str.indexOf(" ");
		if (spaceLoc != -1) {
			str = str.substring(0, spaceLoc);
		}
		return str;
	}

	public static String formatPlaceholders(String formatString, String[] el) {
		if (el != null) {
			try {
				StringBuffer sb = new StringBuffer(100);
				int startScan = 0;
				int currentMacro = formatString.indexOf('{');
				while (currentMacro != -1) {
					sb.append(formatString.substring(startScan, currentMacro));

					try {
						int value = Integer.parseInt(formatString.substring(
								currentMacro + 1, currentMacro + 2));
						sb.append(el[value]);
					} catch (IndexOutOfBoundsException ex) {
						sb.append(formatString.substring(currentMacro,
								currentMacro + 3));
					} catch (NumberFormatException ex) {
					}

					startScan = currentMacro + 3;
					currentMacro = formatString.indexOf('{', currentMacro + 1);
				}

				sb.append(formatString.substring(startScan,
						formatString.length()));

				if (Logger.isLoggable("StringUtils", Log.DEBUG)) {
					Logger.debug("StringUtils", "Final String: " + sb.toString());
				}
				formatString = sb.toString();
			} catch (Exception e) {
				Logger.debug("StringUtils", "Exception", e);
			}
		}

		return formatString;
	}

	public static String bytesToString(byte[] input) {

		String s;

		try {
			s = input == null ? "" : new String(input, "UTF-8");
		} catch (Exception e) {
			s = new String(input);
		}

		return s;
	}

	public static boolean isValidEmail(String email) {
		boolean valid = true;
		if (!((true != TextUtils.isEmpty(email)) && (email.length() <= 49))) {
			valid = false;

		} else {

			Pattern pattern = Pattern
					.compile(
							"^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$",
							Pattern.CASE_INSENSITIVE);

			Matcher matcher = pattern.matcher(email);
			return matcher.matches();
		}

		return valid;
	}

	public static boolean isAsciiOnly(String text) {
		boolean isAscii = true;
		if (text != null) {
			int max = text.length();
			for (int i = 0; i < max; i++) {
				if (text.charAt(i) > 127) {
					isAscii = false;
					break;
				}
			}
		}

		return isAscii;
	}
	
	public static void setItalicMarkup(final TextView textview,
			final String inputString) {
		StringBuilder sb = new StringBuilder(inputString.length());
		String[] split = inputString.split("_b_");
		int ranges[] = new int[split.length];
		int index = 0;
		for (String split1 : split) {
			index++;
			if (index % 2 == 0) {
				ranges[index - 2] = sb.length();
				ranges[index - 1] = sb.length() + split1.length();
			}
			sb.append(split1);
		}

		final String text = sb.toString();
		textview.setText(text, TextView.BufferType.SPANNABLE);
		final Spannable spam = (Spannable) textview.getText();

		for (index = 0; index < ranges.length; index += 2) {
			if (index + 1 < ranges.length) {
				spam.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), ranges[index],
						ranges[index + 1],
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	public static void setBoldMarkup(final TextView textview,
			final String inputString) {
		StringBuilder sb = new StringBuilder(inputString.length());
		String[] split = inputString.split("_b_");
		int ranges[] = new int[split.length];
		int index = 0;
		for (String split1 : split) {
			index++;
			if (index % 2 == 0) {
				ranges[index - 2] = sb.length();
				ranges[index - 1] = sb.length() + split1.length();
			}
			sb.append(split1);
		}

		final String text = sb.toString();
		textview.setText(text, TextView.BufferType.SPANNABLE);
		final Spannable spam = (Spannable) textview.getText();

		for (index = 0; index < ranges.length; index += 2) {
			if (index + 1 < ranges.length) {
				spam.setSpan(new StyleSpan(Typeface.BOLD), ranges[index],
						ranges[index + 1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public static boolean hasNoTilde(String pin) {
		int tildaIndex = pin.indexOf("~");
		// if not found return true
		if (tildaIndex == -1)
			return true;
		return false;
	}

	public static boolean isNumericList(String value) {
		boolean isNumbersOnlyWithCommas = Pattern.matches("^\\d{1,}([,]\\d{1,})*$",
				value);
		return isNumbersOnlyWithCommas;
	}
}
