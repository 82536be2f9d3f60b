package com.dormelin.ner;

import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

/**
 * 命名实体识别基类
 */
public abstract class NeRecognize
{

    protected SegSchemeWithWordInfos scheme;

    protected Context context;

    protected WordInfo[] wordInfos;

    protected static final int HIGH_FREQ_BIGRAM = 2000;

    /**
     * Thresholds are scaled by RELATIVE_FREQUENCY_PRECISION so they can be compared with integer
     * frequencies. The cast truncates the fraction.
     */
    protected static final int HF_WORD_THRESHOLD = (int) (9.23931 * Consts.RELATIVE_FREQUENCY_PRECISION);

    protected static final int HF_HZ_THRESHOLD = (int) (7.43987 * Consts.RELATIVE_FREQUENCY_PRECISION);
    
    /**
     * 构造方法
     * @param scheme 当前待识别命名实体的分词方案
     * @param context 当前上下文
     */
    public NeRecognize(SegSchemeWithWordInfos scheme, Context context)
    {
        this.scheme = scheme;
        this.context = context;
        // The word info array is read once here, when the recognizer is built.
        wordInfos = scheme.getWordInfos();
    }

    /**
     * 识别函数
     * 其功能为识别当前分词方案中的命名实体，并将识别结果合并为新token，替换当成原token序列
     */
    abstract public void recognaize();

    /**
     * 对首token到尾token间的token进行合并，并将合并后的新token放回词网
     * @param head 首token
     * @param tail 尾token
     * @param type 命名实体的词类，为type，subType
     * @param isRecovered 是否将替换掉的旧token放回循环链表，true：放回，false：销毁
     * @return 命名实体token
     */
    protected Token mergeNameToken(Token head, Token tail, short type, boolean isRecovered)
    {
        // The length runs from the start of head to the end of tail. For example, head offset 3
        // and tail offset 6 with len 2 give 6 + 2 - 3 = 5 characters.
        Token nameToken = Token.newWordNotInDict(head.offset, tail.offset + tail.len - head.offset, type);
        scheme.replaceToken(head, tail, nameToken, isRecovered);
        return nameToken;
    }

    /**
     * 对指定的token列表进行替换
     * @param head 首token
     * @param tail 尾token
     * @param newToken 新token
     * @param subType 新token词类
     * @param isRecovered 是否将替换的源token序列放回
     * @return 替换后的新token
     */
    protected Token replaceNameToken(Token head, Token tail, Token newToken, short subType, boolean isRecovered)
    {
        // Type is derived from subType, and natureFlag from that type, so these two assignments
        // must stay in this order.
        newToken.type = Consts.ST2TT[subType];
        newToken.subType = subType;
        newToken.natureFlag = Consts.TT2NATURE[newToken.type];
        scheme.replaceToken(head, tail, newToken, isRecovered);
        return newToken;
    }

}
