/*
 * Recognizes person names in a segmentation scheme by walking its token list and merging runs of
 * tokens into single name tokens. recognaize drives the scan: at each allowed start it first tries
 * dictionary-driven Japanese and foreign names through matchNameAt and matchNameFromDictionary,
 * then finds a tail with findNameEndToken and lets matchNamePair decide whether the span is a
 * Chinese name. Decisions combine per-character knowledge bits in wordInfos (indexed by offset
 * minus scheme.startOffset), bigram frequencies and the three name trigram lookups LL, LR and RR.
 * Merges and splits change the scheme in place, so the scan resumes from the next field of
 * whatever token a matcher returns. Several predicates reuse these same matchers as lookahead on
 * the following token.
 */
package com.dormelin.NerModule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.NameTrigramDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.basicModule.Utilities;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 人名识别组件。
 *
 * <p>基于姓名词典、日本人名/外国人名词典、名称专用三元模型和二元连接频度，
 * 识别中文人名、日本人名和外国人名。
 */
public class NameRecognize extends NeRecognize {
    private final static Logger LOG = LoggerFactory.getLogger(NameRecognize.class);
    private final CoreDictionary coreDict;
    private final BiGramDictionary biGramDict;
    private final NameTrigramDictionary nameTrigramDict;

    /**
     * @param scheme  当前待识别的分词方案。
     * @param context 分词上下文。
     */
    public NameRecognize(SegSchemeWithWordInfos scheme, Context context) {
        super(scheme, context);
        // The three dictionaries are fetched once here from the context's segmentor, and every
        // frequency lookup in this instance goes through them.
        Segmentor seg = context.getSegmentor();
        this.coreDict = seg.getCoreDict();
        this.biGramDict = seg.getBiGramDict();
        this.nameTrigramDict = seg.getNameTrigramDict();
    }

    /**
     * 遍历分词方案，在可作为姓名起点的位置依次尝试日本人名、外国人名和中文人名。
     */
    @Override
    public void recognaize() {
        // The scan starts with isBeginName true, so the first token of the scheme is always tried
        // as a name start.
        Token curToken = scheme.schemeHead;
        boolean isBeginName = true;
        while (curToken != null) {
            if (isBeginName) {
                Token newToken;
                // 先尝试日本人名、外国人名
                if ((newToken = matchNameAt(curToken)) != null) {
                    // Resuming after the returned token skips the whole recognized name, so none
                    // of its pieces is tried again as a start.
                    curToken = newToken.next;
                    continue;
                }
                // 找到当前姓名的最终token
                Token nameLastToken;
                // The Chinese-name path runs only when neither a Japanese nor a foreign name
                // matched at this token.
                if ((nameLastToken = findNameEndToken(curToken)) != null) {
                    // 根据起点和终点合并姓名
                    Token newName;
                    if ((newName = matchNamePair(curToken, nameLastToken)) != null) {
                        // 合并后从合并后的下一个token继续检测
                        curToken = newName.next;
                        continue;
                    }
                }
            }
            // 当前token可以作为姓名左边界时，下一个token才作为姓名起点
            if (isNameCandidate(curToken) && curToken.next != null) {
                isBeginName = true;

            } else
                isBeginName = false;
            curToken = curToken.next;
        }
    }

    /**
     * 从当前 token 起向后寻找可能的姓名结尾。
     *
     * @param token 姓名候选起点。
     * @return 姓名尾部 token；不存在明确尾部时返回 null。
     */
    private Token findNameEndToken(Token token) {
        Token curToken = token;
        // Known length comes from knowledge bits: the whole token for bit 1, one character fewer
        // for bit 0x10, otherwise 0. It caps the span length checked further down.
        int knownLength = getKnownNameLength(token);
        boolean hasName = knownLength > 0;

        // 当前词与下一词都是带 0x80000 词性标记的多字词时不作为姓名起点
        if (curToken.len >= 2 && (curToken.natureFlag & 0x80000) != 0
                && curToken.next != null && curToken.next.len >= 2 &&
                (curToken.next.natureFlag & 0x80000) != 0) {
            return null;
        }
        // Stays -1 unless the walk reaches the scheme end; only that path returns the final
        // curToken after the loop.
        int endTokenOffset = -1;
        // i counts tokens from the start; the i > 1 tests mean a right-word stop applies from the
        // third token on, so the returned tail is at least the token after the start.
        for (int i = 0; curToken != null; i++) {
            if (i > 1 && isNameRightWord(curToken)) {
                // Special case for a whole sentence: a start with known name characters, a right
                // word ending the sentence, at most three characters in all and knowledge bit 4 on
                // that last word makes the right word itself the tail; otherwise the token before
                // it ends the name.
                if (hasName && token.prev == null && curToken.next == null
                        && curToken.offset + curToken.len - token.offset <= 3
                        && (curToken.knowledgeFlag & 4) != 0)
                    return curToken;
                else
                    return curToken.prev;
            }
            // A token carrying the 0x2020 bits from the third position on is taken as the tail
            // itself.
            if (i > 1 && isKbFlagNameRightMixWord(curToken)) {
                return curToken;
            }
            // A two-character token after a start with known name characters, with nature bits
            // 0x1200 and followed by the sentence end or a right word, is accepted as the tail
            // directly.
            if (curToken.len == 2 && curToken != token && hasName &&
                    (curToken.next == null || isNameRightWord(curToken.next)) &&
                    (curToken.natureFlag & 0x1200) != 0) {
                return curToken;
            }
            // A multi-character token with none of the low five knowledge bits ends the walk;
            // since endTokenOffset is still -1, the method then returns null.
            if (curToken.len > 1 && (curToken.knowledgeFlag & 0x1f) == 0) {
                break;
            }
            // A single character stops the walk the same way unless it is type 14, type 3 or
            // sub-type 80, or carries one of the low five bits.
            if (curToken.len == 1 && curToken.type != 14 && curToken.subType != 80
                    && curToken.type != 3 && (curToken.knowledgeFlag & 0x1f) == 0)
                break;
            if (i > 0) {
                // Reaching schemeEnd counts only for i > 0, so a start that is itself the last
                // token never yields a tail here.
                if (curToken == scheme.schemeEnd) {
                    endTokenOffset = i;
                    break;
                }
            }
            // 姓名不应比已知姓名长度多出两个字以上
            if (curToken.offset + curToken.len - token.offset > knownLength + 2) {
                return null;
            }
            curToken = curToken.next;
        }
        if (endTokenOffset == -1)
            return null;
        return curToken;
    }

    /**
     * 尝试在当前位置识别日本人名或外国人名。
     *
     * @param token 当前姓名起点。
     * @return 姓名合并后的节点；无法确认时返回 null。
     */
    private Token matchNameAt(Token token) {
        Token newName = null;

        // Japanese names are tried first; the foreign lookup runs only when the Japanese one
        // produced nothing.
        if (scheme.hasJpNameInfo())
            newName = matchNameFromDictionary(token, true);
        if (newName == null && scheme.hasForeignNameInfo())
            newName = matchNameFromDictionary(token, false);

        if (newName != null) {
            // When the start has known name characters and the dictionary name is two characters,
            // shouldSplitNameTail (with the name as both start and tail) decides whether to extend
            // by one token; the extended merge uses sub-type 252 instead of 253 or 254.
            if (getKnownNameLength(token) > 0 &&
                    newName.len == 2 && shouldSplitNameTail(newName, newName)) {
                return mergeNameToken(newName, newName.next, (short) 252, false);
            }

            return newName;
        }
        return null;
    }

    /**
     * 根据姓名起点和尾部候选合并中文姓名。
     *
     * @param name      当前姓名起点 token。
     * @param lastToken 尝试作为姓名结尾的 token。
     * @return 合并后的姓名节点；证据不足时返回 null。
     */
    private Token matchNamePair(Token name, Token lastToken) {
        int knownLength;
        // The known-prefix path takes priority; the two single-character rules below run only when
        // the start has neither knowledge bit 1 nor 0x10.
        if ((knownLength = getKnownNameLength(name)) != 0) {
            return matchNameWithKnownPrefix(name, lastToken, knownLength);
        }

        // 小/老/大 + 单字
        if (isSingleCharNameMatch(name, lastToken)) {
            return mergeNameToken(name, lastToken, (short) 252, false);
        }
        // 1-1
        if (isTwoCharNamePair(name, lastToken)) {
            return mergeNameToken(name, lastToken, (short) 252, false);
        }

        // No rule matched, so recognaize advances normally from this start.
        return null;
    }

    /**
     * 合并起点带有已知姓名字的中文人名。
     *
     * @param name        包含姓氏/前缀的起点。
     * @param last        当前姓名尾部候选。
     * @param knownLength 起点中已知姓名字数。
     * @return 合并后的姓名节点；不符合规则时返回 null。
     */
    private Token matchNameWithKnownPrefix(Token name, Token last, int knownLength) {
        // A start carrying prefix bit 0x100, preceded by a non-delimiter word with positive LL
        // trigram support, is left alone.
        if (!Utilities.isDelimiterWord(name.prev) && hasNamePrefixFlag(name) &&
                nameTrigramDict.getNameLLTrigramFrequency(name.prev, name) > 0)
            return null;

        // shouldKeepNameMerge acts as a veto before any length-based rule is tried.
        if (!shouldKeepNameMerge(name, last))
            return null;
        // For a two-character start with one known character, any bigram between start and tail
        // means they read as an ordinary word pair, so the name is rejected.
        if (name.len == 2 && knownLength == 1) {
            if (biGramDict.getBiFrequency(name, false, last, false) > 0)
                return null;
        }
        // Span in characters: start offset 10 and a one-character tail at offset 12 give end 12
        // and len 3.
        int start = name.offset;
        int end = last.offset + last.len - 1;
        int len = end - start + 1;

        // Characters beyond the known ones; in the example above with knownLength 1, off is 2,
        // which selects the two-character given-name rule.
        final int off = len - knownLength;// tail OOV length
        // Only spans with at most two extra characters qualify, and the first character's own
        // wordInfos entry, not the token, must carry bit 1.
        if (off <= 2 && (wordInfos[start - scheme.startOffset].knowledgeFlag & 1) != 0) {
            // When the start token holds more than the surname, LL trigram support with the
            // previous word rejects a two-character given name.
            if (off == 2 && name.len > knownLength && !Utilities.isDelimiterWord(name.prev) &&
                    nameTrigramDict.getNameLLTrigramFrequency(name.prev, name) > 0)
                return null;
            // 双字名
            if (off == 2 && isValidNameSpan(name, last)) {
                return mergeChineseNameTokens(name, last);
            }

            // 单字名
            if (off == 1) {
                // shouldSplitNameTail may move the end one token right, splitting a mixed word
                // first, so the merge then runs to last.next.
                if (shouldSplitNameTail(name, last))
                    return mergeChineseNameTokens(name, last.next);
                if (isSingleCharNameTail(name, last))
                    return mergeChineseNameTokens(name, last);
            }
        }


        return null;
    }

    /**
     * 判断姓氏后的单字能否作为中文单字名结合。
     *
     * @param name 姓氏或前缀。
     * @param last 疑似单字名尾部。
     * @return true 表示可作为姓名结合。
     */
    private boolean isSingleCharNameTail(Token name, Token last) {
        // flag starts at -1 to mean nothing was looked up; at the 0x100 check below it holds
        // either the bigram value, 0 or -1, so only a looked-up bigram can pass.
        int flag = -1;
        // When surname and character form the whole sentence, weaker evidence suffices: bit 8,
        // type 14 or a high frequency.
        if (last.next == null && name.prev == null) {
            if ((last.knowledgeFlag & 8) != 0 || last.type == 14
                    || last.frequency > HF_WORD_THRESHOLD
            )
                return true;
        } else {
            // Inside a sentence the character needs bit 8, or type 14 together with high
            // frequency.
            if (((last.knowledgeFlag & 8) != 0) ||
                    (last.type == 14 && last.frequency > HF_WORD_THRESHOLD)
            ) {
                // flag first holds the LR trigram of the surrounding words; only when that is
                // non-zero is it overwritten by the bigram between surname and character, and no
                // bigram accepts.
                flag = nameTrigramDict.getNameLRTrigramFrequency(name.prev, last.next);

                if (flag != 0 && (flag = biGramDict.getBiFrequency(name, false, last, false)) <= 0)
                    return true;
            }
            // For example, a bigram of 1500 with a previous word carrying 0x100 accepts.
            if (flag > 0 && flag < 2000 && name.prev != null && (name.prev.knowledgeFlag & 0x100) != 0) {
                return true;
            }

            //老某
            if (last.len == 1 && "老某".indexOf(scheme.text[last.offset]) != -1)
                return true;
        }
        return false;
    }

    /**
     * 判断两个单字能否构成中文双字姓名。
     *
     * @param name 第一个单字 token。
     * @param last 第二个单字 token。
     * @return true 表示可尝试作为双字姓名。
     */
    private boolean isTwoCharNamePair(Token name, Token last) {
        // Both pieces must be adjacent single characters, neither of sub-type 80.
        if (name.next == last && name.len == 1 && last.len == 1
                && name.subType != 80 && last.subType != 80) {
            // Any bigram between the two characters rejects, unless they are the same character
            // and the first has a ch2HzNameWord entry, which keeps reduplicated names possible.
            if (biGramDict.getBiFrequency(name, false, last, false) > 0 &&
                    !(scheme.text[name.offset] == scheme.text[last.offset]
                            && wordInfos[name.offset - scheme.startOffset].ch2HzNameWord != null))
                return false;
            // Bits of the first character's own wordInfos entry, used by the reduplication rule
            // below.
            int flag = wordInfos[name.offset - scheme.startOffset].knowledgeFlag;
            // 后一个字可作为日本人名或外国人名的起点
            if (isNameCandidate(name) && scheme.hasForeignNameInfo() &&
                    (wordInfos[last.offset - scheme.startOffset].longestForeignStart != null ||
                            wordInfos[last.offset - scheme.startOffset].longestJpNameStart != null) &&
                    matchNameAt(last) != null)
                return false;

            // A ch2HzNameWord entry on the first character accepts, but only after the
            // foreign-name lookahead above has had its chance to reject.
            if (wordInfos[name.offset - scheme.startOffset].ch2HzNameWord != null)
                return true;


            // 阿 + 单字
            if (scheme.text[name.offset] == '阿'
                    && (wordInfos[last.offset - scheme.startOffset].knowledgeFlag & 8) != 0)
                return true;

            //1-1：重复字
            if (scheme.text[name.offset] == scheme.text[last.offset] &&
                    ((flag & 8) != 0 || name.type == 14 ||
                            (name.frequency > HF_WORD_THRESHOLD &&
                                    biGramDict.getBiFrequency(name.prev, true, name, false) <= 0)
                    ))
                return true;

            // 两个高频单字独立成句
            if (name.prev == null && last.next == null &&
                    name.frequency >= HF_WORD_THRESHOLD &&
                    last.frequency >= HF_WORD_THRESHOLD) {
                // Two type-3 characters need bit 2 on the first and bit 4 on the second; any other
                // type combination of high-frequency characters accepts.
                if (name.type == 3 && last.type == 3) {
                    if ((wordInfos[name.offset - scheme.startOffset].knowledgeFlag & 2) != 0 &&
                            (wordInfos[last.offset - scheme.startOffset].knowledgeFlag & 4) != 0)
                        return true;
                    return false;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * 判断“小”“老”“大”后接单字时能否作为称呼姓名合并。
     *
     * @param name 称呼前缀单字。
     * @param last 后接的单字。
     * @return true 表示可作为姓名合并。
     */
    private boolean isSingleCharNameMatch(Token name, Token last) {
        // Requires a single 小, 老 or 大 followed by a single character with a known name length and
        // no name bigram. For a one-character token bit 0x10 gives length 0, so only bit 1 counts.
        if (last.len == 1 && name.len == 1 && name.next == last
                && "小老大".indexOf(scheme.text[name.offset]) != -1 && getKnownNameLength(last) > 0
                && getNameBiFrequency(name, last) <= 0) {
            // By operator precedence this accepts when the next character starts no foreign or
            // Japanese name, and otherwise only if matchNameAt fails there.
            if (wordInfos[last.offset - scheme.startOffset].longestForeignStart == null
                    && wordInfos[last.offset - scheme.startOffset].longestJpNameStart == null
                    || matchNameAt(last) == null)
                return true;
            return false;
        }
        return false;
    }

    /**
     * 判断姓名起点到尾部候选之间的片段能否作为名。
     *
     * @param name 当前姓名 token。
     * @param last 候选尾部 token。
     * @return true 表示可作为名并且三元模型支持。
     */
    private boolean isValidNameSpan(Token name, Token last) {
        boolean isTrueName;
        // Three cases by tail length: two characters, one character, and any other length.
        if (last.len == 2) {
            // A tail with bit 8 is a name when it has no bigram with the start and does not sit in
            // an organisation context.
            if (hasPerNameFlag(last))
                isTrueName = biGramDict.getBiFrequency(name, false, last, false) <= 0 &&
                        !isOrgDomain(last);
            else if ((last.natureFlag & 0x1200) != 0)
                isTrueName = (name.frequency > HF_HZ_THRESHOLD &&
                        last.frequency > HF_WORD_THRESHOLD &&
                        biGramDict.getBiFrequency(name, false, last, false) <= 0);
            else
                isTrueName = ((wordInfos[last.offset + last.len - 2 - scheme.startOffset].knowledgeFlag & 2) != 0 &&
                        (wordInfos[last.offset + last.len - 1 - scheme.startOffset].knowledgeFlag & 4) != 0
                        && (last.knowledgeFlag & 0x100) == 0
                        && getNameBiFrequency(name, last) <= 0);
        } else if (last.len == 1 && (last.prev.len == 1 || name.len == 2)) {
            // When 和 or 与 ties to the right, isConjunctionBreak is false and the span is rejected.
            if (isConjunctionBreak(last)) {
                // A ch2HzNameWord entry on the character before the tail accepts.
                if (wordInfos[last.offset - 1 - scheme.startOffset].ch2HzNameWord != null)
                    isTrueName = true;
                else if (hasNameSurnameFlag(last)
                        && last.next != null &&
                        isWeakNameContinuation(name, last))
                    isTrueName = false;
                else
                    isTrueName =
                            (
                                    (
                                            (wordInfos[last.prev.offset - scheme.startOffset].knowledgeFlag & 2) != 0 ||
                                                    (wordInfos[last.prev.offset - scheme.startOffset].knowledgeFlag & 1) != 0 ||
                                                    last.prev.type == 14)
                                            &&
                                            (
                                                    (wordInfos[last.offset - scheme.startOffset].knowledgeFlag & 4) != 0
                                                            || !isNameRightWord(last)
                                                            || (name.prev == null && last.next == null && biGramDict.getBiFrequencyUseClassId(last, last.next) <= 0)
                                                            || last.type == 14
                                            )
                                    )
                            ;
            } else
                isTrueName = false;
        } else
            isTrueName = (((wordInfos[last.offset - scheme.startOffset].knowledgeFlag & 4) != 0) ||
                    last.type == 14

            );
        // Whatever the case, the LR trigram around the whole span must be non-zero before the span
        // counts as a name.
        if (isTrueName &&
                nameTrigramDict.getNameLRTrigramFrequency(name.prev, last.next) != 0)
            return true;

        return false;
    }

    /**
     * 判断单字名是否应向右延伸一个字；必要时先把后接的混合词拆成单字。
     *
     * @param name 当前姓名起点。
     * @param last 当前单字名。
     * @return true 表示姓名应延伸到 last 的下一个 token。
     */
    private boolean shouldSplitNameTail(Token name, Token last) {
        // First branch: the next token is a single character with sub-type outside 50 to 93,
        // followed by the sentence end or a right word, and the longer span from name to it is
        // valid.
        if (
                (last.next != null && last.next.len == 1 &&
                        (last.next.subType < 50 || last.next.subType > 93) &&
                        (last.next.next == null || isNameRightWord(last.next.next)) &&
                        isValidNameSpan(name, last.next)
                )
        ) {
            // A ch2HzNameWord entry on the current tail character extends the name.
            if (wordInfos[last.offset - scheme.startOffset].ch2HzNameWord != null)
                return true;
            int flag;

            // flag is the LR trigram with last.next as right neighbour of the shorter name;
            // without that support the name extends.
            if ((flag = nameTrigramDict.getNameLRTrigramFrequency(name.prev, last.next)) <= 0) {
                return true;
            } else {
                // With support, the RR trigram of last.next and its follower decides; without RR
                // support the name extends only when isConjunctionBreak allows it.
                int rightTrigramFrequency = nameTrigramDict.getNameRRTrigramFrequency(last.next, last.next.next);
                if (rightTrigramFrequency <= 0) {
                    if (isConjunctionBreak(last.next))
                        return true;
                    return false;
                } else if (nameTrigramDict.getNameLRTrigramFrequency(name.prev, last.next.next) * 3 > flag) {
                    return true;
                }
            }

        } else if (last.next != null && isKbFlagNameRightMixWord(last.next)) {
            int leftFlag;
            if ((leftFlag = nameTrigramDict.getNameLRTrigramFrequency(name.prev, last.next)) <= 0) {
                // The mixed word is split in the scheme before returning true, because the caller
                // then merges up to last.next.
                scheme.splitSchemeTokenIntoWord(last.next);
                return true;
            } else if (leftFlag >= 100000)
                return false;
            int rightFlag;
            if ((rightFlag = nameTrigramDict.getNameRRTrigramFrequency(last.next, last.next.next)) <= 0) {
                scheme.splitSchemeTokenIntoWord(last.next);
                return true;
            } else if (rightFlag >= 100000)
                return false;
            // 下一个混合词的第二个字单独作为右邻词
            Token newToken = Token.newToken(scheme.text, last.next.offset + 1, 1, (short) 110, coreDict);
            // Splits when that support is more than double leftFlag, e.g. leftFlag 300 needs above
            // 600.
            if (nameTrigramDict.getNameLRTrigramFrequency(name.prev, newToken) > leftFlag << 1) {
                scheme.splitSchemeTokenIntoWord(last.next);
                return true;
            }
        }
        return false;
    }

    /**
     * 判断单字名后面的字是否与右侧结合得更紧密，不宜作为姓名的一部分。
     *
     * @param name 当前姓名起点。
     * @param last 当前单字。
     * @return true 表示不宜作为姓名的一部分。
     */
    private boolean isWeakNameContinuation(Token name, Token last) {
        int flag = -1;
        // When a name follows, the right neighbour is replaced in every lookup by the class id
        // Consts.TT2WI[5]; otherwise the actual next token is used.
        if (hasNearbyNameTrigram(last)) {
            int llFlag = biGramDict.getBiFrequency(last.wordId.intValue(), Consts.TT2WI[5]);
            int rrFlag;
            // Any strong value rejects: bigram of 2000 or more, LR or RR of 100000 or more, or a
            // low-frequency character with all three positive. flag stays -1 when name.prev is
            // null, so the last clause then fails.
            if (llFlag >= 2000 ||
                    //check lr
                    ((name.prev != null && (flag = nameTrigramDict.getNameLRTrigramFrequency(name.prev.wordId.intValue(), Consts.TT2WI[5]))
                            >= 100000)) ||
                    //check rr
                    ((rrFlag = nameTrigramDict.getNameRRTrigramFrequency(last.wordId.intValue(), Consts.TT2WI[5]))
                            >= 100000) ||
                    (last.frequency < HF_HZ_THRESHOLD && llFlag > 0 && flag > 0 && rrFlag > 0)
            )
                return true;
        } else {
            // Same four tests as above, made with the real next token instead of the class id.
            int llFlag = biGramDict.getBiFrequencyUseClassId(last, last.next);
            int lrFlag;
            int rrFlag;
            if (llFlag >= 2000 ||
                    //check lr
                    ((lrFlag = nameTrigramDict.getNameLRTrigramFrequency(name.prev, last))
                            >= 100000) ||
                    //check rr
                    ((rrFlag = nameTrigramDict.getNameRRTrigramFrequency(last, last.next))
                            >= 100000) ||
                    (last.frequency < HF_HZ_THRESHOLD && llFlag > 0 && lrFlag > 0 && rrFlag > 0)
            )
                return true;
        }

        return false;

    }

    /**
     * 判断 token 后面是否紧接着一个可以识别出的姓名。
     *
     * @param name 当前 token。
     * @return 后面可识别出姓名为 true，否则为 false。
     */
    private boolean hasNearbyNameTrigram(Token name) {
        // Lookahead runs only for a left-boundary token with a follower and RR support of at least
        // 100000 toward the class id.
        if (name.next != null && isNameCandidate(name) && nameTrigramDict.getNameRRTrigramFrequency(name.wordId.intValue(), Consts.TT2WI[5]) >= 100000) {
            // 日本人名、外国人名
            if (scheme.hasForeignNameInfo() &&
                    (wordInfos[name.next.offset - scheme.startOffset].longestForeignStart != null ||
                            wordInfos[name.next.offset - scheme.startOffset].longestJpNameStart != null) &&
                    matchNameAt(name.next) != null)
                return true;
            Token newToken;
            // The Chinese-name lookahead repeats the same find-tail and match-pair path that
            // recognaize uses.
            if (getKnownNameLength(name.next) > 0) {
                //找到当前姓名的最终token
                if ((newToken = findNameEndToken(name.next)) != null) {
                    // 根据起点和终点合并姓名
                    if (matchNamePair(name.next, newToken) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断 token 是否可作为其后姓名的左边界。
     *
     * @param token 要判断的 token。
     * @return 可作为姓名左边界为 true，否则为 false。
     */
    private static boolean isNameCandidate(Token token) {
        // Only single-character tokens of type 14 or 3, lacking nature bits 0x380200 and knowledge
        // bits 0x140, are rejected; every multi-character token qualifies.
        if (token.len < 2 && (token.natureFlag & 0x380200) == 0 &&
                (token.type == 14 || token.type == 3) &&
                (token.knowledgeFlag & 0x140) == 0)
            return false;
        return true;
    }

    /**
     * 判断 token 是否可作为姓名右侧的词。
     *
     * @param last 候选 token。
     * @return true 表示可作为姓名右侧的词。
     */
    public static boolean isNameRightWord(Token last) {
        // Single characters of sub-type 53 or 54 never serve as right words.
        if (last.len == 1 && (last.subType == 53 || last.subType == 54))
            return false;
        // Single characters of type 14 or 3 without any of bits 0x181 are also rejected; all other
        // tokens are right words.
        if (last.len < 2 && (last.knowledgeFlag & 0x181) == 0 &&
                (last.type == 14 || last.type == 3))
            return false;
        return true;
    }

    /**
     * 判断 token 是否带有 0x2020 知识标记。
     *
     * @param token 要判断的 token。
     * @return true 表示带有该标记。
     */
    public static boolean isKbFlagNameRightMixWord(Token token) {
        // Any one bit of 0x2020 suffices.
        if ((token.knowledgeFlag & 0x2020) != 0)
            return true;
        return false;
    }

    /**
     * 判断当前词及其后续是否处于机构领域词环境中。
     *
     * @param name 候选姓名 token。
     * @return true 表示更像机构名中的词。
     */
    public boolean isOrgDomain(Token name) {
        // True when the token's last character has an organisation-domain entry and the next token
        // either ends in one or starts with an organisation-type entry; a token without a
        // successor is never in this context.
        if (name.next != null &&
                wordInfos[name.offset + name.len - 1 - scheme.startOffset].
                        longestOrgDomain != null &&
                (wordInfos[name.next.offset + name.next.len - 1 - scheme.startOffset].
                        longestOrgDomain != null ||
                        wordInfos[name.next.offset - scheme.startOffset].
                                longestOrgType != null)) {
            return true;
        }
        return false;
    }

    /**
     * 根据尾部 token 的词性与词号选择二元频率的取法。
     *
     * @param name 姓名起点。
     * @param last 姓名候选尾部。
     * @return 二元频率。
     */
    private int getNameBiFrequency(Token name, Token last) {
        int flag;
        // Tails with nature bit 0x200 and word id above 2000 pass false as the last lookup
        // argument; all other tails pass true.
        if ((last.natureFlag & 0x200) != 0 && last.wordId.intValue() > 2000)
            flag = biGramDict.getBiFrequency(name, false, last, false);
        else
            flag = biGramDict.getBiFrequency(name, false, last, true);
        return flag;
    }

    /**
     * 合并中文姓名 token：先把姓氏从起点词中拆出，再合并名部分，
     * 设置允许时把姓和名合成一个 token。
     *
     * @param name 姓名起点。
     * @param last 姓名尾部。
     * @return 合并后的姓名节点，未合成整名时返回姓氏 token。
     */
    private Token mergeChineseNameTokens(Token name, Token last) {
        int knownLength = getKnownNameLength(name);
        // A start longer than its known characters is split, and the token returned by the split
        // becomes the surname, tagged type 5 and sub-type 251.
        if (name.len != knownLength) {
            name = scheme.splitSchemeTokenIntoWord(name);
            name.type = 5;
            name.subType = 251;
        }
        // A given name spanning several tokens is first merged into one.
        if (name.next != last) {
            last = mergeNameToken(name.next, last, (short) 252, false);
        }
        // Only with the mergeChineseName option do surname and given name become one token marked
        // with bit 0x8000000; otherwise the surname token is returned and recognaize resumes right
        // after it.
        if (context.getOption().mergeChineseName) {
            Token mergedToken = mergeNameToken(name, last, (short) 252, true);
            last = mergedToken;
            last.knowledgeFlag |= 0x8000000;
            return last;
        }
        return name;
    }


    /**
     * 判断 token 是否带有 0x8 知识标记。
     *
     * @param token 要判断的 token。
     * @return 带有该标记为 true，否则为 false。
     */
    private static boolean hasPerNameFlag(Token token) {
        if ((token.knowledgeFlag & 8) != 0)
            return true;
        return false;
    }

    /**
     * 判断 token 是否带有 0x80 知识标记。
     *
     * @param token 要判断的 token。
     * @return 带有该标记为 true，否则为 false。
     */
    private static boolean hasNameSurnameFlag(Token token) {
        if ((token.knowledgeFlag & 0x80) != 0)
            return true;
        return false;
    }

    /**
     * 判断 token 是否带有 0x100 知识标记。
     *
     * @param token 要判断的 token。
     * @return 带有该标记为 true，否则为 false。
     */
    private static boolean hasNamePrefixFlag(Token token) {
        if ((token.knowledgeFlag & 0x100) != 0)
            return true;
        return false;
    }

    /**
     * 根据知识标记读取 token 中已知的姓名字数。
     *
     * @param token 姓名合并过程中的 token。
     * @return 已知姓名字数，未命中时为 0。
     */
    private static int getKnownNameLength(Token token) {
        // Bit 1 wins over 0x10: a three-character token with only 0x10 gives 2.
        if ((token.knowledgeFlag & 1) != 0) {
            return token.len;
        }
        if ((token.knowledgeFlag & 0x10) != 0) {
            return token.len - 1;
        }
        return 0;
    }

    /**
     * 判断 token 与左右相邻的多字词是否构成应阻止姓名识别的组合。
     *
     * @param token 当前 token。
     * @return true 表示不从该 token 开始识别姓名。
     */
    private static boolean isNameBoundaryConflict(Token token) {
        // Checks the right side: a multi-character token whose next multi-character token shares
        // nature bit 0x80000, or shares 0x200 directly or across one sub-type 54 token, blocks
        // dictionary names.
        if (token.len >= 2 && token.next != null) {
            if (((token.natureFlag & 0x80000) != 0) &&
                    token.next.len >= 2 && (token.next.natureFlag & 0x80000) != 0) {
                return true;
            } else if ((token.natureFlag & 0x200) != 0) {
                if (token.next.len >= 2 && (token.next.natureFlag & 0x200) != 0) {
                    return true;
                }
                else if (token.next.subType == 54 && token.next.next != null &&
                        token.next.next.len >= 2 && (token.next.next.natureFlag & 0x200) != 0) {
                    return true;
                }
            }
        }
        // The same checks mirrored on the left side.
        if (token.len >= 2 && token.prev != null) {
            if (((token.natureFlag & 0x80000) != 0) &&
                    token.prev.len >= 2 && (token.prev.natureFlag & 0x80000) != 0) {
                return true;
            } else if ((token.natureFlag & 0x200) != 0) {
                if (token.prev.len >= 2 && (token.prev.natureFlag & 0x200) != 0) {
                    return true;
                }
                else if (token.prev.subType == 54 && token.prev.prev != null &&
                        token.prev.prev.len >= 2 && (token.prev.prev.natureFlag & 0x200) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断指定位置是否可以作为姓名的右边界：到达句尾、此处方案词可作为姓名右侧的词，
     * 或前一字所在方案词带有 0x2000 标记。
     *
     * @param offset 相对方案起点的字位置。
     * @return true 表示可以在此结束姓名。
     */
    private boolean isNameBoundaryAt(int offset) {
        // offset is a wordInfos index; the last index and beyond count as the sentence end.
        if (offset < wordInfos.length - 1) {
            Token next;
            // A scheme token recorded at this index that can be a right word allows the name to
            // end here.
            if ((next = wordInfos[offset].tokenInScheme) != null &&
                    isNameRightWord(next))
                return true;
            else if ((next = wordInfos[offset - 1].tokenInScheme) != null &&
                    (next.knowledgeFlag & 0x2000) != 0
            )
                return true;
            return false;
        }
        return true;
    }

    /**
     * 根据词典中最长的日本人名或外国人名起止位置，识别从 token 开始的人名。
     *
     * @param token     起始 token
     * @param isPerName true 识别日本人名，false 识别外国人名
     * @return 合并后的人名；无法识别时返回 null
     */
    private Token matchNameFromDictionary(Token token, boolean isPerName) {
        Token lastToken; // 词典中最长人名的起始词
        Token newName = null;   // 当前匹配到的人名尾部
        int nameMerged;  // 合并后的子类型
        // Neighbouring multi-character words can block the dictionary lookup before any scan.
        if (isNameBoundaryConflict(token))
            return null;

        // The longest dictionary name starting here; the scan below only goes past its first
        // character.
        lastToken = isPerName ?
                wordInfos[token.offset - scheme.startOffset].longestJpNameStart :
                wordInfos[token.offset - scheme.startOffset].longestForeignStart;
        // Foreign names merge with sub-type 253; a multi-character start lacking 0x200 is rejected
        // unless the dictionary start is longer than the token.
        if (!isPerName) {
            nameMerged = 253;
            if (token.len > 1 &&
                    (token.knowledgeFlag & 0x200) == 0 &&
                    (lastToken == null || (token.len >= lastToken.len)))
                return null;
        } else {
            nameMerged = 254;
        }

        if (lastToken != null) {
            // Scanning starts at the second character of the dictionary start and stops before the
            // last wordInfos index.
            int curOffset = lastToken.offset + 1 - scheme.startOffset;
            nameScan:
            while (curOffset < wordInfos.length - 1) {
                if (isPerName) {
                    // A Japanese end followed by a boundary becomes the candidate, but the scan
                    // breaks when that end begins beyond the dictionary start and beyond the
                    // current candidate. Bits 0xc000 mark characters to pass over; anything else
                    // stops.
                    if (wordInfos[curOffset].longestJpNameEnd != null && isNameBoundaryAt(curOffset + 1)) {
                        if (wordInfos[curOffset].longestJpNameEnd.offset > lastToken.offset + lastToken.len
                                && (newName == null || wordInfos[curOffset].longestJpNameEnd.offset > newName.offset + newName.len))
                            break nameScan;
                        newName = wordInfos[curOffset].longestJpNameEnd;
                    } else if ((wordInfos[curOffset].knowledgeFlag & 0xc000) != 0) {
                        // 人名中间的字，继续向后
                    } else
                        break nameScan;

                } else {
                    // 此处方案中已有不属于人名的多字词
                    if (wordInfos[curOffset].tokenInScheme != null
                            && wordInfos[curOffset].tokenInScheme.len > 1 &&
                            (wordInfos[curOffset].tokenInScheme.knowledgeFlag & 0x3e00) == 0 &&
                            (wordInfos[curOffset].tokenInScheme.natureFlag & 0x200000) == 0 &&
                            (wordInfos[curOffset].tokenInScheme.natureFlag & 0x40000000) == 0 &&
                            ((wordInfos[curOffset].tokenInScheme.prev == null ||
                                    wordInfos[curOffset].tokenInScheme.prev.subType != 53)) &&
                            (wordInfos[curOffset].tokenInScheme.next == null ||
                                    wordInfos[curOffset].tokenInScheme.next.subType != 53)) {
                        // Such a word cannot be swallowed by a foreign name, so the scan stops
                        // with the last candidate found.
                        break nameScan;
                    }

                    Token newNameEnd;
                    // Each foreign end followed by a boundary replaces the candidate, so the
                    // longest such end wins unless the scan stops first.
                    if ((newNameEnd = wordInfos[curOffset].longestForeignEnd) != null && isNameBoundaryAt(curOffset + 1)) {
                        newName = newNameEnd;
                        // 右侧词与其后文结合紧密时在此结束
                        if (wordInfos[curOffset + 1].tokenInScheme != null &&
                                (
                                        (biGramDict.getBiFrequencyUseClassId(wordInfos[curOffset + 1].tokenInScheme, wordInfos[curOffset + 1].tokenInScheme.next) >= 100000) ||
                                                nameTrigramDict.getNameLRTrigramFrequency(token.prev, wordInfos[curOffset + 1].tokenInScheme) >= 100000 ||
                                                nameTrigramDict.getNameRRTrigramFrequency(wordInfos[curOffset + 1].tokenInScheme, wordInfos[curOffset + 1].tokenInScheme.next) >= 100000
                                )) {
                            break;
                        }

                    } else if ((wordInfos[curOffset].knowledgeFlag & 0x1e00) != 0) {
                        // 人名中间的字，继续向后
                    } else
                        break nameScan;
                }

                curOffset++;
            }
        }
        // The recognized name must extend past the start token, otherwise nothing is merged.
        if (newName != null && newName.offset + newName.len > token.offset + token.len) {
            // Maps the dictionary end back to the scheme token that closes the name.
            Token nameEnd = getTokenAfterNewNameToken(newName);
            if (nameEnd != null && nameEnd != token) {
                // A two-token name whose pair has a class bigram is rejected when either outer
                // neighbour also forms a class bigram with it.
                if (token.next == nameEnd && biGramDict.getBiFrequencyUseClassId(token, nameEnd) > 0
                        && (token.prev != null && biGramDict.getBiFrequencyUseClassId(token.prev, token) > 0
                        || nameEnd.next != null && biGramDict.getBiFrequencyUseClassId(nameEnd, nameEnd.next) > 0))
                    return null;
                // Merged with 253 for foreign or 254 for Japanese names.
                return mergeNameToken(token, nameEnd, (short) nameMerged, false);
            }
        }
        return null;
    }

    /**
     * 查找人名范围内最后一个方案 token。
     *
     * @param newNameToken 词典中人名的尾部。
     * @return 方案中人名的最后一个 token；无法确定时返回 null。
     */
    private Token getTokenAfterNewNameToken(Token newNameToken) {
        Token newToken = null;
        // A name ending past the scheme end offset closes at schemeEnd.
        if (newNameToken.offset + newNameToken.len > scheme.endOffset) {
            newToken = scheme.schemeEnd;
        } else {
            Token tokenInScheme;
            // A scheme token recorded just after the name means the token before it is the last
            // one inside the name.
            if ((tokenInScheme = wordInfos[newNameToken.offset + newNameToken.len - scheme.startOffset].tokenInScheme) != null)
                newToken = tokenInScheme.prev;
            // 人名尾字与后文组成了方案中的词
            else if ((tokenInScheme = wordInfos[newNameToken.offset + newNameToken.len - 1 - scheme.startOffset].tokenInScheme) != null &&
                    (tokenInScheme.knowledgeFlag & 0x2000) != 0) {
                // The split result is returned as the name's last token.
                newToken = scheme.splitSchemeTokenIntoWord(tokenInScheme);
            }
        }
        return newToken;
    }

    /**
     * 根据二元频率和姓名三元模型判断起点与尾部之间能否合并为姓名。
     *
     * @param name 姓名起点 token。
     * @param last 姓名尾 token。
     * @return true 表示允许合并，false 表示拒绝构造姓名。
     */
    private boolean shouldKeepNameMerge(Token name, Token last) {
        int nameBiFlag;
        int prevNameBiFlag;
        int rateWeight;
        // Only starts with bit 0x10000 go through the detailed rules; the others are rejected only
        // on a bigram of 2000 or more on either side.
        if ((name.knowledgeFlag & 0x10000) == 0x10000) {

            if (name.next != null && name.wordId.intValue() >= 2000 && (name.next.natureFlag & 0x200) != 0)
                nameBiFlag = biGramDict.getBiFrequency(name, false, name.next, false);
            else
                nameBiFlag = getNameBiFrequency(name, name.next);

            // No bigram with a multi-character next token carrying bit 8 accepts at once.
            if (nameBiFlag <= 0 && name.next.len > 1 &&
                    (name.next.knowledgeFlag & 8) != 0)
                return true;

            // When this test fails every operand was evaluated, so prevNameBiFlag and rateWeight
            // hold values for the tests below; any strong support of 2000 or more rejects.
            if (nameBiFlag >= 2000 ||
                    //左邻接支持
                    (prevNameBiFlag = biGramDict.getBiFrequency(name.prev, true, name, false)) >= 2000 && name.prev != null ||
                    //右边支持
                    (rateWeight = biGramDict.getBiFrequencyUseClassId(name.next, name.next.next)) >= 2000 && name.next.next != null)
                return false;

            // Any zero support, with the neighbour present, accepts.
            if (nameBiFlag == 0 ||
                    name.prev != null && prevNameBiFlag == 0 ||
                    name.next.next != null && rateWeight == 0
            )
                return true;
            else if (name.prev != null &&
                    (name.prev.prev == null || (name.prev.prev.natureFlag & 0x80080000) == 0x80080000) &&
                    (name.prev.natureFlag & 0x80080000) == 0x80080000
                    && last.next == null) {
                if (nameTrigramDict.getNameLLTrigramFrequency(name.prev, name) >= 0 &&
                        nameTrigramDict.getNameLRTrigramFrequency(name, null) >= 0
                )
                    return true;

            } else if (name.prev == null && last.next == null) {
                if (last.offset + last.len - name.offset == 2) {
                    if (nameBiFlag > 0)
                        return false;
                } else if ((wordInfos[name.next.offset - scheme.startOffset].knowledgeFlag & 1) != 0 &&
                        nameTrigramDict.getNameLLTrigramFrequency(null, name) > 0 &&
                        nameTrigramDict.getNameLRTrigramFrequency(name, null) > 0
                )
                    return false;
            } else if (name.prev != null && (name.prev.knowledgeFlag & 0x100) != 0) {
                if ((name.natureFlag & 4) != 0 && prevNameBiFlag > 0) {
                    if ((wordInfos[name.next.offset - scheme.startOffset].knowledgeFlag & 1) == 0 &&
                            wordInfos[name.next.offset - scheme.startOffset].longestForeignStart == null &&
                            wordInfos[name.next.offset - scheme.startOffset].longestJpNameStart == null) {
                        if (rateWeight > 0 &&
                                (name.next.next == null ||
                                        name.next.next.len != 1 ||
                                        (wordInfos[name.next.offset - scheme.startOffset].knowledgeFlag & 8) == 0 ||
                                        (wordInfos[name.next.offset + 1 - scheme.startOffset].knowledgeFlag & 8) == 0))
                            return false;
                        return true;
                    }
                    if ((wordInfos[name.next.offset - scheme.startOffset].knowledgeFlag & 1) == 0 &&
                            wordInfos[name.next.offset - scheme.startOffset].longestForeignStart == null &&
                            wordInfos[name.next.offset - scheme.startOffset].longestJpNameStart == null)
                        return false;
                    int nameLLFlag;
                    if (nameBiFlag > 0 ||
                            (nameLLFlag = nameTrigramDict.getNameLLTrigramFrequency(name.prev, name)) > 0 && name.prev != null)
                        return false;
                    if (nameLLFlag > 0 && nameTrigramDict.getNameLRTrigramFrequency(name, last.next) > 0)
                        return false;
                }
            } else if ((name.knowledgeFlag & 0x40) == 0x40 &&
                    ((wordInfos[name.next.offset - scheme.startOffset].knowledgeFlag & 1) != 0 ||
                            wordInfos[name.next.offset - scheme.startOffset].longestForeignStart != null ||
                            wordInfos[name.next.offset - scheme.startOffset].longestJpNameStart != null)
            ) {
                int nameLLFlag;
                if (nameBiFlag > 0 ||
                        (nameLLFlag = nameTrigramDict.getNameLLTrigramFrequency(name.prev, name)) > 0 && name.prev != null)
                    return false;
                if (nameLLFlag > 0 && hasRightNameTrigramWithin(name, last.next))
                    return false;
            } else if (name.prev == null) {
                if (nameBiFlag > 0 &&
                        (name.next.next == null ||
                                rateWeight > 0
                        )

                )
                    return false;
            } else {
                // Mid-sentence: ending the sentence without a bigram accepts, left support with
                // any other support rejects, and ending the sentence otherwise rejects.
                if (last.next == null && nameBiFlag <= 0) {
                    return true;
                } else if (prevNameBiFlag > 0) {
                    if (nameBiFlag > 0 || rateWeight > 0)
                        return false;
                } else if (last.next == null)
                    return false;
            }
        } else if (biGramDict.getBiFrequency(name, false, name.next, false) >= 2000 ||
                (name.prev != null && biGramDict.getBiFrequency(name.prev, true, name, false) >= 2000)
        )
            return false;
        // Reached when no rule rejected.
        return true;
    }

    /**
     * 从 last 起向右，在距 name 不超过若干字的范围内查找与 name 有姓名三元 LR 频率的词。
     *
     * @param name 姓名 token。
     * @param last 开始查找的 token。
     * @return 找到时为 true。
     */
    private boolean hasRightNameTrigramWithin(Token name, Token last) {
        while (last != null) {
            // With name.offset 10, a token at offset 14 gives 3 and is tested, one at 15 gives 4
            // and is skipped, but the walk continues to the end.
            if (last.offset - name.offset - 1 <= 3 &&
                    nameTrigramDict.getNameLRTrigramFrequency(name, last) > 0
            ) {
                return true;
            }
            last = last.next;
        }
        return false;
    }

    /**
     * 判断“和”“与”之类的连接字能否作为名的一部分；其他字一律允许。
     *
     * @param last 当前单字 token。
     * @return true 表示允许作为名的一部分。
     */
    private boolean isConjunctionBreak(Token last) {
        int rateWeight = -1;
        // Only 和 or 与 with a follower that starts a name or binds to it is examined; rateWeight
        // stays -1 unless its lookup ran.
        if ("和与".indexOf(scheme.text[last.offset]) != -1 && last.next != null &&
                (
                        getKnownNameLength(last.next) > 0 ||
                                wordInfos[last.next.offset - scheme.startOffset].longestForeignStart != null ||
                                wordInfos[last.next.offset - scheme.startOffset].longestJpNameStart != null ||
                                (rateWeight = biGramDict.getBiFrequencyUseClassId(last, last.next)) > 0 ||
                                nameTrigramDict.
                                        getNameRRTrigramFrequency(last, last.next) > 0
                )) {
            // A class bigram of 2000 or more ties the character to the right, so it cannot belong
            // to the name.
            if (rateWeight >= 2000)
                return false;
            // 左邻单字是双字名用字且右侧有姓名三元支持时放行
            else if ((last.prev.len == 1 && wordInfos[last.prev.offset - scheme.startOffset].ch2HzNameWord != null &&
                    (last.next == null ||
                            nameTrigramDict.getNameRRTrigramFrequency(last.next, last.next.next) > 0)))
                return true;
            else
                return false;
        }
        // Every other character is allowed.
        return true;
    }
}
