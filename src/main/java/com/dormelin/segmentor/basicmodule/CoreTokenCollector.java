package com.dormelin.segmentor.basicmodule;

import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

import java.util.LinkedList;

/**
 * Receives the core dictionary's hits for BasicTreatment.build: each hit becomes a candidate word
 * and gives its knowledge clues; hits that join numbers (0x700000) are kept in tokens.
 */
public class CoreTokenCollector implements CoreDictionary.IHit {
	private final BasicTreatment treatment;
	private final WordInfo[] wordInfos;

	public CoreTokenCollector(BasicTreatment treatment, WordInfo[] wordInfos) {
		this.treatment = treatment;
		this.wordInfos = wordInfos;
	}

	@Override
	public void hit(Token token) {
		wordInfos[token.offset - treatment.start].addCandidateWordInOrder(token);
		treatment.scheme.updateWordInfo(token);
		if ((token.knowledgeFlag & 0x700000) != 0) {
			if (treatment.tokens == null) {
				treatment.tokens = new LinkedList<Token>();
				treatment.extraTokens = new LinkedList<Token>();
			}
			treatment.tokens.add(token);
		}
	}
}
