package com.dormelin.dictionary;

import com.dormelin.segmentor.common.Token;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

/**
 * Part-of-speech data for ViterbiPosTagging, all scores natural logarithms: transformMatrix[p][c]
 * of nature c after nature p (46 begin, 47 end); for word id w the candidate natures
 * natures[start[w]..start[w+1]) with their scores values[..]; and word-specific scores that
 * replace transition plus emission for one word.
 */
public class PosDictionary {
	public double[][] transformMatrix;
	public int[] start;
	public int[] natures;
	public double[] values;
	private long[] wordTransKeys;		// wordId << 16 | prev << 8 | cur, ascending
	private double[] wordTransValues;

	public void loadBinaryDict(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		transformMatrix = (double[][]) ois.readObject();
		start = (int[]) ois.readObject();
		natures = (int[]) ois.readObject();
		values = (double[]) ois.readObject();
		wordTransKeys = (long[]) ois.readObject();
		wordTransValues = (double[]) ois.readObject();
	}

	public static long key(int wordId, int prevNature, int curNature) {
		return ((long) wordId << 16) | (prevNature << 8) | curNature;
	}

	/** The word-specific score of curNature after prevNature, 0 when there is none. */
	public double getWordNatureProbability(Token token, int prevNature, int curNature) {
		int i = Arrays.binarySearch(wordTransKeys, key(token.wordId, prevNature, curNature));
		return i >= 0 ? wordTransValues[i] : 0;
	}
}
