package com.dormelin.segmentor.basicmodule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.ner.PlaceRecognize;
import com.dormelin.segmentor.common.SegGrain;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

/**
 * 后缀词语特殊处理
 *
 */
public class PostfixTreatment {
	
	/**
	 * Returns the merged token or null. Knowledge bit 0x20000000 selects normal handling; without
	 * it, place recognition is used.
	 */
	public static Token findPostfix(Token token, SegSchemeWithWordInfos scheme) {

		if ((token.natureFlag & 0x4000000) != 0) {
			// 普通后缀
			if ((token.knowledgeFlag & 0x20000000) != 0) {
				return findPostfixNormal(token, scheme);
			} else {
				return PlaceRecognize.findPlaceByPostfix(token, scheme);
			}
		}
		return null;
	}

	/**
	 * 普通后缀处理：尝试将左邻接词与后缀组合成新词
	 */
	public static Token findPostfixNormal(Token token, SegSchemeWithWordInfos scheme) {

		BiGramDictionary biGramDictionary = scheme.context.getSegmentor().getBiGramDict();
		Token mergeStart = null;

		// 左邻接词存在，并且类型不为13
		if (token.prev != null && token.prev.type != 13) {

			// 左邻接词带0x862200类标志且不带标志2，则不组合
			if ((token.prev.natureFlag & 0x862200) != 0 && (token.prev.natureFlag & 2) == 0) {
				mergeStart = null;
			}

			// 左邻接词为多字词，带0x40标志且不带0x3e类标志，不组合
			else if (token.prev.len != 1 && (token.prev.natureFlag & 0x40) != 0 && (token.prev.natureFlag & 0x3e) == 0) {
				mergeStart = null;
			} else {
				// 单字左邻接
				if (token.prev.len == 1) {

					// 左右词语组合后不在已知词语词典中
					if (biGramDictionary.getBiFrequency(token.prev.wordId, token.wordId) <= 0) {

						// 左邻接词的左邻接词不存在或不是单字，取左邻接词
						if (token.prev.prev == null || token.prev.prev.len > 1) {
							// A single-char left word whose bigram with the postfix is not
							// positive is merged. When the word before it is also a single char,
							// that earlier one can be chosen so both join.
							mergeStart = token.prev;
						} else {
							// 取第一个靠的近的左单字成词
							if (token.prev.prev != null && token.prev.prev.len == 1 && token.prev.prev.type != 13 && biGramDictionary.getBiFrequency(token.prev.prev.wordId, token.prev.wordId) <= 0) {
								if ((token.prev.prev.natureFlag & 0x862200) != 0 && (token.prev.prev.natureFlag & 2) == 0) {
									mergeStart = token.prev;
								} else {
									// If the earlier single char fails these tests, mergeStart stays
									// null and nothing is merged.
									mergeStart = token.prev.prev;
								}
							}
						}
					}
				} else {
					// 左邻接词带0x12类标志
					if ((token.prev.natureFlag & 0x12) != 0) {
						mergeStart = token.prev;
					} else if (biGramDictionary.getBiFrequency(token.prev.wordId, token.wordId) <= 0) {
						// 左右词语组合后不在已知词语词典中
						mergeStart = token.prev;
					}
				}
			}
		}

		if (mergeStart != null) {
			SegOption option = scheme.context.getOption();
			// 左邻接词直接与后缀相连
			if (mergeStart.next == token) {
				
				// An adjacent merge happens only for a one-char postfix outside SMALL grain;
				// otherwise null is returned.
				if (option.grainSize != SegGrain.SMALL && token.len == 1) {
					// The new token runs from mergeStart to the end of the postfix. Example: offsets
					// 3 and 4, with the postfix of len 1, give len 2.
					Token tokenNew = Token.newWordNotInDict(mergeStart.offset, token.offset + token.len - mergeStart.offset, (short)240);
					scheme.replaceToken(mergeStart, token, tokenNew, true);
					return tokenNew;
				}
			} else {
				// First joins mergeStart through token.prev. Example: offsets 3, 4 and 5 give a len 2
				// token at 3, then len 3 with the postfix. In SMALL grain the first merge stays
				// and null is returned.
				Token tokenNew = Token.newWordNotInDict(mergeStart.offset, token.prev.offset + token.prev.len - mergeStart.offset, (short)240);
				scheme.replaceToken(mergeStart, token.prev, tokenNew, false);
	
				// 非最小粒度时，允许继续与单字后缀组合
				if (option.grainSize != SegGrain.SMALL && token.len == 1) {
					Token tokenNew2 = Token.newWordNotInDict(tokenNew.offset, token.offset + token.len - tokenNew.offset, (short)240);
					scheme.replaceToken(tokenNew, token, tokenNew2, true);
					
					return tokenNew2;
				}
			}
		}
		
		return null;
	}
}
