/*
 * Keyword.getKeywords sorts with this once weights are final, so the strongest keyword comes
 * first.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.segmentor.common.Token;

import java.util.Comparator;

/** Orders keywords by weight, highest first. */
public class KeywordWeightComparator implements Comparator<Token> {
	@Override
	public int compare(Token a, Token b) {
		return Double.compare(b.weight, a.weight);
	}
}
