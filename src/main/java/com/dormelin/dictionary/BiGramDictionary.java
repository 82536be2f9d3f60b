/*
 * Stores bigram frequencies keyed by pairs of word ids and answers lookups for them, optionally
 * counting how often each pair is hit. The loaded table is laid out by first word: the pair slots
 * for first id w run from pairOffsets[w] to pairOffsets[w+1]-1. Each slot i uses two biPairs
 * entries, the second word id at 2i and the frequency at 2i+1. Token-based lookups first turn
 * tokens into ids through getWordIdForBiGram, and loadBinaryDict must run before any lookup.
 */
package com.dormelin.dictionary;

import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Token;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;

public class BiGramDictionary {
	/**
	 * Read from the stream header and only returned by getTotalFrequeny.
	 */
	private int totalFrequency;
	private int pairOffsets[];
	private int wordFrequencies[];
	private int biPairs[];
	private int hitCounts[];
	/**
	 * Used only to turn ids back into strings when hit data is written.
	 */
	private CoreDictionary coreDict;
	private boolean countHits;

	public BiGramDictionary(final CoreDictionary dict) {
		this.coreDict = dict;
		this.countHits = false;
	}

	public void loadBinaryDict(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.totalFrequency = ois.readInt();
		this.pairOffsets = (int[]) ois.readObject();
		this.wordFrequencies = (int[]) ois.readObject();
		this.biPairs = (int[]) ois.readObject();
	}

	public int getTotalFrequeny() {
		return this.totalFrequency;
	}

	/**
	 * Ids outside the loaded array give 0 rather than throwing.
	 */
	public int getWordFrequency(final int wordIdx) {
		if (wordIdx < 0 || wordIdx >= this.wordFrequencies.length) {
			return 0;
		}

		return this.wordFrequencies[wordIdx];
	}

	public int getBiFrequency(final int wordIdx1, final int wordIdx2) {
		// non-positive word ids have no bigram entries
		if (wordIdx1 <= 0 || wordIdx2 <= 0 || wordIdx1 + 1 >= this.pairOffsets.length) {
			return -1;
		}

		// Example: pairOffsets[5]=10 and pairOffsets[6]=13 give slots 10..12, whose second ids sit
		// at biPairs[20], [22] and [24].
		final int fromIndex = this.pairOffsets[wordIdx1];
		final int toIndex = this.pairOffsets[wordIdx1 + 1] - 1;
		int index;

		// The second ids within one range must be sorted ascending, so an empty range or a
		// wordIdx2 below the first or above the last id skips the binary search.
		if ((fromIndex <= toIndex) && (wordIdx2 >= biPairs[fromIndex << 1]) && (wordIdx2 <= biPairs[toIndex << 1])) {

			int low = fromIndex;
			int high = toIndex;

			search: {
				while (low <= high) {
					final int mid = (low + high) >>> 1;
					int midWordId;
					if ((midWordId = biPairs[mid << 1]) < wordIdx2) {
						low = mid + 1;
					} else if (midWordId <= wordIdx2) {
						index = mid;
						break search;
					} else {
						high = mid - 1;
					}
				}
				// A negative index marks a miss, and the lookup below turns any miss into -1.
				index = -(low + 1); // key not found.
			}
		} else {
			index = -1;
		}

		if (index < 0) {
			return -1;
		}
		if (this.countHits) {
			if (this.hitCounts == null) {
				// Allocated on the first counted hit, with one counter per pair slot, which is
				// half of biPairs.length.
				this.hitCounts = new int[this.biPairs.length >> 1];
			}
			++this.hitCounts[index];
		}
		// Continuing the example, a match at slot 11 returns the frequency stored at biPairs[23].
		return this.biPairs[(index << 1) + 1];

	}

	/**
	 * Same as the flag-taking overload with both flags set to true.
	 */
	public int getBiFrequencyUseClassId(final Token tk1, final Token tk2) {
		return getBiFrequency(getWordIdForBiGram(tk1, true, true),
				getWordIdForBiGram(tk2, false, true));
	}

	public int getBiFrequency(final Token tk1, final boolean useSpecWordId1, final Token tk2, final boolean useSpecWordId2) {

		return getBiFrequency(getWordIdForBiGram(tk1, true, useSpecWordId1),
				getWordIdForBiGram(tk2, false, useSpecWordId2));

	}

	/**
	 * A null token stands for a sentence edge, where TT2WI[1] is used before the text and TT2WI[2]
	 * after it. With the flag set and an id of at least 2000, the checks below run in order and
	 * the first match returns a class id from TT2WI; otherwise the token's own id is used.
	 */
	public int getWordIdForBiGram(final Token tk, final boolean isFirst, final boolean useSpecWordId) {
		if (tk == null) {
			if (isFirst) {
				return Consts.TT2WI[1];
			} else {
				return Consts.TT2WI[2];
			}
		}
		if (useSpecWordId && tk.wordId >= 2000) {

			// multi-char words with exactly these nature flags map to a class word id
			if (tk.len != 1 && (tk.natureFlag == 2 || tk.natureFlag == 0x80000002)) {
				return Consts.TT2WI[6];
			}

			if ((tk.natureFlag & 0x800) != 0 && tk.wordId <= 0) {
				return Consts.TT2WI[4];
			}

			if (tk.len != 1 && (tk.natureFlag & 0x10) != 0) {
				return Consts.TT2WI[5];
			}

			if (tk.len != 1 && (tk.natureFlag & 4) != 0
					&& (tk.knowledgeFlag & 0x10000000) != 0) {
				return Consts.TT2WI[7];
			}
		}

		return tk.wordId;
	}

	public void setCountHitsFlag(final boolean flag) {
		this.countHits = flag;
	}
    /**
     * Overwrites the file, in UTF-8. I/O errors are printed, not thrown.
     */
    public void writeHitsData(final String fileName) {
        try {
            final File outFile = new File(fileName);
            if (!outFile.exists()) {
                outFile.createNewFile();
            }
            // closed also when writing fails
            try (final BufferedWriter bw = new BufferedWriter(
                    new FileWriter(outFile, StandardCharsets.UTF_8, false))) {
                writeHitsData(bw);
                bw.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Writes one line per pair as "first@second", then a tab, the frequency, another tab and the
	 * hit count. hitCounts must already exist, which only happens after at least one hit while
	 * counting is on.
	 */
	public void writeHitsData(final BufferedWriter bw) throws IOException {
		for (int wordId1 = 1; wordId1 < this.pairOffsets.length - 1; ++wordId1) {
			// First ids whose range is empty are skipped, so their string is never looked up.
			if (this.pairOffsets[wordId1] < this.pairOffsets[wordId1 + 1]) {
				final String word1Str = this.coreDict.getWordString(wordId1);
				for (int i = this.pairOffsets[wordId1]; i < this.pairOffsets[wordId1 + 1]; ++i) {
					final String word2Str = this.coreDict.getWordString(this.biPairs[i << 1]);
					bw.write(String.format("%s@%s\t%d\t%d\n", word1Str, word2Str, this.biPairs[(i << 1) + 1],
							this.hitCounts[i]));
				}
			}
		}
	}
}
