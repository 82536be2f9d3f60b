package com.dormelin.dictionary;

import com.dormelin.segmentor.common.Consts;

/**
 * One user-dictionary word. Its attributes column is a comma list: nature names (n, v, nz ...)
 * set nature bits, "stopword" marks a stop word, "tag:TEXT" sets the user tag.
 */
public class WordEntry {
	public final String word;
	public int coreId = -1;		// id of the same word in the core dictionary, -1 when not linked
	public int natureFlag;
	public double idf = Consts.IDF_VALS[Consts.IDF_DEFAULT_LEVEL];
	public boolean isStopWord;
	public String userTag;

	public WordEntry(UserDictionary dict, String word) {
		this.word = word;
	}

	public void parseAttributes(String attributes) {
		for (String attr : attributes.split(",")) {
			attr = attr.trim();
			if (attr.equalsIgnoreCase("stopword"))
				isStopWord = true;
			else if (attr.startsWith("tag:"))
				userTag = attr.substring(4);
			else if (attr.length() > 0)
				natureFlag |= CoreDictionary.genNatureFlag(attr);
		}
	}
}
