package com.dormelin.segmentor.common;

import com.dormelin.dictionary.CoreDictionary;

/**
 * One word of a segmentation: a span of the text with its dictionary data. Tokens are chained
 * through prev/next, both in the candidate lattice and in a scheme.
 */
public class Token {
	public int offset;			// absolute start in the text
	public int len;				// length in chars; 0 only for the end marker of a lattice
	public int wordId;			// core id; ids below 2000 are class words, -1 none
	public int wordIdInUsrDict = -1;	// index in the user dictionary, -1 none
	public byte type;			// token class, Consts.ST2TT[subType]
	public short subType;		// char type or merge kind
	public int natureFlag;		// bit i: nature i (DictFlag.NATURE_STR)
	public int knowledgeFlag;	// dictionary knowledge bits
	public int frequency;		// relative frequency (a cost); keyword occurrences in Keyword
	public int cost;			// path cost of the models
	public double weight;		// keyword weight
	public int nature;			// nature chosen by POS tagging
	public short row;			// MaxMatch: index in the candidate list
	public short col;			// MaxMatch: position in the span
	public String wordStr;
	public Token prev;
	public Token next;
	public Token subSchemeHead;	// tokens a compound token replaced

	/** The end marker of a candidate lattice: len 0, no word. */
	public Token() {
		this.offset = -1;
		this.wordId = -1;
	}

	public Token(int offset, int len, int wordId, int wordIdInUsrDict, short subType, int natureFlag,
			int knowledgeFlag, int frequency) {
		this.offset = offset;
		this.len = len;
		this.wordId = wordId;
		this.wordIdInUsrDict = wordIdInUsrDict;
		this.subType = subType;
		this.type = Consts.ST2TT[subType];
		this.natureFlag = natureFlag;
		this.knowledgeFlag = knowledgeFlag;
		this.frequency = frequency;
	}

	/** The core dictionary's word for text[offset..offset+len-1] with the given subType, else a non-dictionary word. */
	public static Token newToken(char[] text, int offset, int len, short subType, CoreDictionary dict) {
		Token token = dict.exactMatchSearch(text, offset, offset + len - 1);
		if (token == null)
			return newWordNotInDict(offset, len, subType);
		token.subType = subType;
		token.type = Consts.ST2TT[subType];
		return token;
	}

	/** A word not in the dictionary: its class gives type, word id and nature. */
	public static Token newWordNotInDict(int offset, int len, short subType) {
		Token token = new Token();
		token.offset = offset;
		token.len = len;
		token.subType = subType;
		token.type = Consts.ST2TT[subType];
		token.wordId = Consts.TT2WI[token.type];
		token.natureFlag = Consts.TT2NATURE[token.type];
		token.frequency = CoreDictionary.calcRelativeFrequency(0);
		return token;
	}
}
