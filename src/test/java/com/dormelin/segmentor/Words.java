/*
 * Gives the other test classes one way to load the built core dictionary and to flatten a
 * SegResult into strings for assertEquals.
 */
package com.dormelin.segmentor;

import com.dormelin.segmentor.common.SegResult;
import com.dormelin.segmentor.common.Token;

/** Test helper: one segmentor on the built dictionary, results as "w1/w2/...". */
class Words {
	/**
	 * Path of the core dictionary the build produces.
	 */
	static final String CORE = Segmentor.CoreDictPath + Segmentor.CoreDictFileName;

	static BasicSegmentor load() {
		BasicSegmentor segmentor = new BasicSegmentor();
		// Throws instead of returning an unloaded segmentor, so a missing build fails at setup
		// rather than in every assertion.
		if (!segmentor.loadDictionary(CORE, null))
			throw new IllegalStateException("run the build first: " + CORE);
		return segmentor;
	}

	static String words(SegResult result) {
		StringBuilder sb = new StringBuilder();
		for (Token t : result)
			sb.append(sb.length() > 0 ? "/" : "").append(result.getWordStr(t));
		return sb.toString();
	}

	static String natures(SegResult result) {
		StringBuilder sb = new StringBuilder();
		for (Token t : result)
			sb.append(sb.length() > 0 ? " " : "").append(Segmentor.getNatureString(t.nature));
		return sb.toString();
	}

	static Token token(SegResult result, String word) {
		for (Token t : result)
			if (result.getWordStr(t).equals(word))
				return t;
		// Null when the word is absent, so callers that read nature or type then fail with a
		// NullPointerException.
		return null;
	}
}
