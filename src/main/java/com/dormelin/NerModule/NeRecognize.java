/*
 * Base for named-entity recognizers that edit a segmentation scheme in place. A subclass's
 * recognaize walks the scheme's tokens together with the per-offset wordInfos taken from it.
 * mergeNameToken collapses a run of tokens into one new token that is not in the dictionary.
 */
package com.dormelin.NerModule;

import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

/**
 * 命名实体识别的基类
 */
public abstract class NeRecognize {
    protected static final int HF_WORD_THRESHOLD =
            (int) (9.23931 * Consts.RELATIVE_FREQUENCY_PRECISION);
    protected static final int HF_HZ_THRESHOLD =
            (int) (7.43987 * Consts.RELATIVE_FREQUENCY_PRECISION);

    protected static final int HIGH_FREQ_BIGRAM = 2000;

    protected SegSchemeWithWordInfos scheme;

    /**
     * Indexed by a token's offset minus scheme.startOffset; fetched once from the scheme in the
     * constructor.
     */
    protected WordInfo[] wordInfos;

    protected Context context;

    /**
     *
     * @param scheme 要进行人名，音译名，机构名识别的切分方案
     */
    public NeRecognize(SegSchemeWithWordInfos scheme, Context context) {
        this.scheme = scheme;
        this.context = context;
        wordInfos = scheme.getWordInfos();
    }

    public abstract void recognaize();


    protected Token mergeNameToken(Token begin, Token end, short longestWordLen, boolean isOrgName) {
        // Span runs from begin's first character to end's last, e.g. begin at 3 and end at 6 with
        // length 2 give length 5.
        int thisWordLen = end.offset + end.len - begin.offset;
        Token newToken =
                Token.newWordNotInDict(begin.offset, thisWordLen, longestWordLen);

        scheme.replaceToken(begin, end, newToken, isOrgName);
        return newToken;
    }
}
