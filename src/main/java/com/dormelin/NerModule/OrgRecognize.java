/*
 * Finds organization names by scanning the scheme backwards from its last token. Each token that
 * is no longer than the org-type word recorded at its offset becomes an anchor, and an inner
 * backward walk over wordInfos decides where a name could start. When the walk finds a candidate,
 * mergeOrgName builds a pattern key and requires a bigram count between it and the anchor. It then
 * picks a split point, tidies the head with resolveOrgTail and mergeTokenRange, and replaces the
 * whole run with one token. Each merge edits the shared linked token list, so the outer loop
 * resumes from nextStart, chosen per case.
 */
package com.dormelin.NerModule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.basicModule.PostfixTreatment;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegScheme;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

/**
 * 机构名识别
 */
public class OrgRecognize extends NeRecognize {
    protected static final int HF_CH_MIN_FREQ_THRESHOLD = (int) (10.8256 * Consts.RELATIVE_FREQUENCY_PRECISION);
    protected static final int HF_WORD_MIN_FREQ_THRESHOLD = (int) (12.43504 * Consts.RELATIVE_FREQUENCY_PRECISION);
    protected static final int MIN_FREQ = 50;

    private CoreDictionary coreDict;

    private BiGramDictionary biGramDict;

    /**
     * The dictionaries come from the context's segmentor, so the context must already hold one.
     */
    public OrgRecognize(SegSchemeWithWordInfos scheme, Context context) {
        super(scheme, context);
        Segmentor segmentor = context.getSegmentor();
        coreDict = segmentor.getCoreDict();
        biGramDict = segmentor.getBiGramDict();
    }

    /**
     * 机构名识别引擎
     */
    @Override
    public void recognaize() {
        // 从分词结果scheme尾部向前
        Token tmpToken = scheme.schemeEnd;

        // 逆向识别机构名
        while (tmpToken != null) {
            // Index of the token in wordInfos. The token is an anchor only if the org-type word
            // recorded there is at least as long as the token: a 2-char token with a 3-char type
            // word qualifies, while a 3-char token with a 2-char one is skipped.
            int curWordOffset = tmpToken.offset - scheme.startOffset;
            // 只有以机构类型词结尾时才尝试识别
            if (wordInfos[curWordOffset].longestOrgType == null
                    || wordInfos[curWordOffset].longestOrgType.len < tmpToken.len) {
                tmpToken = tmpToken.prev;

                continue;
            }

            // orgLeftmostToken is set when a type-4 or subType-111 token touches the anchor or
            // domain begin. orgNameBeginToken marks a domain token or opening bracket. rightIndex
            // is the right edge used for width limits, and index walks left from one character
            // before the anchor.
            Token orgLeftmostToken = null;
            Token orgNameBeginToken = null;
            Token curToken = tmpToken;
            int rightIndex = tmpToken.offset - 1;
            boolean orgNameStarted = false;
            int index = tmpToken.offset - scheme.startOffset - 1;
            // Every break out of the inner loop sets this; a null value ends the whole scan.
            Token nextStart;
            while (true) {
                // Reaching the scheme's first character ends this anchor without a merge.
                if (index < 0) {
                    nextStart = null;
                    break;
                }

                // 机构名称范围词
                if (wordInfos[index].longestOrgDomain != null) {
                    // Before the name has started, a domain word that is itself a scheme token
                    // becomes the span's begin, and the walk jumps left of it. Otherwise a domain
                    // word recorded just before it is tried, and failing that the name is marked
                    // started. Once the name has started, any domain word ends the walk.
                    Token domainToken = wordInfos[wordInfos[index].longestOrgDomain.offset
                            - scheme.startOffset].tokenInScheme;
                    if (!orgNameStarted) {
                        if (domainToken != null) {
                            orgNameBeginToken = domainToken;
                            rightIndex = index = domainToken.offset - scheme.startOffset - 1;
                            curToken = domainToken;
                            continue;
                        }
                        // Character just left of the domain word; if a domain word recorded there
                        // is a scheme token, the walk moves to that index.
                        int prevIndex = wordInfos[index].longestOrgDomain.offset - 1 - scheme.startOffset;
                        Token prevDomain;
                        if (prevIndex >= 0 && (prevDomain = wordInfos[prevIndex].longestOrgDomain) != null
                                && wordInfos[prevDomain.offset - scheme.startOffset].tokenInScheme != null) {
                            index = prevIndex;
                            continue;
                        }
                        orgNameStarted = true;
                        index--;
                        continue;
                    }
                    nextStart = domainToken != null ? domainToken.prev : curToken.prev;
                    break;
                }

                // 前面又遇到一个机构类型词
                if (wordInfos[index].longestOrgType != null) {
                    // Another org-type word on the left closes this anchor's span. The outer loop
                    // then resumes at that type word's token so it can anchor a name of its own.
                    Token orgTypeToken = wordInfos[wordInfos[index].longestOrgType.offset
                            - scheme.startOffset].tokenInScheme;

                    // Index just past the left type word, so the token stored there would open the
                    // name that follows it.
                    int i = wordInfos[index].longestOrgType.offset
                            + wordInfos[index].longestOrgType.len - scheme.startOffset;

                    Token tmpOrgNameToken;
                    if (orgNameStarted
                            && (tmpOrgNameToken = wordInfos[i].tokenInScheme) != null
                            && tmpOrgNameToken.offset + tmpOrgNameToken.len <= tmpToken.offset) {
                        mergeOrgName(tmpOrgNameToken, orgLeftmostToken,
                                orgNameBeginToken, tmpToken);

                        nextStart = orgTypeToken != null ? orgTypeToken : tmpOrgNameToken.prev;
                    } else {
                        nextStart = orgTypeToken != null ? orgTypeToken : curToken.prev;
                    }

                    break;
                }

                // Positions without a token fall through to the single-character step at the
                // bottom of the loop.
                Token p = wordInfos[index].tokenInScheme;
                if (p != null) {
                    curToken = p;
                    // A multi-character token with flag 0x200 joins the name only if it exactly
                    // matches the longest org-name word at its start. Otherwise the span ends,
                    // merging from p itself if the name has started.
                    if (p.len > 1 && (p.natureFlag & 0x200) != 0) {
                        if (wordInfos[p.offset - scheme.startOffset].longestOrgNameWord == null
                                || wordInfos[p.offset - scheme.startOffset].longestOrgNameWord.len != p.len) {
                            if (orgNameStarted) {
                                Token prevToken = p.prev;
                                mergeOrgName(p, orgLeftmostToken,
                                        orgNameBeginToken, tmpToken);
                                nextStart = prevToken;
                                break;
                            }
                            nextStart = curToken.prev;
                            break;
                        }
                        orgNameStarted = true;
                    } else {
                        // A token with flag 0x2000000, or a multi-character token with flag 4,
                        // stops the walk unless a longer org-name word covers it; any merge then
                        // begins at p.next.
                        if (((p.natureFlag & 0x2000000) != 0
                                || p.len > 1 && (p.natureFlag & 4) != 0)
                                && !hasLongerOrgNameWord(p)) {
                            if (orgNameStarted) {
                                mergeOrgName(p.next, orgLeftmostToken,
                                        orgNameBeginToken, tmpToken);
                            }
                            nextStart = curToken.prev;
                            break;
                        }

                        // Taken when type is not 4 and subType is not 111; the else branch below
                        // handles tokens with either value.
                        if (p.type != 4 && p.subType != 111) {
                            if ((p.natureFlag & 1) != 0) {
                                // 右括号：检查括号内是否为机构名，如 "(公司)"
                                if (p.len == 1 && ")\uff09".indexOf(scheme.text[p.offset]) != -1) {
                                    // Index of the opening bracket two tokens back when the
                                    // bracket pattern holds, else -1. A match lets the walk skip
                                    // the bracketed word and use the opening bracket as the begin.
                                    int openIndex = p.prev != null
                                            && p.prev.prev != null
                                            && p.prev.len > 1
                                            && p.prev.prev.len == 1
                                            && ((p.prev.natureFlag & 0x200) != 0
                                            || wordInfos[p.prev.offset - scheme.startOffset].longestOrgType != null)
                                            && "(\uff08".indexOf(scheme.text[p.prev.prev.offset]) != -1
                                            ? p.prev.prev.offset - scheme.startOffset : -1;
                                    if (openIndex >= 0) {
                                        index = openIndex - 1;
                                        curToken = orgNameBeginToken = wordInfos[openIndex].tokenInScheme;
                                        rightIndex = index;
                                        continue;
                                    }
                                }
                                if (orgNameStarted) {
                                    mergeOrgName(p.next, orgLeftmostToken,
                                            orgNameBeginToken, tmpToken);
                                }
                                nextStart = curToken.prev;
                                break;
                            }

                            // Skipped only for a lone character from the two-character set within
                            // a two-character window, e.g. rightIndex 10 and index 9; such a
                            // character just steps left.
                            if (rightIndex - index + 1 > 2 || p.len != 1
                                    || "\u548c\u4e0e".indexOf(scheme.text[p.offset]) == -1) {
                                // Flag 0x40000000 ends the walk without any merge unless a longer
                                // org-name word covers the token.
                                if ((p.natureFlag & 0x40000000) != 0 && !hasLongerOrgNameWord(p)) {
                                    nextStart = curToken.prev;
                                    break;
                                }

                                // Frequencies at or below the threshold end the span just after p,
                                // using separate thresholds for single characters and longer
                                // words, unless a longer org-name word covers p.
                                if ((p.len == 1 && p.frequency <= HF_CH_MIN_FREQ_THRESHOLD
                                        || p.len > 1 && p.frequency <= HF_WORD_MIN_FREQ_THRESHOLD)
                                        && !hasLongerOrgNameWord(p)) {
                                    if (orgNameStarted) {
                                        mergeOrgName(p.next, orgLeftmostToken,
                                                orgNameBeginToken, tmpToken);
                                    }
                                    nextStart = curToken.prev;
                                    break;
                                }

                                if (orgNameStarted) {
                                    // Once the name has started, a span wider than six characters
                                    // is dropped: rightIndex 20 and index 14 give width 7.
                                    if (rightIndex - index + 1 > 6) {
                                        nextStart = curToken.prev;
                                        break;
                                    }
                                    // At the scheme's first character there is nothing left to
                                    // scan, so the span is merged from p.
                                    if (index == 0) {
                                        mergeOrgName(p, orgLeftmostToken,
                                                orgNameBeginToken, tmpToken);
                                        nextStart = curToken.prev;
                                        break;
                                    }
                                    index = p.prev != null
                                            ? p.prev.offset - scheme.startOffset
                                            : index - 1;
                                    continue;
                                }

                                // The first accepted token starts the name. The exception is a
                                // lone character from the two-character set with a domain word
                                // recorded just before it, which only steps left so the domain
                                // branch can handle that word.
                                if (p.len != 1
                                        || "\u548c\u4e0e".indexOf(scheme.text[p.offset]) == -1
                                        || index <= 0 || wordInfos[index - 1].longestOrgDomain == null) {
                                    orgNameStarted = true;
                                    if (index == 0) {
                                        mergeOrgName(p, orgLeftmostToken,
                                                orgNameBeginToken, tmpToken);
                                        nextStart = curToken.prev;
                                        break;
                                    }
                                    // Jumping to the previous token's start skips the inner
                                    // characters of multi-character tokens; with no previous token
                                    // the walk steps one character.
                                    index = p.prev != null
                                            ? p.prev.offset - scheme.startOffset
                                            : index - 1;
                                    continue;
                                }
                            }
                        } else {
                            if (!orgNameStarted) {
                                // A type-4 or subType-111 token that ends exactly where the domain
                                // begin or the anchor starts becomes the leftmost token and starts
                                // the name, with rightIndex moved left of it.
                                if (orgNameBeginToken != null && p.offset + p.len == orgNameBeginToken.offset
                                        || p.offset + p.len == tmpToken.offset) {
                                    orgLeftmostToken = p;
                                    rightIndex = index - 1;
                                    orgNameStarted = true;
                                    index = p.prev != null
                                            ? p.prev.offset - scheme.startOffset
                                            : index - 1;
                                    continue;
                                }
                            }

                            // Any other token that is not subType 111 closes the span after
                            // itself; subType-111 tokens join the name and the walk continues.
                            if (p.subType != 111) {
                                if (orgNameStarted) {
                                    mergeOrgName(p.next, orgLeftmostToken,
                                            orgNameBeginToken, tmpToken);
                                }
                                nextStart = curToken.prev;
                                break;
                            }
                            orgNameStarted = true;
                        }
                    }
                }

                index--;
            }

            tmpToken = nextStart;
        }
    }

    /**
     * 合并机构名词
     */
    private boolean mergeOrgName(Token nextToken, Token orgLeftmostToken,
                                 Token startToken, Token endToken) {
        // Key beginning "OP:" that records the candidate's shape. It must match a core-dictionary
        // word with a positive bigram count against the anchor, or the merge is abandoned.
        StringBuilder matchedNs = new StringBuilder();
        matchedNs.append("OP:");

        Token q, orgNameBeginToken;
        boolean orgRightmostFromOwnerPOS;

        // For a multi-character flag-0x200 token, the head is resolved from its successor,
        // provided isBreakBetween reports no break between the two. The clamp before the final
        // merge still pulls the run back to nextToken.
        if (nextToken.len > 1
                && (nextToken.natureFlag & 0x200) != 0) {
            if (isBreakBetween(nextToken, nextToken.next)) {
                return false;
            }

            orgRightmostFromOwnerPOS = true;
            matchedNs.append("C#NS");
            matchedNs.append('-');
            orgNameBeginToken = nextToken.next;
        } else {
            // A one-character leftmost token close to nextToken is ignored. For example, leftmost
            // at 5 with nextToken at 4 gives 6 - 4 = 2, so it is dropped, and q then follows the
            // domain or anchor case instead.
            if (orgLeftmostToken != null
                    && orgLeftmostToken.len == 1
                    && (orgLeftmostToken.offset + orgLeftmostToken.len
                    - nextToken.offset <= 2)) {
                orgLeftmostToken = null;
            }

            orgRightmostFromOwnerPOS = false;
            orgNameBeginToken = nextToken;
        }

        // q is the token left of the boundary: before the leftmost token, else before the domain
        // begin, else before the anchor. It bounds the head range scanned below.
        q = null;
        if (orgLeftmostToken != null) {
            q = orgLeftmostToken.prev;
            matchedNs.append("O#M");
            matchedNs.append('-');
            if (startToken != null) {
                matchedNs.append("O#D");
            } else {
                matchedNs.append("O#N");
            }
        }

        if (orgLeftmostToken == null) {
            if (startToken != null) {
                q = startToken.prev;
                matchedNs.append("O#D");
            } else {
                matchedNs.append("O#N");
                q = endToken.prev;
            }
        }

        if (q == null || orgNameBeginToken == null
                || !hasBiGramFrequency(matchedNs.toString(), endToken)) {
            return false;
        }

        if (!orgRightmostFromOwnerPOS) {
            // Moves the begin right to the first token that may open a name; a null result cancels
            // the merge.
            orgNameBeginToken = findSplitPoint(orgNameBeginToken, q);

            if (orgNameBeginToken == null) {
                return false;
            }
        }

        Token headToken = resolveOrgTail(orgNameBeginToken, q, orgRightmostFromOwnerPOS);

        if (headToken == null) {
            return false;
        } else if (headToken.offset > nextToken.offset) {
            headToken = nextToken;
        }

        Token token = mergeNameToken(headToken, endToken, (short) 210, true);

        // Outside the option's normal-grain merge mode, bit 0x10000000 is set on the new token.
        if (!context.getOption().mergeOrgInNormalGrainMode) {
            token.knowledgeFlag |= 0x10000000;
        }

        return true;
    }

    /**
     * 检查word属性的词是否存在比它更长的机构名词
     * @param word
     * @return
     */
    private boolean hasLongerOrgNameWord(Token word){
        // True if the org-name word at the token's start is at least as long as the token, or the
        // one recorded a character earlier is at least one character longer. For example, a 3-char
        // word at index 4 covers a 2-char token at index 5.
        int wordOffset  = word.offset - scheme.startOffset;
        if((wordInfos[wordOffset].longestOrgNameWord != null && wordInfos[wordOffset].longestOrgNameWord.len >= word.len) ||
                (word.offset > scheme.startOffset
                        && wordInfos[wordOffset - 1].longestOrgNameWord != null
                        && wordInfos[wordOffset - 1].longestOrgNameWord.len  >= word.len + 1)
                ){
            return  true;
        }
        return false;
    }

    private boolean hasBiGramFrequency(String matchedNs, Token endToken) {
        // Any positive count between the key's core-dictionary id and the anchor's word id accepts
        // the key.
        int orgNameConstitutionPosWordId = coreDict.exactMatchSearch(matchedNs);
        int nsIn = biGramDict.getBiFrequency(orgNameConstitutionPosWordId,
                endToken.wordId.intValue());
        if (nsIn > 0) {
            return true;
        }

        return false;
    }

    private Token resolveOrgTail(Token orgFrontToken, Token q,
                                 boolean orgRightmostFromOwnerPOS) {
        // The head range is accepted in two cases: the flagged-token case where the begin's
        // longest org-name word ends exactly at q, or when isBreakBetween finds no break after q.
        // Otherwise null cancels the merge.
        Token longestOrgNameWord = wordInfos[orgFrontToken.offset - scheme.startOffset].longestOrgNameWord;

        if (orgRightmostFromOwnerPOS && (orgFrontToken != q || orgFrontToken.len != 1)
                && longestOrgNameWord != null
                && longestOrgNameWord.offset + longestOrgNameWord.len == q.offset + q.len
                || !isBreakBetween(q, q.next)) {
            // When q lies right of the begin, splitAtOrgDomain may cut at a domain word. A tail
            // still right of the begin is bigram-checked pair by pair and merged; otherwise only
            // the tail is kept, with the fixed natureFlag.
            if (q.offset > orgFrontToken.offset) {
                Token tail;
                if ((tail = splitAtOrgDomain(orgFrontToken, q)).offset > orgFrontToken.offset) {
                    if (!checkTokensBiGram(orgFrontToken, tail)) {
                        return null;
                    }

                    return mergeTokenRange(orgFrontToken, tail);
                }

                tail.natureFlag = -2147479552;
                return tail;
            }

            // One-token range: a multi-character token gets the fixed natureFlag. A single
            // character is merged with its successor when the org-name word after it has exactly
            // that successor's length.
            if (orgFrontToken.len > 1) {
                orgFrontToken.natureFlag = -2147479552;
            } else if ((wordInfos[orgFrontToken.offset + orgFrontToken.len - scheme.startOffset].longestOrgNameWord != null)
                    && (wordInfos[orgFrontToken.offset + orgFrontToken.len - scheme.startOffset].longestOrgNameWord.len == orgFrontToken.next.len)) {
                return mergeTokenRange(orgFrontToken, orgFrontToken.next);
            }

            return orgFrontToken;
        }

        return null;
    }

    /**
     * merge token from begin token to end token
     *
     * @param begin
     * @param end
     * @return begin token after merged
     */
    private Token mergeTokenRange(Token begin, Token end) {
        // Every token after the first may absorb a postfix via PostfixTreatment; begin is
        // reassigned whenever a merged token starts at begin's offset. The loop stops at the token
        // whose end equals end's end.
        for (Token p = begin; p != null; p = p.next) {
            boolean merged = false;
            Token q = null;

            if (p != begin) {
                q = PostfixTreatment.findPostfix(p, scheme);
            }

            if (q != null) {
                p = q;
                merged = true;
            }

            // A stray single character merges forward while it ends no later than end's start,
            // else backward unless it is the first. With end at 7, a character at 6 merges forward
            // and one at 7 merges backward.
            if (p.len == 1 && !merged) {
                if (p.offset + p.len <= end.offset) {
                    p = mergeNameToken(p, p.next, (short) 210, false);
                    merged = true;
                } else if (p.offset > begin.offset) {
                    p = mergeNameToken(p.prev, p, (short) 210, false);
                    merged = true;
                }
            }

            // Tokens left unmerged get the fixed natureFlag and lose their sub-scheme.
            if (!merged) {
                p.natureFlag = -2147479552;
                p.subSchemeHead = null;
            }

            if (p.offset == begin.offset) {
                begin = p;
            }

            if (p.offset + p.len == end.offset + end.len) {
                break;
            }
        }

        return begin;
    }

    protected boolean checkTokensBiGram(Token tokenBegin, Token tokenEnd) {
        // Checks each adjacent pair from tokenBegin up to tokenEnd, which must be reachable
        // through next links.
        for (Token tmpToken = tokenBegin; tmpToken != tokenEnd; tmpToken =
                tmpToken.next) {
            if (!checkBiGramLink(tmpToken, tmpToken.next)) {
                return false;
            }
        }

        return true;
    }

    private boolean checkBiGramLink(Token prevToken, Token nextToken) {
        // Counts under MIN_FREQ pass, and 100000 or more fail. Counts in between pass only if the
        // org-name word at prevToken's start reaches nextToken's end; a count of 60 needs that
        // cover, while 30 does not.
        int lower = biGramDict.getBiFrequency(prevToken, true, nextToken, true);
        if (lower >= 100000) {
            return false;
        }

        if (lower >= MIN_FREQ){
            Token tmpToken = wordInfos[prevToken.offset - scheme.startOffset].longestOrgNameWord;
            if (tmpToken != null
                    && tmpToken.offset + tmpToken.len >= nextToken.offset + nextToken.len) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * 判断两个词之间是否断开
     *
     * @param firstToken
     * @param secondToken
     * @return
     */
    private boolean isBreakBetween(Token firstToken, Token secondToken) {
        // For a flag-0x200 token with a positive word id, false is passed as its usePos argument.
        boolean usePos1 = true, usePos2 = true;
        int lower;

        if (firstToken != null
                && (firstToken.natureFlag & 0x200) != 0) {
            if (firstToken.wordId.intValue() > 0) {
                usePos1 = false;
            }
        }

        if (secondToken != null
                && (secondToken.natureFlag & 0x200) != 0) {
            if (secondToken.wordId.intValue() > 0) {
                usePos2 = false;
            }
        }

        lower = biGramDict.getBiFrequency(firstToken, usePos1, secondToken, usePos2);

        // Counts of 100000 or more always mean a break. Below that, a break needs at least
        // MIN_FREQ and both tokens present: 80 with both tokens present breaks, 20 does not.
        if (lower < 100000) {
            if (lower < MIN_FREQ ||
                    firstToken == null
                    || secondToken == null) {
                return false;
            }
        }

        return true;
    }

    private Token findSplitPoint(Token nextPosToken, Token q) {
        int frequency;
        boolean withHeadWord;

        withHeadWord = true;
        // A leading single character from the three-character set is skipped when it has a
        // previous token.
        if (nextPosToken.len == 1
                && "和与同".indexOf(scheme.text[nextPosToken.offset]) != -1
                && nextPosToken.prev != null) {
            nextPosToken = nextPosToken.next;
        }

        // Scans through q for the first token that is not broken from its predecessor. That token
        // must also have a bigram count below MIN_FREQ with the fixed TT2WI[7] entry and a passing
        // link to its next token; null if none qualifies.
        for (; nextPosToken != q.next; nextPosToken = nextPosToken.next) {
            if (isBreakBetween(nextPosToken.prev, nextPosToken)) {
                continue;
            }

            int nsIn = biGramDict.getWordIdForBiGram(nextPosToken, true,
                    withHeadWord);
            int orgNameConstitutionPosWordId = Consts.TT2WI[7];

            frequency = biGramDict.getBiFrequency(nsIn,
                    orgNameConstitutionPosWordId);

            if ((frequency < MIN_FREQ)
                    && checkBiGramLink(nextPosToken, nextPosToken.next)) {
                return nextPosToken;
            }
        }

        return null;
    }

    private Token splitAtOrgDomain(Token orgBoxBeginToken, Token token) {
        // Token before the split when one happens, else token itself, so the caller can compare
        // its offset with the begin.
        Token prevToken = findOrgDomainSplit(orgBoxBeginToken, token);

        if (prevToken != null) {
            prevToken = prevToken.prev;
        } else {
            prevToken = token;
        }

        return prevToken;
    }

    private Token findOrgDomainSplit(Token orgBoxBeginToken, Token token) {
        if (token.offset > orgBoxBeginToken.offset) {
            Token splitToken;
            short splitFlag;
            Token tokenA;

            // Domain word recorded at token's last character; it must start at least two
            // characters after the begin.
            splitToken = wordInfos[token.offset + token.len
                    - scheme.startOffset - 1].longestOrgDomain;

            if (splitToken != null) {
                if (splitToken.offset - orgBoxBeginToken.offset >= 2) {
                    // A domain word starting inside token splits it there and returns the right
                    // part. For example, token at 10 and domain at 12 give a split at offset 2.
                    if (splitToken.offset > token.offset) {
                        splitFlag = SegScheme.genSplitFlagByOffset(splitToken.offset
                                - token.offset);
                        tokenA = scheme.splitTokenBySplitFlag(token, splitFlag);

                        return tokenA.next;
                    } else if (splitToken.offset < token.offset && splitToken.offset > token.prev.offset) {
                        splitFlag = SegScheme.genSplitFlagByOffset(splitToken.offset
                                - token.prev.offset);
                        tokenA = scheme.splitTokenBySplitFlag(token.prev,
                                splitFlag);
                        scheme.replaceToken(tokenA.next, token, splitToken,
                                false);

                        return splitToken;
                    }
                }
            }
        }

        return null;
    }

}
