/*
 * Finds a place name that ends just before the current token and merges it with that token in the
 * segmentation scheme. findPlaceByPostfix first calls patchForAmbiguity and returns its token if
 * that rewrote the tokens. Otherwise it steps back over up to three earlier tokens, using
 * nature-flag bits, specific characters and bigram frequencies, to choose where the place starts.
 * It then replaces the chosen tokens with new merged tokens and returns the outermost one, or null
 * when nothing was merged.
 */
package com.dormelin.NerModule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegOption$SegGrain;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

public class PlaceRecognize {
	
	public static Token findPlaceByPostfix(Token currToken, SegSchemeWithWordInfos schemeWithWordInfos){
		
		Token place=null;
		
		// 先对歧义词进行修补
		Token fixedToken=patchForAmbiguity(schemeWithWordInfos.text,currToken,schemeWithWordInfos);
		SegOption option=schemeWithWordInfos.context.getOption();
		if(fixedToken!=null){
			return fixedToken;
		}
		
		char[] text = schemeWithWordInfos.text;
		Context context = schemeWithWordInfos.context;

		// Only a previous token whose type is not 13 can start a place; with no previous token the
		// method falls through to return null.
		if(currToken.prev!=null&&currToken.prev.type!=13){
			
			if((currToken.prev.natureFlag&0x4300c100)!=0&&(currToken.prev.natureFlag&0x200)==0){
				// do nothing
			}else if(text[currToken.offset+currToken.len-1]==text[currToken.prev.offset+currToken.prev.len-1]){
				// do nothing
			}else if((currToken.prev.natureFlag&0x200)!=0&&"省市县".indexOf(text[currToken.prev.offset+currToken.prev.len-1])!=-1){
				// 前一个地名以省、市、县结尾时不处理
				
			}else if((currToken.prev.natureFlag&0x80100000)==0x80100000){
				// 前一个词以一到十开头、当前词前面是'月'字时，把前一个词当作地名
				place=(text[currToken.offset-1]=='月'&&"一二三四五六七八九十".indexOf(text[currToken.prev.offset])!=-1)?currToken.prev:null;
			}else if((currToken.prev.natureFlag&4)!=0&&text[currToken.offset]=='道'){
				// do nothing，这种有歧义的地点不做处理
				place=null;
			}else if(currToken.prev.len==1||(currToken.prev.natureFlag&4)==0||(currToken.prev.natureFlag&0xc1202)!=0){
				
				// '区'和'县'相连时不处理
				if(currToken.len==1&&currToken.next!=null&&currToken.next.len==1&&text[currToken.offset]=='区'&&text[currToken.next.offset]=='县'){
					// do nothing
				}else{
					
					BiGramDictionary bigramDict=context.getSegmentor().getBiGramDict();
					if(currToken.prev.len==1){
						
						// 当前词的前一个词长度是一，且与当前词没有二元频率
						int freq;
						// A bigram frequency of zero or less means the single-character previous
						// token is never seen paired with the current word, so it is taken as part
						// of a place.
						if((freq=bigramDict.getBiFrequency(currToken.prev.wordId, currToken.wordId))<=0){

							// If the token before it is missing or longer than one character, the
							// place is just the previous token.
							if(currToken.prev.prev==null||currToken.prev.prev.len>1){
								// 前前一个词不存在或不是单字，前一个词即为地名
								place=currToken.prev;
							}else if(currToken.prev.prev!=null&&currToken.prev.prev.len==1&&currToken.prev.prev.type!=13){
								
								// 单个词情况再看前前一个词和前一个词的二元频率
								if((freq=bigramDict.getBiFrequency(currToken.prev.prev.wordId, currToken.prev.wordId))<=0){
									
									// 前前一个词带有这些词性且不是'大'、'小'时，只取前一个词
									if((currToken.prev.prev.natureFlag&0x4300c100)!=0&&(currToken.prev.prev.natureFlag&0x200)==0&&text[currToken.prev.prev.offset]!='大'&&text[currToken.prev.prev.offset]!='小'){
										place=currToken.prev;
									}else{
										// 否则从前前一个词开始合并
										place=currToken.prev.prev;
									}
								}else if(freq!=100000&&currToken.prev.prev.prev!=null&&currToken.prev.prev.prev.len>1){
									// Here the two single characters do have a bigram frequency,
									// so they are merged only when the multi-character token
									// before them carries the 0x200 flag.
									if((currToken.prev.prev.prev.natureFlag&0x200)!=0){
										place=currToken.prev.prev;
									}
								}	
							}
						}
					}else{
						
						// 长度大于1时
						int freq;
						if((currToken.prev.natureFlag&0x200)!=0){
							
							// A previous token that already carries the 0x200 flag is taken as the
							// place without checking bigrams.
							place=currToken.prev;
							
						}else if((currToken.prev.natureFlag&0x80000)!=0&&text[currToken.offset]!='道'){
							place=currToken.prev;
							
						}else if((freq=bigramDict.getBiFrequency(currToken.prev.wordId, currToken.wordId))<=0){
							// 与当前词没有二元频率时，把前一个词当作地名
							place=currToken.prev;
						}
					}
				}
			}
		}
		
		// 把找到的地名与当前词合并
		if(place!=null){
			
			// Despite its name, nextChar is the last character of the current token, and it is
			// tested for 路 or 街.
			char nextChar=schemeWithWordInfos.text[currToken.offset+currToken.len-1];
			// When the place is the immediate predecessor, only its flag changes unless the merge
			// condition below holds; otherwise the method still returns null.
			if(place.next==currToken){
				place.natureFlag=0x80000200;
				
				// SMALL grain keeps the place and its suffix apart. For example, a place at offset
				// 3 with length 2 and a one-character current token at offset 5 become one token
				// at offset 3 with length 3.
				if(option.grainSize!=SegOption$SegGrain.SMALL&&(currToken.len==1||nextChar=='路'||nextChar=='街')){
					// 将地名和后面的字合并
					Token newToken = Token.newWordNotInDict(place.offset, currToken.offset+currToken.len-place.offset, (short)220);
					schemeWithWordInfos.replaceToken(place, currToken, newToken,true);
					return newToken;
				}
			}else{
				// 先把地名到当前词之前的部分合并成一个词
				Token newToken = Token.newWordNotInDict(place.offset, currToken.prev.offset+currToken.prev.len-place.offset, (short)220);
				schemeWithWordInfos.replaceToken(place, currToken.prev, newToken,false);
				
				if(option.grainSize!=SegOption$SegGrain.SMALL&&(currToken.len==1||nextChar=='路'||nextChar=='街')){
					// 将地名和后面的字合并
					Token newToken4NextWord = Token.newWordNotInDict(newToken.offset, currToken.offset+currToken.len-newToken.offset,(short)220);
					schemeWithWordInfos.replaceToken(newToken, currToken, newToken4NextWord,true);
					return newToken4NextWord;
				}
			}
		}
		
		return null;
	}
	
	public static Token patchForAmbiguity(char[] text,Token currToken,SegSchemeWithWordInfos schemeWithWordInfos){

		if(currToken.prev!=null){
			// This only applies when the previous word is longer than two characters and ends in
			// 市, and the current token is a lone 区.
			if(currToken.prev.len>2&&currToken.len==1&&text[currToken.offset]=='区'&&text[currToken.prev.offset+currToken.prev.len-1]=='市'){
				
				// 在前一个词的最后一个字前拆开
				short splitFlag=(short)(1<<(currToken.prev.len-2));
				
				// For a four-character previous word the flag is 1<<2. The next lines rely on
				// currToken.prev now being the piece directly before 区.
				schemeWithWordInfos.splitTokenBySplitFlag(currToken.prev, splitFlag);
				CoreDictionary coreDict=schemeWithWordInfos.context.getSegmentor().getCoreDict();
				// The rebuilt token covers that piece plus 区, for example 市区, and is looked up in
				// the core dictionary.
				Token newToken=Token.newToken(text, currToken.prev.offset, currToken.prev.len+currToken.len, (short)200, coreDict);
				schemeWithWordInfos.replaceToken(currToken.prev, currToken, newToken, false);
				return newToken;
			}
			
			
		}
		
		return null;
	}
	
}
