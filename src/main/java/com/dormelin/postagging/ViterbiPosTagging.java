/*
 * Assigns a part-of-speech nature to every token of a scheme with a first-order Viterbi search.
 * The first loop builds, per token, a row of candidate natures with an optional per-word value. It
 * pads the rows with a start layer fixed to 46 and an end layer fixed to 47. The forward pass
 * scores each candidate from the best predecessor, and keeps a full path copy per candidate
 * instead of back-pointers. The winning path is written to Token.nature. Unless useNatureILJAtPOS
 * is set, natures 28–30 are then remapped from the token's own natureFlag bits.
 */
package com.dormelin.postagging;

import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.PosDictionary;
import com.dormelin.dictionary.UserDictionary;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.common.SegScheme;
import com.dormelin.segmentor.common.Token;

/**
 * 词性标注—Viterbi算法
 */
public class ViterbiPosTagging
{

    /**
     * 根据二元转移矩阵，使用Viterbi算法实现词性标注
     * 词性标注需要基于分词方案中的词向量
     * @param scheme 待标注的分词方案
     */
    public static void tag(SegScheme scheme)
    {
        Segmentor segmentor = scheme.context.getSegmentor();
        CoreDictionary coreDict = segmentor.getCoreDict();
        UserDictionary userDict = segmentor.getUserDict();

        // get pos transfer matrix
        PosDictionary posDict = segmentor.getPosDictionary();
        double[][] transform = posDict.transformMatrix;
        int[] matrixOffsetOfWord = posDict.start;
        int[] natureArray = posDict.natures;
        double[] valueArray = posDict.values;
        if (scheme == null)
        {
            return;
        }

        // Rows 0 and vertexCount + 1 are the boundary layers. Tokens occupy rows 1 to vertexCount
        // in list order.
        int vertexCount = scheme.size();
        double[][] scoreWordNature = new double[vertexCount + 2][];
        int[][] natureOfSentence = new int[vertexCount + 2][];
        double[][] frequencyOfWord = new double[vertexCount + 2][];
        int i = 0;
        Token t = scheme.schemeHead;
        int wordId;
        natureOfSentence[0] = new int[1];
        natureOfSentence[0][0] = 46;
        natureOfSentence[vertexCount + 1] = new int[1];
        natureOfSentence[vertexCount + 1][0] = 47;
        frequencyOfWord[vertexCount + 1] = new double[1];
        scoreWordNature[0] = new double[1];
        scoreWordNature[vertexCount + 1] = new double[1];
        for (i = 1; i < vertexCount + 1; ++i)
        {
            // Ids below 2000 never use the POS dictionary ranges. Their candidates come from the
            // user dictionary, a fixed triple, or the core dictionary's single guess.
            if ((wordId = t.wordId) < 2000)
            {
                if (t.wordIdInUsrDict >= 0)
                {
                    int natureOfWordInUserDict = userDict.getNatureFlag(t.wordIdInUsrDict);
                    int natureNum = 0;

                    if (natureOfWordInUserDict != 0)
                    {
                        // Counts the set bits among bits 0–30, so the candidate row can be sized
                        // exactly.
                        for (int bitIdx = 0; bitIdx < 31; ++bitIdx)
                        {
                            if ((natureOfWordInUserDict & 1 << bitIdx) == 0) continue;
                            ++natureNum;
                        }
                    }

                    if (natureNum > 0)
                    {
                        natureOfSentence[i] = new int[natureNum];
                        frequencyOfWord[i] = new double[natureNum];
                        scoreWordNature[i] = new double[natureNum];
                        int natureCount = 0;
                        int nature;
                        // Fills candidates in ascending bit order, e.g. mask 0b10010 yields
                        // natures 1 then 4. The loop stops once all counted bits are placed.
                        for (nature = 0; nature < 31; ++nature)
                        {
                            if ((natureOfWordInUserDict & 1 << nature) == 0) continue;
                            natureOfSentence[i][natureCount++] = nature;
                            if (natureCount == natureNum) break;
                        }
                    }
                    else
                    {
                        natureOfSentence[i] = new int[1];
                        frequencyOfWord[i] = new double[1];
                        scoreWordNature[i] = new double[1];
                        // A user-dictionary word with no nature bits falls back to the single
                        // nature 5.
                        natureOfSentence[i][0] = 5;
                    }
                }
                else if ((t.natureFlag & 0x80000010) == 0x80000010 && (t.subType == 253 || t.subType == 254))
                {
                    natureOfSentence[i] = new int[3];
                    frequencyOfWord[i] = new double[3];
                    scoreWordNature[i] = new double[3];
                    natureOfSentence[i][0] = 4;
                    natureOfSentence[i][1] = 1;
                    natureOfSentence[i][2] = 2;

                }
                else
                {
                    natureOfSentence[i] = new int[1];
                    frequencyOfWord[i] = new double[1];
                    scoreWordNature[i] = new double[1];
                    natureOfSentence[i][0] = coreDict.getNature4NonDictWord(t);
                }
            }
            else if (matrixOffsetOfWord[wordId + 1] == matrixOffsetOfWord[wordId])
            {
                natureOfSentence[i] = new int[1];
                frequencyOfWord[i] = new double[1];
                scoreWordNature[i] = new double[1];
                natureOfSentence[i][0] = coreDict.getNature4NonDictWord(t);
            }
            else
            {
                natureOfSentence[i] = new int[matrixOffsetOfWord[wordId + 1] - matrixOffsetOfWord[wordId]];
                frequencyOfWord[i] = new double[matrixOffsetOfWord[wordId + 1] - matrixOffsetOfWord[wordId]];
                scoreWordNature[i] = new double[matrixOffsetOfWord[wordId + 1] - matrixOffsetOfWord[wordId]];
                for (int j = 0; j < matrixOffsetOfWord[wordId + 1] - matrixOffsetOfWord[wordId]; ++j)
                {
                    natureOfSentence[i][j] = natureArray[j + matrixOffsetOfWord[wordId]];
                    frequencyOfWord[i][j] = valueArray[j + matrixOffsetOfWord[wordId]];
                }
            }
            t = t.next;
        }
        // If the last token's first candidate is nature 0, it becomes 47. That 47 is turned back
        // into 0 after tagging.
        if (natureOfSentence[vertexCount][0] == 0)
        {
            natureOfSentence[vertexCount][0] = 47;
        }

        // Replaces every score row with zeros sized to its candidate row. The start layer
        // therefore begins at score 0, and the boundary rows get sized arrays.
        for (i = 0; i < vertexCount + 2; ++i)
        {
            scoreWordNature[i] = new double[natureOfSentence[i].length];
        }

        double score = 0;

        Token t1; 

        // DP 路径
        int layCount = vertexCount + 2;
        t1 = scheme.schemeHead;
        int[][] bestPath = new int[1][layCount];
        bestPath[0][0] = 46;
        for (i = 1; i < layCount - 1; ++i)
        {
            int[][] paths = new int[natureOfSentence[i].length][layCount];

            for (int j = 0; j < natureOfSentence[i].length; ++j)
            {
                int prevNS, curNS;
                curNS = natureOfSentence[i][j];
                // Starting from negative infinity makes any finite score win. l stays 0 if none is
                // larger.
                scoreWordNature[i][j] = Double.NEGATIVE_INFINITY;
                int l = 0;
                for (int k = 0; k < natureOfSentence[i - 1].length; ++k)
                {
                    prevNS = natureOfSentence[i - 1][k];
                    // Example: predecessor scores -2 and -1, transitions -3 and -5, and a word
                    // value of -1 give -6 and -7, so k = 0 is kept.
                    score = scoreWordNature[i - 1][k] + transform[prevNS][curNS] + frequencyOfWord[i][j];
                    // A nonzero token-specific probability replaces both the transition and the
                    // word value for this pair.
                    double natureFrequency = posDict.getWordNatureProbability(t1, prevNS, curNS);
                    if (natureFrequency != 0)
                    {
                        score = scoreWordNature[i - 1][k] + natureFrequency;
                    }
                    if (score > scoreWordNature[i][j])
                    {
                        scoreWordNature[i][j] = score;
                        l = k;
                    }
                }
                // Cloned so that candidates sharing a predecessor do not overwrite each other's
                // path arrays.
                paths[j] = bestPath[l].clone();
                paths[j][i] = curNS;
            }
            bestPath = paths;
            t1 = t1.next;
        }

        // Runs once, for the end layer. Only transitions into 47 are scored, with no per-word
        // value.
        for (i = layCount - 1; i < layCount; ++i)
        {
            int[][] paths = new int[1][layCount];
            scoreWordNature[i][0] = Double.NEGATIVE_INFINITY;
            int l = 0;
            for (int j = 0; j < natureOfSentence[i - 1].length; ++j)
            {
                int prevNS, toWordNS = 47;
                prevNS = natureOfSentence[i - 1][j];
                score = scoreWordNature[i - 1][j] + transform[prevNS][toWordNS];
                if (score > scoreWordNature[i][0])
                {
                    scoreWordNature[i][0] = score;
                    l = j;
                }
            }
            paths[0] = bestPath[l].clone();
            paths[0][i] = 47;
            bestPath = paths;
        }
        t1 = scheme.schemeHead;
        // Copies the winning path back onto the tokens, skipping the two boundary entries.
        for (i = 1; i < layCount - 1; ++i)
        {
            t1.nature = bestPath[0][i];

            t1 = t1.next;
        }
        if (scheme.schemeEnd.nature == 47)
        {
            scheme.schemeEnd.nature = 0;
        }

        // 做最后的适配

        if (!scheme.context.getOption().useNatureILJAtPOS)
        {
            // Natures 28, 29 and 30 become the lowest other bit set in natureFlag, or 5 when no
            // other bit is set.
            for (t = scheme.schemeHead; t != null; t = t.next)
            {
                if (t.nature == 28 || t.nature == 29 || t.nature ==
                        30)
                {
                    t.nature = 5;
                    for (i = 0; i < 31; ++i)
                    {
                        if (i != 30 && i != 28 && i != 29 && (t.natureFlag & 1 << i) != 0)
                        {
                            t.nature = i;
                            break;
                        }
                    }
                }
            }
        }
    }
}
