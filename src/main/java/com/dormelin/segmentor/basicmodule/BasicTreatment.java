/*
 * Builds and refines the rough segmentation of one inclusive range of a character array. build
 * first lets the core dictionary and, when present, the user dictionary add word candidates per
 * position. It then cuts runs of equal character type into candidates, joins numeric candidates
 * across connector tokens, and gives every still-uncovered position a one-character candidate. The
 * other public passes walk the scheme's linked token list from schemeHead and replace spans in
 * place: numerals with units become quantity or time words, letter/digit runs become one token,
 * and combinatorial ambiguities and postfixes are handled. They share the scheme, the dictionaries
 * taken from the context's segmentor, and the numeric candidate list extraTokens.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.UserDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

import java.util.Iterator;
import java.util.LinkedList;

public class BasicTreatment {
	public final char[]text;
	public final int start;
	/**
	 * Inclusive: the scan in build runs up to and including end and reads text[end].
	 */
	public final int end;
	final Context context;
	final SegOption option;
	
	/**
	 * Shared codes: chooseBiGramSide answers with NONE or a FLAG value, and build uses
	 * FLAG_NO/FLAG_YES together with -1 as a three-state mark on letter runs.
	 */
	private final int NONE = -1;
	private final int FLAG_NO = 0;
	private final int FLAG_YES =1;
	private final int FLAG_BOTH = 2;
	
	private CoreDictionary coreDict;
	private BiGramDictionary biGramDict;
	private UserDictionary userDict;
	
	/**
	 * Neither list is assigned in this class. build's connector pass runs only when tokens is
	 * non-null, addTokenWithFlags fills extraTokens only then, and findAdjacentCandidate searches
	 * extraTokens for numeric neighbours.
	 */
	LinkedList<Token> tokens;
	LinkedList<Token> extraTokens;	//数字类候选词项
	
	SegSchemeWithWordInfos scheme;	//粗分结果
	
	public BasicTreatment(Context context,final char[]text,final int start, final int end){
		this.text = text;
		this.start = start;
		this.end = end;
		this.context = context;
		this.option = context.getOption();
		// The scheme spans the same range and owns the per-position WordInfo array and the linked
		// token list that every later pass edits.
		this.scheme = new SegSchemeWithWordInfos(text, start, end, context);
		
		Segmentor segmentor = context.getSegmentor();
		coreDict = segmentor.getCoreDict();
		biGramDict = segmentor.getBiGramDict();
		userDict = segmentor.getUserDict();
	}
	
	/** 生成粗分候选词项：词典词、按字符类型切出的串以及数字组合 */
	public void build(){
		WordInfo[]wordInfos = this.scheme.getWordInfos();
		CoreTokenCollector coreCollector = new CoreTokenCollector(this, wordInfos);
		// Dictionary words go in first, so the per-position candidate lists already hold them when
		// isCandidateAt is consulted during the type scan below.
		coreDict.parseText2Token(this.text, this.start, this.end, coreCollector);
		
		UserTokenCollector userCollector = new UserTokenCollector(this);
		if (userDict != null)
			userDict.parseText2Token(text, start, end, userCollector);

		int unwordTypeStart = -1;		//输入文本中非词的起始位置
		short unwordTypePre = -1;		//上次的类型
		short unwordTypeCur = 0;
		// unwordDepth is reset to 0 when a letter run absorbs a connector, so from then on it
		// counts only the piece after that connector.
		int unwordDepth = 0;//与上一字符同类型的连续字符个数
		int lastTokenValidNo = -1;		//上一个候选词项，是否为分量的有效性 1：有效， 0:无效 -1:没有
		final byte[]typeTable = CharTypeTable.getTable();
		int i;
	
		for(i=start;i<=end;i++){
			unwordTypeCur  = typeTable[this.text[i]]; 
			// Type 51 never extends a run, so consecutive type-51 characters each become their own
			// token.
			if(unwordTypeCur == unwordTypePre && unwordTypePre != 51){
				unwordDepth++;
			}
			else{
				if(unwordTypePre!= -1){
					//以下判别某一段文字的切分
					if(unwordTypePre == 90){
						// A type-53 character between two type-90 characters stays in the run: for
						// 90,53,90 the 53 is skipped, the next 90 matches unwordTypePre again, and
						// the whole span becomes one token.
						if(unwordTypeCur == 53 && i < end && CharTypeTable.get(text[i + 1]) == 90)
							continue;
					}
					else if (unwordTypePre == 80)
					{
						// A single 53 or 54 character inside a type-80 run is absorbed instead of
						// closing the run, provided the next character is not also 53 or 54, or
						// the range ends there.
						if ((unwordTypeCur == 53 || unwordTypeCur == 54) &&
								(i == end || CharTypeTable.get(text[i + 1]) != 53 && CharTypeTable.get(text[i + 1]) != 54))
						{
							// The mark ends as FLAG_YES only when every piece before an absorbed
							// connector was one character long: types 80,54,80,54 give YES;
							// 80,80,54 gives NO, and once it is NO a later one-character piece
							// leaves it NO.
							if (unwordDepth == 1 && lastTokenValidNo != FLAG_NO)
							{
								lastTokenValidNo = FLAG_YES;
							}
							else if (unwordDepth > 1)
							{
								lastTokenValidNo = FLAG_NO;
							}
							unwordDepth = 0;
							continue;
						}
					}				
					// Runs of type 110 or 112 produce no token here.
					if(unwordTypePre == 110 || unwordTypePre == 112)
						;// do not add the word to tokens
					else 
					{
						//检查特殊数量单位候选词: 千、两
						int wordEnd = i - 1;
						short ambigType = -1;
						if (unwordTypePre == 111)
						{
							// A type-111 run of two or more characters ending in 千 is cut before
							// the 千 when some candidate at that position carries nature 0x1000,
							// leaving the 千 to the candidates already there.
							if (this.text[wordEnd] == '千' && wordEnd > unwordTypeStart &&	isCandidateAt(wordEnd))
							{
								wordEnd -= 1;
							}	
							else
							{
								boolean b_result = false;
								// A lone 一 followed by two equal characters, the first a core word
								// with nature 0x1000, yields a type-270 token over all three: run
								// 一 at 5 with text[6]==text[7] gives offset 5, length 7-5+1=3.
								if(this.text[wordEnd] == '一' && unwordTypeStart == wordEnd && (i + 1) <= end) 
								{
									if ((i+1)<=end && this.text[i] ==this.text[i+1]){
										int foundId = coreDict.searchWordId(this.text, i, i);
										if (foundId >= 0) {
											if ((coreDict.getNatureFlag(foundId) & 0x1000) != 0) {
												b_result =true;
											}									
										}
									}
								}
								// Otherwise a run of two or more characters ending in 两, whose
								// preceding character is not also 两, drops the 两 when the next
								// position has no 0x1000 candidate.
								if(b_result){
									wordEnd = i + 1;
									ambigType = 270;
								}
								else if (this.text[wordEnd] == '两' && wordEnd > unwordTypeStart && this.text[wordEnd - 1] != this.text[wordEnd] && !isCandidateAt(wordEnd + 1))
									wordEnd -= 1;
							}
						}
						else if (unwordTypePre == 90 && unwordTypeCur == 55)
						{
							// A type-90 run followed by a type-55 character takes that character
							// in and gets type 91: digits at 2..4 and the 55 at 5 give length
							// 5-2+1=4.
							wordEnd = i;
							ambigType = 91;
						}
						this.addTokenWithFlags(this.newSegmentToken(text, unwordTypeStart, wordEnd - unwordTypeStart + 1, ambigType == -1 ? unwordTypePre : ambigType), lastTokenValidNo == FLAG_YES);
					}
				}
				// A new run starts at the current character; clearing lastTokenValidNo keeps the
				// letter-run mark from carrying into the next run.
				unwordTypeStart =i;
				unwordTypePre = unwordTypeCur;
				unwordDepth = 1;
				lastTokenValidNo = -1;
			}
		}
		
		// add last token as candidate
		if (unwordTypePre != -1 && unwordTypePre != 110 && unwordTypePre != 112) {
			// The final run is closed after the loop with only the 两 trim; the 千 and 一 rules and
			// the 91 case do not apply to it.
			int lastEnd = end;
			if (this.text[lastEnd] == '两' && lastEnd > unwordTypeStart && this.text[lastEnd - 1] != this.text[lastEnd] )
				lastEnd -= 1;
			this.addTokenWithFlags(this.newSegmentToken(text, unwordTypeStart, lastEnd - unwordTypeStart + 1, unwordTypePre), lastTokenValidNo == FLAG_YES);
		}
		
		// Each candidate in tokens whose knowledgeFlag carries connector bits 0x400000, 0x100000
		// or 0x200000 is joined with the longest adjacent numeric candidate from extraTokens on
		// the side or sides those bits name.
		if (tokens != null)	
		{
			for (Iterator<Token> tokenIte = tokens.iterator(); tokenIte.hasNext();)
			{
				Token curToken = tokenIte.next();
				Token token = null;
				Token leftToken = null;
				Token rightToken = null;
				boolean bLeftChecked = false;
				boolean bRightChecked = false;
				
				// Bit 0x400000 asks for a bridge: a left and a right neighbour joined across this
				// token in one three-way combine. A left neighbour of subtype 91 does not qualify.
				if ((curToken.knowledgeFlag & 0x400000) != 0)
				{
					leftToken = this.findAdjacentCandidate(curToken, true);
					bLeftChecked = true; // checked once
					
					if (leftToken != null && leftToken.subType != 91)
					{
						rightToken = this.findAdjacentCandidate(curToken, false);
						bRightChecked = true; // checked once
						
						if (rightToken != null)
						{
							boolean bCoordinate = false; // 逗号连接时，右侧须为三个字符或第四个字符为小数点
							// A comma bridge needs a right part of exactly three characters, or
							// longer than four with '.' as its fourth character: 1,234 and 1,234.5
							// join, 1,23 does not.
							if (text[curToken.offset] == ',' || text[curToken.offset] == '，')
							{
								String str = null;
								if (rightToken.len == 3)
									str = String.valueOf(text, rightToken.offset, 3);
								else if (rightToken.len > 4 && text[rightToken.offset + 3] == '.')
									str = String.valueOf(text, rightToken.offset, 3);				
								if (str != null && str.length() == 3)
									bCoordinate = true;
							}
							else
								bCoordinate = true;
							
							if (bCoordinate)	//若中间逗号不满足条件，该逗号不参与合并
							{
								// combineNumberTokens returns null when it has already added
								// time-of-day candidates itself.
								token = this.combineNumberTokens(leftToken, rightToken, curToken);
								if (token != null)								
								{
									if (token.type == 4)
											this.extraTokens.add(token);
									this.scheme.addCandidateWordInOrder(token);
								}
								
								// A performed bridge skips the one-sided checks below even if the
								// combine gave null; when bCoordinate is false the token falls
								// through to them.
								continue;
							}
						}
					}
				}
				
				// When both 0x100000 and 0x200000 are set, neighbours already found by the bridge
				// check are reused through the checked flags instead of being searched again.
				if ((curToken.knowledgeFlag & 0x300000) == 0x300000)	//创建或者获取左右结合
				{
					if (!bLeftChecked)
						leftToken = this.findAdjacentCandidate(curToken, true);
					if (!bRightChecked)
						rightToken = this.findAdjacentCandidate(curToken, false);
					
					if (leftToken != null && rightToken != null)
					{
						// With neighbours on both sides, three candidates are made:
						// left+connector, connector+right, and left+connector+right. The two
						// two-part pieces go into extraTokens whatever their type.
						Token leftToken2 = combineNumberTokens(leftToken, curToken, curToken);
						this.extraTokens.add(leftToken2);
						this.scheme.addCandidateWordInOrder(leftToken2);
						
						Token rightToken2 = combineNumberTokens(curToken, rightToken, curToken);
						this.extraTokens.add(rightToken2);
						this.scheme.addCandidateWordInOrder(rightToken2);
						
						token = this.combineNumberTokens(leftToken, rightToken, curToken);
					}
					else if (leftToken != null)
						token = this.combineNumberTokens(leftToken, curToken, curToken);
					else if (rightToken != null)
						token = this.combineNumberTokens(curToken, rightToken, curToken);
				}
				else if ((curToken.knowledgeFlag & 0x100000) != 0)
				{
					if (!bLeftChecked)
						leftToken = this.findAdjacentCandidate(curToken, true);
					
					// Left-binding only: the neighbour must not be a subtype-91 token.
					if (leftToken != null && leftToken.subType != 91)
						token = this.combineNumberTokens(leftToken, curToken, curToken);
				}
				else if ((curToken.knowledgeFlag & 0x200000) != 0)
				{
					if (!bRightChecked)
						rightToken = this.findAdjacentCandidate(curToken, false);
					
					// Right-binding accepts a subtype-91 neighbour only when the bridge check ran
					// and found no left neighbour.
					if (rightToken != null && (rightToken.subType != 91 || bLeftChecked && leftToken == null))
						token = this.combineNumberTokens(curToken, rightToken, curToken);
				}
				else
					continue;
				
				// Only number-type (type 4) results go back into extraTokens; every non-null
				// result is added to the scheme's candidates.
				if (token != null)
				{
					// add token to extraTokens and candidate words
					if (token.type == 4)
						this.extraTokens.add(token);
					this.scheme.addCandidateWordInOrder(token);
				}
			}
		}

		// check all word was added to CandidateWords
		fillUpCandidateWords();	
	}
	
	/** 获取粗分结果 */
	public SegSchemeWithWordInfos getSegScheme() { return this.scheme; }
	
	/** 将未加入候选词项的字加进去 */
	public void fillUpCandidateWords()	{
		WordInfo[]cwds = scheme.getWordInfos();
		int i,ctLen;
		short index;
		// The loop stops one entry before the end of the WordInfo array. A position without
		// candidates gets a one-character token typed by CharTypeTable.
		for(i=0,ctLen = cwds.length;i<ctLen-1;i++){
			if(cwds[i].candidateWords.size() == 0){//can not tokenized
				index = CharTypeTable.get(text[scheme.startOffset + i]);
				Token token = Token.newToken(text, i+this.start, 1, index, this.coreDict);
				cwds[i].candidateWords.add(token);
			}else{//skip current word
				// A covered position jumps past its first candidate: a first candidate of length 3
				// at i=4 moves the next check to i=7, so positions 5 and 6 are not examined.
				i+=cwds[i].candidateWords.getFirst().len - 1;
			}
		}
	}
	
	/** 合并数量词表述 */
	public void mergeNumeralAndQuantity(){

		Token curToken;
		Token quantityStart = null; // quantity begin
		Token nextToken;
		
		// quantityStart holds the numeral that opened a pending quantity, or null. Each step first
		// splits or retypes curToken, then decides whether it is a unit to merge, a new numeral,
		// or the end of the run.
		for (curToken = scheme.schemeHead; curToken != null; curToken = curToken.next) {
			int wordId;
			// After a numeral, a word 多+X, where X is a core word with nature 0x1000 (as in 多次),
			// is split into 多 and X, and the walk goes on with the 多 piece.
			if(quantityStart != null && curToken.len >= 2 && text[curToken.offset] == '多'
					&& (wordId = coreDict.searchWordId(text, curToken.offset + 1, curToken.offset +  curToken.len - 1)) >= 0
					&& (coreDict.getNatureFlag(wordId) & 0x1000) != 0){
				//如 多次
				splitFirstChar(curToken);
				// A pending numeral lies before curToken, so curToken.prev is non-null; reading
				// prev.next moves the walk onto the node that now follows that predecessor.
				curToken = curToken.prev.next;
			}
			else if(quantityStart != null && curToken.len == 2 && (curToken.knowledgeFlag & 0x6000000)!= 0 
					&& ("个本".indexOf(text[curToken.offset]) != -1)){
				//首字为 个、本 的双字词拆开
				splitFirstChar(curToken);
				curToken = curToken.prev.next;
			}
			else {
				boolean bSplitCombCase = false;
				// A two-character word starting with a time-unit character right after a numeral
				// is split by its scheme flag when the bigram frequency with the previous token is
				// not positive; its 0x6000000 bits are cleared first.
				if (quantityStart != null && curToken.len == 2 && 
						"年月日时分秒点世更".indexOf(text[curToken.offset]) != -1
						&& (curToken.knowledgeFlag & 0x6000000) != 0 && curToken.prev != null
						&& biGramDict.getBiFrequency(curToken.prev, false, curToken, false) <= 0) 
				{
					curToken.knowledgeFlag &= ~0x6000000;
					bSplitCombCase = true;
				}
				
				Utilities.FMT_DATETIME_TYPE ft;
				if (bSplitCombCase)
				{
					// split quantityUnit case
					short splitFlag = coreDict.getSchemeFlag(curToken.wordId);
					curToken = scheme.splitTokenBySplitFlag(curToken, splitFlag);
				}
				else if(CombinatorialAmbiguity.isMQCombinatorialAmbiguity(curToken, context)){//split M+Q ambiguity
					short splitFlag = coreDict.getSchemeFlag(curToken.wordId);
					curToken = scheme.splitTokenBySplitFlag(curToken, splitFlag);
					curToken.type = Consts.ST2TT[111];
					curToken.subType = 111;
				}
				else if(quantityStart != null && CombinatorialAmbiguity.isNonMqCombinatorialAmbiguity(curToken, context,true)){
					short splitFlag = coreDict.getSchemeFlag(curToken.wordId);
					curToken = scheme.splitTokenBySplitFlag(curToken, splitFlag);
					curToken.type = Consts.ST2TT[111];
					curToken.subType = 111;
				}
				else if (curToken.subType == 100 && ((ft = Utilities.isFormatDateTime(text, curToken)) == Utilities.FMT_DATETIME_TYPE.DATE
						|| ft == Utilities.FMT_DATETIME_TYPE.TIME))
				{
					// A subtype-100 token that Utilities reports as a formatted date or time
					// becomes a type-8 token: subtype 263 for a time, 262 for a date.
					curToken.natureFlag = 0x80000400;
					curToken.type = 8;

					if (ft == Utilities.FMT_DATETIME_TYPE.TIME)
						curToken.subType = 263;
					else
						curToken.subType = 262;
				}
				else if(curToken.next != null && Utilities.isNegativeNumber(text, curToken)
						&& "年月日时分秒点".indexOf(text[curToken.next.offset]) != -1){
					// A negative number before a time-unit character is split into sign and
					// number; reading next.prev continues from the node now linked before the old
					// next token.
					negativeNumber(curToken);
					curToken = curToken.next.prev;
				}
			}
		
			// Tokens with nature bit 0x400 or 0x1000 are treated as units and only merge while a
			// numeral is pending. Below, the time reading requires 0x400 and the measure reading
			// 0x1000.
			if ((curToken.natureFlag & 0x1400) != 0)
			{
				if (quantityStart != null)
				{
					//以 /·／ 连接的数词，如 100/200/300
					Token lastNumber = null;
					// Units joined by '/', '·' or '／' to further 0x1000 tokens are chained: U / V
					// / W extends to W, and curToken through W becomes one subtype-280 token.
					nextToken = curToken.next;
					while (nextToken != null && nextToken.len == 1 && nextToken.next != null && 
							(nextToken.next.natureFlag & 0x1000) != 0 && 
							"/·／".indexOf(text[nextToken.offset]) != -1)
					{
						lastNumber = nextToken.next;
						nextToken = lastNumber.next;
					}
					if (lastNumber != null)
					{
						Token mergedToken = Token.newWordNotInDict(curToken.offset, lastNumber.offset + lastNumber.len - curToken.offset, (short)280);
						scheme.replaceToken(curToken, lastNumber, mergedToken, false);
						curToken = mergedToken;
					}
					
					// The unit merge is skipped only for a subtype-94 numeral preceded by a
					// subtype-80 token and followed by a subtype-80 unit.
					if (quantityStart.prev == null || quantityStart.prev.subType != 80 || curToken.subType != 80
							|| quantityStart.subType != 94)
					{
						int mqWordId = coreDict.exactMatchSearch("M#" + text[curToken.offset + curToken.len - 1]);
						int timeWordId = -1;
						int newWordId = mqWordId;
						
						//数词与单位能否构成时间词
						boolean bTimeWord = false;
						// A time reading is tried only when the unit directly follows the numeral
						// and starts with a time-unit character. The Utilities checks test whether
						// the numeral fits that unit; for 日, 分, 秒 and plain 点, preferTimeWord must
						// also agree.
						if (quantityStart.next == curToken && "年月日时分秒点世更".indexOf(text[curToken.offset]) != -1)
						{
							char unit = text[curToken.offset];
							if (curToken.len == 1)
							{
								if (unit == '年')
									bTimeWord = Utilities.isYearNumber(text, curToken, quantityStart);
								else if (unit == '月')
									bTimeWord = Utilities.isMonthNumber(text, quantityStart);
								else if (unit == '日')
									bTimeWord = Utilities.isDayNumber(text, quantityStart) && preferTimeWord(curToken, quantityStart);
								else if (unit == '时')
									bTimeWord = Utilities.isHourNumber(text, quantityStart);
								else if (unit == '分' || unit == '秒')
									bTimeWord = Utilities.isMinuteOrSecondNumber(text, quantityStart) && preferTimeWord(curToken, quantityStart);
								else if (unit == '点' && curToken.next != null && curToken.next.len == 1
										&& curToken.next.next != null && curToken.next.next.len == 1
										&& text[curToken.next.offset] == '多' && text[curToken.next.next.offset] == '钟')
									bTimeWord = Utilities.isHourNumber(text, quantityStart);
								else if (unit == '点')
									bTimeWord = Utilities.isHourNumber(text, quantityStart) && preferTimeWord(curToken, quantityStart);
								else if (unit == '更')
									bTimeWord = Utilities.isGengNumber(text, quantityStart);
							}
							else if (curToken.len == 2)
							{
								char unit2 = text[curToken.offset + 1];
								if (unit == '月' && unit2 == '份')
									bTimeWord = Utilities.isMonthNumber(text, quantityStart);
								else if (unit == '点' && unit2 == '钟')
									bTimeWord = Utilities.isHourNumber(text, quantityStart);
								else if (unit == '年' && unit2 == '代')
									bTimeWord = Utilities.isDecadeNumber(text, quantityStart);
								else if (unit == '世' && unit2 == '纪')
									bTimeWord = Utilities.isCenturyNumber(text, quantityStart);
							}
						}
						
						if (bTimeWord)
						{
							// For two-character units the time entry is looked up by the first
							// character, then by the last if that misses.
							timeWordId = coreDict.exactMatchSearch("T#" + text[curToken.offset]);
							if (timeWordId == -1 && curToken.len == 2)
								timeWordId = coreDict.exactMatchSearch("T#" + text[curToken.offset + curToken.len - 1]);
						}
						
						Token newToken = null;
						// A following single 半 is included in the merged span.
						Token unitEnd;
						if (curToken.next != null && curToken.next.len == 1 && text[curToken.next.offset] == '半')
							unitEnd = curToken.next;
						else
							unitEnd = curToken;
						
						//根据前后词的二元频率在时间词与量词之间抉择
						int side = NONE;
						// Bigram evidence comes first from the token before the numeral, and from
						// the token after the unit span only if still undecided. With no decision,
						// a found time entry wins; otherwise the measure reading (FLAG_BOTH) is
						// taken.
						if (quantityStart.prev != null)
							side = chooseBiGramSide(timeWordId, mqWordId, quantityStart.prev,
									biGramDict.getWordIdForBiGram(quantityStart.prev, true, true), true);
						if (side == NONE && unitEnd.next != null)
							side = chooseBiGramSide(timeWordId, mqWordId, unitEnd.next,
									biGramDict.getWordIdForBiGram(unitEnd.next, false, true), false);
						if (side == NONE)
							side = timeWordId > 0 ? FLAG_YES : FLAG_BOTH;
						
						// A time token needs nature bit 0x400 on the unit, and a measure token
						// needs 0x1000; FLAG_NO, or a missing bit, merges nothing.
						if (side == FLAG_YES && (curToken.natureFlag & 0x400) != 0)
						{
							newWordId = timeWordId;
							newToken = Token.newWordNotInDict(quantityStart.offset, unitEnd.offset + unitEnd.len - quantityStart.offset, (short)261);
						}
						else if (side == FLAG_BOTH && (curToken.natureFlag & 0x1000) != 0)
						{
							// A one-character numeral with wordId >= 2000 directly followed by a
							// one-character unit is built through Token.newToken; other spans are
							// built as words not in the dictionary.
							if (quantityStart.len == 1 && quantityStart.next == unitEnd && unitEnd.len == 1 && quantityStart.wordId >= 2000)
								newToken = Token.newToken(text, quantityStart.offset, unitEnd.offset + unitEnd.len - quantityStart.offset, (short)270, coreDict);
							else
								newToken = Token.newWordNotInDict(quantityStart.offset, unitEnd.offset + unitEnd.len - quantityStart.offset, (short)270);
							quantityStart.natureFlag = 0x80000800;
						}
						
						if (newToken != null)
						{
							// newWordId is mqWordId by default and timeWordId on the time path; a
							// non-positive id leaves the token's own wordId.
							if (newWordId > 0)
								newToken.wordId = newWordId;
							scheme.replaceToken(quantityStart, unitEnd, newToken, true);
							curToken = newToken;
						}
					}
				}
				else if (curToken.prev != null && curToken.prev.type == 8 && curToken.prev.subType == 263
						&& text[curToken.offset] == '分')
				{
					// A unit starting with 分 right after a subtype-263 time token is folded into
					// it as one subtype-261 time word.
					Token newToken = Token.newWordNotInDict(curToken.prev.offset, curToken.prev.len + curToken.len, (short)261);
					int timeWordId = coreDict.exactMatchSearch("T#" + text[curToken.offset]);
					if (timeWordId > 0)
						newToken.wordId = timeWordId;
					scheme.replaceToken(curToken.prev, curToken, newToken, false);
					curToken = newToken;
				}
				
				// Only a subtype-111 result keeps a quantity pending; merged or other unit tokens
				// close it.
				if (curToken.subType == 111)
					quantityStart = curToken;				
				else
					quantityStart = null;
			}
			else if (quantityStart == null && (curToken.type == 4
				|| (curToken.natureFlag & 0x800) != 0 && "数几上".indexOf(text[curToken.offset]) != -1))
			{			
				boolean bAccept = false;
				
				// A subtype-90 numeral opens a quantity unless it follows a subtype-80 token;
				// subtypes 100 and 70 never open one.
				if (curToken.subType == 90)
				{
					if (curToken.prev == null || curToken.prev.subType != 80)
						bAccept = true;
				}
				else if (curToken.subType == 95)
				{
					// A subtype-95 token after a token with nature 0x400 becomes a type-8,
					// subtype-261 time word and opens nothing; otherwise it becomes subtype 93 and
					// opens a quantity.
					if (curToken.prev != null && (curToken.prev.natureFlag & 0x400) != 0)
					{
						curToken.subType = 261;
						curToken.type = 8;
						curToken.natureFlag = 0x80000400;
						bAccept = false;
					}
					else
					{
						curToken.subType = 93;
						bAccept = true;
					}
				}
				else if (curToken.subType == 100 || curToken.subType == 70)
					bAccept = false;
				else
					bAccept = true;

				if (bAccept)
				{
					// The opening numeral gains nature bits 0x80000800 on top of its own.
					curToken.natureFlag |= 0x80000800;
					quantityStart = curToken;
				}
			}			
			else if(quantityStart == null && curToken.len == 1 && 
					("万亿".indexOf(text[curToken.offset]) != -1)){
				quantityStart = curToken;
			}
			else if (quantityStart != null && (curToken.len == 1 && "万亿".indexOf(text[curToken.offset]) != -1 || 
					 curToken.len == 2 && text[curToken.offset] == '万' && text[curToken.offset+1] == '亿')){
				//let end of quantity unit be 万/亿
				if (curToken.next == null)
				{
					// A 万, 亿 or 万亿 inside a pending quantity is merged through only when it is the
					// last token; otherwise the run stays open until a later token ends it.
					Token mergedToken = Token.newWordNotInDict(quantityStart.offset, curToken.offset + curToken.len - quantityStart.offset, (short)90);
					scheme.replaceToken(quantityStart, curToken, mergedToken, true);
					curToken = mergedToken;
				}
			}
			else if(quantityStart != null &&  curToken.len == 1 && 
					"多来余几".indexOf(text[curToken.offset]) != -1){
				// A single 多, 来, 余 or 几 after a numeral keeps the run open; its nature is masked
				// down to bit 0x800.
				curToken.natureFlag &= 0x800;
			}
			else
			{
				// Any other token closes the run. When at least one token lies between the numeral
				// and this one, the span through curToken.prev becomes one subtype-90 token. A run
				// still pending when the list ends is left unmerged.
				if (quantityStart != null && quantityStart.next != curToken)
				{
					Token mergedToken = Token.newWordNotInDict(quantityStart.offset, curToken.prev.offset + curToken.prev.len - quantityStart.offset, (short)90);
					scheme.replaceToken(quantityStart, curToken.prev, mergedToken, true);
					curToken = mergedToken;
				}
				
				quantityStart = null;
			}
		}
	}
	/**
	 *  将负号与其后的数字拆分为两个词项
	 */
	private void negativeNumber(Token curToken) {
		// The sign becomes a one-character subtype-54 token and the rest a subtype-90 token; they
		// are linked to each other before replaceTokenWithList puts them in place of curToken.
		Token signToken = Token.newWordNotInDict(curToken.offset, 1, (short)54);
		Token numberToken = Token.newWordNotInDict(curToken.offset + 1, curToken.len - 1, (short)90);
		signToken.next = numberToken;
		numberToken.prev = signToken;
		scheme.replaceTokenWithList(curToken, signToken, numberToken);
	}

	/** 合并字母型词项 */
	public void mergeNumeralAndLetter(){
		// letterHead marks the first token of a run of letter/digit tokens. These are subtypes 80,
		// 90, 100 and 94, or type-9 tokens whose sub-tokens are all 80 or 90. A run of two or more
		// tokens becomes one subtype-92 token.
		if(scheme.size()<=1)
			return;
		Token curToken;
		Token letterHead = null;
		for(curToken = scheme.schemeHead;curToken != null;curToken = curToken.next)
		{	
			if(curToken.subType != 80 && curToken.subType != 90 && curToken.subType != 100 && curToken.subType != 94){
				boolean bAllNumber = false;
				if(curToken.type == 9 && curToken.subSchemeHead != null){
					bAllNumber = true;//子词项是否全部为数字或字母
					Token nextToken = curToken.subSchemeHead;
					while(nextToken != null){
						if(nextToken.subType != 90 && nextToken.subType != 80){
							bAllNumber = false;
							break;
						}
						nextToken = nextToken.next;
					}
				}
				
				if(!bAllNumber){
					//单个连接符号：后面仍为字母或数字时继续
					if(curToken.len == 1 && (curToken.subType == 53 || curToken.subType == 54 || curToken.subType == 57)
							&& (curToken.next != null && (curToken.next.subType == 80 || curToken.next.subType == 90)
							|| letterHead == scheme.schemeHead && curToken.subType == 53)){
						// A single 53, 54 or 57 connector stays in the run when a letter or digit
						// follows; a 53 also stays when the run began at schemeHead. If such a
						// connector is the last token, the run is merged through it.
						if(curToken.next == null && letterHead != null){
							Token newToken = newSegmentToken(text, letterHead.offset, curToken.offset + curToken.len - letterHead.offset, (short)92);
							scheme.replaceToken(letterHead, curToken, newToken, true);
						}
						continue;
					}
					// letterHead != curToken.prev means the run has more than one token. Its
					// length runs from letterHead to the start of curToken: offsets 3 to 7 give 4.
					if(letterHead != null && letterHead != curToken.prev){//combine
						Token newToken = newSegmentToken(text, letterHead.offset, curToken.offset - letterHead.offset, (short)92);
						scheme.replaceToken(letterHead, curToken.prev, newToken, true);
					}
					letterHead = null;
					continue;
				}
			}
			if(letterHead == null)
				letterHead = curToken;
			else if(curToken.next == null){
				// When the run reaches the last token, it is merged through that token because
				// nothing later can close it.
				Token newToken = newSegmentToken(text, letterHead.offset, curToken.offset + curToken.len - letterHead.offset, (short)92);
				scheme.replaceToken(letterHead, curToken, newToken, true);
			}
		}
	}
	
	/** 处理组合歧义 */
	public void handleCombiAmbiguity(){
		for(Token curToken = scheme.schemeHead; curToken != null; ){
			// After a split, the walk resumes after the piece returned by splitTokenBySplitFlag.
			if( CombinatorialAmbiguity.isNonMqCombinatorialAmbiguity(curToken,context,true)) {
				short splitFlag = coreDict.getSchemeFlag(curToken.wordId);
				curToken = scheme.splitTokenBySplitFlag(curToken, splitFlag);
			}
			
			curToken = curToken.next;
		}
	}
	
	private void addTokenWithFlags(Token token,boolean flagged){
		// Number-type tokens get the fixed relative number frequency. The other branches set
		// knowledgeFlag bits, 0x8000 for subtype 120 and 0x800 for one-character 53/54 tokens, and
		// push them into the WordInfo via updateWordInfo.
		if(token.type== 4){
			token.frequency = Consts.RELATIVE_FREQ_NUMBER;
			if (tokens != null)
				extraTokens.add(token);
		}
		else if(token.subType == 120){
			token.knowledgeFlag |= 0x8000;
			scheme.updateWordInfo(token);
		}
		else if((token.subType == 53 || token.subType == 54) && token.len == 1){
			token.knowledgeFlag |= 0x800;
			scheme.updateWordInfo(token);
		}
		else if(token.subType == 80){
			boolean changed = false;
			// A letter run of two or more characters directly preceded by a 53 or 54 character
			// gets 0x400, and a run whose pieces were all one character long gets 0x200. The start
			// check keeps text[offset-1] inside the range.
			if(token.len > 1 && (token.offset != this.start)){
				byte preType = CharTypeTable.get(text[token.offset-1]);
				if(preType == 53 || preType == 54){
					token.knowledgeFlag |= 0x400;
					changed = true;
				}
			}
			
			if(flagged){
				token.knowledgeFlag |= 0x200;
				changed = true;
			}
			if(changed)
				scheme.updateWordInfo(token);
		}
		
		// Every token is added as a candidate, whatever its flags.
		this.scheme.addCandidateWordInOrder(token);
	}
	
	private Token newSegmentToken(char[]text,int start,int length,short type){
		// Only short tokens are looked up in the core dictionary: any single character except type
		// 51, type 111 up to two characters, and type 80 up to three.
		if( (length == 1 && type != 51)
				||(type == 111 && length <=2)
				||(type == 80 && length <=3)	){ //长度+类型
			return Token.newToken(text, start, length, type, this.coreDict);
		}
		else{
			return Token.newWordNotInDict(start, length, type);
		}
	}
	
	/** 合并有结合关系的两个数字token */
	private Token combineNumberTokens(Token first, Token second, Token anchor){
		short newType;
		Token newToken;
		
		// When first is the anchor, a connector (51..60) takes its right neighbour's subtype;
		// otherwise a subtype-90 neighbour gives 93, any other its own subtype.
		if(first == anchor){ //左结合
			if(anchor.subType >= 51 && anchor.subType <= 60){
				newType = second.subType;//用连接符右边的信息
			}else{
				if(second.subType == 90){
					newType = 93;
				}
				else
					newType = second.subType;
			}
		}
		else if (second == anchor){//右结合
			// When second is the anchor, a 55 connector gives 91 and any other connector gives
			// 100. A non-connector anchor gives 93 for a subtype-90 neighbour, else the
			// neighbour's subtype.
			if(anchor.subType >= 51 && anchor.subType <= 60){
				if(anchor.subType == 55)
					newType = 91;
				else
					newType = 100;
			}
			else{
				if(first.subType == 90)
					newType = 93;
				else
					newType = first.subType;
			}
		}
		else {
			// Three-way bridges try time-of-day patterns first. These add their own candidates and
			// return null, so the caller adds nothing.
			Utilities.FMT_TIME_DIAN_TYPE type = Utilities.findTimeOfDian(first, second, anchor, scheme);
			if (type != Utilities.FMT_TIME_DIAN_TYPE.UNKNOWN)
			{
				if (type != Utilities.FMT_TIME_DIAN_TYPE.DIAN_FEN && type != Utilities.FMT_TIME_DIAN_TYPE.DIAN_KE)
				{
					// Patterns other than DIAN_FEN and DIAN_KE give one token from first through
					// second: subtype 261 for DIAN_BAN, 95 otherwise.
					int dianType = type == Utilities.FMT_TIME_DIAN_TYPE.DIAN_BAN ? 261 : 95;
					newToken = Token.newWordNotInDict(first.offset, second.offset - first.offset + second.len, (short)dianType);
					scheme.addCandidateWordInOrder(newToken);
					return null;
				}
				// DIAN_FEN/DIAN_KE give two time tokens: first through the anchor, and second plus
				// one character, or plus two when the character after that is 钟. Second at 10 with
				// length 2 and 钟 at 13 gives length 4.
				newToken = Token.newWordNotInDict(first.offset, anchor.offset - first.offset + anchor.len, (short)261);
				scheme.addCandidateWordInOrder(newToken);
				Token nextToken;
				if(second.offset + second.len + 1 <= scheme.endOffset && scheme.text[second.offset + second.len + 1] == '钟'){
					nextToken = Token.newWordNotInDict(second.offset, second.len + 2, (short)261);
				}
				else
					nextToken = Token.newWordNotInDict(second.offset, second.len + 1, (short)261);
				
				scheme.addCandidateWordInOrder(nextToken);
				
				return null;
			}
			
			// ',', '，' and '×' keep the left subtype. A type-54 connector gives 94, or 100 when
			// either side is already 94 or 100; other connectors give 100.
			if(anchor.subType >= 51 && anchor.subType <= 60){ //如 一,二
				if(this.text[anchor.offset] == ',' || this.text[anchor.offset] == '，' || this.text[anchor.offset] == '×')
					newType = first.subType;
				else if(CharTypeTable.get(this.text[anchor.offset]) == 54){
					if(first.subType != 94 && second.subType != 94 && first.subType != 100 && second.subType != 100)
						newType = 94;
					else
						newType = 100;
				}
				else
					newType = 100;
			}
			else{//连接符
				// A non-connector anchor between parts of different type gives 93, as do
				// subtype-90 parts.
				if(first.type != second.type){
					newType = 93;
				}else{
					if (first.subType == 90)
						newType = 93;
					else					
						newType = first.subType;
				}
			}
		}
		// The result spans from first's start to second's end: first at 2 and second at 6 with
		// length 3 give length 7.
		return Token.newWordNotInDict(first.offset, second.offset - first.offset + second.len, newType);
	}
	
	/** 将词项拆分为首字和其余部分两个词项 */
	private void splitFirstChar(Token token){
		// Both pieces are looked up with subtype 200 and linked before replaceTokenWithList puts
		// them in place of the token.
		Token firstToken = Token.newToken(text, token.offset, 1, (short)200, coreDict);
		Token secondToken = Token.newToken(text, token.offset + 1, token.len - 1, (short)200, coreDict);
		firstToken.next = secondToken;	
		secondToken.prev = firstToken;
		
		scheme.replaceTokenWithList(token, firstToken, secondToken);
	}

	/** 检查是否优先组成时间词
	 * @param leftToken 单位词项
	 * @param rightToken 数词词项
	 * @return true:时间词, false:量词 */
	private boolean preferTimeWord(Token leftToken,Token rightToken){
		String curWord;
		int prevFrequency  = -1;
		int nextFrequency  = -1;
		int prevMqFrequency = -1;
		int nextMqFrequency = -1;
		// The order is previous-token bigram, then next-token bigram (a single 的 is ignored), then
		// the same two for the measure entry. A frequency of 100000 or more decides for that
		// reading, and 0 against it. With no time entry (id 0 or less) the answer is false.
		boolean isSingleYi = (rightToken.len == 1 && text[rightToken.offset] == '一');
		// 考虑上下文时间词
		curWord = "T#" + text[leftToken.offset];
		int  curWordId = coreDict.exactMatchSearch(curWord);
		
		if(curWordId > 0){
			if(rightToken.prev != null){ 
				if((rightToken.prev.wordId + 1) == (curWordId)){
					return true;
				}
				else//check biGram
				{
					prevFrequency  = biGramDict.getBiFrequency(rightToken.prev.wordId, curWordId);
					if(prevFrequency >= 100000)
						return true;
					else if(prevFrequency  == 0)
						return false;
				}
			}
			if(leftToken.next != null && (leftToken.next.len != 1 || text[leftToken.next.offset] != '的')){
				nextFrequency  = biGramDict.getBiFrequency(curWordId, leftToken.next.wordId);
				if(nextFrequency  >= 100000)
					return true;
				else if(nextFrequency  == 0)
					return false;
			}
			
			//进一步考虑上下文量词
			
			int curMqWordId = -1;
			curWord = "M#" + text[leftToken.offset + leftToken.len - 1];
			curMqWordId = coreDict.exactMatchSearch(curWord);
			
			// Without a measure entry for the unit's last character, the time reading wins.
			if(curMqWordId <= 0)
				return true;//时间词
			else{//与后词在时间词和量词之间抉择
				if(leftToken.next != null && (leftToken.next.len != 1 || text[leftToken.next.offset] != '的')){
					nextMqFrequency  = biGramDict.getBiFrequency(curMqWordId, leftToken.next.wordId);
					if(nextMqFrequency >= 100000){
						return false;//量词
					}
					else if(nextMqFrequency == 0){
						return true;//时间词
					}
				}
				if(rightToken.prev != null){
					prevMqFrequency  = biGramDict.getBiFrequency(rightToken.prev.wordId, curMqWordId);
					if(prevMqFrequency >= 100000){
						return false;//量词
					}
					else if(prevMqFrequency == 0){
						return true;//时间词
					}
				}
				// Frequencies never computed stay -1 in the final sums: prev 500 and prevMq 300
				// with no next token give 499 >= 299, so time wins. A single 一 with 日 reads as a
				// measure before any sum is compared.
				if (isSingleYi && text[leftToken.offset] == '日')
					return false;//量词
				else if (nextFrequency + prevFrequency >= prevMqFrequency + nextMqFrequency)
					return true;//时间词
				else
					return false;//量词
			}
		}
		
		return false;
	}

	/** 查找左侧或者右侧相邻的数字候选词项
	 * @param curToken 当前词项
	 * @param leftSide true:左侧 false:右侧
	 * @return 找到的最长词项 */
	private Token findAdjacentCandidate(Token curToken, boolean leftSide){
		Token candidateToken = null;
		
		// A candidate must end where curToken starts (left) or start where it ends (right). Bit
		// 0x1000000 accepts type-4 tokens other than subtype 111, and bit 0x800000 accepts subtype
		// 111.
		for(Iterator<Token> itr = extraTokens.iterator();itr.hasNext();){
			Token temp = itr.next();
			if( (leftSide && temp.offset + temp.len == curToken.offset || !leftSide && temp.offset == curToken.offset+curToken.len)
					&& ((curToken.knowledgeFlag & 0x1000000) != 0 && temp.type == 4 && temp.subType != 111 
					|| (curToken.knowledgeFlag & 0x800000) != 0 && temp.subType == 111)){
				// The longest match wins; among equal lengths the earliest in extraTokens stays.
				if(candidateToken == null || temp.len > candidateToken.len){
					candidateToken = temp;
				}
			}
		}
		
		return candidateToken;
	}
	
	/** 检查输入位置的候选词项中是否有带0x1000词性标记的词项 */
	private boolean isCandidateAt(int position){
		WordInfo[]cwds = this.scheme.getWordInfos();
		// position is absolute in text; subtracting start gives the WordInfo index, so it must lie
		// within start..end.
		for(Iterator<Token> itr = cwds[position-this.start].candidateWords.iterator();itr.hasNext();){
			Token candidate = itr.next();
			if( (candidate.natureFlag & 0x1000) != 0){
				return true;
			}
		}
		return false;
	}
	
	/** 检查后缀 */
	public void mergePostfix()	{
		Token curToken = scheme.schemeHead;
		Token postfixToken = null;
		
		while (curToken != null)
		{
			// When findPostfix returns a token, the walk continues after that token rather than
			// after curToken.
			postfixToken = PostfixTreatment.findPostfix(curToken, scheme);
			if (postfixToken != null)			
				curToken = postfixToken;
			
			curToken = curToken.next;		
		}
		
	}
	
	/**
	 * Use the bigram dictionary to choose between the time word and the measure word reading.
	 *
	 * @param curTokenId      The time word id.
	 * @param curMqWordId     The measure word id.
	 * @param comparedToken   The adjacent token (either previous or next).
	 * @param comparedTokenId The adjacent token's word id.
	 * @param isPrevious      true if the adjacent token is the previous token.
	 *
	 * @return 1 for the time word, 2 for the measure word, 0 for neither, -1 if undecided.
	 */
	private int chooseBiGramSide(int curTokenId, int curMqWordId, Token comparedToken, int comparedTokenId, boolean isPrevious)
	{
		int curBiGramFreq;
		int distBiGramFreq;
		// distDefaultSide starts as FLAG_NO when a time entry exists and FLAG_YES otherwise; a
		// zero time bigram sets it to FLAG_YES.
		int distDefaultSide = curTokenId > 0 ? FLAG_NO : FLAG_YES;

		// check the time word.
		if (isPrevious)
			curBiGramFreq = biGramDict.getBiFrequency(comparedTokenId, curTokenId);
		else
			curBiGramFreq = biGramDict.getBiFrequency(curTokenId, comparedTokenId);

		// A time bigram of 100000 or more picks the time reading; a zero time bigram also picks it
		// when the neighbour carries 0x6000000.
		if (curBiGramFreq >= 100000)
			return FLAG_YES;

		if (curBiGramFreq == 0)
		{
			if ((comparedToken.knowledgeFlag & 0x6000000) != 0)
				return FLAG_YES;

			distDefaultSide = FLAG_YES;
		}

		// check the measure word.
		if (isPrevious)
			distBiGramFreq = biGramDict.getBiFrequency(comparedTokenId, curMqWordId);
		else
			distBiGramFreq = biGramDict.getBiFrequency(curMqWordId, comparedTokenId);

		if (distBiGramFreq >= 100000)
			return FLAG_BOTH;

		// A zero measure bigram with a 0x6000000 neighbour picks the measure reading. Otherwise
		// the result is FLAG_NO if the time side had no entry or a zero bigram, and FLAG_YES if it
		// had a non-zero one: time 300 with measure 0 gives FLAG_YES.
		if (distBiGramFreq == 0)
		{
			if ((comparedToken.knowledgeFlag & 0x6000000) != 0)
				return FLAG_BOTH;

			if (distDefaultSide != FLAG_NO)
				return FLAG_NO;

			return FLAG_YES;
		}

		// When neither bigram decides, NONE lets the caller try the other neighbour or fall back
		// to its default.
		return NONE;
	}
}
