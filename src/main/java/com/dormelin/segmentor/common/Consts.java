package com.dormelin.segmentor.common;

/**
 * Shared constants: the code tables between sub types, token types, class word ids and natures,
 * the frequency scale and the idf levels.
 */
public class Consts {
	/** Scale of every relative frequency: -ln(p) * PRECISION. The dictionary builder uses it too. */
	public static final int RELATIVE_FREQUENCY_PRECISION = 1000;
	public static final int RELATIVE_FREQ_BEGIN = 0;
	/** Unigram cost of a number run. */
	public static final int RELATIVE_FREQ_NUMBER = 5 * RELATIVE_FREQUENCY_PRECISION;
	/** Corpus total, set when the core dictionary loads. */
	public static int TOTAL_FREQUENCY = 1;

	public static final int MAX_SENTENCE_LEN = 1000;

	/** Keyword weights by idf level; a user entry idf-lvN takes IDF_VALS[N-1]. */
	public static final double[] IDF_VALS = { 10.0, 8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 2.0, 1.0 };
	public static final int IDF_NAME_LEVEL = 1;
	public static final int IDF_DEFAULT_LEVEL = 4;
	public static final int IDF_WESTEN_WORD_LEVEL = 4;

	/** Ids of special words, looked up when the core dictionary loads; -1 when absent. */
	public static int SPEC_WORD_ID_RIBEN = -1;
	public static int SPEC_WORD_ID_ZHONGGUO = -1;
	public static int SPEC_WORD_ID_GUOJIA = -1;
	public static int SPEC_WORD_ID_QUANGUO = -1;
	public static int SPEC_WORD_ID_PRC = -1;
	public static int SPEC_WORD_ID_PROVINCE = -1;
	public static int SPEC_WORD_ID_CITY = -1;
	public static int SPEC_WORD_ID_COUNTY = -1;
	public static int SPEC_WORD_ID_DISTRICT = -1;

	/**
	 * Token types: 0 unknown, 1 sentence begin, 2 sentence end, 3 Chinese word, 4 number, 5 person,
	 * 6 place, 7 organisation, 8 time, 9 numeral + measure, 10 measure unit, 11 spare, 12 Latin
	 * string, 13 delimiter, 14 rare character.
	 */
	public static final byte[] ST2TT = new byte[281];
	/** Class word id of each token type, -1 for none. */
	public static final int[] TT2WI = { -1, 1, 2, -1, 4, 5, 6, 7, 8, 9, -1, -1, 12, -1, -1 };
	/** Nature flag of each token type (bit 31 marks a nature set by rule). */
	public static final int[] TT2NATURE = { 0, 0, 0, 0, 0x80000800, 0x80000010, 0x80000002, 0x80000004,
			0x80000400, 0x80002000, 0x80001000, 0, 0x80000100, 0x80000001, 0 };

	static {
		for (int st = 50; st <= 60; st++)
			ST2TT[st] = 13;			// delimiters and connector symbols
		ST2TT[70] = 4;				// serial numbers
		ST2TT[80] = 12;				// Latin letters
		for (int st = 90; st <= 100; st++)
			ST2TT[st] = 4;			// digits and joined numbers
		ST2TT[110] = 3;				// GB2312 hanzi
		ST2TT[111] = 4;				// Chinese numerals
		ST2TT[112] = 14;			// GBK-extended hanzi
		ST2TT[120] = 12;			// kana
		ST2TT[127] = 14;			// other characters
		ST2TT[200] = 3;				// dictionary word
		ST2TT[210] = 7;
		ST2TT[220] = 6;
		ST2TT[240] = 3;
		for (int st = 251; st <= 255; st++)
			ST2TT[st] = 5;			// person names
		for (int st = 261; st <= 263; st++)
			ST2TT[st] = 8;			// times and dates
		ST2TT[270] = 9;
		ST2TT[280] = 10;
	}
}
