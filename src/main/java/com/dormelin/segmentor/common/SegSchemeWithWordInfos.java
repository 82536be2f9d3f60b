/*
 * Keeps one segmentation scheme over text[startOffset..endOffset] as a doubly linked token list
 * (schemeHead, schemeEnd and size from SegScheme), alongside a per-character WordInfo array
 * indexed by offset minus startOffset. updateWordInfo fills that array with the longest name and
 * organization clue tokens per position and raises scheme-level flags, which the has...Info and
 * hasNameClue queries read. The replacement methods splice tokens in and out of the list while
 * keeping head, end and size consistent. A replaced run can be kept as subSchemeHead and later
 * spliced back. prepareSegResult then refines the list for the chosen grain: dictionary split
 * flags, restored sub-schemes, character-type splits and finally the word string.
 */
package com.dormelin.segmentor.common;

import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.basicmodule.CharTypeTable;

import java.util.LinkedList;

public class SegSchemeWithWordInfos extends SegScheme{

	/**
	 * Scheme-level clue flags: each is set only when updateWordInfo first fills the matching slot
	 * and is never cleared here, so it covers every token recorded so far.
	 */
	private boolean hasForeignStart;
	private boolean hasForeignEnd;
	
	private boolean hasJpNameStart;
	private boolean hasJpNameEnd;
	private boolean hasChName;		// 该切分方案含有中文姓名的可信度较高的提示信息
	private boolean hasOrgType;
	
	/**
	 * One slot per character of the inclusive range plus one trailing slot; the index is an
	 * absolute offset minus startOffset.
	 */
	private WordInfo[] wordInfos;	
	/**
	 * Taken from the context's segmentor; supplies split flags and builds new tokens.
	 */
	private CoreDictionary coreDict;

	public SegSchemeWithWordInfos(char[] text, int startOffset, int endOffset, Context context) {
		super(text, startOffset, endOffset, context);
		// endOffset is inclusive, so startOffset 0 and endOffset 2 give 3 character slots plus 1
		// trailing slot.
		wordInfos = new WordInfo[endOffset - startOffset + 2];
		for(int i = 0; i < wordInfos.length; i++)
			wordInfos[i] = new WordInfo();
		// The trailing slot starts with one empty Token as its only candidate, so a lookup one
		// past the last character finds a non-empty list.
		wordInfos[wordInfos.length - 1].candidateWords.add(new Token());
		this.coreDict = context.getSegmentor().getCoreDict();
	}
	
	public boolean replaceToken(Token newToken, boolean isSchemeToken){
		return false;
	}
	
	/**
	 * Replaces the contiguous run oldToken..lastToken with newToken. It clears the run's
	 * tokenInScheme slots, then splices newToken between the run's neighbours, fixing schemeHead
	 * or schemeEnd when the run touched either end.
	 */
	public void replaceToken(Token oldToken, Token lastToken, Token newToken, boolean isSchemeToken){
		Token token = oldToken;
		for(; token != null; token = token.next){
			wordInfos[token.offset - startOffset].tokenInScheme= null;
			if(token == lastToken)
				break;
		}
		wordInfos[newToken.offset - startOffset].tokenInScheme = newToken;
		newToken.prev = oldToken.prev;
		newToken.next = lastToken.next;
		if(oldToken.prev != null){
			oldToken.prev.next = newToken;
			oldToken.prev = null;
		}else
			schemeHead = newToken;
		if(lastToken.next != null){
			lastToken.next.prev = newToken;
			lastToken.next = null;
		}else
			schemeEnd = newToken;
		// lastToken.next has been cut or was already null, so the count covers just the replaced
		// run; merging 3 tokens into one lowers size by 2.
		size = size - getTokenCount(oldToken) + 1;
		// The detached run stays linked internally and becomes newToken's sub-scheme, which
		// replaceWithSubScheme can later splice back.
		if(isSchemeToken)
			newToken.subSchemeHead = oldToken;
	}	
	
	/**
	 * Puts the chain newHead..newEnd where oldToken was. newEnd must be non-null and reachable
	 * from newHead, since the slot walk stops on it and its next is overwritten.
	 */
	public void replaceTokenWithList(Token oldToken, Token newHead, Token newEnd){
		wordInfos[oldToken.offset - startOffset].tokenInScheme = null;
		Token token = newHead;
		for(; token != null; token = token.next){
			wordInfos[token.offset - startOffset].tokenInScheme = token;
			if(token == newEnd)
				break;
		}
		// Runs before newEnd is relinked to oldToken.next, so only the new pieces are counted; 3
		// pieces for 1 token adds 2.
		size += getTokenCount(newHead) - 1;
		newHead.prev = oldToken.prev;
		newEnd.next = oldToken.next;
		// oldToken keeps its own prev and next, so a caller stepping token.next from it lands past
		// the inserted pieces.
		if(newHead.prev != null)
			newHead.prev.next = newHead;
		else
			schemeHead = newHead;
		if(newEnd.next != null)
			newEnd.next.prev = newEnd;
		else
			schemeEnd = newEnd;
	}
	
	/**
	 * Breaks a token into one-character tokens built by newToken4SplitScheme, so an existing
	 * one-character candidate is reused, and splices them in; returns the first piece.
	 */
	public Token splitSchemeTokenIntoWord(Token token){
		Token newHead = null, newEnd = null;
		Token prevToken = null;
		// For len 3: i=0 becomes the head, i=1 links after it, and i=2 links last and becomes
		// newEnd.
		for(int i = 0; i < token.len; i++){
			Token newToken = newToken4SplitScheme(text, token.offset + i, 1, (short) 110);
			if(i == 0){
				newHead = newToken;
				prevToken = newToken;
			}else if(i + 1 == token.len){
				newEnd = newToken;
				prevToken.next = newToken;
				newToken.prev = prevToken;
			}else{
				prevToken.next = newToken;
				newToken.prev = prevToken;
				prevToken = newToken;
			}
		}
		replaceTokenWithList(token, newHead, newEnd);
		return newHead;
	}
	
	/**
	 * Bit i of splitFlag ends a piece at character i of the token, and the rest after the last set
	 * bit becomes the final piece. For len 4 and splitFlag 0x2, the pieces have lengths 2 and 2.
	 * With no set bit below len, the token is returned unchanged.
	 */
	public Token splitTokenBySplitFlag(Token token, short splitFlag){
		if(splitFlag != 0){
			Token head = null, prevToken = null;
			// Masking widens the short without sign extension, so bit 15 stays a plain bit.
			int splitPoint = splitFlag & 0xffff;
			for(int i = 0; i < token.len; i++){
				// Shift binds tighter than &, so this tests splitPoint & (1 << i).
				if((splitPoint & 1 << i) == 0)
					continue;
				// Each piece starts where the previous piece ended, or at the token start for the
				// first piece.
				int offset = (prevToken == null) ? token.offset : prevToken.offset + prevToken.len;
				int len = token.offset + i - offset + 1;
				Token newToken = newToken4SplitScheme(text, offset, len, 
						(short) 200);
				if(head == null){
					head = newToken;
					prevToken = newToken;
				}else{
					prevToken.next = newToken;
					newToken.prev = prevToken;
					prevToken = newToken;
				}
			}
			if(prevToken != null){
				//为分界符后的最后一个词创建token,添加到方案的末尾
				int offset = prevToken.offset + prevToken.len;
				int len = token.offset + token.len - 1 - offset + 1;
				Token newToken = newToken4SplitScheme(text, offset, len, 
						(short) 200);
				prevToken.next = newToken;
				newToken.prev = prevToken;
				//替换token
				replaceTokenWithList(token, head, newToken);
				return head;
			}			
		}
		return token;
	}
	
	/**
	 * Walks head to tail, retyping multi-character tokens and recording every token in the slot of
	 * its first character. The first test is a bit test on 0x10, while the second needs natureFlag
	 * to equal exactly 4.
	 */
	public void updateWordInfobyScheme(){
		Token token = schemeHead;
		while(token != null){
			if(token.len > 1){
				if((token.natureFlag & 0x10) != 0){
					token.type = 5;
					token.subType = 255;
					token.natureFlag = 0x80000010;
				}else if(token.natureFlag == 4){
					token.type = 7;
					token.subType = 210;
					token.natureFlag = 4;
				}
			}
			wordInfos[token.offset - startOffset].tokenInScheme = token;
			token = token.next;
		}
	}	
	
	/** 
	 * 将词的人名、机构名等知识信息记录到对应位置的WordInfo中
	 */
	public void updateWordInfo(Token token){
		int knowledgeFlag = token.knowledgeFlag;
		int offset = token.offset - startOffset;
		// When any bit of 0xfe3f is set, the whole flag word is ORed into every covered
		// character's slot, so a position accumulates the flags of all tokens over it.
		if((knowledgeFlag & 0xfe3f) != 0){
			for(int i = token.offset; i < token.offset + token.len; i++){
				wordInfos[i-startOffset].knowledgeFlag |= token.knowledgeFlag;
			}
		}
		
		// hasChName rises three ways: a two-character token with bit 8, any token with bit 1, or a
		// one-character token that is '阿' or carries both 0x100 and 8.
		if(token.len == 2 && (knowledgeFlag & 8) != 0){
			wordInfos[offset].ch2HzNameWord = token;
			this.hasChName = true;
		}
		if((knowledgeFlag & 1) != 0){
			wordInfos[offset].chSurname = token;
			this.hasChName = true;
		}
		//含有一个常用的单字姓 或该单字为常用双字姓也将其判断为含有中文姓名
		if(token.len == 1 && 
		   (text[token.offset] == '阿' ||	(token.knowledgeFlag & 0x100)!= 0 && (token.knowledgeFlag & 8)!= 0))
			this.hasChName = true;			
		
		// Start-anchored slots keep the longest token per first character, and end-anchored ones
		// use the last character. Equal lengths keep the earlier token because the test is strict.
		if((knowledgeFlag & 0x1200) != 0){
			if(wordInfos[offset].longestForeignStart == null){
				wordInfos[offset].longestForeignStart = token;
				this.hasForeignStart = true;
			}
			else if(wordInfos[offset].longestForeignStart.len < token.len){
				wordInfos[offset].longestForeignStart = token;
			}
		}
		if((knowledgeFlag & 0x1400) != 0){
			// Offset 10, len 3 and startOffset 8 give end slot 4.
			int end = token.offset + token.len - 1 - startOffset;
			if(wordInfos[end].longestForeignEnd == null){
				wordInfos[end].longestForeignEnd = token;
				this.hasForeignEnd = true;
			}
			else if(wordInfos[end].longestForeignEnd.len < token.len){
				wordInfos[end].longestForeignEnd = token;
			}
		}
		if((knowledgeFlag & 0x4000) != 0){
			if(wordInfos[offset].longestJpNameStart == null){
				wordInfos[offset].longestJpNameStart = token;
				this.hasJpNameStart = true;
			}
			else if(wordInfos[offset].longestJpNameStart.len < token.len){
				wordInfos[offset].longestJpNameStart = token;
			}
		}
		if((knowledgeFlag & 0x8000) != 0){
			int end = token.offset + token.len - 1 - startOffset;
			if(wordInfos[end].longestJpNameEnd == null){
				wordInfos[end].longestJpNameEnd = token;
				this.hasJpNameEnd = true;
			}
			else if(wordInfos[end].longestJpNameEnd.len < token.len){
				wordInfos[end].longestJpNameEnd = token;
			}
		}
		
		if((knowledgeFlag & 0x40000) != 0){
			if(wordInfos[offset].longestOrgType == null){
				wordInfos[offset].longestOrgType = token;
				this.hasOrgType = true;
			}
			else if(wordInfos[offset].longestOrgType.len < token.len){
				wordInfos[offset].longestOrgType = token;
			}
		}
		if((knowledgeFlag & 0x20000) != 0){
			int end = token.offset + token.len - 1 - startOffset;
			// The longestOrgDomain and longestOrgNameWord slots are filled without raising any
			// scheme flag.
			if(wordInfos[end].longestOrgDomain == null){
				wordInfos[end].longestOrgDomain = token;
			}
			else if(wordInfos[end].longestOrgDomain.len < token.len){
				wordInfos[end].longestOrgDomain = token;
			}
		}
		if((knowledgeFlag & 0x80000) != 0){
			if(wordInfos[offset].longestOrgNameWord == null){
				wordInfos[offset].longestOrgNameWord = token;
			}
			else if(wordInfos[offset].longestOrgNameWord.len < token.len){
				wordInfos[offset].longestOrgNameWord = token;
			}
		}
	}
	
	/**
	 * Returns the live array, so changes made by callers show up here.
	 */
	public WordInfo[] getWordInfos(){
		return wordInfos;
	}
	
	public void addCandidateWordInOrder(Token word){
		wordInfos[word.offset - startOffset].addCandidateWordInOrder(word);
	}
	
	/**
	 * Walks tail to head. 0x18000000 matches only tokens with both bits. Any other flag matches
	 * tokens that share a bit with it but lack one of the two. 0x8000000 also matches tokens
	 * carrying 0x10000000.
	 */
	public void splitTokenBySchemeKb(int schemeFlag){
		Token token = schemeEnd;
		while(token != null){
			if((schemeFlag == 0x18000000 && 
			   (token.knowledgeFlag & schemeFlag)== schemeFlag)||
			   ((schemeFlag != 0x18000000 &&
				  (token.knowledgeFlag & 0x18000000)!= 0x18000000)&&
				 (token.knowledgeFlag & schemeFlag)!= 0) ||
			   (schemeFlag == 0x8000000 && 
			   (token.knowledgeFlag & 0x10000000)!= 0)){
				SegOption option = context.getOption();
				if(schemeFlag == 0x10000000 &&
				   (token.natureFlag & 4) != 0 && 
				   option.grainSize == SegGrain.NORMAL && 
				   option.mergeOrgInNormalGrainMode){
					//do nothing
					//保证机构名称在标准粒度下作为最基本的词单位输出
				}else{
					short splitFlag;
					// A dictionary split flag for the word wins; a stored sub-scheme is restored
					// only for 0x10000000 or 0x8000000.
					if((splitFlag = coreDict.getSchemeFlag(token.wordId)) != 0){
						// token becomes the first piece, so the step to prev below skips the new
						// pieces.
						token = splitTokenBySplitFlag(token, splitFlag);
					}
					else if((schemeFlag == 0x10000000 || schemeFlag == 0x8000000) && 
							    token.subSchemeHead != null){
							replaceWithSubScheme(token, context.getOption().grainSize == SegGrain.SMALL);
							// If the compound was the tail, the walk restarts from the new tail.
							// Otherwise token.next's prev is now the last restored piece, so the
							// step to prev below resumes on the restored pieces.
							if(token.offset + token.len == this.schemeEnd.offset + this.schemeEnd.len){
								//从新的方案末尾重新检查
								token = schemeEnd;
								continue;
							}
							else
								token = token.next;
					}
					if(token == null) 
						break;
				}
			}
			token = token.prev;
		}
	}
		
	
	public boolean hasForeignNameInfo(){
		if(this.hasForeignStart && this.hasForeignEnd)
			return true;
		return false;
	}
	
	public boolean hasJpNameInfo(){
		if(this.hasJpNameStart && this.hasJpNameEnd)
			return true;
		return false;
	}
	
	public boolean hasChNameInfo(){
		return hasChName;
	}
	
	public boolean hasOrgClue(){
		return hasOrgType;
	}
	
	public boolean hasNameClue(){
		// A scheme of exactly two tokens over exactly two characters also counts as a clue.
		if((this.hasForeignStart && this.hasForeignEnd) ||
		   (this.hasJpNameStart && this.hasJpNameEnd) ||
		   hasChName)
			return true;
		else if(this.size == 2 && this.endOffset - this.startOffset + 1 == 2)
			return true;
		return false;
	}
	
	public void prepareSegResult(SegOption option){
		//1 非大粒度下按方案切分标记进行切分
		if(option.grainSize != SegGrain.LARGE)
			splitTokenBySchemeKb(0x10000000);
		
		//2 scheme在细粒度下作切分，保证方案里的词作为最基本的词单位输出
		if(!option.mergeNumeralAndQuantity || option.grainSize == SegGrain.SMALL){
			boolean smallGrained = option.grainSize == SegGrain.SMALL;
			Token token = schemeHead;
			while(token != null){
				// Tokens of type 4 or 9, or with natureFlag exactly 0x2000, are broken down again
				// here.
				if(token.type == 4 ||
				   token.type == 9 ||
				   token.natureFlag == 0x2000){
						// replaceWithSubScheme leaves the compound's own next intact, so the
						// token.next step below moves past the restored pieces.
						if(token.subSchemeHead != null){
							replaceWithSubScheme(token, smallGrained);
						}else if(token.len > 1 && token.natureFlag == 0x2000){
							// Without a stored sub-scheme, a multi-character 0x2000 token is given
							// one: its first character (pos 90) and the rest (pos 280). Offset 5
							// and len 3 give 5/1 and 6/2.
							Token word = token, word0;
							word0 = Token.newWordNotInDict(word.offset,  1,  (short) 90);
							Token word1 = Token.newWordNotInDict(word.offset + 1, word.len - 1, (short) 280);
							word0.next = word1;
							word1.prev = word0;
							word.subSchemeHead = word0;
							replaceWithSubScheme(token, smallGrained);
						}else if(smallGrained && token.len > 1){
							// splitByCharType returns the same token when it finds no boundary,
							// and then nothing is replaced.
							Token newHead = splitByCharType(token);
							if(newHead != token){
								Token newEnd = newHead;
								while(newEnd.next != null)
									newEnd = newEnd.next;
								replaceTokenWithList(token, newHead, newEnd);
							}
						}
				}
				token = token.next;
			}
		}	
		
		//3 小粒度下按方案切分标记再作切分
		if(option.grainSize == SegGrain.SMALL){
			splitTokenBySchemeKb(0x8000000);
		}
		
		//4 生成方案词串
		if(option.genWordStr || option.doPosTagging)
			setSegSchemeWordStr();
	}
	
	/**
	 * Splices compound.subSchemeHead through its last token in place of compound. In small grain,
	 * multi-character pieces are first split by character type inside the sub-list, moving newHead
	 * or newEnd when the first or last piece is replaced.
	 */
	private void replaceWithSubScheme(Token compound, boolean smallGrained) {
		// Counted before any character-type splitting; the loop below adds one for each extra
		// piece.
		size += getTokenCount(compound.subSchemeHead) - 1;
		Token newHead = compound.subSchemeHead;
		Token newEnd = findLast(compound.subSchemeHead);
		//如果是小粒度切分，将subscheme中的多字词按字符类型切分
		if(smallGrained){
			Token token = newHead;
			while(token != null){
				if(token.len == 1){
					token = token.next;
					continue;
				}
				Token newToken;
				if((newToken = splitByCharType(token)) != token){
					newToken.prev = token.prev;
					Token endToken = newToken;
					// Net change is pieces minus one; e.g. 3 pieces give +2.
					while(endToken.next != null){
						size++;
						endToken = endToken.next;
					}
					endToken.next = token.next;
					if(newToken.prev != null)
						newToken.prev.next = newToken;
					else
						newHead = newToken;
					if(endToken.next != null)
						endToken.next.prev = endToken;
					else
						newEnd = endToken;
				}
				// The old piece still links to the following original piece, so the walk continues
				// with that piece and not with the new ones.
				token = token.next;
			}				
		}
		//应该在以上处理之后再设置newHead和newEnd
		newHead.prev = compound.prev;
		newEnd.next = compound.next;
		if(newHead.prev != null)
			newHead.prev.next = newHead;
		else
			schemeHead = newHead;
		if(newEnd.next != null)
			newEnd.next.prev = newEnd;
		else
			schemeEnd = newEnd;
	}

	/**
	 * Starts a new piece at each character whose type is 90 or 111 and differs from the type that
	 * opened the current piece; other type changes do not cut. Types A, A, 90, 90 give lengths 2
	 * and 2. Types 90, B, 90 give no cut, so the token is returned.
	 */
	private Token splitByCharType(Token token){
		int offset = token.offset;
		byte ctype = CharTypeTable.get(text[token.offset]);
		Token newHead = null, newEnd = null;
		for(int j = token.offset + 1; j < (token.offset + token.len); j++){
			byte newCType = CharTypeTable.get(text[j]);
			if(newCType != ctype && (newCType == 90 || newCType == 111)){
				Token newToken = Token.newWordNotInDict(offset, j - offset, (short) 90);
				if(newHead == null){
					newHead = newToken;
					newEnd = newToken;
				}else{
					newEnd.next = newToken;
					newToken.prev = newEnd;
					newEnd = newToken;
				}
				ctype = newCType;
				offset = j;
			}
		}
		if(newHead != null){
			Token newToken = Token.newWordNotInDict(offset, token.offset + token.len - offset, (short) 90);
			newEnd.next = newToken;
			newToken.prev = newEnd;
			return newHead;
		}
		return token;
	}	
	
	/**
	 * Expects a non-null token and follows next to the end.
	 */
	private static Token findLast(Token token){
		Token endToken = token;
		while(endToken.next != null)
			endToken = endToken.next;
		return endToken;
	}

	/**
	 * 在offset处的候选词中查找长度为length的词，候选词按长度从长到短排列
	 */
	public Token findTokenInCandidateWords(int offset, int length){
		// For length 1 only the last, shortest candidate is checked; otherwise the scan stops at
		// the first shorter word. Lengths 4, 2, 1 with a request for 3 stop at 2 and return null.
		Token result = null;
		if(wordInfos[offset - startOffset].candidateWords.size() > 0){
			if(length != 1){
				for(Token word : wordInfos[offset - startOffset].candidateWords){
					if(word.len == length)
						return word;
					else if(word.len < length)
						break;
				}
			}else{
				Token word = wordInfos[offset - startOffset].candidateWords.getLast();
				if(word.len == 1)
					return word;
			}
		}
		return result;
	}

	/**
	 * Reuses a matching candidate token object, which then gets relinked into the scheme;
	 * otherwise builds one through the core dictionary. pos 120 with len over 1 adds bit 0x8000,
	 * the bit updateWordInfo files under longestJpNameEnd.
	 */
	public Token newToken4SplitScheme(char[] text, int offset, int len, short pos){
		Token newToken;
		if((newToken = findTokenInCandidateWords(offset, len)) == null){
			newToken = Token.newToken(text, offset, len, pos, coreDict);
			if(pos == 120 && len > 1){
				newToken.knowledgeFlag |= 0x8000;
			}
		}
		return newToken;
	}
}
