/*
 * Carries the per-call switches for segmentation as public mutable fields whose defaults are set
 * at declaration. Segmentor.segment passes an instance into its Context and substitutes a default
 * instance when given null.
 */
package com.dormelin.segmentor.common;

import java.io.BufferedWriter;

public class SegOption {
	/**
	 * Default for uuidKeywordsCount.
	 */
	private static final int UUID_KW_CNT = 10;
	
    /** 快速分词 */
    public boolean fastSegment = true;

	/*
	 * 是否分析人名/机构名
	 */
    public boolean doNameRecognize = true;              //人名
    public boolean mergeChineseNameInSmallGrainMode = true;    //细粒度分词合并人名    
    public boolean mergeChineseName = true;             //姓与名合并为一个词
    public boolean doOrgRecognize = true;               //机构名
    public boolean mergeOrgInNormalGrainMode;           //普通分词合并机构名
    
    /*
     * 合并数字量词
     */
    public boolean mergeNumeralAndQuantity = true;		//合并数字、量词
    
    /**
     * 普通分词 或 细粒度分词
     */
    public SegGrain grainSize = SegGrain.NORMAL;   
    
    /**
     * 计算关键词
     */
    public double maxKeywordCount = 0;        			//最多关键字数量(或比例)
    public int uuidKeywordsCount = UUID_KW_CNT;			//uuid计算最多关键字数量

    
    /**
     * 词性标注
     */
    public boolean doPosTagging;
    
    
    /** 结果字符输出 */
    public boolean genWordStr = true;
    public boolean outputStopWord = true;               //输出停用词
    public boolean outputDelimiter = true;              //输出分隔符
    
    public boolean useNatureILJAtPOS;
    
    public boolean reduceWithDistance = true;			//考虑距离
    public boolean calcWestenWord;

    /* 
     * 调试信息输出
     */
    private BufferedWriter debugInfoWriter;

    public SegOption() {
    }

    /**
     * Null by default; this class only stores the writer and hands it back through the getter.
     */
    public void setDebugInfoWriter(BufferedWriter dbgWriter) {
    	this.debugInfoWriter = dbgWriter;
    }

    public BufferedWriter getDebugInfoWriter() {
    	return this.debugInfoWriter;
    }
}
