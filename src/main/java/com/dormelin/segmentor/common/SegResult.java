package com.dormelin.segmentor.common;

import com.dormelin.segmentor.basicmodule.Keyword;

import java.util.Iterator;
import java.util.LinkedList;

/** What a caller reads after segment: the tokens, the error message, keywords and fingerprints. */
public class SegResult implements Iterable<Token> {
	private final Context context;

	public SegResult(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** The error message, or null when every sentence was segmented. */
	public String getErrMsg() {
		return context.getErrMsg();
	}

	public int size() {
		return context.getScheme().size();
	}

	@Override
	public Iterator<Token> iterator() {
		return context.getScheme().iterator();
	}

	public String getWordStr(Token t) {
		return t.wordStr != null ? t.wordStr : new String(context.getText(), t.offset, t.len);
	}

	/** The keywords, highest weight first; computed once and kept in the Context. */
	public LinkedList<Token> getKeywords() {
		if (context.getKeywords() == null) {
			context.getScheme().setSegSchemeWordStr();
			context.setKeywords(Keyword.getKeywords(context));
		}
		return context.getKeywords();
	}

	public long getUuid64() {
		getKeywords();
		return Keyword.getUuid64(context);
	}

	public int getUuid32() {
		getKeywords();
		return Keyword.getUuid32(context);
	}
}
