/*
 * Ranks keywords from a segmented scheme and hashes the top ones into an identifier. getKeywords
 * makes one pass that merges repeated tokens, counting them in the first occurrence's frequency
 * and giving it a base weight, then a second pass sets each weight to frequency / size × base
 * weight, optionally decayed by offset, before sorting and trimming. getUuid64 and getUuid32 take
 * the first uuidKeywordsCount keywords, re-sort them with TokenComparator, join their strings and
 * hash the result.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegScheme;
import com.dormelin.segmentor.common.Token;
import com.dormelin.tools.GenUrlCrc64;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 关键字模块
 */
public class Keyword {
	public static LinkedList<Token> getKeywords(Context con) {
		SegScheme scheme = con.getScheme();
		SegOption op = con.getOption();
		Segmentor se = con.getSegmentor();
		// hm merges tokens by text and idm by dictionary id, so the same word can't be counted
		// through both maps.
		HashMap<String, Token> hm = new HashMap<String, Token>(100); // 关键字
		HashMap<Integer, Token> idm = new HashMap<Integer, Token>(300);
		LinkedList<Token> list = new LinkedList<Token>();
		int textLength = con.getText().length;
		int size = 0;
		Token t;
		for (Token tok : scheme) {
			if (tok.wordId == Consts.TT2WI[5]
					|| tok.wordId == Consts.TT2WI[7]) {
				// The first occurrence becomes the listed representative; later ones only
				// increment its frequency.
				if (null == hm.putIfAbsent(tok.wordStr, tok)) {
					tok.frequency = 1;
					tok.weight = Consts.IDF_VALS[Consts.IDF_NAME_LEVEL];
					list.add(tok);
				} else {
					hm.get(tok.wordStr).frequency++;
				}
				// size counts every matched occurrence, duplicates included, and is the
				// denominator of the weights below.
				size++;
			} else if (tok.wordIdInUsrDict >= 0 || tok.len > 1
					&& tok.wordId >= 2000) {
				if (tok.wordIdInUsrDict >= 0) {
					// User-dictionary ids are offset by 10000000 before sharing the map with core
					// wordIds.
					t = idm.putIfAbsent(tok.wordIdInUsrDict + 10000000, tok);
				} else {
					t = idm.putIfAbsent(tok.wordId, tok);
				}

				if (t == null) {
					tok.frequency = 1;
					tok.weight = se.getWordIdf(tok);
					list.add(tok);
				} else {
					t.frequency++;
				}
				size++;
			} else if (op.calcWestenWord && tok.type == 12 && tok.len > 2) {
				if (null == hm.putIfAbsent(tok.wordStr, tok)) {
					tok.frequency = 1;

					// weight随长度按1.2的(len-2)次方上升
					tok.weight = Consts.IDF_VALS[Consts.IDF_WESTEN_WORD_LEVEL]
							* (Math.pow(1.2, tok.len - 2));

					// Example: len 5 multiplies the base weight by 1.2^3 = 1.728, and the cap
					// holds the result at 10.
					if (tok.weight > 10) {
						tok.weight = 10;
					}
					list.add(tok);
				} else {
					hm.get(tok.wordStr).frequency++;
				}
				size++;
			}
		}
		int distanceDecay = 0;

		// Example: text length 500 gives distanceDecay 50, so a token at offset 120 is scaled by
		// 0.9^(120/50) = 0.9^2 = 0.81, using integer division.
		if (op.reduceWithDistance && textLength >= 100) {
			distanceDecay = textLength / 10;
		}

		for (Token token : list) {
			// size is positive whenever the list is non-empty, since each listed token also
			// incremented it.
			token.weight = distanceDecay > 0 ? ((double) token.frequency
					/ (double) size * token.weight * Math
					.pow(0.9, token.offset / distanceDecay)) : ((double) token.frequency
					/ (double) size * token.weight);
		}// 计算权重
		Collections.sort(list, new KeywordWeightComparator());

		// 0 and negative values both return every keyword; only a positive count trims the list.
		if (op.maxKeywordCount == 0) {
			return list;
		} else {
			LinkedList<Token> retlist = new LinkedList<Token>();
			for (Token tok : list) {
				if (op.maxKeywordCount <= 0
						|| retlist.size() < op.maxKeywordCount) {
					retlist.add(tok);
				} else {
					break;
				}
			}
			return retlist;
		}

	}

	public static long getUuid64(Context context) {
		String str = buildUuidSource(context);
		return GenUrlCrc64.GenCrc64Long(str);
	}

	public static int getUuid32(Context context) {
		String str = buildUuidSource(context);
		return GenUrlCrc64.GenCrc32(str);
	}

	private static String buildUuidSource(Context context) {

		LinkedList<Token> keywords = context.getKeywords();
		// Recomputed keywords are used here but not stored back into the context.
		if (keywords == null) {
			keywords = getKeywords(context);
		}
		int num = context.getOption().uuidKeywordsCount;
		LinkedList<Token> uuidKeywords = new LinkedList<Token>();

		// len sums token lengths as the builder's capacity; with num 0 or less the loop still
		// takes one keyword before breaking.
		int i = 0, len = 0;
		for (Token token : keywords) {
			uuidKeywords.add(token);
			len += token.len;

			i++;
			if (i >= num) {
				break;
			}
		}

		// The hashed string follows TokenComparator order, not weight order.
		sortKeywords(uuidKeywords);

		StringBuilder sb = new StringBuilder(len);
		for (Token token : uuidKeywords) {
			sb.append(token.wordStr);
		}
		return sb.toString();
	}

	private static void sortKeywords(List<Token> uuidKeywords) {
		Collections.sort(uuidKeywords, new TokenComparator());
	}

}
