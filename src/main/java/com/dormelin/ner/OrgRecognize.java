/*
 * Finds organization names in a segmented token scheme and merges each one into a single token.
 * recognaize walks the tokens from the scheme end backward. When the per-position wordInfos table
 * records an organization type or domain there, scanOrgBackward moves left position by position.
 * It tracks a domain token, an org-type token and whether name words were seen, until a stopping
 * token, and then calls tryMergeOrg. A merge is kept only if a role pattern string such as
 * "OP:C#NT-O#D", looked up in the core dictionary, has a positive bigram frequency with the end
 * token. Merges rewrite the shared scheme through mergeNameToken and clear longestOrgType at the
 * end position, so the same organization is not matched twice; callStackDepth bounds the nested
 * scans.
 */
package com.dormelin.ner;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.basicmodule.PostfixTreatment;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegScheme;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

public class OrgRecognize extends NeRecognize {

	/**
	 * Bigram-frequency cut-off shared by isBoundary, allowsBiGramJoin and isOrgSuffixFrequent; a
	 * count of 50 or more is treated as significant.
	 */
	protected static final int MIN_FREQ = 50;
	
	/**
	 * Both dictionaries are fetched once from the context's segmentor in the constructor; the core
	 * dictionary maps pattern strings to ids and the bigram dictionary scores them.
	 */
	private CoreDictionary coreDictionary;
	
	private BiGramDictionary biGramDictionary;

	/**
	 * Scaled by Consts.RELATIVE_FREQUENCY_PRECISION and truncated by the int cast; a
	 * single-character token at or below this frequency ends the backward scan unless a name word
	 * covers it.
	 */
	protected static final int HF_CH_MIN_FREQ_THRESHOLD = (int)(10.8256*Consts.RELATIVE_FREQUENCY_PRECISION);
	/**
	 * The same cut-off for multi-character tokens.
	 */
	protected static final int HF_WORD_MIN_FREQ_THRESHOLD = (int)(10.8*Consts.RELATIVE_FREQUENCY_PRECISION);
	
	/**
	 * scanOrgBackward recurses into a nested org type only while callStackDepth is at most this
	 * value; recognaize resets the depth to 0 before each top-level scan.
	 */
	protected static final int MAX_ORG_CALL_STACK_DEEP = 5;

	private int callStackDepth;

	public OrgRecognize(SegSchemeWithWordInfos scheme,
			Context context) {
		super(scheme, context);
		Segmentor segmentor = context.getSegmentor();
		coreDictionary = segmentor.getCoreDict();
		biGramDictionary = segmentor.getBiGramDict();
	}

	/**
	 * Return codes of classifyDomain, used to choose how scanOrgBackward jumps over a domain.
	 */
	protected static final int DOMAIN_NOT_FOUND = 0;
	protected static final int DOMAIN_IN_SCHEME = 1;//only domain you should merge
	protected static final int DOMAIN_IN_WORDINFOS = 2;//including the domain below next should merge
	
	/**
	 * 人工合并词
	 */
	protected static byte[] MQ_STOPWORD_ID = new byte[2000];

	/**
	 * Walks from schemeEnd toward the head. A token whose position holds an org type at least as
	 * long as the token starts a backward scan. A token with nature bit 4 is offered to a
	 * following org-typed token. A type-9 token whose sub-scheme end has an org type also starts a
	 * scan. scanOrgBackward returns the token to visit next, or null once the scan reached the
	 * scheme start, which ends the loop.
	 */
	@Override
	public void recognaize() {
		Token t = scheme.schemeEnd;
		while(t!=null){
			// Every wordInfos lookup in this class indexes by offset minus scheme.startOffset, so
			// index 0 is the first character of the scheme.
			if(wordInfos[t.offset-scheme.startOffset].longestOrgType!=null 
					&& wordInfos[t.offset-scheme.startOffset].longestOrgType.len>=t.len){
				callStackDepth = 0;
				t = scanOrgBackward(t);
			}else
			if((t.natureFlag&4) !=0){
				// The previous token is saved first because a merge replaces t, so t.prev could no
				// longer be trusted afterwards.
				Token tPrev = t.prev;
				mergeWithNextNtOrg(t);
				t = tPrev;
			}else{
				if(t.type==9){//scan rightmost token
					// Type-9 tokens carry a sub-scheme; the org type is checked at that
					// sub-scheme's last token rather than at t itself.
					Token tmp = SegScheme.getSubSchemeEnd(t);
					if(tmp!=null && wordInfos[tmp.offset -scheme.startOffset].longestOrgType!=null){
						callStackDepth = 0;
						t = scanOrgBackward(t);
						continue;
					}
				}
				t = t.prev;
			}
		}
	}
	
	/**
	 * Flags a word id in the shared static table used by isStopword for every instance; ids
	 * outside 0..1999 are ignored.
	 */
	public static void setMqStopwordId(int wordId){
		if(wordId>=0 && wordId<MQ_STOPWORD_ID.length)
			MQ_STOPWORD_ID[wordId] = 1;
	}
	
	
	/**
	 * A token counts as a stopword if its word id is flagged in the table or its sub-scheme head
	 * has subType 90.
	 */
	private static boolean isStopword(Token t){
		if(t.wordId>=0 && t.wordId<MQ_STOPWORD_ID.length && MQ_STOPWORD_ID[t.wordId]==1)
			return true;
		if(t.subSchemeHead!=null && t.subSchemeHead.subType == 90)
			return true;
		return false;
	}

	/**
	 * we scan until we fail to find a org.
	 */
	private Token scanOrgBackward(Token t) {
		// Scans positions i from just left of t down to 0, so the whole candidate name lies left
		// of t, which is the end of the organization. Each position is checked first for a domain,
		// then for a nested org type, then for the scheme token that starts there. The method
		// returns the token recognaize should visit next, or null when a merge reached index 0 or
		// the scan ran out of positions.
		Token orgType = null;
		Token domain = null;
		// Leftmost scheme token visited so far; it is used in the coverage checks and as the
		// fallback return through lastToken.prev.
		Token lastToken = t;
		// Position where the current name run began; iPrev-i+1 gives the run length, which is
		// tested as at most 2 for a conjunction and above 6 to abandon.
		int iPrev = t.offset-scheme.startOffset-1;
		boolean hasOrgNameWord = false;
		int i = t.offset-scheme.startOffset-1;
		while(i>=0){
			Token tokenInScheme = wordInfos[i].tokenInScheme;
			int domainStatus = classifyDomain(i, lastToken);
			
			// A domain token in the scheme: jump to the position just left of it, make it the new
			// right edge and restart name-word tracking.
			if(domainStatus==DOMAIN_IN_SCHEME){
				domain = tokenInScheme;
				i = iPrev = domain.offset-scheme.startOffset-1;
				lastToken = domain;
				hasOrgNameWord = false;
				continue;
			}
			
			if(domainStatus==DOMAIN_IN_WORDINFOS){
				// The recorded domain is used only if a scheme token starts at its offset and that
				// token is the domain itself, has one character, or lacks nature bit 2.
				Token dom = wordInfos[wordInfos[i].longestOrgDomain.offset - scheme.startOffset].tokenInScheme;
				if(dom!=null && (dom == wordInfos[i].longestOrgDomain
						|| dom.len==1 || (dom.natureFlag & 2)==0 )){
					// The domain sits at the scheme start and a name word of more than one
					// character also starts there, so the whole span is merged and the scan stops.
					if(dom.offset == scheme.startOffset && domain!=null
							&& wordInfos[0].longestOrgNameWord!=null
							&& wordInfos[0].longestOrgNameWord.offset==dom.offset&& wordInfos[0].longestOrgNameWord.len>1){
						tryMergeOrg(dom,orgType,domain,t);
						return null;
					}
					domain = dom;
					i = iPrev = domain.offset-scheme.startOffset-1;
					lastToken = domain;
					hasOrgNameWord = false;
					continue;
				}
				// Otherwise jump to the position left of the domain if another domain that starts
				// a scheme token is recorded there; failing that, step back one position.
				int iTmp = wordInfos[i].longestOrgDomain.offset-1-scheme.startOffset;
				Token prevDomain;
				if(iTmp>=0 && (prevDomain = wordInfos[iTmp].longestOrgDomain) != null 
						&& wordInfos[prevDomain.offset-scheme.startOffset].tokenInScheme!=null ){
					// jump to the domain right before this one
					i = iTmp;
					hasOrgNameWord = false;
					continue;
				}
				hasOrgNameWord = false;
				i--;
				continue;
			}
			
			/**
			 * dealing with orgType, org type is not frequent, but it can be detected easily.
			 */
			if(wordInfos[i].longestOrgType!=null && isNotCoveredByWord(wordInfos[i].longestOrgType, lastToken)){
				// The nested org type ends before t, so it may be an inner organization. Its head
				// is the token starting at the type's offset, or else the token ending exactly
				// where the type ends, if that token lies left of t.
				if(wordInfos[i].longestOrgType.offset+wordInfos[i].longestOrgType.len != t.offset+t.len){
					Token typeHead = wordInfos[wordInfos[i].longestOrgType.offset-scheme.startOffset].tokenInScheme;
					int tokenTypeEndIndex = wordInfos[i].longestOrgType.offset+wordInfos[i].longestOrgType.len
							-scheme.startOffset;
					Token tokenTypeEnd = wordInfos[tokenTypeEndIndex].tokenInScheme;
					if(typeHead==null&&tokenTypeEnd!=null 
					   &&tokenTypeEnd.prev!=null && tokenTypeEnd.prev.offset+tokenTypeEnd.prev.len==wordInfos[i].longestOrgType.offset+wordInfos[i].longestOrgType.len
					   && tokenTypeEnd.prev.offset < t.offset)
						typeHead = tokenTypeEnd.prev;
					if(typeHead!=null &&callStackDepth<=MAX_ORG_CALL_STACK_DEEP){
						Token ret = typeHead.next;
						int size  = scheme.size();
						// The depth counter is raised only around the recursive call, so sibling
						// scans at the same level share one limit.
						callStackDepth++;
						Token retVal = scanOrgBackward(typeHead);
						callStackDepth--;
						// A change in scheme size shows that the inner scan merged something. The
						// outer span is joined through mergeOrgNameTypeToken only when the token
						// that followed typeHead is t, or a domain with a following token, and the
						// merged token before it is org-typed. Otherwise the method returns t and
						// recognaize re-examines it.
						if(size!=scheme.size()){
							if((ret!=t && (ret!=domain || ret.next==null)) || !isOrgTyped(ret.prev)
									|| !mergeOrgNameTypeToken(ret.prev, domain, t))
								return t;
							return retVal;
						}
						// No inner merge happened: if typeHead is longer than the org type and
						// already org-typed, it is tried as the start of the outer organization.
						if(typeHead.len>wordInfos[i].longestOrgType.len&& isOrgTyped(typeHead)){
							Token pPrev = typeHead.prev;
							if(tryMergeOrg(typeHead,orgType,domain,t))
								return pPrev;
						}
					}
					// Name words were seen and the type ends at or before t, so the merge starts
					// at the token that ends the type.
					if(hasOrgNameWord && tokenTypeEnd!=null 
							&& tokenTypeEnd.offset+tokenTypeEnd.len<=t.offset){
						Token pPrev = tokenTypeEnd.prev;
						tryMergeOrg(tokenTypeEnd,orgType,domain,t);
						return pPrev;
					}
					if(typeHead!=null)
						return typeHead;
					else
						return lastToken.prev;
				}
			}else if(tokenInScheme!=null){
				lastToken = tokenInScheme;
				// Multi-character tokens with nature bit 2, tokens carrying both bits of
				// 0x80000004, and national words count as name material.
				if (tokenInScheme.len>1&&(((tokenInScheme.natureFlag & 2)!=0)
						|| (tokenInScheme.natureFlag & 0x80000004) == 0x80000004
						|| isNationalWord(tokenInScheme))){
					// A name word of exactly this length starts here: at index 0 the span is
					// merged and the scan stops, otherwise scanning goes on.
					if (wordInfos[tokenInScheme.offset-scheme.startOffset].longestOrgNameWord!=null 
							&& wordInfos[tokenInScheme.offset-scheme.startOffset].longestOrgNameWord.len == tokenInScheme.len){
						if(i==0){
							tryMergeOrg(tokenInScheme,orgType,domain,t);
							return null;
						}else
							hasOrgNameWord = true;
					}else 
					if (tokenInScheme.prev!=null && tokenInScheme.prev.len>1
							&& ((tokenInScheme.prev.natureFlag & 2)!=0
									|| isNationalWord(tokenInScheme.prev)) ){
						hasOrgNameWord = true;
					}else{
						// This token is the left edge. A single '驻' just before it is pulled into
						// the span so the merge starts there.
						if(tokenInScheme.prev!=null && tokenInScheme.prev.len==1 && scheme.text[tokenInScheme.prev.offset]=='驻'){
							tokenInScheme = tokenInScheme.prev;
						}
						Token pPrev = tokenInScheme.prev;
						if(tryMergeOrg(tokenInScheme,orgType,domain,t))
							return pPrev;
						else if(tokenInScheme.next==t && tokenInScheme.prev!=null
								&& wordInfos[tokenInScheme.offset-1-scheme.startOffset].longestOrgDomain!=null){
							i--;
							continue;
						}
						if(hasOrgNameWord || domain!=null)
							return pPrev;
						else
							return lastToken.prev;
					}
				}else{
					// Tokens with nature bit 0x200, or multi-character tokens with bit 0x40, end
					// the scan unless a name word covers them; any name run already collected is
					// merged from the token after them.
					if (((tokenInScheme.natureFlag & 0x200)!=0
							|| ((tokenInScheme.len)>1 && ((tokenInScheme.natureFlag & 0x40)!=0)))
							&& !hasOrgNameWordCovering(tokenInScheme)){
						if(hasOrgNameWord)
							tryMergeOrg(tokenInScheme.next,orgType,domain,t);
						return lastToken.prev;
					}
					// Ordinary tokens, that is, not type 4 and not subType 111, go through this
					// chain of stop and continue checks.
					if(tokenInScheme.type!=4 && tokenInScheme.subType!=111){
						if ((tokenInScheme.natureFlag & 1)!=0){
							int bracketStart;
							// A closing bracket whose opening bracket findBracketStart locates
							// makes the bracketed part the domain, and scanning resumes left of
							// the opening bracket.
							if(tokenInScheme.len==1 && ")）".indexOf(scheme.text[tokenInScheme.offset])!=-1
									&& (bracketStart = findBracketStart(tokenInScheme))>=0){
								// continue scanning before the opening bracket
								i = bracketStart-1;
								lastToken = domain = wordInfos[bracketStart].tokenInScheme;
								iPrev = i;
								continue;
							}
							if(hasOrgNameWord)
								tryMergeOrg(tokenInScheme.next,orgType,domain,t);
							return lastToken.prev;
						}
						if(tokenInScheme.type==12){
							if(hasOrgNameWord)
								tryMergeOrg(tokenInScheme.next,orgType,domain,t);
							return lastToken.prev;
						}
						// A single '和' or '与' within two positions of the run start: if it
						// directly precedes t and the token before it has knowledge bit 0x40000,
						// scanning resumes there. If hasOrgBoundaryContext accepts it, the right
						// side is merged. Otherwise the scan steps past it.
						if(iPrev-i+1<=2 && tokenInScheme.len==1 && "和与".indexOf(scheme.text[tokenInScheme.offset])!=-1){
							if(tokenInScheme.next==t && tokenInScheme.prev!=null && (tokenInScheme.prev.knowledgeFlag & 0x40000)!=0)
								return tokenInScheme.prev;
							if(hasOrgBoundaryContext(tokenInScheme)){
								tryMergeOrg(tokenInScheme.next,orgType,domain,t);
								return tokenInScheme.prev;
							}
							i--;
							continue;
						}
						
						// A single character from "和与同比" followed by a nature-bit-4 token splits
						// the text, so only the part to its right is merged.
						if(tokenInScheme.len==1 && ((tokenInScheme.next.natureFlag & 4)!=0) && ("和与同比".indexOf(scheme.text[tokenInScheme.offset]))!=-1){
							tryMergeOrg(tokenInScheme.next,orgType,domain,t);
							return tokenInScheme.prev;
						}
						
						/**
						 * MQ人工合并词
						 */
						if (((tokenInScheme.natureFlag& 0x2000) !=0) && isStopword(tokenInScheme) && !(hasOrgNameWordCovering(tokenInScheme))){
							return lastToken.prev;
						}
						
						// A single region token directly before t is merged as a national-style
						// organization through mergeNationalOrg alone.
						if(tokenInScheme.len==1 && tokenInScheme.next==t && startsWithRegion(tokenInScheme)){
							Token nodePrev = tokenInScheme.prev;
							mergeNationalOrg(tokenInScheme, orgType, domain, t);
							return nodePrev;
						}
						
						// low frequency tokens end the scan
						if((tokenInScheme.len==1 && tokenInScheme.frequency<=HF_CH_MIN_FREQ_THRESHOLD
						   || tokenInScheme.len >1 && tokenInScheme.frequency <=HF_WORD_MIN_FREQ_THRESHOLD)
						   && !hasOrgNameWordCovering(tokenInScheme)){
							if(hasOrgNameWord){
								tryMergeOrg(tokenInScheme.next,orgType,domain,t);
							}
							return lastToken.prev;
						}
						// With name words collected, a run longer than 6 positions is abandoned. A
						// frequent organization suffix whose neighbours fit ends the name at the
						// next token. At index 0 the whole run is merged. Otherwise i jumps to the
						// start of the previous token.
						if(hasOrgNameWord){
							if(iPrev-i+1>6)
								return lastToken.prev;
							if(isOrgSuffixFrequent(tokenInScheme) && ((tokenInScheme.prev==null && tokenInScheme.next.len>1 && (6 & tokenInScheme.next.natureFlag)!=0)
									|| (tokenInScheme.prev!=null && (0x40000 &tokenInScheme.prev.knowledgeFlag)!=0) 
									|| ((tokenInScheme.prev==null||(tokenInScheme.prev.len!=1&&((tokenInScheme.prev.natureFlag & 2)==0))) && !hasOrgNameWordCovering(tokenInScheme)))){
								Token tPrev = tokenInScheme.prev;
								tryMergeOrg(tokenInScheme.next, orgType, domain, t);
								return tPrev;
							}
							if(i==0){
								tryMergeOrg(tokenInScheme,orgType,domain,t);
								return lastToken.prev;
							}
							// keep moving.
							i = tokenInScheme.prev!=null?tokenInScheme.prev.offset-scheme.startOffset:i-1;
							continue;
						}
						// Skipped only when this is a single '和' or '与' with a domain recorded
						// just to its left; any other token either ends the run as a frequent
						// suffix or becomes part of the name.
						if(tokenInScheme.len!=1 || "和与".indexOf(scheme.text[tokenInScheme.offset])==-1
								|| i<=0 || wordInfos[i-1].longestOrgDomain==null){
							if(isOrgSuffixFrequent(tokenInScheme) && ((tokenInScheme.prev==null && tokenInScheme.next.len>1 && (6 & tokenInScheme.next.natureFlag)!=0)
									|| (tokenInScheme.prev!=null && (0x40000 &tokenInScheme.prev.knowledgeFlag)!=0) 
									|| ((tokenInScheme.prev==null||(tokenInScheme.prev.len!=1&&((tokenInScheme.prev.natureFlag & 2)==0))) && !hasOrgNameWordCovering(tokenInScheme)))){
								return tokenInScheme.prev;
							}
							hasOrgNameWord = true;
							if(i==0){
								tryMergeOrg(tokenInScheme,orgType,domain,t);
								return null;
							}
							i = tokenInScheme.prev!=null?tokenInScheme.prev.offset-scheme.startOffset:i-1;
							continue;
						}
					}else if(!hasOrgNameWord && isEndingAt(tokenInScheme, domain, t)){
						orgType = tokenInScheme;
						iPrev = i-1;
						hasOrgNameWord = true;
					}else{
						// Type-4 tokens that do not end there stop the scan; subType-111 tokens
						// are absorbed into the name, or close it at index 0.
						if(tokenInScheme.subType!=111){
							if(hasOrgNameWord)
								tryMergeOrg(tokenInScheme.next,orgType,domain,t);
							return lastToken.prev;
						}
						if (i == 0){
							if(hasOrgNameWord)
								tryMergeOrg(tokenInScheme,orgType,domain,t);
							return lastToken.prev;
						}
						hasOrgNameWord = true;
					}
				}
			}
			// Positions inside a multi-character token have no tokenInScheme and fall through here
			// one step at a time.
			i--;
		}
		return null;
	}

	
	/**
	 * The national pattern is tried first and the context pattern only if it fails; the first
	 * merge that succeeds ends the attempt.
	 */
	private boolean tryMergeOrg(Token start, Token orgType, Token domain, Token t) {
		if(mergeNationalOrg(start, orgType, domain, t))
			return true;
		else if(mergeOrgByContext(start, orgType, domain, t))
			return true;
		return false;
	}

	/**
	 * Applies only with no domain and no org type, and only when the start token, or the last
	 * token of a prefix run starting there, directly precedes eos, possibly with one type-9 token
	 * in between. For a national word followed by eos the pattern becomes "OP:O#G-NS#CX0-O#N".
	 */
	private boolean mergeNationalOrg(Token orgTypeStart, Token orgTypeEnd, Token orgDomainNode, Token eos) {
		StringBuilder pattern = new StringBuilder();
		pattern.append("OP:");
		Token specialStart = null;
		// A leading '驻' is skipped for the tests and restored as the merge start after the pattern
		// matched.
		if(orgTypeStart.len==1&& scheme.text[orgTypeStart.offset]=='驻')
		{
			specialStart = orgTypeStart;
			orgTypeStart = orgTypeStart.next;
		}
		Token tokenLastPrefix = findLastPrefixToken(orgTypeStart, eos);
		if(orgDomainNode==null && orgTypeEnd==null && ((
		   (orgTypeStart.next==eos||(tokenLastPrefix!=null&&tokenLastPrefix.next==eos)|| (eos.prev.type==9 && eos.prev.prev!=null && (eos.prev.prev==orgTypeStart||eos.prev.prev==tokenLastPrefix))))))
		{
				if(isNationalWord(orgTypeStart)){
					pattern.append("O#G").append('-').append("NS#CX0").append('-');
					if(orgTypeStart.next.type==9)
						pattern.append("M#"+scheme.text[orgTypeStart.next.offset + orgTypeStart.next.len-1]).append('-');
				}
				else if(tokenLastPrefix!=null || (orgTypeStart.len==1 && orgTypeStart.next==eos && startsWithRegion(orgTypeStart)) || ((orgTypeStart.natureFlag&4)!=0)){
					pattern.append("O#G").append('-').append("C#NS").append('-');
					if(tokenLastPrefix!=null && tokenLastPrefix.next.type==9)
						pattern.append("M#"+scheme.text[tokenLastPrefix.next.offset + tokenLastPrefix.next.len-1]).append('-');
				}
				else
					return false;
				pattern.append("O#N");
				if(!matchesOrgPattern(pattern.toString(), eos))
					return false;
				if(specialStart!=null)
					orgTypeStart = specialStart;
				Token node = mergeNameToken(orgTypeStart, eos, (short)210, true);
				// isOrgTyped accepts a token with this knowledge bit when its nature bit 4 is set,
				// so later scans can treat the merged node as an organization.
				if(!context.getOption().mergeOrgInNormalGrainMode)
					node.knowledgeFlag |= 0x10000000;
				// Clearing longestOrgType at eos keeps recognaize from starting another scan on
				// the organization just merged.
				wordInfos[eos.offset-scheme.startOffset].longestOrgType = null;
				mergeWithNextNtOrg(node);
				return true;
		}
		return false;
	}
	

	/**
	 * Chooses where the name part starts from the role of the start token. Without a domain and
	 * with the start directly before eos, the start is used as it is. A prefix run starts after
	 * the run with "C#NS-". An org-typed start adds "C#NT-". Any other start triggers a search for
	 * a split point. Example: no domain or org type, a single-character start directly before eos
	 * and eos.prev without bit 4 give the pattern "OP:O#N".
	 */
	private boolean mergeOrgByContext(Token orgTypeStart, Token orgTypeEnd, Token orgDomainNode, Token eos){
		StringBuilder pattern = new StringBuilder();
		pattern.append("OP:");
		Token specialStart = null;
		if(orgTypeStart.len==1&& scheme.text[orgTypeStart.offset]=='驻')
		{
			specialStart = orgTypeStart;
			orgTypeStart = orgTypeStart.next;
		}
		Token startToken = orgTypeStart;
		boolean shouldCheckNouns = false;
		boolean setStarted = false;
		if (orgDomainNode == null && (orgTypeStart.next==eos || orgTypeStart.next!=null
				&& orgTypeStart.next.next==eos&&orgTypeStart.next.type==9)){
			// A multi-character start that forms a bigram boundary with its successor cannot begin
			// a name.
			if ((orgTypeStart.len!=1) && (isBoundary(orgTypeStart, orgTypeStart.next)))
				return false;
			if((orgTypeStart.len>1) && ((orgTypeStart.natureFlag & 2)!=0))
			{
				if (orgTypeStart.next==eos)
					return false;
				shouldCheckNouns = false;
				startToken = orgTypeStart.next;
				setStarted = true;
				pattern.append("C#NS").append('-');
			}else
				shouldCheckNouns = true;
		}else if((orgTypeStart.len>1) && ((orgTypeStart.natureFlag & 2)!=0)){
			Token tokenBeginOverLapping = eos;
			if (orgDomainNode!=null && orgDomainNode.offset>orgTypeStart.offset)
				tokenBeginOverLapping = orgDomainNode;
			// The prefix run is cut off at a domain that lies right of the start, or else at eos;
			// if the run reaches eos, it is shortened by one token so that a name part remains.
			Token tokenLastPrefix = findLastPrefixToken(orgTypeStart, tokenBeginOverLapping);
			if (tokenLastPrefix ==null)
				tokenLastPrefix = orgTypeStart;
			if (tokenLastPrefix!=orgTypeStart && tokenLastPrefix.next==eos)
				tokenLastPrefix = tokenLastPrefix.prev;
			if ((orgDomainNode==null || tokenLastPrefix.next.offset!=orgDomainNode.offset) && isBoundary(tokenLastPrefix, tokenLastPrefix.next) || tokenLastPrefix.next==eos)
				return false;
			pattern.append("C#NS").append('-');
			startToken = tokenLastPrefix.next;
			setStarted = true;
		}else if(orgTypeStart.len>1 && isOrgTyped(orgTypeStart)){
			if ((orgDomainNode==null || orgTypeStart.next.offset!=orgDomainNode.offset) && isBoundary(orgTypeStart, orgTypeStart.next) || orgTypeStart.next==eos)
				return false;
			pattern.append("C#NT").append('-');
			startToken = orgTypeStart.next;
			setStarted = true;
		}else{
			// A single-character org type that ends within two characters of the start is too
			// close to be a separate type, so it is ignored.
			if (orgTypeEnd !=null && (orgTypeEnd.len==1 && orgTypeEnd.offset + orgTypeEnd.len - orgTypeStart.offset <=2))
				orgTypeEnd = null;
			shouldCheckNouns = true;
		}
		// tEnd is the last token of the name part: the token before the org type or domain,
		// whichever comes first, and the pattern lists the two in that order.
		Token tEnd = null;
		if (orgTypeEnd!=null){
			if(orgDomainNode != null){
				if(orgDomainNode.offset<orgTypeEnd.offset){
				  tEnd = orgDomainNode.prev;
				  pattern.append("O#D").append('-').append("O#M");
				}
				else{
					tEnd = orgTypeEnd.prev;
					pattern.append("O#M").append('-').append("O#D");
				}
			}
			else{
				tEnd = orgTypeEnd.prev;
				pattern.append("O#M").append('-').append("O#N");
			}
		}else if(orgDomainNode!=null){
			tEnd = orgDomainNode.prev;
			pattern.append("O#D");
		}else {
			if ((eos.prev.natureFlag & 4)!=0){
				tEnd = eos.prev;
				pattern.append("O#D");
			}else{
				pattern.append("O#N");
				tEnd = eos.prev;
			}
		}
		if(eos.type==9)
			pattern.append('-').append("O#M");
		
		if(tEnd!=null && startToken!=null &&tEnd.offset>=orgTypeStart.offset && matchesOrgPattern(pattern.toString(),eos)){
			// A name part shorter than two characters is widened one token to the left, unless
			// that token is the org-type start itself.
			if (setStarted &&tEnd.offset>=startToken.offset && tEnd.offset+tEnd.len-startToken.offset<2 && startToken.prev!=orgTypeStart)
				startToken = startToken.prev;
			if (shouldCheckNouns && (startToken = findSplitPoint(startToken, tEnd))==null)
				return false;
		}else
			return false;
		
		Token newStartMerge;
		// resolveOrgEnd may relabel or split tokens; its result is pulled back to orgTypeStart or
		// tEnd so the merge never starts right of those.
		if((newStartMerge = resolveOrgEnd(startToken, tEnd, eos, setStarted))!=null){
			if(setStarted){
				if(newStartMerge.offset>orgTypeStart.offset)
					newStartMerge = orgTypeStart;
			}else{
				if(newStartMerge.offset>tEnd.offset)
					newStartMerge = tEnd;
			}
			if (specialStart!=null)
				newStartMerge = specialStart;
			Token node = mergeNameToken(newStartMerge, eos, (short)210, true);
			if(!context.getOption().mergeOrgInNormalGrainMode)
				node.knowledgeFlag |= 0x10000000;
			wordInfos[eos.offset-scheme.startOffset].longestOrgType = null;
			mergeWithNextNtOrg(node);
			return true;
		}
		return false;
	}
	
	/**
	 * Used only after an inner organization was merged: a token with both bits of 0x80000004
	 * becomes "C#NT", followed by "-O#D" when a domain exists and "-O#M" when eos is type 9.
	 * Unlike the other merges, this one does not offer the result to mergeWithNextNtOrg.
	 */
	private boolean mergeOrgNameTypeToken(Token orgTypeStart, Token orgDomainNode, Token eos) {
		StringBuilder pattern = new StringBuilder();
		pattern.append("OP:");
		if ((orgTypeStart.natureFlag & 0x80000004)==0x80000004){
			pattern.append("C#NT");
		}else
			return false;
		if(orgDomainNode!=null)
            pattern.append('-').append("O#D");
		if(eos.type==9)
			pattern.append('-').append("O#M");
		if (matchesOrgPattern(pattern.toString(), eos)){
			Token node = mergeNameToken(orgTypeStart, eos, (short)210, true);
			if(!context.getOption().mergeOrgInNormalGrainMode)
				node.knowledgeFlag |= 0x10000000;
 			wordInfos[eos.offset-scheme.startOffset].longestOrgType = null;
			return true;
		}
		return false;
	}

	
	/**
	 * True when t ends exactly where the domain starts or where the organization token starts.
	 */
	private static boolean isEndingAt(Token t, Token domainToken,Token org) {
		if((domainToken!=null &&  (t.offset+t.len == domainToken.offset)) || (t.offset+t.len == org.offset))
			return true;
		return false;
	}

	
	/**
	 * Returns the wordInfos index of the opening bracket, found in one of three ways: a single
	 * bracket two tokens back before a multi-character bit-2 token, a bracket right before the
	 * domain recorded next to t, or a bracket right before the org type recorded at t.prev.
	 * Otherwise it returns -1.
	 */
	private int findBracketStart(Token t) {
		if(t.prev!=null && t.prev.len>1){
			if( ((t.prev.natureFlag & 2)!=0) && (t.prev.prev!=null && t.prev.prev.len==1 && "(（".indexOf(scheme.text[t.prev.prev.offset])!=-1)  ){
				return t.prev.prev.offset-scheme.startOffset;
			}else if(wordInfos[t.offset-1-scheme.startOffset].longestOrgDomain!=null
					&& wordInfos[t.offset-1-scheme.startOffset].longestOrgDomain.offset>scheme.startOffset
					&& "(（".indexOf(scheme.text[wordInfos[t.offset-1-scheme.startOffset].longestOrgDomain.offset-1])!=-1
					 )
			{
				return wordInfos[t.offset-1-scheme.startOffset].longestOrgDomain.offset-1-scheme.startOffset;
			}else if (wordInfos[t.prev.offset-scheme.startOffset].longestOrgType!=null
					&& wordInfos[t.prev.offset-scheme.startOffset].longestOrgType.offset>scheme.startOffset
					&& "(（".indexOf(scheme.text[wordInfos[t.prev.offset-scheme.startOffset].longestOrgType.offset-1])!=-1)
			{
				return wordInfos[t.prev.offset-scheme.startOffset].longestOrgType.offset-1-scheme.startOffset;
			}
		}
		return -1;
	}

	/**
	 * Also counts a name word starting one position earlier. Example: t has length 2 at index 5,
	 * and a name word at index 4 of length 3 or more spans indexes 4 to 6 and so covers t.
	 */
	private boolean hasOrgNameWordCovering(Token t) {
		int nodeIndex = t.offset-scheme.startOffset;
		if((wordInfos[nodeIndex].longestOrgNameWord!=null && wordInfos[nodeIndex].longestOrgNameWord.len>=t.len)||
				(nodeIndex>0) && (wordInfos[nodeIndex-1].longestOrgNameWord!=null && wordInfos[nodeIndex-1].longestOrgNameWord.len>=t.len+1))
			return true;
		return false;
 	}

	private boolean matchesOrgPattern(String pattern,
			Token eos) {
		// The end token's word id, or its sub-scheme end's id for type 9, is paired with the
		// pattern id; any positive bigram frequency accepts the pattern.
		int patternId = coreDictionary.exactMatchSearch(pattern);
		int eosWordId = eos.wordId;
		if(eos.type==9){
			Token subSchemeEnd = SegScheme.getSubSchemeEnd(eos);
			if(subSchemeEnd!=null)
				eosWordId = subSchemeEnd.wordId;
		}
		int fre = biGramDictionary.getBiFrequency(patternId, eosWordId);
		if (fre>0)
			return true;
		else
		    return false;
	}
	
	/**
	 * Decides the real merge start and returns null to reject. It proceeds when the start's
	 * longest name word ends exactly at tClosure (first-part case), or when tClosure is not a
	 * boundary with its successor. A multi-token span is split before any domain and then either
	 * checked and relabelled pair by pair or relabelled as one token.
	 */
	private Token resolveOrgEnd(Token tAheadMerge, Token tClosure, Token eos, boolean isFirst) {
		Token orgNameWordLongest = wordInfos[tAheadMerge.offset-scheme.startOffset].longestOrgNameWord;
		if(isFirst && tAheadMerge.offset>tClosure.offset)
			return tClosure;
		if((
			(isFirst && (tAheadMerge!=tClosure || tAheadMerge.len!=1) && (orgNameWordLongest!=null && orgNameWordLongest.offset+orgNameWordLongest.len == tClosure.offset+tClosure.len)) ||
			(!isBoundary(tClosure, tClosure.next)))){
			if(tClosure.offset>tAheadMerge.offset){
				Token newTAheadMerge = splitForOrgDomain(tAheadMerge, tClosure);
				if(newTAheadMerge.offset>tAheadMerge.offset){
					if(checkTokensBiGram(tAheadMerge, newTAheadMerge)){
						return markOrgTokens(tAheadMerge,newTAheadMerge);
					}else
						return null;
				}else{
					// Assigning 0x80000004 clears every other nature bit and leaves
					// only the two org-type bits that isOrgTyped and the 0x80000004 checks look
					// for.
					newTAheadMerge.natureFlag = 0x80000004;
					return newTAheadMerge;
				}
			}
			// For a one-token span, a multi-character token is relabelled unless a domain is
			// recorded at its last character; a single character is merged with a following name
			// word, but not when that word is eos.
			if(tAheadMerge.len>1){
				if(wordInfos[tAheadMerge.offset+tAheadMerge.len-1-scheme.startOffset].longestOrgDomain==null)
					tAheadMerge.natureFlag = 0x80000004;
			}else{
				if(wordInfos[tAheadMerge.offset+tAheadMerge.len-scheme.startOffset].longestOrgNameWord!=null 
						&& wordInfos[tAheadMerge.offset + tAheadMerge.len - scheme.startOffset].longestOrgNameWord.len == tAheadMerge.next.len){
					if(tAheadMerge.next.offset!=eos.offset)
						return markOrgTokens(tAheadMerge, tAheadMerge.next);
					else
						return null;
				}
			}
			return tAheadMerge;
		}
		return null;
	}

	/**
	 * Walks from node to the token ending where end ends. Postfix runs found by PostfixTreatment
	 * are kept whole, and single characters are merged with the next token or, at the end, the
	 * previous one. Other tokens are relabelled. node follows the replacement at its offset
	 * because merges create new tokens.
	 */
	private Token markOrgTokens(Token node, Token end) {
		for (Token t = node;t!=null;t=t.next){
			boolean bModified = false;
			Token tPostfix;
			if(t!=node && (tPostfix = PostfixTreatment.findPostfix(t, scheme))!=null){
				t = tPostfix;
				bModified = true;
			}
			
			if((t.len==1) && !bModified ){
				if (t.offset+t.len<=end.offset){
					t = mergeNameToken(t, t.next, (short)210, false);
					bModified = true;
				}else if (t.offset>node.offset){
					t = mergeNameToken(t.prev, t, (short)210, false);
					bModified = true;
				}
			}
			if(!bModified){
				t.natureFlag = 0x80000004;// 可作为别的实体的左边界
				t.subSchemeHead = null;
			}
			if (t.offset == node.offset)
				node = t;
			if ((t.offset+t.len) == (end.offset+end.len))
				break;
		}
		return node;
	}

	
	/**
	 * Every adjacent pair from tAheadMerge up to tClosure must pass allowsBiGramJoin; a pair that
	 * fails rejects the whole span.
	 */
	protected boolean checkTokensBiGram(Token tAheadMerge, Token tClosure) {
		for(Token t=tAheadMerge;t!=tClosure && t!=null;t=t.next){
			if(!allowsBiGramJoin(t, t.next)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Two multi-character tokens with bit 0x10 always join. A frequency of 100000 or more never
	 * joins. From 50 up it joins only if the name word at t1 reaches t2's end, so a frequency of
	 * 80 with a shorter name word gives false. Below 50 it joins.
	 */
	private boolean allowsBiGramJoin(Token t1, Token t2) {
		if(t1.len!=1 && ((t1.natureFlag & 0x10)!=0) &&
				t2.len!=1 && ((t2.natureFlag & 0x10)!=0) )
			return true;
		int fre = biGramDictionary.getBiFrequency(t1, false,t2,false);
		if(fre>=100000)
			return false;
		else if (fre>=MIN_FREQ){
			Token longestToken = wordInfos[t1.offset-scheme.startOffset].longestOrgNameWord;
			if(longestToken!=null && longestToken.offset+longestToken.len>=t2.offset+t2.len)
				return true;
			return false;
		}
		return true;
	}
	/**
	 * A token with nature bit 2 or 4 and a positive word id is looked up with its boundary flag
	 * false, others with it true. A frequency of 100000 or more means a boundary even with a null
	 * side, and 50 or more only when both tokens exist.
	 */
	private boolean isBoundary(Token t1, Token t2) {
		boolean isT1Boundary = true;
		boolean isT2Boundary = true;
		if(t1!=null &&((t1.natureFlag & 6)!=0) && t1.wordId>0)
			isT1Boundary = false;
		if(t2!=null && ((t2.natureFlag & 6)!=0) && t2.wordId>0)
			isT2Boundary = false;
		int fre = biGramDictionary.getBiFrequency(t1, isT1Boundary,t2,isT2Boundary);
		if(fre>=100000){
			return true;
		}else { 
			if (fre>=MIN_FREQ && t1!=null && t2!=null)
				return true;
			return false;
		}
	}
	
	/**
	 * Scores the token followed by the class word id Consts.TT2WI[7]; a frequency of 50 or more
	 * counts as frequent.
	 */
	private boolean isOrgSuffixFrequent(Token token) {
		int tokenId = biGramDictionary.getWordIdForBiGram(token, true, true);
		int orgClassId = Consts.TT2WI[7];
		int fre = biGramDictionary.getBiFrequency(tokenId, orgClassId);
		if(fre>=MIN_FREQ)
			return true;
		return false;
	}
	
	/**
	 * A leading '和', '与' or '同' that has a previous token is skipped. The first token up to tTail
	 * that joins its predecessor, is not a frequent suffix and can join its successor starts the
	 * name; null rejects the merge.
	 */
	private Token findSplitPoint(Token tHead, Token tTail) {
		Token tPre = null;
		Token tTmp = tHead;
		if (tHead.len==1 && "和与同".indexOf(scheme.text[tHead.offset])!=-1 && tHead.prev!=null){
			tTmp = tHead.next;
		}
		for(;tTmp!=tTail.next && tTmp!=null;tTmp=tTmp.next){
			if (!isBoundary(tTmp.prev, tTmp) && !isOrgSuffixFrequent(tTmp) && allowsBiGramJoin(tTmp, tTmp.next)){
				tPre = tTmp;
				break;
			}
		}
		return tPre;
	}

	
	/**
	 * Returns the token just before the split-off domain, or tEnd unchanged when there was nothing
	 * to split.
	 */
	private Token splitForOrgDomain(Token tTmpMerge, Token tEnd) {
		Token tNew;
		if((tNew = splitBeforeDomain(tTmpMerge, tEnd)) != null)
			return tNew.prev;
		else 
			return tEnd;
	}
	
	/**
	 * Uses the domain recorded at endToken's last character, and only if it starts at least two
	 * characters after startToken. A domain starting inside endToken splits endToken there. A
	 * domain starting inside endToken.prev splits that token, and the domain replaces the tokens
	 * from the split remainder through endToken. Otherwise it returns null.
	 */
	private Token splitBeforeDomain(Token startToken, Token endToken) {
		Token domainHead;
		if(endToken.offset>startToken.offset && (domainHead = wordInfos[endToken.offset+endToken.len-scheme.startOffset-1].longestOrgDomain)!=null){
			if (domainHead.offset-startToken.offset>=2){
				if (domainHead.offset>endToken.offset){
					short splitFlag = SegScheme.genSplitFlagByOffset(domainHead.offset-endToken.offset);
					Token tNew =  scheme.splitTokenBySplitFlag(endToken, splitFlag);
					return tNew.next;
				}else if(domainHead.offset < endToken.offset){
					if (domainHead.offset > endToken.prev.offset){
						short splitFlag = SegScheme.genSplitFlagByOffset(domainHead.offset-endToken.prev.offset);
						Token t = scheme.splitTokenBySplitFlag(endToken.prev, splitFlag);
						scheme.replaceToken(t.next, endToken, domainHead, false);
						return domainHead;
					}
				}
			}
		}
		return null;
	}
	
	private static boolean isNationalWord(Token token) {
		return (token.wordId==Consts.SPEC_WORD_ID_GUOJIA||token.wordId==Consts.SPEC_WORD_ID_QUANGUO||token.wordId ==Consts.SPEC_WORD_ID_ZHONGGUO
				||token.wordId==Consts.SPEC_WORD_ID_PRC);
	}

	/**
	 * Recurses leftward through prev: it is true only for a province, city, county or district id
	 * whose predecessor is neither type 4 nor itself a region start under this same test.
	 */
	private boolean startsWithRegion(Token tokenTmp) {
		if (tokenTmp.prev!=null && tokenTmp.prev.type==4 || (tokenTmp.prev!=null) && startsWithRegion(tokenTmp.prev)|| tokenTmp.wordId != Consts.SPEC_WORD_ID_PROVINCE&&tokenTmp.wordId != Consts.SPEC_WORD_ID_CITY
				&& tokenTmp.wordId != Consts.SPEC_WORD_ID_COUNTY&&tokenTmp.wordId != Consts.SPEC_WORD_ID_DISTRICT)
			return false;
		return true;
	}

	/**
	 * Longest run starting at tStart of multi-character bit-2 tokens that do not start after tEnd;
	 * null when tStart itself fails.
	 */
	private static Token findLastPrefixToken(Token tStart, Token tEnd) {
		Token tLastPrefix = null;
		Token tmp = tStart;
		while(tmp.offset<=tEnd.offset && tmp.len>1 && (tmp.natureFlag & 2)!=0 ){
			tLastPrefix = tmp;
			tmp = tmp.next;
		}
		return tLastPrefix;
	}

	private static boolean isOrgTyped(Token token){
		if (((token.natureFlag & 0x80000004)==0x80000004) || ( ((token.natureFlag & 4)!=0) && (token.knowledgeFlag & 0x10000000)!=0 ))
			return true;
		return false;}
	
	/**
	 * Rejects when a single-character neighbour without bit 2 is not a bigram boundary. It accepts
	 * a left neighbour with bit 4 or knowledge bit 0x40000, a right neighbour with bit 4, or a
	 * multi-character bit-2 right neighbour that no name word covers.
	 */
	private boolean hasOrgBoundaryContext(Token t){
		if(t.prev!=null && t.prev.len==1 && ((t.prev.natureFlag & 2)==0) && !(isBoundary(t.prev, t))){
			return false;
		}
		
		if(t.next!=null && t.next.len==1 && (t.next.natureFlag & 2)==0
				&& !(isBoundary(t, t.next)))
			return false;
		if(t.prev!=null&&(((t.prev.natureFlag & 4)!=0) || ((t.prev.knowledgeFlag&0x40000)!=0)))
			return true;
		if((t.next!=null) && (((t.next.natureFlag & 4)!=0)
				))
			return true;
		if(t.next!=null && (t.next.len>1) && ((t.next.natureFlag & 2)!=0) && !(hasOrgNameWordCovering(t.next)) )
			return true;
		return false;
	}
	
	/**
	 * Walks left from tEos over tokens ending after token's start; a strictly longer
	 * multi-character bit-2 token that contains token makes the result false.
	 */
	private static boolean isNotCoveredByWord(Token token, Token tEos){
		boolean isNotCovered = true;
		Token tmpNode = tEos;
		while(tmpNode!=null && tmpNode.offset+tmpNode.len>token.offset ){
			if(tmpNode.offset<=token.offset && tmpNode.offset+tmpNode.len>=token.offset+token.len && tmpNode.len>token.len){
				if(tmpNode.len>1 && (tmpNode.natureFlag & 2)!=0){
					isNotCovered = false;
					break;
				}
			}
			tmpNode = tmpNode.prev;
		}
		if (isNotCovered)
			return true;
		else
			return false;
	}
	/**
	 * Same walk, but a longer containing token with knowledge bit 0x40000 also counts as covering.
	 */
	private static boolean isNotCoveredByWordOrDict(Token token, Token tEos) {
		boolean isNotCovered = true;
		Token tmpNode = tEos;
		while(tmpNode!=null && tmpNode.offset+tmpNode.len>token.offset ){
			if(tmpNode.offset<=token.offset && tmpNode.offset+tmpNode.len>=token.offset+token.len && tmpNode.len>token.len){
				if(tmpNode.len>1 && (tmpNode.natureFlag & 2)!=0){
					isNotCovered = false;
					break;
				}else if ((tmpNode.knowledgeFlag & 0x40000)!=0)
				{
					isNotCovered = false;
					break;
				}
			}
			tmpNode = tmpNode.prev;
		}
		if (isNotCovered)
			return true;
		else
			return false;
	}
	/**
	 * A self domain is a token at i, not at absolute offset 0, with knowledge bit 0x20000; an
	 * above domain is the recorded longestOrgDomain. Each must not be covered up to lastToken.
	 * When both exist, the recorded one wins only if a scheme token starts at its offset.
	 */
	private int classifyDomain(int i, Token lastToken) {
		Token tokenInScheme = wordInfos[i].tokenInScheme;
		boolean hasSelfDomain = tokenInScheme != null && tokenInScheme.offset>0
				&& (tokenInScheme.knowledgeFlag & 0x20000)!=0
				&& isNotCoveredByWordOrDict(tokenInScheme, lastToken);
		boolean hasAboveDomain = wordInfos[i].longestOrgDomain!=null && isNotCoveredByWordOrDict(wordInfos[i].longestOrgDomain, lastToken);
		if(hasAboveDomain && hasSelfDomain){
			if(wordInfos[wordInfos[i].longestOrgDomain.offset-scheme.startOffset].tokenInScheme!=null)
				return DOMAIN_IN_WORDINFOS;
			else
				return DOMAIN_IN_SCHEME;
		}else 
			return hasAboveDomain?DOMAIN_IN_WORDINFOS:(hasSelfDomain?DOMAIN_IN_SCHEME:DOMAIN_NOT_FOUND);
	}
	
	/**
	 * Joins t with a following org-typed token only when that token has a sub-scheme and the
	 * "OP:C#NT-C#NT" pattern scores against its sub-scheme end.
	 */
	private boolean mergeWithNextNtOrg(Token t){
		if(t.next!=null && (t.next.natureFlag & 0x80000004)==0x80000004){
			if (t.next.subSchemeHead!=null && matchesOrgPattern("OP:C#NT-C#NT", SegScheme.getSubSchemeEnd(t.next))){
				Token node = mergeNameToken(t, t.next, (short)210, true);
				if(!context.getOption().mergeOrgInNormalGrainMode)
					node.knowledgeFlag |= 0x10000000;
				return true;
			}
		}
		return false;
	}

}
