package com.dormelin.segmentor.common;

import java.util.LinkedList;

/**
 * What is known at one position of a sentence: the candidate words that start there, longest
 * first, the scheme token there, and the name and organisation clues of the dictionary words.
 */
public class WordInfo {
	public final LinkedList<Token> candidateWords = new LinkedList<Token>();
	public Token tokenInScheme;
	public int knowledgeFlag;

	public Token ch2HzNameWord;
	public Token chSurname;
	public Token longestForeignStart;
	public Token longestForeignEnd;
	public Token longestJpNameStart;
	public Token longestJpNameEnd;
	public Token longestOrgType;
	public Token longestOrgDomain;
	public Token longestOrgNameWord;

	/** Inserts the word before the first candidate not longer than it, so the newest of equal length comes first. */
	public void addCandidateWordInOrder(Token word) {
		if (candidateWords.contains(word))
			return;
		int i = 0;
		for (Token t : candidateWords) {
			if (t.len <= word.len)
				break;
			i++;
		}
		candidateWords.add(i, word);
	}
}
