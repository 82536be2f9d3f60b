package com.dormelin.dictionary;

import com.dormelin.segmentor.common.Token;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

/**
 * Word pairs around a person name N: LL is "x y N", LR is "x N y", RR is "N x y". Values follow the
 * bigram's: -1 unknown, 0 never, a count, 100000 forced. A null token is the sentence begin in first
 * place and the sentence end in second place.
 */
public class NameTrigramDictionary {
	private final BiGramDictionary idMapper;
	private long[] llKeys, lrKeys, rrKeys;	// (id1 << 32 | id2), ascending
	private int[] llFreqs, lrFreqs, rrFreqs;

	public NameTrigramDictionary(CoreDictionary dict) {
		this.idMapper = new BiGramDictionary(dict);
	}

	/** Reads LL, LR and RR in this order, each as its sorted keys then their values. */
	public void loadBinaryDict(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		llKeys = (long[]) ois.readObject();
		llFreqs = (int[]) ois.readObject();
		lrKeys = (long[]) ois.readObject();
		lrFreqs = (int[]) ois.readObject();
		rrKeys = (long[]) ois.readObject();
		rrFreqs = (int[]) ois.readObject();
	}

	public int getNameLLTrigramFrequency(Token t1, Token t2) {
		return find(llKeys, llFreqs, id(t1, true), id(t2, false));
	}

	public int getNameLRTrigramFrequency(Token t1, Token t2) {
		return find(lrKeys, lrFreqs, id(t1, true), id(t2, false));
	}

	public int getNameLRTrigramFrequency(int id1, int id2) {
		return find(lrKeys, lrFreqs, id1, id2);
	}

	public int getNameRRTrigramFrequency(Token t1, Token t2) {
		return find(rrKeys, rrFreqs, id(t1, true), id(t2, false));
	}

	public int getNameRRTrigramFrequency(int id1, int id2) {
		return find(rrKeys, rrFreqs, id1, id2);
	}

	private int id(Token t, boolean isFirst) {
		return idMapper.getWordIdForBiGram(t, isFirst, true);
	}

	public static long key(int id1, int id2) {
		return ((long) id1 << 32) | (id2 & 0xffffffffL);
	}

	private static int find(long[] keys, int[] freqs, int id1, int id2) {
		if (id1 <= 0 || id2 <= 0)
			return -1;
		int i = Arrays.binarySearch(keys, key(id1, id2));
		return i >= 0 ? freqs[i] : -1;
	}
}
