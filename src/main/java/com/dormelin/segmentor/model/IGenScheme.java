/*
 * Contract for choosing a best word path between two boundaries of a scheme.
 */
package com.dormelin.segmentor.model;

import com.dormelin.segmentor.common.SegSchemeWithWordInfos;

/**
 * 生成候选切分方案
 */
public interface IGenScheme {

    public void genScheme(SegSchemeWithWordInfos segSchemeWithWordInfos, int leftBound, int rightBound);
}
