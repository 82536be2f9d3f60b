package com.dormelin.segmentor.basicmodule;

import com.dormelin.segmentor.common.Token;

import java.util.Comparator;

/** Orders tokens by their text, so a fingerprint depends only on which keywords were chosen. */
public class TokenComparator implements Comparator<Token> {
	@Override
	public int compare(Token a, Token b) {
		String s1 = a.wordStr == null ? "" : a.wordStr;
		String s2 = b.wordStr == null ? "" : b.wordStr;
		return s1.compareTo(s2);
	}
}
