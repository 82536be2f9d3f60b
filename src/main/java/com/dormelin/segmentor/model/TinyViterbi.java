/*
 * Scores candidate words boundary by boundary from leftBound to rightBound, using first-order
 * costs only. Each reachable word passes its cost to the candidates that start where it ends, and
 * words ending at rightBound update endToken. The best path is then followed back from
 * endToken.prev and rebuilt as a forward list for addList.
 */
package com.dormelin.segmentor.model;

import com.dormelin.segmentor.basicmodule.CostCalculator;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

/**
 * 一阶动态规划，无需要考虑二阶连接关系
 *
 */

public class TinyViterbi implements IGenScheme{

    @Override
    public void genScheme(SegSchemeWithWordInfos info, int leftBound, int rightBound) {
        WordInfo[] wordInfos = info.getWordInfos();
        Token endToken = wordInfos[rightBound].candidateWords.getFirst();

        for (int i = leftBound; i < rightBound; i++) {
            for (Token t : wordInfos[i].candidateWords) {//遍历边界i处的每一个候选词
                if (i == leftBound) {
                    CostCalculator.quickUpdateCost(t, null);
                } else {
                    // A null prev means no scored path reaches this word, so it is skipped.
                    if (t.prev == null) { //prev为null则代表已经断开
                        continue;
                    }
                }

                for (Token child : wordInfos[i + t.len].candidateWords) {   //计算当前词的后向候选词总进展
                    CostCalculator.quickUpdateCost(child, t);

                    // When a child ends at rightBound, the end cost is updated and the remaining
                    // children at that boundary are not scored.
                    if (i + t.len + child.len == rightBound) {
                        CostCalculator.updateEndCostForQuickMode(endToken, child);
                        break;
                    }
                }
            }
        }


        //收集结果,打包成一个链表
        Token t = endToken.prev;
        endToken.prev = null;
        Token tail = t, vhead = null;
        int vsize = 0;
        while (t != null) {
            if (t.offset >= 0) {
                t.next = vhead;
                vhead = t;
                vsize++;
            }
            t = t.prev;
        }
        info.addList(vhead, tail, vsize);
    }
}
