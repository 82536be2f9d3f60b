/*
 * Finds a low-cost word path from leftBound to rightBound by depth-first search. The search always
 * extends with the first candidate at the next boundary and falls back to later candidates at the
 * same boundary. Tokens are linked through prev, get row/col set as they are entered, and are
 * scored by CostCalculator; complete paths update endToken. The best chain is then read back from
 * endToken.prev and passed to addList in forward order.
 */
package com.dormelin.segmentor.model;

import com.dormelin.segmentor.basicmodule.CostCalculator;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;

public class MaxMatch implements IGenScheme {
    @Override
    public void genScheme(SegSchemeWithWordInfos info, int leftBound, int rightBound) {
        try {
            WordInfo[] wordInfos = info.getWordInfos();
            Token endToken = wordInfos[rightBound].candidateWords.getFirst();

            Token head = wordInfos[leftBound].candidateWords.getFirst();
            head.row = 0;
            head.col = (short) leftBound;
            CostCalculator.quickUpdateCost(head, null);
            Token cur = head;

            while (cur != null) {
                // A path is complete. After scoring it, the search restarts from the next
                // candidate at the left boundary, or ends when none is left.
                if (cur.col + cur.len == rightBound) {  //到达了句子尾部
                    CostCalculator.updateEndCostForQuickMode(endToken, cur);

                    short index = (short) (head.row + 1);
                    if (index < wordInfos[head.col].candidateWords.size()) { //试探其他切分方案
                        cur = wordInfos[head.col].candidateWords.get(index);
                        cur.row = index;
                        cur.col = head.col;
                        CostCalculator.quickUpdateCost(cur, null);
                        head = cur;
                    } else {
                        cur = null;
                    }

                    continue;
                }

                //如果连不上整个句子就要判断此分支合法性
                if (wordInfos[cur.col + cur.len].candidateWords.size() != 0 &&
                        wordInfos[cur.col + cur.len].candidateWords.getFirst().cost != -1 &&
                        (endToken.prev == null || endToken.cost > cur.cost) && cur.cost >= 0) { //左定界替换
                    Token prevToken = cur;
                    cur = wordInfos[prevToken.col + prevToken.len].candidateWords.getFirst();
                    cur.row = 0;
                    cur.col = (short) (prevToken.col + prevToken.len);
                    CostCalculator.quickUpdateCost(cur, prevToken);
                    continue;
                }

                //最大匹配只需每个分词约束力最强的字长，其他分词退化
                cur.cost = -1;
                short index = (short) (cur.row + 1);
                if (index < wordInfos[cur.col].candidateWords.size()) {  //在当前边界替换
                    Token replaced = cur;
                    cur = wordInfos[replaced.col].candidateWords.get(index);
                    cur.row = index;
                    cur.col = replaced.col;
                    CostCalculator.quickUpdateCost(cur, replaced.prev);
                    continue;
                } else {
                    // No alternative is left here, so the search backtracks to the previous word.
                    cur = cur.prev;
                }
            }


            Token t = endToken.prev;
            endToken.prev = null;
            Token tail = t, vhead = null;
            int vsize = 0;
            while (t != null) {
                // Tokens with a negative offset are dropped from the output list.
                if (t.offset >= 0) {
                    t.next = vhead;
                    vhead = t;
                    vsize++;
                }
                t = t.prev;
            }
            info.addList(vhead, tail, vsize);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
