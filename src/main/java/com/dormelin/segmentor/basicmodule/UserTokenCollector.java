/*
 * Unlike the core collector, each user-dictionary hit is added to the scheme itself rather than to
 * a per-position WordInfo, and no number-joining tokens are gathered.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.common.Token;

/** Receives the user dictionary's hits for BasicTreatment.build as candidate words. */
public class UserTokenCollector implements CoreDictionary.IHit {
	private final BasicTreatment treatment;

	public UserTokenCollector(BasicTreatment treatment) {
		this.treatment = treatment;
	}

	@Override
	public void hit(Token token) {
		treatment.scheme.addCandidateWordInOrder(token);
		treatment.scheme.updateWordInfo(token);
	}
}
