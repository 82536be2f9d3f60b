/*
 * Looks backward from a token for the start of a place name and merges the tokens into one
 * type-220 token. findPlaceByPostfix first calls patchForAmbiguity, which splits a longer word
 * ending in '市' when a lone '区' follows it; if that fires, its token is returned. Otherwise a
 * chain of checks on the previous one or two tokens picks the start token: their natureFlag bits,
 * single characters, and bigram frequencies between neighbours. Both methods change the scheme's
 * token list in place through splitTokenBySplitFlag and replaceToken.
 */
package com.dormelin.ner;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegGrain;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;

public class PlaceRecognize
{

    /**
     * 在单token之前的token中检测地名，要求以地名后缀结尾
     * @param token 输入token
     * @param scheme 输入token所在的分词方案
     * @return 地名token
     */
    public static Token findPlaceByPostfix(Token token, SegSchemeWithWordInfos scheme)
    {
        Token patchToken;
        char lastHz;
        // Runs before any other check, and may already have rewritten the scheme when it returns
        // non-null.
        patchToken = patchForAmbiguity(scheme.text, token, scheme);
        SegOption option = scheme.context.getOption();
        if (patchToken != null)
        {
            return patchToken;
        }

        char[] text = scheme.text;
        Context context = scheme.context;
        patchToken = token;
        Token place = null;
        // The else-if chain below sets place to null to reject, or to prev or prev.prev as the
        // first token of the place name.
        if (patchToken.prev == null || patchToken.prev.type == 13)
        {
            place = null;
        }
        else if ((patchToken.prev.natureFlag & 0x866200) != 0 && (patchToken.prev.natureFlag & 2) == 0)
        {
            place = null;
        }
        else if (text[patchToken.offset + patchToken.len - 1] == (lastHz = text[patchToken.prev.offset + patchToken.prev.len - 1]))
        {
            place = null;
        }
        else if ((patchToken.prev.natureFlag & 2) != 0 && "省市县".indexOf(lastHz)!=-1)
        {
            place = null;
        }
        else if ((patchToken.prev.natureFlag & 0x80000400) == 0x80000400)
        {
            // text[offset - 1] is prev's last character when prev directly precedes the token.
            // prev is accepted only when that character is '月' and prev begins with one of the
            // numerals one to ten.
            if (text[patchToken.offset - 1] == '月' && "一二三四五六七八九十".indexOf(text[patchToken.prev.offset])!=-1)
            {
                place = patchToken.prev;
            }
            else
            {
                place = null;
            }
        } else if ((patchToken.prev.natureFlag & 0x40) != 0 && text[patchToken.offset] == '道')
        {
            place = null;
        }
        else if (patchToken.prev.len != 1 && (patchToken.prev.natureFlag & 0x40) != 0 && (patchToken.prev.natureFlag & 0x3e) == 0)
        {
            place = null;
        }
        else if (patchToken.len == 1 && patchToken.next != null && patchToken.next.len == 1 && text[patchToken.offset] == '区' && text[patchToken.next.offset] == '县')
        {
            place = null;
        }
        else
        {
            BiGramDictionary biGramDict = context.getSegmentor().getBiGramDict();
            // A single-character prev is kept only when no bigram with the token is recorded. It
            // then extends back one more token when that token is also single-character.
            if (patchToken.prev.len == 1)
            {
                if (biGramDict.getBiFrequency(patchToken.prev.wordId, patchToken.wordId) > 0)
                {
                    place = null;
                }
                else if (patchToken.prev.prev == null || patchToken.prev.prev.len > 1)
                {
                    place = patchToken.prev;
                }
                else if (patchToken.prev.prev != null && patchToken.prev.prev.len == 1 && patchToken.prev.prev.type != 13)
                {
                    int biFrequency2;
                    if ((biFrequency2 = biGramDict.getBiFrequency(patchToken.prev.prev.wordId, patchToken.prev.wordId)) <= 0)
                    {
                        // prev.prev is taken as the start unless it has any 0x866200 bit without
                        // bit 2 and is neither '大' nor '小'. In that case the name starts at prev.
                        if ((patchToken.prev.prev.natureFlag & 0x866200) == 0 || (patchToken.prev.prev.natureFlag & 2) != 0 || text[patchToken.prev.prev.offset] ==
                                '大' || text[patchToken.prev.prev.offset] == '小')
                        {
                            place = patchToken.prev.prev;
                        }
                        else
                        {
                            place = patchToken.prev;
                        }
                    }
                    else if (biFrequency2 != 100000 && patchToken.prev.prev.prev != null &&
                             patchToken.prev.prev.prev.len > 1 &&
                             (patchToken.prev.prev.prev.natureFlag & 2) != 0)
                    {
                        place = patchToken.prev.prev;
                    }
                }
            }
            else if ((patchToken.prev.natureFlag & 2) != 0)
            {
                place = patchToken.prev;
            }
            else if ((patchToken.prev.natureFlag & 0x10) != 0 && text[patchToken.offset] !=
                     '道')
            {
                place = patchToken.prev;
            }
            else
            {
                if (biGramDict.getBiFrequency(patchToken.prev.wordId, patchToken.wordId) <= 0)
                {
                    place = patchToken.prev;
                }
            }
        }

        if (place != null)
        {
            Token mergedToken;
            // Reset to the token's own last character, replacing prev's character stored by the
            // chain above.
            lastHz = text[patchToken.offset + patchToken.len - 1];
            if (place.next == patchToken)
            {
                // prev is flagged even when no merge follows, so a null return can still leave
                // this flag change.
                place.natureFlag = 0x80000002;
                // Merging needs a grain other than SMALL, and the token must be one character or
                // end in '路' or '街'. The replaced tokens are kept, since isRecovered is true.
                if (option.grainSize != SegGrain.SMALL && (patchToken.len == 1 || lastHz == '路' || lastHz == '街'))
                {
                    mergedToken = Token.newWordNotInDict(place.offset, patchToken.offset + patchToken.len - place.offset, (short) 220);
                    scheme.replaceToken(place, patchToken, mergedToken, true);
                    return mergedToken;
                }
            }
            else
            {
                // The tokens from prev.prev through prev are merged first and not recovered. This
                // merge stays even when the second merge below is skipped and null is returned.
                mergedToken = Token.newWordNotInDict(place.offset, patchToken.prev.offset + patchToken.prev.len - place.offset, (short) 220);
                scheme.replaceToken(place, patchToken.prev, mergedToken, false);
                if (option.grainSize != SegGrain.SMALL && (patchToken.len == 1 || lastHz == '路' || lastHz == '街'))
                {
                    Token newT = Token.newWordNotInDict(mergedToken.offset, patchToken.offset + patchToken.len - mergedToken.offset, (short) 220);
                    scheme.replaceToken(mergedToken, patchToken, newT, true);
                    return newT;
                }
            }
        }
        return null;
    }

    /**
     * 特定的补丁功能，处理以“市”结尾的词与其后“区”字的切分歧义
     * @return 合并后的新token，未处理时为null
     */
    public static Token patchForAmbiguity(char[] chars, Token token, SegSchemeWithWordInfos scheme)
    {
        Token insertToken;
        short splitFlag;
        // Needs a previous token of at least three characters, so the split below always leaves a
        // piece in front of '市'.
        if (token.prev == null || token.prev.len <= 2)
        {
            return null;
        }
        if (token.len == 1 && chars[token.offset] == '区')
        {
            if (chars[token.prev.offset + token.prev.len - 1] == '市')
            {
                // Shift binds looser than minus, so this is 1 << (len - 2). For a three-character
                // word that gives 2.
                splitFlag = (short) (1 << token.prev.len - 2);
                scheme.splitTokenBySplitFlag(token.prev, splitFlag);
                CoreDictionary coreDict = scheme.context.getSegmentor().getCoreDict();
                // After the split, token.prev is the piece directly before '区'. That piece and '区'
                // become one core-dictionary token of type 200, and the split pieces are not
                // recovered.
                insertToken = Token.newToken(chars, token.prev.offset, token.prev.len + token.len, (short) 200, coreDict);
                scheme.replaceToken(token.prev, token, insertToken, false);
                return insertToken;
            }
        }
        return null;
    }
}
