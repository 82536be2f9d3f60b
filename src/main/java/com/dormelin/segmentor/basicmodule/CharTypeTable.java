/*
 * Builds and serves a 65536-entry byte table that maps each char to a small type code. initTable
 * fills the shared table by running getType on every char value, and get only reads it, so
 * initTable or setTable must run before get. getType tests a character against the fixed delimiter
 * and numeral strings in priority order, then falls back to its GBK encoding bytes to separate
 * ASCII letters, full-width forms, the rows the code marks as Japanese, and GB2312 versus extended
 * Chinese characters.
 */
package com.dormelin.segmentor.basicmodule;

import java.io.UnsupportedEncodingException;

public class CharTypeTable {
	
	protected static final int tableSize = 65536;
	/**
	 * Shared by all callers; stays null until initTable or setTable runs, and setTable accepts any
	 * array, so a shorter one makes get throw for high char values.
	 */
	protected static byte[] type;

	public static final String SENTENCE_DELIMITERS = ",;:?!。？！，；：、[]<>… \n\t";
	public static final String COMMON_DELIMITERS   = "\"“”()（）*{}+=/\\|";
	public static final String WESTERN_HYPHEN_DIANS = ".．·";
	public static final String WESTERN_HYPHEN_GANGS = "-－—━";
	public static final String WESTERN_UNDERLINE = "_";
	public static final String ARABIC_NUMS = "0123456789";
	public static final String CHINESE_NUMS = "半零○〇一二两三四五六七八九十廿百千万亿壹贰叁肆伍陆柒捌玖拾佰仟";
	public static final String PERCENT_DELIMITERS = "％%‰";
	public static final String NUMERAL_DELIMITERS = "±×"; 
	
	public static void initTable() {
		type = new byte[tableSize];
		for (int i = 0; i < tableSize; i++) {
			// The byte cast loses nothing because every code getType returns lies between 50 and
			// 127.
			type[i] = (byte) getType((char) i);
		}
	}
	
	// 从字符到类型的映射表
	public static byte[] getTable() {
		return type;
	}
	
	public static void setTable(byte[] t) {
		type = t;
	}
	
	public static byte get(char c) {
		return type[c];
	}
	
	protected static short getType(char c) {
		String str = String.valueOf(c);
		return getType(str);
	}

	// 从上到下的优先级逐步降低
	protected static short getType(String str) {
		// Null or empty input gets 127, the same code as an unrecognised character.
		if ((str == null) || (str.length() <= 0)) {
			return 127;
		}
		// On a one-char string, indexOf and contains test membership; a char found in an earlier
		// string gets that string's code, for example '，' returns 52 here before any later test.
		if (SENTENCE_DELIMITERS.indexOf(str) != -1) {
			return 52;
		}
		if (COMMON_DELIMITERS.indexOf(str) != -1) {
			return 51;
		}
		if (WESTERN_HYPHEN_DIANS.indexOf(str) != -1) {
			return 53;
		}
		if (WESTERN_HYPHEN_GANGS.indexOf(str) != -1) {
			return 54;
		}
		if (WESTERN_UNDERLINE.indexOf(str) != -1) {
			return 57;
		}
		if (ARABIC_NUMS.contains(str)) {
			return 90;
		}
		if (PERCENT_DELIMITERS.contains(str)) {
			return 55;
		}
		if (NUMERAL_DELIMITERS.contains(str)) {
			return 56;
		}
		if (CHINESE_NUMS.contains(str)) {
			return 111;
		}
		
		
		byte[] b;
		try {
			// ASCII characters encode to one GBK byte, so l2 below becomes 0; Chinese characters
			// give two bytes.
			b = str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset, so the byte tests below then depend on
			// that charset.
			b = str.getBytes();
			e.printStackTrace();
		}
		
		int l1 = b[0] & 0xFF;
		int l2 = b.length > 1 ? b[1] & 0xFF : 0;

		// Digits were already caught by ARABIC_NUMS, so here only letters (97–122, 65–90) give 80
		// and all other ASCII gives 50.
		if (l1 < 128) {
			if ((l1 >= 97) && (l1 <= 122)) { // 小写字母
				return 80;
			}
			if ((l1 >= 65) && (l1 <= 90)) { // 大写字母
				return 80;
			}
			return 50; // 其他字符
		}

		if (l1 == 162) {
			return 70;
		}

		// Second bytes 176 to 185 are the ten full-width digits in the 163 row.
		if ((l1 == 163) && (l2 > 175) && (l2 < 186)) { // 全角数字
			return 90;
		}
		if ((l1 == 163)
				&& (((l2 >= 193) && (l2 <= 218)) || ((l2 >= 225) && (l2 <= 250)))) { // 全角外文字符
			return 80;
		}

		// Whatever remains in the 161 and 163 rows shares code 51 with COMMON_DELIMITERS.
		if ((l1 == 161) || (l1 == 163)) { // 全角标点及符号
			return 51;
		}

		if ((l1 == 164) || (l1 == 165)) { // 日文
			return 120;
		}
		
		// Lead bytes 176 to 247 are GBK's two-byte Chinese region; differsFromGb2312 then chooses
		// 112 or 110.
		if ((l1 >= 176) && (l1 <= 247)) {
			boolean isExtend = differsFromGb2312(str, b);  
			if (isExtend) {
				return 112; // 扩展汉字
			} else {
				return 110; // 一二级汉字
			}
		}

		return 127;
	}

	/**
	 * 判断该汉字的GBK编码是否与GB2312编码不同
	 */
	private static boolean differsFromGb2312(String str, byte[] gbkBytes) {
		// Starts true so a missing GB2312 charset counts as extended; it becomes false only when
		// both encodings have the same length and the same first two bytes.
		boolean differ = true;
		try {
			byte[] gb2312Bytes = str.getBytes("GB2312");
			if (gbkBytes.length == gb2312Bytes.length
					&& gbkBytes[0] == gb2312Bytes[0]
					&& gbkBytes[1] == gb2312Bytes[1]) {
				differ = false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return differ;
	}
}
