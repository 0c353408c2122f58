package com.calvetro.utils;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Natural order: runs of digits compare by their value, other runs character by character, so
 * "FILE2" comes before "FILE10".
 */
public class AlphanumComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			String chunk1 = chunk(s1, i);
			String chunk2 = chunk(s2, j);
			i += chunk1.length();
			j += chunk2.length();
			int result;
			if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
				result = new BigInteger(chunk1).compareTo(new BigInteger(chunk2));
			} else {
				result = chunk1.compareTo(chunk2);
			}
			if (result != 0) {
				return result;
			}
		}
		// the string that ran out first comes first
		return (s1.length() - i) - (s2.length() - j);
	}

	private static String chunk(String s, int start) {
		boolean digit = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
			end++;
		}
		return s.substring(start, end);
	}
}
