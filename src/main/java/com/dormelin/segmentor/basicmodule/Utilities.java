/*
 * Static checks that decide whether a token's span in a character array can be read as a year,
 * month, day, hour, minute or second, watch (更), decade or century number, or as a numeric date or
 * clock time. Each check reads the span from offset and len in the caller's array and branches on
 * subType: spans of subType 90 are parsed with Integer.parseInt, and spans of subType 111 are
 * matched character by character against Chinese numerals. isFormatDateTime rebuilds delimited
 * text and validates it through isParsableDate, and findTimeOfDian combines isHourNumber and
 * isMinuteOrSecondNumber over a scheme's text. No state is kept between calls.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utilities {

	//日期时间格式枚举
	public enum FMT_DATETIME_TYPE { DATE,TIME,UNKNOWN  }	
	//“点”连接的时间格式枚举：X点M分、X点一刻、X点半、X点M
	public enum FMT_TIME_DIAN_TYPE { UNKNOWN,DIAN_FEN,DIAN_KE,DIAN_BAN,DIAN_NUM }
	/**
	 * 判断一个词是否分隔符（包括标点符号）
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isDelimiterWord(Token t){
		// A null token counts as a boundary, so callers can walk off either end of a token chain
		// and still get true.
		if(t == null) return true;
		if(t.type != 13) return false;
		return true;
	}

	/**
	 * 判断一个整数是否为年份数字
	 * @param chs char[]
	 * @param unit Token
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isYearNumber( char[] chs, Token unit, Token t){
		// A single 至 after a token of type 8 marks the second end of a range, so the number is
		// accepted with no value check.
		if(t.prev != null && t.prev.len == 1 && t.prev.prev != null 
			&& t.prev.prev.type == 8 
			&& chs[t.prev.offset] == 0x81f3/*至*/){
				return true;
			}		
			
		// 公元 either directly before the token or one token earlier makes it a year.
		if(t.prev != null && (
				( t.prev.len == 2 && chs[t.prev.offset] == 0x516c/*公*/ && chs[t.prev.offset+1] == 0x5143/*元*/)
				|| (t.prev.prev != null && t.prev.prev.len == 2 && chs[t.prev.prev.offset] == 0x516c/*公*/ && chs[t.prev.prev.offset+1] == 0x5143/*元*/)
			))
			return true;

		if( t.subType ==  90){
			try {
				String strDigit = new String(chs,t.offset,t.len);
				int num = Integer.parseInt( strDigit);
				// Value filters: below 50 is rejected, 50 to 999 is rejected when it is a multiple
				// of ten (120), and four or more digits are rejected when it is a multiple of a
				// hundred outside 1801 to 2399 (1800 and 2400 are rejected, 1900 passes).
				if(num < 50) return false;
				if(num < 1000 && num % 10 == 0) return false;
				if(num >= 1000 && num % 100 == 0 
					&& ( num <= 1800 || num >= 2400)) return false;
			} catch (NumberFormatException nfe) {
				return false;
			}
			return true;
		}
		
		if( (t.len == 2 || t.len == 4) && t.subType ==  111){
			final String DIGIT_LIST = "零一二三四五六七八九○〇";
			int[] num = new int[4];
			for (int i = 0; i < t.len; i++) {
				// The index into DIGIT_LIST gives the digit value; ○ and 〇 get 10 and 11, so 一九八〇
				// is accepted and any character not in the list rejects the token.
				if( (num[i] = DIGIT_LIST.indexOf(chs[t.offset+i])) < 0)
					return false;
			}
			// Two-character pairs of adjacent digits such as 三四 (3, 4), and the pair 三五, are
			// rejected; a pair ending in ○ or 〇 (二〇 gives 2, 11) passes because num[1] is not
			// below 10.
			if( t.len == 2 && num[0] > 0 && num[1] < 10
					&& (num[1]==num[0]+1
					|| (num[0] == 3 && num[1] == 5)))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * 判断一个整数是否为月份数字
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isMonthNumber( char[] chs, Token t){
		final String digits = "一二三四五六七八九十";
		if( t.len <= 2){
			if(t.subType ==  90){
				String sa = new String(chs,t.offset,t.len);
				// The bounds are inclusive, so 1 and 12 both pass and 0 or 13 fails.
				return isIntInRange(sa, 1, 12);
			} 
			else if(t.subType ==  111){
				// Accepted Chinese forms: one character from 一 to 十, 十一 or 十二, or two adjacent
				// digits such as 五六 (indices 4 and 5).
				if( t.len == 1 && digits.indexOf( chs[t.offset])>=0)
					return true;
				else if( t.len == 2 && chs[t.offset]=='十'
						&& (chs[t.offset+1] == '一' || chs[t.offset+1]=='二'))
					return true;
				else if( t.len == 2 && digits.indexOf( chs[t.offset]) + 1 == digits.indexOf( chs[t.offset+1]))
					return true;
			}
		}
		return false;
	}

	/**
	 * 判断一个整数是否为日期中的日期
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isDayNumber( char[] chs, Token t){
		final String digits = "一二三四五六七八九十";
		if( t.subType ==  90 && t.len <= 2){
			String sa = new String(chs,t.offset,t.len);
			// Accepts 1 to 31, inclusive.
			return isIntInRange(sa, 1, 31);
		}
		else if  ( t.subType ==  111 && t.len <= 3){
			if( t.len == 1 && digits.indexOf( chs[t.offset])>=0)
				return true;
			else if( t.len == 2){
				// 十X covers 11 to 19, X十 covers 二十 and 三十, and the three-character forms below
				// cover 二十一 to 二十九 plus 三十一.
				if(chs[t.offset] == '十' && "一二三四五六七八九".indexOf(chs[t.offset+1])>=0)
					return true;
				else if( chs[t.offset+1] == '十' && "二三".indexOf(chs[t.offset])>=0)
					return true;
			}
			else if( t.len == 3 && chs[t.offset+1] == '十'){
				if(chs[t.offset] == '二' && "一二三四五六七八九".indexOf(chs[t.offset+2])>=0)
					return true;
				else if( chs[t.offset] == '三' && chs[t.offset+2] == '一')
					return true;
			}
		}
		return false;
	}

	/**
	 * 判断一个整数是否为日期时间中的小时
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isHourNumber( char[] chs, Token t){
		final String digits = "一二三四五六七八九十";
		if( t.subType ==  90 && t.len <= 2){
			String sa = new String(chs,t.offset,t.len);
			// Accepts 0 to 23; unlike days, single Chinese zeros (零, ○, 〇) also pass.
			return isIntInRange(sa, 0, 23);
		}
		else if  ( t.subType ==  111 && t.len <= 3){
			if( t.len == 1 && "零○〇一二三四五六七八九十".indexOf( chs[t.offset])>=0)
				return true;
			else if( t.len == 2){
				// Two-character forms: 十X for 10 to 19, 二十, or adjacent digits such as 三四;
				// three-character forms cover 二十一 to 二十三.
				if(chs[t.offset] == '十' && "一二三四五六七八九".indexOf(chs[t.offset+1])>=0)
					return true;
				else if( chs[t.offset+1] == '十' && "二".indexOf(chs[t.offset])>=0)
					return true;
				else if( digits.indexOf(chs[t.offset]) + 1 == digits.indexOf(chs[t.offset+1]) )
					return true;
			}
			else if( t.len == 3 && chs[t.offset+1] == '十' 
				&& chs[t.offset] == '二' && "一二三".indexOf(chs[t.offset+2])>=0)
				return true;
		}
		return false;
	}

	/**
	 * 判断一个整数是否为日期时间中的分钟或秒
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isMinuteOrSecondNumber( char[] chs, Token t){
		final String digits = "零○〇一二三四五六七八九十";
		if( t.subType ==  90 && t.len <= 2){
			String sa = new String(chs,t.offset,t.len);
			// Accepts 0 to 59, inclusive.
			return isIntInRange(sa, 0, 59);
		}
		else if  ( t.subType ==  111 && t.len <= 3){
			if( t.len == 1 && digits.indexOf( chs[t.offset])>=0)
				return true;
			else if( t.len == 2){
				// X十 allows 二十 to 五十, and the three-character form takes a tens digit 二 to 五 with
				// a units digit 一 to 九, giving 21 to 59.
				if(chs[t.offset] == '十' && "一二三四五六七八九".indexOf(chs[t.offset+1])>=0)
					return true;
				else if( chs[t.offset+1] == '十' && "二三四五".indexOf(chs[t.offset])>=0)
					return true;
			}
			else if( t.len == 3 && chs[t.offset+1] == '十'
				&& "二三四五".indexOf(chs[t.offset])>=0 && "一二三四五六七八九".indexOf(chs[t.offset+2])>=0)
				return true;
		}
		return false;
	}

	/**
	 * 判断一个词是否日期或时间，并返回其类型
	 * @param chs char[]
	 * @param t Token
	 * @return enum FMT_DATETIME_TYPE
	 */
	public static FMT_DATETIME_TYPE isFormatDateTime( char[] chs, Token t){
		// Only spans of 4 to 10 characters are considered, from "9:05" up to "2008-12-25".
		if( t.len > 10 || t.len < 4)
			return FMT_DATETIME_TYPE.UNKNOWN;
		
		// 统一根据分隔符的个数和位置来判断是否日期或时间
		int c = 0;
		int p1=-1, p2=-1;
		int delim = 0;
		// Characters of CharTypeTable type 90 are skipped. Each delimiter sets the kind on first
		// sight (1 dash, 2 slash, 3 colon), a second delimiter must match that kind, and a third
		// gives UNKNOWN, so "12:30-45" fails.
		for(int i = 0; i < t.len; i++) {
			byte type = CharTypeTable.get( chs[t.offset + i]);
			if( type == 90) continue;
			if( "-－—━".indexOf(chs[t.offset + i])!=-1){
				c++;
				if( c==1){
					p1 = i;
					delim=1;
				}
				else if( c==2){
					if( delim != 1)	return FMT_DATETIME_TYPE.UNKNOWN;
					p2 = i;
				}
				else return FMT_DATETIME_TYPE.UNKNOWN;
			}
			else if( "/／".indexOf(chs[t.offset + i])!=-1){
				c++;
				if( c==1){
					p1 = i;
					delim=2;
				}
				else if( c==2){
					if( delim != 2)	return FMT_DATETIME_TYPE.UNKNOWN;
					p2 = i;
				}
				else return FMT_DATETIME_TYPE.UNKNOWN;
			}
			else if( ":：".indexOf(chs[t.offset + i])!=-1){
				c++;
				if( c==1){
					p1 = i;
					delim=3;
				}
				else if( c==2){
					if( delim != 3)	return FMT_DATETIME_TYPE.UNKNOWN;
					p2 = i;
				}
				else return FMT_DATETIME_TYPE.UNKNOWN;
			}
		}
		boolean flag;
		int len = t.len;
		// Colon-separated spans, or spans with no delimiter (c is 0 and flag ends false), take the
		// time path.
		if( delim != 1 && delim != 2){
			if( c == 1){
				// One colon at position 1 or 2 followed by exactly two characters: "9:05" has p1 1
				// and len 4. The delimiter is rewritten as ASCII ':' so a full-width colon matches
				// the pattern.
				if( p1>0 && p1<=2 && p1+3 == len){
					StringBuilder sb = new StringBuilder();
					sb.append(chs,t.offset,p1);
					sb.append(':');
					sb.append(chs,t.offset + p1 + 1,t.len-p1-1);
					flag = isParsableDate( sb.toString(), "HH:mm", false);
				}
				else flag = false;
			}
			else if( c == 2){
				// Two colons need two characters in each later field: "12:30:45" gives p1 2, p2 5,
				// len 8.
				if( p1<=2 && p1+3 == p2 && p2+3 == len){
					StringBuilder sb = new StringBuilder();
					sb.append(chs,t.offset,p1);
					sb.append(':');
					sb.append(chs,t.offset + p1 + 1,p2-p1-1);
					sb.append(':');
					sb.append(chs,t.offset + p2 + 1,t.len-p2-1);
					flag = isParsableDate( sb.toString(), "HH:mm:ss", false);
				}
				else flag = false;
			}
			else flag = false;
			if( flag) return FMT_DATETIME_TYPE.TIME;
		} else {
			if( c == 1){
				if( p1>0 && p1 + 1 < len){
					boolean flag2 = false;
					String fmt = null;
					// One dash or slash is accepted only after a four-character year with a one-
					// or two-character month, as in "2008/5", which is parsed as yyyy-MM with the
					// year check.
					if( p1 == 4 && len - p1 - 1<=2){
						flag2 = true;
						fmt = "yyyy-MM";
					}
					if( flag2){
						StringBuilder sb = new StringBuilder();
						sb.append(chs,t.offset,p1);
						sb.append('-');
						sb.append(chs,t.offset + p1 + 1,t.len-p1-1);
						flag = isParsableDate( sb.toString(), fmt, true);
					}
					else flag = false;
				}
				else flag = false;
			}
			else if( c == 2){
				flag = false;
				if( p2>0 && p2 + 1 < len){
					boolean flag2 = false;
					// Year-first needs p1 of 4 with short month and day; year-last needs a
					// four-character tail. "25/12/2008" fails MM-dd-yyyy, since 25 is no month,
					// and then passes dd-MM-yyyy.
					if( p1 == 4 && p2 - p1 - 1 <= 2 && len-p2-1<=2)
						flag2 = true;
					else if( len-p2-1==4 && p2 - p1 - 1 <= 2 && p1<=2)
						flag2 = true;
					if( flag2){
						StringBuilder sb = new StringBuilder();
						sb.append(chs,t.offset,p1);
						sb.append('-');
						sb.append(chs,t.offset + p1 + 1,p2-p1-1);
						sb.append('-');
						sb.append(chs,t.offset + p2 + 1,t.len-p2-1);
						// 注意这里必须区别yyyy-MM-dd和MM-dd-yyyy，必须加以判断
						if( p1 == 4) flag = isParsableDate( sb.toString(), "yyyy-MM-dd", true);
						else flag = isParsableDate( sb.toString(), "MM-dd-yyyy", true) || isParsableDate( sb.toString(), "dd-MM-yyyy", true);
					}
				}
			}
			else flag = false;
			if( flag) return FMT_DATETIME_TYPE.DATE;
		}
		return FMT_DATETIME_TYPE.UNKNOWN;
	}

	/**
	 * 判断一个词是否负数（数量词）
	 * @param chs
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isNegativeNumber( char[] chs, Token t){
		// A subType 90 token whose first character has CharTypeTable type 54 counts as negative.
		if( t.subType ==  90 && CharTypeTable.get( chs[t.offset])==54)
			return true;
		return false;
	}

	/**
	 * 判断一个词是否为范围数字，形如"1-2"等
	 * @param start
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isScopeNumber( char[] chs, Token start, Token t){
		int startNum,endNum;

		try {
			// Both tokens must parse as integers and the end must be strictly larger: "3-5"
			// passes, "5-3" and "3-3" fail.
			startNum = Integer.parseInt(new String(chs , start.offset,start.len));
			endNum = Integer.parseInt(new String(chs , t.offset,t.len));
		} catch (NumberFormatException nfe) {
			return false;
		}
		if( endNum > startNum) return true;
		return false;
	}

	/**
	 * strDate是否是一个合理的时间字串（日志或时间）
	 * @param String strDate
	 * @param String dateFormat
	 * @param year2000 是否检查年份范围
	 * @return boolean
	 */
	private static boolean isParsableDate(String strDate, String dateFormat, boolean year2000) {
		SimpleDateFormat localTime = new SimpleDateFormat(dateFormat);
		try {
			// prevent SimpleDateFormat.parse() prase illegal char, such as digit '2' in 2008.13.01
			localTime.setLenient(false);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			Date date = localTime.parse(strDate);
			
			if( year2000){
				// The calendar first yields the current year, then is reused to read the parsed
				// year; the accepted range is 1900 to two years after the current year, inclusive.
				Calendar calendar = Calendar.getInstance();
				int year2 = calendar.get(Calendar.YEAR);
				calendar.setTime(date);
				int year = calendar.get(Calendar.YEAR);
				if( year < 1900 ||  year > year2+2 ) return false;
			}
			
			return true;
		} 		
		catch (ParseException e) {
			return false;
		}
	}

	/**
	 * 判断以“点”连接的两个数字是否构成时间：三点半、三点一刻、三点二十分、三点二十
	 * @param first 点前的数字
	 * @param second 点后的数字
	 * @param anchor 连接符
	 * @return enum FMT_TIME_DIAN_TYPE
	 */
	public static FMT_TIME_DIAN_TYPE findTimeOfDian( Token first, Token second, Token anchor, SegSchemeWithWordInfos scheme){
		char[] chs = scheme.text;
		// Every result needs a single 点 anchor and an hour number before it; otherwise UNKNOWN.
		if( anchor.len != 1 || chs[anchor.offset] != '点' || !isHourNumber(chs, first))
			return FMT_TIME_DIAN_TYPE.UNKNOWN;
		// The unit after second must lie inside the sentence.
		int after = second.offset + second.len;
		// 半 is checked before any bounds test because it needs no following character.
		if( second.len == 1 && chs[second.offset] == '半')
			return FMT_TIME_DIAN_TYPE.DIAN_BAN;
		// 分 is tested before the bare-number case, so 三点二十分 gives DIAN_FEN rather than DIAN_NUM.
		if( after <= scheme.endOffset && chs[after] == '分' && isMinuteOrSecondNumber(chs, second))
			return FMT_TIME_DIAN_TYPE.DIAN_FEN;
		// 刻 takes only a one-character count from 一二两三123, so 三点一刻 gives DIAN_KE.
		if( after <= scheme.endOffset && chs[after] == '刻' && second.len == 1 && "一二两三123".indexOf(chs[second.offset])>=0)
			return FMT_TIME_DIAN_TYPE.DIAN_KE;
		// A single digit after 点 stays a decimal: 三点五.
		if( second.len >= 2 && isMinuteOrSecondNumber(chs, second))
			return FMT_TIME_DIAN_TYPE.DIAN_NUM;
		return FMT_TIME_DIAN_TYPE.UNKNOWN;
	}

	/**
	 * 判断一个整数是否为更次（一更至五更）
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isGengNumber( char[] chs, Token t){
		// Only single characters count: 1 to 5, or 一 to 五.
		if( t.len != 1) return false;
		if( t.subType ==  90)
			return isIntInRange(new String(chs,t.offset,t.len), 1, 5);
		return t.subType ==  111 && "一二三四五".indexOf( chs[t.offset])>=0;
	}

	/**
	 * 判断一个整数是否为年代（八十年代、1980年代）
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isDecadeNumber( char[] chs, Token t){
		if( t.subType ==  90 && (t.len == 2 || t.len == 4)){
			String sa = new String(chs,t.offset,t.len);
			// Two digits must be 0 to 99 and four digits 1000 to 9999, and the last character must
			// be '0': "80" and "1980" pass, "85" fails.
			return isIntInRange(sa, t.len == 2 ? 0 : 1000, 9999) && chs[t.offset+t.len-1] == '0';
		}
		else if( t.subType ==  111){
			final String DIGIT_LIST = "零一二三四五六七八九○〇";
			if( t.len == 2)
				return "二三四五六七八九".indexOf( chs[t.offset])>=0 && chs[t.offset+1] == '十';
			if( t.len == 4){
				for (int i = 0; i < 4; i++)
					if( DIGIT_LIST.indexOf(chs[t.offset+i]) < 0) return false;
				return "零○〇".indexOf( chs[t.offset+3])>=0;
			}
		}
		return false;
	}

	/**
	 * 判断一个整数是否为世纪数（二十一世纪）
	 * @param chs char[]
	 * @param t Token
	 * @return boolean
	 */
	public static boolean isCenturyNumber( char[] chs, Token t){
		if( t.subType ==  90 && t.len <= 2)
			return isIntInRange(new String(chs,t.offset,t.len), 1, 30);
		// The day numbers up to 三十, without 三十一.
		if( t.subType ==  111 && t.len <= 3)
			return isDayNumber(chs, t) && !(t.len == 3 && chs[t.offset] == '三');
		return false;
	}

	private static boolean isIntInRange(String num, int min, int max){
		int n;
		try { 
			// Integer.parseInt accepts a leading sign, so "-1" parses and is then judged by the
			// bounds alone.
			n = Integer.parseInt(num);
		}
		catch (NumberFormatException ex) {
			return false;
		}
		// Both bounds are inclusive; text that does not parse yields false rather than an
		// exception.
		if( n < min || n > max) return false;
		else return true;
	}

}
