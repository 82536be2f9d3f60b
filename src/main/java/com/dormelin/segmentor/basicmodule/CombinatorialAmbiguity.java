/*
 * Settles tokens whose knowledgeFlag has bits 0x6000000 set by comparing bigram frequencies with
 * their neighbours, returning a boolean decision. Both public methods first score the whole word
 * through computeBiGramResult; fillBiFrequency writes left and right frequencies into a
 * TripleResult and sets its verdict only when a frequency is 0 or at least 100000. Only when that
 * leaves the verdict at -1 do they look up split parts ("M#" plus the second char for tokens with
 * natureFlag bit 0x2000, dictionary pieces otherwise), score those, then fall back to the saved
 * flag bits and summed frequencies. The methods modify the token: resolveMqAmbiguity clears bits
 * 0x6000000, and isNonMqCombinatorialAmbiguity may overwrite natureFlag.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.Token;

/**
 * 组合型歧义消除
 */


public class CombinatorialAmbiguity {

	/**
	 * 检查MQ组合型歧义
	 */
	public static boolean isMQCombinatorialAmbiguity(Token token, Context context) {
		// 如果不是组合型歧义，或不是MQ组合型歧义
		if ((token.knowledgeFlag & 0x6000000) != 0x6000000 || (token.natureFlag & 0x2000) == 0) {
			return false;
		}

		// 判断应该取此词语还是取其拆分出来的
		return resolveMqAmbiguity(token, context);
	}

	private static boolean resolveMqAmbiguity(Token token, Context context) {
		Segmentor segmentor = context.getSegmentor();
		char[] text = context.getText();
		CoreDictionary coreDict = segmentor.getCoreDict();
		BiGramDictionary biGramDict = segmentor.getBiGramDict();
		// Saved before clearing so the fallback at the 0x2000000/0x4000000 tests still sees the
		// original bits.
		int knowledgeFlag = token.knowledgeFlag;
		
		// 把原有组合型歧义标志去除，以避免误导
		token.knowledgeFlag &= 0xF9FFFFFF;

		// 比较二元分词频率
		TripleResult result = computeBiGramResult(token, biGramDict);
		// Verdict 1 here means the whole word has zero bigram frequency with a neighbour; 0 means
		// a frequency of at least 100000.
		if (result.verdict != -1) {
			// 有明确结果时直接退出
			return (result.verdict == 1);
		}
			
		// 取第二个字拼成M#单字形式，看其是否在词典中
		int markWordId = coreDict.exactMatchSearch("M#" + text[token.offset + 1]);
		if (markWordId > 0) {
			// 比较三元分词频率
			TripleResult tresult = computeTripleResult(token, markWordId, biGramDict);
			if (tresult.verdict != -1) {
				// 有明确结果时直接退出
				return (tresult.verdict == 1);
			}
			
			// 二元和三元都无法得出结果时，优先看原始的三元标志，如果为三元取新词，则返回true，如果三元为不取新词，则返回false
			if ((knowledgeFlag & 0x6000000) == 0x2000000) {
				return true;
			} else if ((knowledgeFlag & 0x6000000) == 0x4000000) {
				return false;
			}

			// 二元和三元都无法得出结果时，比较左右连接的总频率
			if (token.next != null && token.next.wordId > 0) {
				// 比较与右邻接词的总频率
				if (tresult.nextFrequency > result.nextFrequency) {
					// A right neighbour with wordId above 0 takes precedence over the left one;
					// equal frequencies give false.
					return true;
				}
				return false;
			} else if (token.prev != null && token.prev.wordId >= 2000) {
				// 比较与左邻接词的总频率
				if (tresult.prevFrequency > result.prevFrequency) {
					return true;
				}
				return false;
			} else {
				// 无邻接词语的情况下，保守起见，仍然采用原有分词结果。
				return false;
			}
		}

		// No "M#" entry in the core dictionary means the bigram result alone could not decide, and
		// the answer is false.
		return false;
	}

	private static TripleResult computeTripleResult(Token token, int markWordId, BiGramDictionary biGramDict) {
		TripleResult result = new TripleResult();

		// 根据邻词情况决定先与左邻词还是右邻词做三元分析
		boolean leftFirst = !(token.next != null && token.next.wordId > 0) && token.prev != null && token.prev.wordId >= 2000;
		if (leftFirst) {
			fillBiFrequency(markWordId, token, true, false, result, biGramDict);
			if (result.verdict != -1) {
				return result;
			}

			fillBiFrequency(markWordId, token, false, false, result, biGramDict);
			if (result.verdict != -1) {
				return result;
			}

		} else {
			fillBiFrequency(markWordId, token, false, false, result, biGramDict);
			if (result.verdict != -1) {
				return result;
			}

			fillBiFrequency(markWordId, token, true, false, result, biGramDict);
			if (result.verdict != -1) {
				return result;
			}
		}

		// Reached with verdict -1; prevFrequency and nextFrequency then both hold values for the
		// fallback comparisons.
		return result;
	}

	/**
	 * 检查非MQ组合型歧义
	 */
	public static boolean isNonMqCombinatorialAmbiguity(Token token, Context context, boolean checkTriple) {

		// 如果不是组合型歧义，或是单字词
		if ((token.knowledgeFlag & 0x6000000) == 0 || token.len <= 1) {
			// Tokens without the bits, and single-char tokens, are never split here.
			return false;
		}

		Segmentor segmentor = context.getSegmentor();
		char[] text = context.getText();
		CoreDictionary coreDict = segmentor.getCoreDict();
		BiGramDictionary biGramDict = segmentor.getBiGramDict();

		if ((token.natureFlag & 0x2000) != 0) {
			// 如果是MQ组合型歧义
			if (resolveMqAmbiguity(token, context)) {
				// Replaces all natureFlag bits with 0x2000; this branch returns false whichever
				// way resolveMqAmbiguity decides.
				token.natureFlag = 0x2000;
			}
			return false;
		}
		
		int knowledgeFlag = token.knowledgeFlag;

		if (checkTriple) {
			// 把原有组合型歧义标志去除，以避免误导
			token.knowledgeFlag &= 0xF9FFFFFF;
		}
		
		if (token.prev == null && token.next == null) {
			// A token with no neighbours on either side cannot be scored by bigrams, so it returns
			// false before any lookup.
			return false;
		}

		// 比较二元分词频率
		TripleResult result = computeBiGramResult(token, biGramDict);
		if (result.verdict != -1) {
			// 有明确结果时直接退出
			return (result.verdict == 1);
		}

		// 二元和三元都无法得出结果时，优先看原始的三元标志，如果为三元取新词，直接返回true；如果三元为不取新词，直接返回false
		if ((knowledgeFlag & 0x6000000) == 0x2000000) {
			return true;
		} else if ((knowledgeFlag & 0x6000000) == 0x4000000) {
			return false;
		}

		int leftWordId = -1;
		int rightWordId = -1;
		// A two-char token splits into its two chars, and both must be in the core dictionary, or
		// the result is false.
		if (token.len == 2) {
			if ((leftWordId = coreDict.searchWordId(text, token.offset, token.offset)) > 0 && (rightWordId = coreDict.searchWordId(text, token.offset + 1, token.offset + 1)) > 0) {
			} else {
				return false;
			}
		} else {

			// Bit l of the scheme marks a split after l+1 chars; example: len 4 with bit 1 set
			// gives left chars 0–1 and right chars 2–3. Only the first set bit is tried, and a
			// failed lookup there returns false.
			short scheme = coreDict.getSchemeFlag(token.wordId);
			for (int l = 0; l < token.len; l++) {
				if ((scheme & (1 << l)) != 0) {
					if ((leftWordId = coreDict.searchWordId(text, token.offset, token.offset + l)) > 0 && (rightWordId = coreDict.searchWordId(text, token.offset + l + 1, token.offset + token.len - 1)) > 0) {
						break;
					} else {
						return false;
					}
				}
			}
		}

		// The left part is scored against token.prev and the right part against token.next, with
		// existOnly false, so 0 frequency gives verdict 0 and at least 100000 gives 1.
		TripleResult tresult = new TripleResult();
		fillBiFrequency(leftWordId, token, true, false, tresult, biGramDict);
		if (tresult.verdict == -1) {
			fillBiFrequency(rightWordId, token, false, false, tresult, biGramDict);
			if (tresult.verdict == -1) {
				// Saved and restored below so the final sum compares direct-neighbour frequencies,
				// not those from the extended neighbours.
				int prevFrequency = tresult.prevFrequency, nextFrequency = tresult.nextFrequency;
				// When the left neighbour has natureFlag bit 0x200 and its own left neighbour
				// exists, scoring goes one token further out by passing token.prev.
				if (token.prev != null && token.prev.prev != null && (token.prev.natureFlag & 0x200) != 0) {
					fillBiFrequency(leftWordId, token.prev, true, false, tresult, biGramDict);
				}
				if (tresult.verdict == -1 && token.next != null && token.next.next != null && (token.next.natureFlag & 0x200) != 0) {
					fillBiFrequency(rightWordId, token.next, false, false, tresult, biGramDict);
				}
				if (tresult.verdict == -1) {
					tresult.prevFrequency = prevFrequency;
					tresult.nextFrequency = nextFrequency;
				}
			}
		}

		if (tresult.verdict == -1) {
			// 若前后修饰，则自动拆分掉
			if ((token.prev != null && result.prevFrequency > 0) || (token.next != null && result.nextFrequency > 0)) {
				return false;
			}

			// Equal sums give false, so the split parts must score strictly higher.
			return ((tresult.prevFrequency + tresult.nextFrequency) > (result.prevFrequency + result.nextFrequency));
		}
		if (tresult.verdict == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Uses existOnly true, so the meaning is inverted against the split scoring: zero frequency
	 * gives verdict 1, at least 100000 gives 0. Sides are tried in order prev, next, then extended
	 * neighbours past tokens with natureFlag bit 0x200.
	 */
	private static TripleResult computeBiGramResult(Token token, BiGramDictionary biGramDict) {
		final int wordId = token.wordId;
		TripleResult result = new TripleResult();

		fillBiFrequency(wordId, token, true, true, result, biGramDict);
		if (result.verdict != -1) {
			return result;
		}

		fillBiFrequency(wordId, token, false, true, result, biGramDict);
		if (result.verdict != -1) {
			return result;
		}

		int prevFrequency = result.prevFrequency, nextFrequency = result.nextFrequency;
		if (token.prev != null && token.prev.prev != null && (token.prev.natureFlag & 0x200) != 0) {
			fillBiFrequency(wordId, token.prev, true, true, result, biGramDict);
			if (result.verdict != -1) {
				return result;
			}
		}

		if (token.next != null && token.next.next != null && (token.next.natureFlag & 0x200) != 0) {
			fillBiFrequency(wordId, token.next, false, true, result, biGramDict);
			if (result.verdict != -1) {
				return result;
			}
		}

		// Restores the direct-neighbour frequencies that the extended checks overwrote, for the
		// callers' later comparisons.
		result.prevFrequency = prevFrequency;
		result.nextFrequency = nextFrequency;
		return result;
	}

	/**
	 * Overwrites only the side it checks and leaves verdict unchanged for frequencies from 1 to
	 * 99999; example: 250 leaves -1, and 0 with existOnly true sets 1. The neighbour's bigram id
	 * is taken in almostAll mode when natureFlag bit 2 is clear.
	 */
	private static void fillBiFrequency(int wordId, Token token, boolean checkPrev, boolean existOnly, TripleResult result, BiGramDictionary biGramDict) {
		boolean almostAll = ((token.natureFlag & 2) == 0);
		int frequency;
		if (checkPrev) {
			result.prevFrequency = frequency = biGramDict.getBiFrequency(biGramDict.getWordIdForBiGram(token.prev, true, almostAll), wordId);
		} else {
			result.nextFrequency = frequency = biGramDict.getBiFrequency(wordId, biGramDict.getWordIdForBiGram(token.next, false, almostAll));
		}

		if (frequency >= 100000) {
			result.verdict = (existOnly) ? 0 : 1;
		} else if (frequency == 0) {
			result.verdict = (existOnly) ? 1 : 0;
		}
	}

	/**
	 * verdict -1 means undecided and 0 or 1 a settled answer; the frequencies stay 0 until
	 * fillBiFrequency fills the matching side.
	 */
	public static class TripleResult {
		int verdict = -1;
		int prevFrequency;
		int nextFrequency;
	}
}
