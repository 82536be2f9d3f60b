/*
 * Text, options and segmentor are fixed at construction, while the scheme, error message and
 * keywords start null and are filled in later. SegResult reads all of them, and
 * Keyword.buildUuidSource reuses the stored keywords when they are set.
 */
package com.dormelin.segmentor.common;

import com.dormelin.segmentor.Segmentor;

import java.util.LinkedList;

/** Everything one segment call shares: the text, the options, the segmentor and the result. */
public class Context {
	private final char[] text;
	private final SegOption option;
	private final Segmentor segmentor;
	private SegScheme scheme;
	/**
	 * Null means every sentence was segmented, as SegResult.getErrMsg reports.
	 */
	private String errMsg;
	/**
	 * Null until SegResult.getKeywords first computes the keywords, which is how it knows whether
	 * to compute them.
	 */
	private LinkedList<Token> keywords;

	public Context(char[] text, SegOption option, Segmentor segmentor) {
		this.text = text;
		this.option = option;
		this.segmentor = segmentor;
	}

	public char[] getText() {
		return text;
	}

	public SegOption getOption() {
		return option;
	}

	public Segmentor getSegmentor() {
		return segmentor;
	}

	public SegScheme getScheme() {
		return scheme;
	}

	public void setScheme(SegScheme scheme) {
		this.scheme = scheme;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public LinkedList<Token> getKeywords() {
		return keywords;
	}

	public void setKeywords(LinkedList<Token> keywords) {
		this.keywords = keywords;
	}
}
