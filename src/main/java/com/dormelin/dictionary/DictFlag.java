package com.dormelin.dictionary;

import com.dormelin.segmentor.common.Consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Nature (part of speech) names. Bit i of a natureFlag is nature i (0..30; bit 31 marks a nature
 * set by a rule); 46 and 47 are the tagger's sentence begin and end.
 */
public class DictFlag {
	public static final String[] NATURE_STR = {
			"w", "ns", "nt", "nz", "nr", "n", "v", "vn", "nx", "u",
			"t", "m", "q", "mq", "a", "ad", "b", "p", "r", "f",
			"s", "z", "o", "d", "c", "y", "k", "h", "i", "l",
			"j", "*", "e", "g", "x", "vd", "ng", "vg", "ag", "dg",
			"tg", "rg", "nrf", "nrj", "nl", "un", "BEGIN", "END" };

	/** Nature name to its index in NATURE_STR. */
	public static final Map<String, Integer> NATURE_MAP = new HashMap<String, Integer>();

	/** Relative frequency of a word found only in the user dictionary. */
	public static final int DEFAULT_RELATIVE_FREQ_FOR_USER_DICT = 5 * Consts.RELATIVE_FREQUENCY_PRECISION;

	static {
		for (int i = 0; i < NATURE_STR.length; i++)
			NATURE_MAP.put(NATURE_STR[i], i);
	}
}
