/*
 * Finds person names in one segmented scheme and merges their tokens in place. recognaize walks
 * the token list from schemeHead and at each token first tries a Japanese or foreign name, using
 * per-character start and end markers in wordInfos, then a Chinese surname-plus-given-name pattern
 * through findNameEnd and tryMergeName. Every candidate is checked against bigram and name-trigram
 * frequencies, then merged by mergeNameToken or finishNameToken. wordInfos is always indexed by
 * text offset minus scheme.startOffset. Tokens are split and merged during the walk, so each
 * caller continues from the token a helper returns, not from a reference it held before.
 */
package com.dormelin.ner;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.NameTrigramDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.basicmodule.CombinatorialAmbiguity;
import com.dormelin.segmentor.basicmodule.Utilities;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中文人名识别
 */
public class NameRecognize extends NeRecognize {
	/**
	 * Read from the context's segmentor once in the constructor and shared by every check:
	 * coreDict supplies split flags for ambiguous tokens, biGramDict word-pair frequencies, and
	 * nameTrigramDict the LL, LR and RR name trigram lookups.
	 */
	private CoreDictionary coreDict;
	private BiGramDictionary biGramDict;
	private NameTrigramDictionary nameTrigramDict;
	private static final Logger log = LoggerFactory.getLogger(NameRecognize.class);

	public NameRecognize(SegSchemeWithWordInfos scheme, Context context) {
		super(scheme, context);
		// The segmentor is dereferenced at once, so the context must already hold one when this
		// recognizer is built.
		final Segmentor segmentor = context.getSegmentor();
		this.coreDict = segmentor.getCoreDict();
		this.biGramDict = segmentor.getBiGramDict();
		this.nameTrigramDict = segmentor.getNameTrigramDict();
	}

	/**
	 * 识别中文人名
	 */
	@Override
	public void recognaize() {
		// canBeName starts true, so the head token is always tried as a name start; after that it
		// carries the verdict on the previous token into the next pass.
		Token token = scheme.schemeHead;
		boolean canBeName = true;

		while (token != null) {
			boolean hasNameStart = false;

			// Only multi-character tokens with a bit of 0x6000000 are scanned, and the scan starts
			// at their second character, looking for a foreign, Japanese or surname start hidden
			// inside the token.
			if (((token.knowledgeFlag & 0x6000000) != 0) && (token.len > 1)) {
				for (int i = 1; i < token.len; i++) {
					WordInfo wi = wordInfos[token.offset - scheme.startOffset + i];
					if ((wi.longestForeignStart != null) || (wi.longestJpNameStart != null) || (wi.chSurname != null)) {
						hasNameStart = true;
						break;
					}
				}
			}

			// Such a token is split by its core-dictionary scheme flag only when it is a non-Mq
			// combinatorial ambiguity; token then points at the piece the split returns, and
			// canBeName is recomputed for that piece.
			if (hasNameStart && CombinatorialAmbiguity.isNonMqCombinatorialAmbiguity(token, context, false)) {
				final short ambflag = coreDict.getSchemeFlag(token.wordId);
				token = scheme.splitTokenBySplitFlag(token, ambflag);
				canBeName = isWeakNameToken(token);
			}

			// Japanese or foreign names are tried before Chinese ones; on success the walk resumes
			// after the merged token, so its pieces are never tried again as name starts.
			if (canBeName) {
				Token ntoken;
				if ((ntoken = recognizeJpOrForeignName(token)) != null) {
					token = ntoken.next;
					continue;
				}

				if ((ntoken = recognizeNameAt(token)) != null) {
					token = ntoken.next;
					continue;
				}
			}

			// A token that fails isWeakNameToken keeps the following token from being tried as a
			// name start.
			canBeName = isWeakNameToken(token) && (token.next != null);
			token = token.next;
		}
	}

	/**
	 * 识别给定词语为姓或名字
	 * 
	 * @param start
	 */
	private Token recognizeNameAt(Token start) {
		// Returns the merged name token, or null when no end is found or tryMergeName rejects the
		// span.
		Token name_end = findNameEnd(start);
		Token ntoken = null;

		if (name_end != null) {
			ntoken = tryMergeName(start, name_end);
		}

		return ntoken;
	}

	/**
	 * 查找以给定词语为姓的人名的结尾词语
	 * 
	 * @param start
	 *            姓所在的词语
	 */
	private Token findNameEnd(Token start) {
		// nameFrontPart is the number of surname characters at the start of the token; it is zero
		// when start is not a surname, which makes the length limit below tighter.
		Token end = null;

		final int nameFrontPart = getNamePrefixLength(start);
		final boolean surnameStart = (nameFrontPart > 0);

		// Two adjacent multi-character tokens that both carry natureFlag bit 0x10 are never read
		// as the start of a name.
		if ((start.len >= 2) && ((start.natureFlag & 0x10) != 0) && (start.next != null) && (start.next.len >= 2)
				&& ((start.next.natureFlag & 0x10) != 0)) {
			return null;
		}

		Token wk = start.next;
		// i counts the tokens after start, so i == 1 is start.next; the checks guarded by i > 1
		// never end the name on the first token after the surname.
		for (int i = 1; wk != null; wk = wk.next, i++) {
			// A right-boundary word usually ends the name just before itself. It is kept inside
			// only when the scheme holds nothing but this name of at most three characters and wk
			// has knowledge bit 4; for example, surname at offset 0 and wk at offset 2 with length
			// 1 gives a span of 3.
			if ((i > 1) && isNameRightWord(wk)) {
				if (surnameStart && (start.prev == null) && (wk.next == null)
						&& ((wk.offset + wk.len - start.offset) <= 3) && ((wk.knowledgeFlag & 4) != 0)) {
					end = wk;
				} else {
					end = wk.prev;
				}
				break;
			}

			if ((i > 1) && isKbFlagNameRightMixWord(wk)) {
				end = wk;
				break;
			}

			// A single-character suffix or a word with both bits 0x30 stops the scan with end
			// still null, so no name is formed.
			if (isSingleCharSuffix(wk)) {
				break;
			}

			if (hasStrongNameFlag(wk)) {
				break;
			}

			// A two-character word with natureFlag bits 6, right after a surname start, ends the
			// name when it is last in the list or followed by a right-boundary word.
			if ((wk.len == 2) && (wk != start) && (surnameStart) && ((wk.next == null) || isNameRightWord(wk.next))
					&& ((wk.natureFlag & 6) != 0)) {
				end = wk;
				break;
			}

			// Words with none of the low six knowledge bits stop the scan. Single-character words
			// pass through when their type is 14 or 3 or their subType is 80.
			if ((wk.len > 1) && ((wk.knowledgeFlag & 0x3f) == 0)) {
				break;
			}

			if ((wk.len == 1) && (wk.type != 14) && (wk.subType != 80) && (wk.type != 3)
					&& ((wk.knowledgeFlag & 0x3f) == 0)) {
				break;
			}

			// Reaching the scheme's last token closes the name there.
			if ((i > 0) && wk == scheme.schemeEnd) {
				end = wk;
				break;
			}

			// Scanning goes on while the span from start to the end of wk stays within the surname
			// length plus two characters. With a one-character surname at offset 10, a word at
			// offset 12 still continues, but one at offset 13 makes the span 4 and leaves end
			// null.
			if ((wk.offset + wk.len - start.offset) <= (nameFrontPart + 2)) {
				continue;
			}

			break;
		}

		// An end word that is itself an ambiguous combination is split by its scheme flag, and end
		// becomes the token the split returns.
		if ((end != null) && ((end.knowledgeFlag & 0x6000000) != 0) && ((end.knowledgeFlag & 0x20) != 0)
				&& CombinatorialAmbiguity.isNonMqCombinatorialAmbiguity(end, context, false)) {
			final short ambflag = coreDict.getSchemeFlag(end.wordId);
			end = scheme.splitTokenBySplitFlag(end, ambflag);
		}

		return end;
	}

	/**
	 * 识别日本人名或外国人名
	 * 
	 * @param start
	 */
	private Token recognizeJpOrForeignName(Token start) {
		Token result = null;

		// Each kind is tried only when the scheme carries that kind of name info and the start
		// character opens such a name.
		if (scheme.hasJpNameInfo() && hasJpNameStart(start)) {
			result = matchJpOrForeignName(start, true);
		}

		if ((result == null) && scheme.hasForeignNameInfo() && hasForeignNameStart(start)) {
			result = matchJpOrForeignName(start, false);
		}

		// When start also carries a surname and the match is two characters long, one following
		// character may be taken in, with result passed as both back and front; the merge uses
		// nature 252, the same value the Chinese merges use.
		if ((result != null) && (getNamePrefixLength(start) > 0) && (result.len == 2)
				&& isNameFollowedByChar(result, result)) {
			result = mergeNameToken(result, result.next, (short) 252, false);
		}

		return result;
	}

	/**
	 * 将姓与名字合并为人名
	 * 
	 * @param back
	 *            范围已确定的姓
	 * @param front
	 *            对应于姓的名字
	 */
	private Token tryMergeName(Token back, Token front) {
		// back holds the surname and front is the last token of the given name. name_back is the
		// number of surname characters in back.
		int name_back = getNamePrefixLength(back);

		// Without a surname only two patterns can make a name: a fixed-prefix character before a
		// surname, or a two-single-character head.
		if (name_back == 0) {
			if (isSmallOldBigPrefixName(back, front)) {
				return mergeNameToken(back, front, (short) 252, false);
			}

			if (isTwoCharNameHead(back, front)) {
				return mergeNameToken(back, front, (short) 252, false);
			}

			return null;
		}

		// A single-character suffix used as the surname is rejected when it forms an LL trigram
		// with a preceding non-delimiter word.
		if (!Utilities.isDelimiterWord(back.prev) && isSingleCharSuffix(back)
				&& nameTrigramDict.getNameLLTrigramFrequency(back.prev, back) > 0) {
			return null;
		}

		if (!isNameContinuationValid(back, front)) {
			return null;
		}

		// A pair frequency of exactly 100000, or any positive frequency when back has two
		// characters and only one of them is surname, rejects the merge. The only way through is a
		// frequency of 100000 with knowledge bit 8 on front plus a non-positive frequency from the
		// second lookup. For example, frequency 50 with a two-character back and a one-character
		// surname returns null.
		int frequency = biGramDict.getBiFrequency(back, false, front, true);
		if ((frequency == 100000)
				|| (((back.len == 2) && (name_back == 1)) && (frequency > 0))) {
			if ((frequency != 100000) || ((front.knowledgeFlag & 8) == 0)) {
				return null;
			}

			frequency = biGramDict.getBiFrequency(back, false, front, false);
			if (frequency > 0) {
				return null;
			}
		}

		// A front carrying bit 0x20 is split into words when the trigram test favours it, and
		// front is replaced by the returned token.
		if (((front.knowledgeFlag & 0x20) != 0) && shouldSplitForCombo(back, front)) {
			front = scheme.splitSchemeTokenIntoWord(front);
		}

		// name_front is the absolute offset of the last character, so name_len - name_back is the
		// length of the given name. For example, a surname at offset 5 of length 1 and front at
		// offset 6 of length 2 gives name_front 7, name_len 3 and a two-character given name.
		final int name_front = (front.offset + front.len - 1);
		final int name_len = name_front - back.offset + 1;
		// Only given names of one or two characters are merged, and the first surname character
		// must carry knowledge bit 1 in its WordInfo.
		if (((name_len - name_back) <= 2) && ((wordInfos[back.offset - scheme.startOffset].knowledgeFlag & 1) != 0)) {
			if ((name_len - name_back) == 2) {
				// When back holds more than the surname, an LL trigram with the preceding word
				// shows back belongs with that word, so the name is dropped.
				if ((back.len > name_back) && !Utilities.isDelimiterWord(back.prev)
						&& (nameTrigramDict.getNameLLTrigramFrequency(back.prev, back) > 0)) {
					return null;
				}

				if (isNameTailValid(back, front)) {
					return finishNameToken(back, front);
				}
			} else if ((name_len - name_back) == 1) {
				// A one-character given name is first extended by one more character, which makes
				// the name end at front.next; if that fails it is accepted as a single character.
				if (isNameFollowedByChar(back, front)) {
					return finishNameToken(back, front.next);
				}
				if (isSingleCharNameEnd(back, front)) {
					return finishNameToken(back, front);
				}
			}
		}

		return null;
	}

	/**
	 * 识别姓确定情况下的单字名字是否有效
	 * 
	 * @param back
	 *            姓
	 * @param front
	 *            名字的最后一字
	 * @return boolean
	 */
	private boolean isSingleCharNameEnd(Token back, Token front) {
		// Returns true when a one-character given name after the surname back is believable, using
		// front's flags, type and frequency together with the surrounding trigram and bigram.
		int knowledgeFlag2 = front.knowledgeFlag;

		if (isSingleCharSuffix(front)) {
			return false;
		}

		int f2 = -1;
		// When the scheme holds only the surname and this character, accepting needs only
		// knowledge bit 8, type 14, or a frequency above HF_WORD_THRESHOLD.
		if ((front.next == null) && (back.prev == null)) {
			if (((knowledgeFlag2 & 8) != 0) || (front.type == 14)
					|| (front.frequency > HF_WORD_THRESHOLD)) {
				return true;
			}
		} else {
			if ((((knowledgeFlag2 & 8) != 0)
					|| ((front.type == 14) && (front.frequency > HF_WORD_THRESHOLD)))
					&& (nameTrigramDict.getNameLRTrigramFrequency(back.prev, front.next) != 0)) {
				// f2 stays -1 unless this lookup ran, so the next test can only fire after a
				// positive bigram below HIGH_FREQ_BIGRAM has been measured here.
				f2 = biGramDict.getBiFrequency(back, false, front, false);
				if (f2 <= 0) {
					return true;
				}
			}

			if ((f2 > 0) && (f2 < HIGH_FREQ_BIGRAM) && (back.prev != null) && ((back.prev.knowledgeFlag & 0x100) != 0)) {
				return true;
			}

			// A fixed two-character set of given-name characters is accepted without further
			// checks.
			if ((front.len == 1) && ("\u8001\u67d0".indexOf(scheme.text[front.offset]) != -1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断首字不是姓时两个相邻单字能否构成人名
	 * 
	 * @param back
	 *            第一字
	 * @param front
	 *            第二字
	 */
	private boolean isTwoCharNameHead(Token back, Token front) {
		// Applies only to two adjacent single characters, neither of subType 80, that either form
		// no known bigram or are the same character repeated with a two-character-name word at the
		// first one.
		if ((back.next == front) && (back.len == 1) && (front.len == 1) && (back.subType != 80)
				&& (front.subType != 80)
				&& ((biGramDict.getBiFrequency(back, false, front, false) <= 0)
						|| (((scheme.text[back.offset] == scheme.text[front.offset])
								&& (wordInfos[back.offset - scheme.startOffset].ch2HzNameWord != null))))) {

			int knowledgeFlag1 = wordInfos[back.offset - scheme.startOffset].knowledgeFlag;
			int knowledgeFlag2 = wordInfos[front.offset - scheme.startOffset].knowledgeFlag;
			// When the second character can open a Japanese or foreign name that actually matches,
			// that reading wins and the pair is refused.
			if (isWeakNameToken(back) && scheme.hasForeignNameInfo()
					&& ((wordInfos[front.offset - scheme.startOffset].longestForeignStart != null)
							|| (wordInfos[front.offset - scheme.startOffset].longestJpNameStart != null))) {
				if (recognizeJpOrForeignName(front) != null) {
					return false;
				}
			}

			// The branches below accept in order: a two-character-name word at the first
			// character; a second character with both bits 0x108 after a first with bit 8; a fixed
			// first character before a second with bit 8; a repeated character with extra support;
			// or a pair that is the whole scheme and has high frequency, where two type-3
			// characters also need bit 2 on the first and bit 4 on the second.
			if (wordInfos[back.offset - scheme.startOffset].ch2HzNameWord != null) {
				return true;
			} else if (((knowledgeFlag2 & 0x108) == 0x108)
					&& ((knowledgeFlag1 & 8) != 0)) {
				return true;
			} else if ((scheme.text[back.offset] == 0x963f)
					&& ((wordInfos[front.offset - scheme.startOffset].knowledgeFlag & 8) != 0)) {
				return true;
			} else if ((scheme.text[back.offset] == scheme.text[front.offset])
					&& (((knowledgeFlag1 & 8) != 0) || (back.type == 14)
							|| ((back.frequency > HF_WORD_THRESHOLD)
									&& (biGramDict.getBiFrequency(back.prev, true, back, false) <= 0)))) {
				return true;
			} else if ((back.prev == null) && (front.next == null) && (back.frequency >= HF_WORD_THRESHOLD)
					&& (front.frequency >= HF_WORD_THRESHOLD)) {
				if (back.type != 3 || front.type != 3) {
					return true;
				} else if (((wordInfos[back.offset - scheme.startOffset].knowledgeFlag & 2) != 0)
						&& ((wordInfos[front.offset - scheme.startOffset].knowledgeFlag & 4) != 0)) {
					return true;
				}
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Decides whether front can close a given name after the surname back. The case depends on
	 * front's length, and every accepted case must also pass the LR trigram check at the end.
	 */
	private boolean isNameTailValid(Token back, Token front) {
		boolean result = false;

		// A two-character front is accepted when it has the person-name flag with no surname
		// bigram and does not start an organization domain, when it has natureFlag bits 6 with
		// high-frequency surname and word and no bigram, or when its first character has bit 2,
		// its last bit 4, it lacks 0x100 and it has no pair frequency.
		if (front.len == 2) {
			if (hasPersonNameFlag(front)) {
				if ((biGramDict.getBiFrequency(back, false, front, false) <= 0) && !isOrgDomain(front)) {
					result = true;
				}
			} else if ((front.natureFlag & 6) != 0) {
				if ((back.frequency > HF_HZ_THRESHOLD) && (front.frequency > HF_WORD_THRESHOLD)
						&& (biGramDict.getBiFrequency(back, false, front, false) <= 0)) {
					result = true;
				}
			} else if ((wordInfos[front.offset + front.len - 2 - scheme.startOffset].knowledgeFlag & 2) != 0) {
				if (((wordInfos[front.offset + front.len - 1 - scheme.startOffset].knowledgeFlag & 4) != 0)
						&& ((front.knowledgeFlag & 0x100) == 0)
						&& (getPairBiFrequency(back, front) <= 0)) {
					result = true;
				}
			}
		} else if ((front.len == 1) && ((front.prev.len == 1) || (back.len == 2))) {
			if (!isConjunctionBoundary(front)) {
				return false;
			}

			// If the character before front starts a two-character-name word, the tail is accepted
			// at once.
			if (wordInfos[front.offset - 1 - scheme.startOffset].ch2HzNameWord == null) {
				// A right-boundary character that binds too strongly to its context is treated as
				// the start of the next phrase, not part of the name.
				if (hasNameRightFlag(front) && (front.next != null) && isNameBoundaryCandidate(back, front)) {
					return false;
				}

				if (((wordInfos[front.prev.offset - scheme.startOffset].knowledgeFlag & 2) != 0)
						|| ((wordInfos[front.prev.offset - scheme.startOffset].knowledgeFlag & 1) != 0)
						|| (front.prev.type == 14)) {
					if (((wordInfos[front.offset - scheme.startOffset].knowledgeFlag & 4) != 0)
							|| !isNameRightWord(front) || (((back.prev == null) && (front.next == null))
									&& (biGramDict.getBiFrequencyUseClassId(front, front.next) <= 0))
							|| (front.type == 14)) {
						result = true;
					}
				}
			} else {
				result = true;
			}
		} else {
			// Longer or otherwise placed fronts need knowledge bit 4 on their first character or
			// type 14.
			if (((wordInfos[front.offset - scheme.startOffset].knowledgeFlag & 4) != 0)
					|| (front.type == 14)) {
				result = true;
			}
		}

		// Every accepted case still needs a nonzero LR trigram between the word before the surname
		// and the word after the name.
		if (result) {
			if (nameTrigramDict.getNameLRTrigramFrequency(back.prev, front.next) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断名字之后的单字或混合词能否并入人名
	 *
	 * @param back
	 * @param front
	 * @return boolean
	 */
	private boolean isNameFollowedByChar(Token back, Token front) {
		// First case: a following single character whose subType lies outside 50 to 93, that is
		// followed by the end or by a right-boundary word, and that passes isNameTailValid as a
		// tail.
		if ((front.next != null) && (front.next.len == 1)
				&& ((front.next.subType < 50) || (front.next.subType > 93))
				&& ((front.next.next == null) || isNameRightWord(front.next.next)) && isNameTailValid(back, front.next)) {
			if (wordInfos[front.offset - scheme.startOffset].ch2HzNameWord != null) {
				return true;
			} else {
				int f1;

				// f1 is how strongly the context binds the character after the name. With no such
				// binding it is absorbed. Otherwise it is absorbed when it has no RR trigram and
				// is not a conjunction, or when three times the LR trigram of the next word
				// exceeds f1; for example, f1 10 against 4 gives 12 > 10 and accepts.
				if ((f1 = nameTrigramDict.getNameLRTrigramFrequency(back.prev, front.next)) <= 0) {
					return true;
				} else {
					int f2;
					if ((f2 = nameTrigramDict.getNameRRTrigramFrequency(front.next, front.next.next)) <= 0) {
						if (isConjunctionBoundary(front.next)) {
							return true;
						}
						return false;
					} else if (nameTrigramDict.getNameLRTrigramFrequency(back.prev, front.next.next) * 3 > f1) {
						return true;
					}
				}
			}
		} else if ((front.next != null) && isKbFlagNameRightMixWord(front.next)) {
			int f1;

			if ((f1 = nameTrigramDict.getNameLRTrigramFrequency(back.prev, front.next)) <= 0) {
				scheme.splitSchemeTokenIntoWord(front.next);
				return true;
			} else if (f1 >= 100000) {
				// A value of at least 100000 on either trigram keeps the mixed word whole and
				// refuses the extension.
				return false;
			} else {
				int f2;
				if ((f2 = nameTrigramDict.getNameRRTrigramFrequency(front.next, front.next.next)) <= 0) {
					scheme.splitSchemeTokenIntoWord(front.next);
					return true;
				} else if (f2 >= 100000) {
					return false;
				} else {
					// A temporary one-character token at front.next.offset + 1 is scored, and
					// splitting wins only when its LR trigram is more than twice f1; with f1 30 it
					// needs more than 60.
					Token single_token = Token.newToken(scheme.text, front.next.offset + 1, 1, (short) 110, coreDict);
					if (nameTrigramDict.getNameLRTrigramFrequency(back.prev, single_token) > (f1 << 1)) {
						scheme.splitSchemeTokenIntoWord(front.next);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 名字末字与上下文搭配过强时返回true
	 */
	private boolean isNameBoundaryCandidate(Token back, Token front) {
		// When another name follows front, frequencies are taken against the class id in
		// Consts.TT2WI[5] instead of the real next token. Either way true means a bigram of at
		// least HIGH_FREQ_BIGRAM, a trigram of at least 100000, or a low-frequency front with all
		// three scores positive.
		int f2 = -1;
		if (hasNameAfterForeign(front)) {
			int f1;
			int f3;
			if (((f1 = biGramDict.getBiFrequency(front.wordId, Consts.TT2WI[5])) >= HIGH_FREQ_BIGRAM)
					|| ((back.prev != null)
							&& ((f2 = nameTrigramDict.getNameLRTrigramFrequency(back.prev.wordId,
									Consts.TT2WI[5])) >= 100000))
					|| ((f3 = nameTrigramDict.getNameRRTrigramFrequency(front.wordId, Consts.TT2WI[5])) >= 100000)
					|| ((front.frequency < HF_HZ_THRESHOLD) && (f1 > 0) && (f2 > 0) && (f3 > 0))) {
				return true;
			}
		} else {
			int f1;
			int fl;
			int f3;
			if (((f1 = biGramDict.getBiFrequencyUseClassId(front, front.next)) >= HIGH_FREQ_BIGRAM)
					|| ((fl = nameTrigramDict.getNameLRTrigramFrequency(back.prev, front)) >= 100000)
					|| ((f3 = nameTrigramDict.getNameRRTrigramFrequency(front, front.next)) >= 100000)
					|| ((front.frequency < HF_HZ_THRESHOLD) && (f1 > 0) && (fl > 0) && (f3 > 0))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 是否该词后接人名
	 * 
	 * @param start
	 * @return boolean
	 */
	private boolean hasNameAfterForeign(Token start) {
		// True when start is a weak-name token with a strong RR trigram toward the class id, and a
		// Japanese, foreign or Chinese name can be recognized right after it; this recurses into
		// the recognizers above.
		if ((start.next != null) && isWeakNameToken(start) && ((nameTrigramDict
				.getNameRRTrigramFrequency(start.wordId, Consts.TT2WI[5])) >= 100000)) {
			Token name_end;
			if (scheme.hasForeignNameInfo()
					&& ((wordInfos[start.next.offset - scheme.startOffset].longestForeignStart != null)
							|| (wordInfos[start.next.offset - scheme.startOffset].longestJpNameStart != null))
					&& (recognizeJpOrForeignName(start.next) != null)) {
				return true;
			} else if ((getNamePrefixLength(start.next) > 0) && ((name_end = findNameEnd(start.next)) != null)
					&& (tryMergeName(start.next, name_end) != null)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs a single character from a fixed three-character set, followed directly by a single
	 * surname character with no pair frequency; if that surname character opens a matching
	 * Japanese or foreign name, the prefix reading is refused.
	 */
	private boolean isSmallOldBigPrefixName(Token back, Token front) {
		if ((front.len == 1) && (back.len == 1) && (back.next == front)
				&& ("\u5c0f\u8001\u5927".indexOf(scheme.text[back.offset]) != -1) && (getNamePrefixLength(front) > 0)
				&& (getPairBiFrequency(back, front) <= 0)) {
			if ((wordInfos[front.offset - scheme.startOffset].longestForeignStart != null)
					|| (wordInfos[front.offset - scheme.startOffset].longestJpNameStart != null)) {
				if (recognizeJpOrForeignName(front) != null) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * 日本人名或外国人名识别
	 * 
	 * @param start
	 * @param isJp
	 */
	private Token matchJpOrForeignName(Token start, boolean isJp) {
		// Merged names get nature 254 for Japanese and 253 for foreign matches.
		Token name_tail = null;
		Token name_head = null;
		int nature = 254;

		// An ambiguous start with bit 0x2000 is split first, and matching goes on from the piece
		// after the token the split returns.
		if (((start.knowledgeFlag & 0x6000000) != 0) && ((start.knowledgeFlag & 0x2000) != 0)
				&& CombinatorialAmbiguity.isNonMqCombinatorialAmbiguity(start, context, false)) {
			final short ambflag = coreDict.getSchemeFlag(start.wordId);
			Token tmp_token = scheme.splitTokenBySplitFlag(start, ambflag);
			start = tmp_token.next;
		}

		if (hasConflictingNature(start)) {
			return null;
		}

		final boolean hasNameAfter = (start.next != null) && isSmallOldBigPrefixName(start, start.next)
				&& (recognizeNameAt(start.next) != null);
		int i;

		if (isJp) {
			nature = 254;
			name_head = wordInfos[start.offset - scheme.startOffset].longestJpNameStart;
			// A split start's second piece may start no Japanese name.
			if ((name_head == null) || !isNameSpanWithinLimit(start, name_head)) {
				return null;
			}
		} else {
			nature = 253;
			name_head = wordInfos[start.offset - scheme.startOffset].longestForeignStart;
			// A multi-character foreign start without bit 0x200 is refused when no longer foreign
			// head covers it, unless the next token has subType 53.
			if ((start.len > 1) && ((start.knowledgeFlag & 0x200) == 0)
					&& ((name_head == null) || (start.len >= name_head.len))
					&& ((start.next == null) || (start.next.subType != 53))) {
				return null;
			}
		}

		if (name_head != null) {
			// The bound stops one short of the last index so that wordInfos[i + 1] used below
			// stays in range.
			for (i = name_head.offset + 1 - scheme.startOffset; i < wordInfos.length - 1; i++) {
				if (isJp) {
					// A Japanese name end at i counts only with a boundary at i + 1; an end that
					// begins after the head finishes breaks the scan.
					if ((wordInfos[i].longestJpNameEnd != null) && isNameBoundaryAt(i + 1)) {
						if (wordInfos[i].longestJpNameEnd.offset > (name_head.offset + name_head.len)) {
							break;
						}

						// Short ends that overlap the head are skipped: a total span of at most 3
						// that begins inside the head, or a span of exactly 2 that begins right at
						// its end.
						if ((((wordInfos[i].longestJpNameEnd.offset + wordInfos[i].longestJpNameEnd.len - name_head.offset) <= 3)
								&& (name_head != wordInfos[i].longestJpNameEnd)
								&& ((wordInfos[i].longestJpNameEnd.offset < (name_head.offset + name_head.len))
										|| ((wordInfos[i].longestJpNameEnd.offset <= (name_head.offset
												+ name_head.len))
												&& ((wordInfos[i].longestJpNameEnd.offset + wordInfos[i].longestJpNameEnd.len
														- name_head.offset) == 2))))) {
							continue;
						}

						boolean flag = true;

						// A candidate end strongly bound to start or to the head is refused.
						// Refusing the first candidate aborts the match, while a later refusal
						// keeps the tail found earlier.
						if ((start.offset + start.len) == wordInfos[i].longestJpNameEnd.offset) {
							if (biGramDict.getBiFrequency(start, false, wordInfos[i].longestJpNameEnd, false) >= HIGH_FREQ_BIGRAM) {
								flag = false;
							}
						} else if ((name_head.offset + name_head.len) == wordInfos[i].longestJpNameEnd.offset) {
							if (biGramDict.getBiFrequency(name_head, false, wordInfos[i].longestJpNameEnd,
									false) >= HIGH_FREQ_BIGRAM) {
								flag = false;
							}
						}

						if (flag) {
							name_tail = wordInfos[i].longestJpNameEnd;
						} else if (name_tail == null) {
							return null;
						}
					} else if ((wordInfos[i].knowledgeFlag & 0xc000) != 0) {
						continue;
					} else {
						break;
					}
				} else {
					// A plain multi-character scheme word, with none of bits 0x3e00 and no
					// natureFlag bit 0x800 or 0x2000, and not next to a subType 53 token, stops
					// the foreign scan.
					if ((wordInfos[i].tokenInScheme != null) && (wordInfos[i].tokenInScheme.len > 1)
							&& (wordInfos[i].tokenInScheme.knowledgeFlag & 0x3e00) == 0
							&& (wordInfos[i].tokenInScheme.natureFlag & 0x800) == 0
							&& (wordInfos[i].tokenInScheme.natureFlag & 0x2000) == 0
							&& (((wordInfos[i].tokenInScheme.prev == null)
									|| (wordInfos[i].tokenInScheme.prev.subType != 53))
									&& ((wordInfos[i].tokenInScheme.next == null)
											|| (wordInfos[i].tokenInScheme.next.subType != 53)))) {
						break;
					}

					if ((wordInfos[i].longestForeignEnd != null) && isNameBoundaryAt(i + 1)) {
						name_tail = wordInfos[i].longestForeignEnd;
						// The latest foreign end becomes the tail, and scanning continues for a
						// longer one only while the word after it binds weakly, with bigram and
						// trigrams below 100000.
						if ((wordInfos[i + 1].tokenInScheme == null)
								|| (((wordInfos[i + 1].tokenInScheme.next == null)
										|| (biGramDict.getBiFrequencyUseClassId(wordInfos[i + 1].tokenInScheme,
												wordInfos[i + 1].tokenInScheme.next) < 100000))
										&& ((nameTrigramDict.getNameLRTrigramFrequency(start.prev,
												wordInfos[i + 1].tokenInScheme) < 100000)
												&& ((nameTrigramDict.getNameRRTrigramFrequency(wordInfos[i + 1].tokenInScheme,
														wordInfos[i + 1].tokenInScheme.next) < 100000))))) {
							continue;
						} else {
							break;
						}
					} else if ((wordInfos[i].knowledgeFlag & 0x1e00) != 0) {
						continue;
					} else {
						break;
					}
				}
			}
		}

		// The tail must reach past start. The end token is the scheme's last token, the token
		// before the word that starts after the tail, or the split word containing the tail's last
		// character when it carries bit 0x2000.
		if ((name_tail != null) && ((name_tail.offset + name_tail.len) > (start.offset + start.len))) {
			Token end = null;
			if ((name_tail.offset + name_tail.len) > scheme.endOffset) {
				end = scheme.schemeEnd;
			} else {
				Token tmp_token;
				if ((tmp_token = wordInfos[name_tail.offset + name_tail.len - scheme.startOffset].tokenInScheme) != null) {
					end = tmp_token.prev;
				} else if (((tmp_token = wordInfos[name_tail.offset + name_tail.len - 1 - scheme.startOffset].tokenInScheme) != null)
						&& ((tmp_token.knowledgeFlag & 0x2000) != 0)) {
					end = scheme.splitSchemeTokenIntoWord(tmp_token);
				}
			}

			if ((end != null) && (end != start)) {
				int name_len = end.offset + end.len - start.offset;

				// A two-token name that is also a known word pair is refused when either token
				// also pairs with an outside neighbour. A three-character Japanese name ending in
				// a single character strongly bound to the next word is also refused.
				if ((start.next == end) && !hasNameAfter && (biGramDict.getBiFrequencyUseClassId(start, end) > 0)) {
					if (((start.prev != null) && (biGramDict.getBiFrequencyUseClassId(start.prev, start) > 0))
							|| ((end.next != null) && (biGramDict.getBiFrequencyUseClassId(end, end.next) > 0))) {
						return null;
					}
				} else if (isJp && (name_len == 3) && (end.len == 1) && (end.next != null)
						&& (biGramDict.getBiFrequencyUseClassId(end, end.next) >= 100000)) {
					return null;
				}

				return mergeNameToken(start, end, (short) nature, false);
			}
		}

		return null;
	}

	/**
	 * Returns true when start sits between multi-character words sharing natureFlag bit 0x10, or
	 * between multi-character words with bit 2, which may be separated by a subType 54 token; the
	 * left side is checked only when start lacks knowledge bits 0x3e00 and 0xc000.
	 */
	private static boolean hasConflictingNature(Token start) {
		if ((start.len >= 2) && (start.next != null)) {
			if (((start.natureFlag & 0x10) != 0) && (start.next.len >= 2)
					&& ((start.next.natureFlag & 0x10) != 0)) {
				return true;
			}

			if ((start.natureFlag & 2) != 0) {
				if ((start.next.len >= 2) && ((start.next.natureFlag & 2) != 0)) {
					return true;
				}
				if ((start.next.subType == 54) && (start.next.next != null) && (start.next.next.len >= 2)
						&& ((start.next.next.natureFlag & 2) != 0)) {
					return true;
				}
				// A subType 53 token followed by more text returns false before the left-side
				// checks run.
				if ((start.next.subType == 53) && (start.next.next != null)) {
					return false;
				}
			}
		}

		if ((start.len >= 2) && (start.prev != null)) {
			if (((start.natureFlag & 0x10) != 0) && (start.prev.len >= 2)
					&& ((start.prev.natureFlag & 0x10) != 0)) {
				return true;
			}

			if (((start.natureFlag & 2) != 0) && ((start.knowledgeFlag & 0x3e00) == 0)
					&& ((start.knowledgeFlag & 0xc000) == 0)) {
				if ((start.prev.len >= 2) && ((start.prev.natureFlag & 2) != 0)) {
					return true;
				}

				if ((start.prev.subType == 54) && (start.prev.prev != null) && (start.prev.prev.len >= 2)
						&& ((start.prev.prev.natureFlag & 2) != 0)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * False when start is strongly bound (>= 2000) to the word before it, or to a following word
	 * that reaches past name_head.
	 */
	private boolean isNameSpanWithinLimit(Token start, Token name_head) {
		if ((start.prev != null) && (start.len > 1)
				&& (biGramDict.getBiFrequency(start.prev, true, start, false) >= HIGH_FREQ_BIGRAM)) {
			return false;
		}

		if ((start.next != null) && ((start.next.offset + start.next.len) > (name_head.offset + name_head.len))
				&& (biGramDict.getBiFrequency(start, false, start.next, true) >= HIGH_FREQ_BIGRAM)) {
			return false;
		}

		return true;
	}

	/**
	 * 人名边界检查
	 * 
	 * @param pos
	 * @return boolean
	 */
	private boolean isNameBoundaryAt(int pos) {
		// pos is a WordInfo index. The last index counts as a boundary, as does a right-boundary
		// word starting at pos or a word with bit 0x2000 ending just before it.
		Token tmp_token;

		if (pos < (wordInfos.length - 1)) {
			if (((tmp_token = wordInfos[pos].tokenInScheme) != null) && isNameRightWord(tmp_token)) {
				return true;
			} else if (((tmp_token = wordInfos[pos - 1].tokenInScheme) != null)
					&& ((tmp_token.knowledgeFlag & 0x2000) != 0)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Bit 1 means the whole token is surname; bit 0x10 means all but its last character, so a
	 * two-character token gives 1. Bit 1 is tested first.
	 */
	private static int getNamePrefixLength(Token start) {
		if ((start.knowledgeFlag & 1) != 0) {
			return start.len;
		}
		if ((start.knowledgeFlag & 0x10) != 0) {
			return (start.len - 1);
		}
		return 0;
	}

	/**
	 * name中间检查 判断姓名是否不对
	 * 
	 * @param back
	 * @param front
	 * @return boolean
	 */
	private boolean isNameContinuationValid(Token back, Token front) {
		// Without knowledge bit 0x10000 on back, only a strong bond to either neighbour rejects.
		// With it, f_prev, f_next and f2 measure back's bonds, and a chain of context cases
		// follows.
		int f_prev;

		if ((back.knowledgeFlag & 0x10000) == 0x10000) {
			if (((f_prev = biGramDict.getBiFrequency(back.prev, true, back, false)) >= 100000)
					&& (back.prev != null)) {
				return false;
			}

			int f_next;
			if ((back.next != null) && (back.wordId >= 2000) && ((back.next.natureFlag & 2) != 0)) {
				f_next = biGramDict.getBiFrequency(back, false, back.next, false);
			} else {
				f_next = getPairBiFrequency(back, back.next);
			}

			// A zero pair frequency with a multi-character next word carrying bit 8 accepts at
			// once.
			if ((f_next <= 0) && (back.next.len > 1) && ((back.next.knowledgeFlag & 8) != 0)) {
				return true;
			}

			int f2;
			if ((f_next >= HIGH_FREQ_BIGRAM) || (((f_prev >= HIGH_FREQ_BIGRAM) && (back.prev != null)))
					|| (((f2 = biGramDict.getBiFrequencyUseClassId(back.next, back.next.next)) >= HIGH_FREQ_BIGRAM)
							&& (back.next.next != null))) {
				return false;
			}

			// f2 is always assigned here, because the two earlier disjuncts had to be false to
			// reach this point. Any zero bond accepts.
			if ((f_next == 0) || ((back.prev != null) && (f_prev == 0)) || ((back.next.next != null) && (f2 == 0))) {
				return true;
			}

			int f2l;
			// Each branch below covers one context: a previous word with natureFlag bits
			// 0x80000010 and a name that ends the scheme, no neighbours at all, a previous word
			// with bit 0x100, back with bit 0x40 before a name start, no previous word, or the
			// general case.
			if ((back.prev != null)
					&& ((back.prev.prev == null) || ((back.prev.prev.natureFlag & 0x80000010) == 0x80000010))
					&& ((back.prev.natureFlag & 0x80000010) == 0x80000010)
					&& (front.next == null)) {
				if ((nameTrigramDict.getNameLLTrigramFrequency(back.prev, back) >= 0)
						&& (nameTrigramDict.getNameLRTrigramFrequency(back, null) >= 0)) {
					return true;
				}
			} else if ((back.prev == null) && (front.next == null)) {
				if ((front.offset + front.len - back.offset) == 2) {
					if (f_next > 0) {
						return false;
					}
				} else if (((wordInfos[back.next.offset - scheme.startOffset].knowledgeFlag & 1) != 0)
						&& (nameTrigramDict.getNameLLTrigramFrequency(null, back) > 0)
						&& (nameTrigramDict.getNameLRTrigramFrequency(back, null) > 0)) {
					return false;
				}
			} else if ((back.prev != null) && ((back.prev.knowledgeFlag & 0x100) != 0)) {
				if (((back.natureFlag & 0x40) != 0) && (f_prev > 0)) {
					if (((wordInfos[back.next.offset - scheme.startOffset].knowledgeFlag & 1) == 0)
							&& (wordInfos[back.next.offset - scheme.startOffset].longestForeignStart == null)
							&& (wordInfos[back.next.offset - scheme.startOffset].longestJpNameStart == null)) {
						if ((f2 > 0) && ((back.next.next == null)
								|| (back.next.next.len != 1)
								|| ((wordInfos[back.next.offset - scheme.startOffset].knowledgeFlag & 8) == 0)
								|| ((wordInfos[back.next.offset + 1 - scheme.startOffset].knowledgeFlag & 8) == 0))) {
							return false;
						}

						return true;
					}

					if (((wordInfos[back.next.offset - scheme.startOffset].knowledgeFlag & 1) == 0)
							&& (wordInfos[back.next.offset - scheme.startOffset].longestForeignStart == null)
							&& (wordInfos[back.next.offset - scheme.startOffset].longestJpNameStart == null)) {
						return false;
					}

					if ((f_next > 0)
							|| (((f2l = nameTrigramDict.getNameLLTrigramFrequency(back.prev, back)) > 0)
									&& (back.prev != null))) {
						return false;
					}

					if ((f2l > 0) && (nameTrigramDict.getNameLRTrigramFrequency(back, front.next) > 0)) {
						return false;
					}
				}
			} else if (((back.knowledgeFlag & 0x40) == 0x40)
					&& (((wordInfos[back.next.offset - scheme.startOffset].knowledgeFlag & 1) != 0)
							|| (wordInfos[back.next.offset - scheme.startOffset].longestForeignStart != null)
							|| (wordInfos[back.next.offset - scheme.startOffset].longestJpNameStart != null))) {
				if ((wordInfos[back.next.offset - scheme.startOffset].ch2HzNameWord != null)
						&& (biGramDict.getBiFrequency(back, false,
								wordInfos[back.next.offset - scheme.startOffset].ch2HzNameWord, false) <= 0)) {
					return true;
				}

				if ((f_next > 0)
						|| (((f2l = nameTrigramDict.getNameLLTrigramFrequency(back.prev, back)) > 0)
								&& (back.prev != null))) {
					return false;
				}

				if ((f2l > 0) && hasNearbyNameTrigram(back, front.next)) {
					return false;
				}
			} else if (back.prev == null) {
				if ((f_next > 0) && ((back.next.next == null) || (f2 > 0))) {
					return false;
				}
			} else {
				if ((front.next == null) && (f_next <= 0)) {
					return true;
				}

				if (f_prev > 0) {
					if ((f_next > 0) || (f2 > 0)) {
						return false;
					}
				} else if (front.next == null) {
					return false;
				}
			}
		} else {
			if ((biGramDict.getBiFrequency(back, false, back.next, false) >= HIGH_FREQ_BIGRAM)
					|| ((back.prev != null) && (biGramDict.getBiFrequency(back.prev, true, back,
							false) >= HIGH_FREQ_BIGRAM))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 检查后续词语中是否有与姓构成人名三元组的词语
	 * 
	 * @param back
	 * @param start
	 * @return boolean
	 */
	private boolean hasNearbyNameTrigram(Token back, Token start) {
		// True when some token from start onward begins within four characters after back's offset
		// and forms an LR trigram with back; with back at offset 10 that means offsets up to 14.
		Token wk = start;

		while (wk != null) {
			if (((wk.offset - back.offset - 1) <= 3) && (nameTrigramDict.getNameLRTrigramFrequency(back, wk) > 0)) {
				return true;
			}

			wk = wk.next;
		}

		return false;
	}

	/**
	 * Only the two fixed conjunction characters are examined, and only when something follows
	 * them; every other token returns true.
	 */
	private boolean isConjunctionBoundary(Token cur) {
		int t_bigram_freq;

		if (("\u548c\u4e0e".indexOf(scheme.text[cur.offset]) != -1) && (cur.next != null)) {
			// t_bigram_freq stays -1 unless the bigram lookup ran, so the high-frequency refusal
			// applies only after that lookup.
			t_bigram_freq = -1;
			if ((getNamePrefixLength(cur.next) > 0)
					|| ((wordInfos[cur.next.offset - scheme.startOffset].longestForeignStart != null)
							|| (wordInfos[cur.next.offset - scheme.startOffset].longestJpNameStart != null))
					|| ((t_bigram_freq = biGramDict.getBiFrequencyUseClassId(cur, cur.next)) > 0)
					|| (nameTrigramDict.getNameRRTrigramFrequency(cur, cur.next) > 0)) {
				if (t_bigram_freq >= HIGH_FREQ_BIGRAM) {
					return false;
				}
				// The conjunction is still taken as a boundary when a single character with a
				// two-character-name word comes before it and the words after it form an RR
				// trigram.
				if ((cur.prev.len == 1)
						&& (wordInfos[cur.prev.offset - scheme.startOffset].ch2HzNameWord != null)
						&& ((cur.next == null)
								|| (nameTrigramDict.getNameRRTrigramFrequency(cur.next,
										cur.next.next) > 0))) {
					return true;
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * 判断该词是否可参与人名识别
	 * 
	 * @param token
	 * @return boolean
	 */
	private static boolean isWeakNameToken(Token token) {
		// False only for single-character tokens of type 14 or 3 that have no natureFlag bits
		// 0xc12 and no knowledge bits 0x140.
		if ((token.len < 2) && ((token.natureFlag & 0xc12) == 0)
				&& ((token.type == 14) || (token.type == 3))
				&& ((token.knowledgeFlag & 0x140) == 0)) {
			return false;
		}

		return true;
	}

	/**
	 * 判断该词是否是Name(右侧)
	 *
	 * @param token
	 * @return boolean
	 */
	public boolean isNameRightWord(Token token) {
		// Single-character tokens of subType 53 or 54, and single-character type 14 or 3 tokens
		// without bits 0x181, do not count as right boundaries.
		if ((token.len == 1) && ((token.subType == 53) || (token.subType == 54))) {
			return false;
		}

		if ((token.len < 2) && ((token.knowledgeFlag & 0x181) == 0)
				&& ((token.type == 14) || (token.type == 3))) {
			return false;
		}

		return true;
	}

	public boolean isKbFlagNameRightMixWord(Token token) {
		if ((token.len > 1)
				&& ((token.knowledgeFlag & 0x2020) != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * True when token's last character ends an organization domain and the next token either ends
	 * one too or starts an organization type.
	 */
	public boolean isOrgDomain(Token token) {
		if (token.next != null) {
			if (((wordInfos[token.offset + token.len - 1 - scheme.startOffset].longestOrgDomain != null)
					&& ((wordInfos[token.next.offset + token.next.len - 1
							- scheme.startOffset].longestOrgDomain != null)
							|| (wordInfos[token.next.offset - scheme.startOffset].longestOrgType != null)))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The final argument of getBiFrequency is false when t2 carries natureFlag bit 2 and its
	 * wordId is above 2000, and true otherwise.
	 */
	private int getPairBiFrequency(Token t1, Token t2) {
		if (((t2.natureFlag & 2) != 0) && (t2.wordId > 2000)) {
			return biGramDict.getBiFrequency(t1, false, t2, false);
		} else {
			return biGramDict.getBiFrequency(t1, false, t2, true);
		}
	}

	/**
	 * A surname token with extra characters is split so that name_back holds the surname, retyped
	 * to 5 and subType 251. The given-name tokens are merged into one with nature 252.
	 */
	private Token finishNameToken(Token name_back, Token name_front) {
		int name_pos = getNamePrefixLength(name_back);

		if (name_back.len != name_pos) {
			name_back = scheme.splitSchemeTokenIntoWord(name_back);
			name_back.type = 5;
			name_back.subType = 251;
		}
		if (name_back.next != name_front) {
			name_front = mergeNameToken(name_back.next, name_front, (short) 252, false);
		}

		// With mergeChineseName set, surname and given name become one token marked with bit
		// 0x8000000; otherwise the surname token is returned and the given name stays a separate
		// token.
		if (context.getOption().mergeChineseName) {
			final Token fin_token = mergeNameToken(name_back, name_front, (short) 252, true);
			fin_token.knowledgeFlag |= 0x8000000;
			return fin_token;
		} else {
			return name_back;
		}
	}

	private static boolean hasPersonNameFlag(Token token) {
		if ((token.knowledgeFlag & 8) != 0) {
			return true;
		}
		return false;
	}

	private static boolean hasNameRightFlag(Token token) {
		if ((token.knowledgeFlag & 0x80) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A suffix needs bit 0x100 and none of bits 0xe.
	 */
	private static boolean isSingleCharSuffix(Token token) {
		if (((token.knowledgeFlag & 0x100) != 0)
				&& ((token.knowledgeFlag & 0xe) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Both bits 0x30 must be set.
	 */
	private static boolean hasStrongNameFlag(Token token) {
		if ((token.knowledgeFlag & 0x30) == 0x30) {
			return true;
		}
		return false;
	}

	private boolean hasJpNameStart(Token token) {
		if (wordInfos[token.offset - scheme.startOffset].longestJpNameStart != null) {
			return true;
		}
		return false;
	}

	private boolean hasForeignNameStart(Token token) {
		if (wordInfos[token.offset - scheme.startOffset].longestForeignStart != null) {
			return true;
		}
		return false;
	}

	/**
	 * The last character of front is tried as the middle of a trigram: state 1 splits, 0 keeps. If
	 * that is undecided, front.next is tried as the middle with the meanings reversed. If both are
	 * undecided, front is not split.
	 */
	private boolean shouldSplitForCombo(Token back, Token front) {
		if (front.len > 1) {
			Token token = getLastCandidateSingleChar(front);

			if (token != null) {
				NameComboCheckResult checkResult = checkNameCombo(back.prev, token, front.next);
				if (checkResult.matchState != -1) {
					if (checkResult.matchState == 1) {
						return true;
					}
					return false;
				}

				checkResult = checkNameCombo(back.prev, front.next,
						(front.next == null ? null : front.next.next));
				if (checkResult.matchState != -1) {
					if (checkResult.matchState == 0) {
						return true;
					}
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * 获得对应的Name候选词
	 * 
	 * @param front
	 */
	private Token getLastCandidateSingleChar(Token front) {
		// Returns the last candidate word at front's final character, but only when that word is
		// one character long.
		final WordInfo wi = wordInfos[front.offset - scheme.startOffset + front.len - 1];
		Token word;

		if ((word = wi.candidateWords.getLast()).len == 1) {
			return word;
		}

		return null;
	}

	/**
	 * The RR trigram of b1 and b2 is checked first when b2 exists: 100000 gives state 1 and 0
	 * gives state 0. Only otherwise is the LR trigram of b0 and b1 checked the same way. Any other
	 * value leaves -1; for example, RR 500 and LR 0 give state 0.
	 */
	private NameComboCheckResult checkNameCombo(Token b0, Token b1, Token b2) {
		NameComboCheckResult result = new NameComboCheckResult();

		if (b2 != null) {
			result.rightTrigramFrequency = nameTrigramDict.getNameRRTrigramFrequency(b1, b2);
			if (result.rightTrigramFrequency == 100000) {
				result.matchState = 1;
				return result;
			} else if (result.rightTrigramFrequency == 0) {
				result.matchState = 0;
				return result;
			}
		}

		result.leftTrigramFrequency = nameTrigramDict.getNameLRTrigramFrequency(b0, b1);
		if (result.leftTrigramFrequency == 100000) {
			result.matchState = 1;
			return result;
		} else if (result.leftTrigramFrequency == 0) {
			result.matchState = 0;
			return result;
		}

		return result;
	}

	/**
	 * matchState -1 means undecided; shouldSplitForCombo reads only matchState, and the two
	 * frequencies keep the values that were looked up.
	 */
	public class NameComboCheckResult {
		int matchState;
		int leftTrigramFrequency;
		int rightTrigramFrequency;

		public NameComboCheckResult() {
			matchState = -1;
		}
	}
}
