/*
 * Runs a bigram-weighted Viterbi pass over the candidate words between leftBound and rightBound.
 * The first boundary is seeded from the tail of the previous scheme, so costs carry across
 * segments. Words ending before rightBound score their successors, and words ending at rightBound
 * score endToken. The best path is then rebuilt from endToken.prev as a forward list for addList.
 */
package com.dormelin.segmentor.model;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.segmentor.basicmodule.CostCalculator;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

public class Viterbi implements IGenScheme {

    private Context context;
    private BiGramDictionary biGramDictionary;

    public Viterbi (Context context) {
        this.context = context;
        this.biGramDictionary = context.getSegmentor().getBiGramDict();
    }

    @Override
    public void genScheme(SegSchemeWithWordInfos infos, int leftBound, int rightBound) {
        WordInfo[] wordInfos = infos.getWordInfos();
        // The previous scheme's tail acts as the predecessor for words at leftBound.
        Token startToken = infos.schemeEnd;
        Token endToken = wordInfos[rightBound].candidateWords.getFirst();

        for (int i = leftBound; i < rightBound; ++i) {
            for (Token t : wordInfos[i].candidateWords) {
                if (i == leftBound) {
                    CostCalculator.updateCost(t, startToken, biGramDictionary);
                } else {
                    if (t.prev == null) { //prev为null则代表已经断开
                        continue;
                    }
                }

                if (i + t.len < rightBound) {
                    for (Token child : wordInfos[i + t.len].candidateWords) {   //计算当前词的后向候选词总进展
                        CostCalculator.updateCost(child, t, biGramDictionary);
                    }
                } else {
                    CostCalculator.updateCost(endToken, t, biGramDictionary);
                }
            }
        }

        //收集结果,打包成一个链表
        Token t = endToken.prev;
        endToken.prev = null;
        Token tail = t, vhead = null;
        int vsize = 0;
        // Walking back stops at tokens before this segment, so tokens of earlier schemes are left
        // out. For example, with startOffset 10 and leftBound 3, the walk stops at any offset
        // below 13.
        while (t != null && t.offset >= infos.startOffset + leftBound) {
            t.next = vhead;
            vhead = t;
            vsize++;
            t = t.prev;
        }

        infos.addList(vhead, tail, vsize);

    }
}
