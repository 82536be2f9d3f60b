package com.dormelin.segmentor.common;

import com.dormelin.dictionary.UserDictionary;

import java.util.Iterator;

/**
 * A segmentation of text[startOffset..endOffset] (inclusive): a doubly linked chain of tokens
 * whose length is kept in size.
 */
public class SegScheme implements Iterable<Token> {
	public final char[] text;
	public final int startOffset;
	public final int endOffset;
	public final Context context;
	public Token schemeHead;
	public Token schemeEnd;
	protected int size;

	public SegScheme(char[] text, int startOffset, int endOffset, Context context) {
		this.text = text;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.context = context;
	}

	public int size() {
		return size;
	}

	public void addNode(Token t) {
		addList(t, t, 1);
	}

	/** Appends the chain head..tail of count tokens; a null head adds nothing. */
	public void addList(Token head, Token tail, int count) {
		if (head == null)
			return;
		head.prev = schemeEnd;
		if (schemeEnd == null)
			schemeHead = head;
		else
			schemeEnd.next = head;
		for (Token t = head; t != tail; t = t.next)
			t.next.prev = t;
		tail.next = null;
		schemeEnd = tail;
		size += count;
	}

	/** Appends another scheme's tokens; a sentence that failed (null) adds nothing. */
	public void addScheme(SegScheme s) {
		if (s != null)
			addList(s.schemeHead, s.schemeEnd, s.size);
	}

	/** Drops the words the user dictionary marks as stop words. */
	public void filterStopWord() {
		UserDictionary userDict = context.getSegmentor().getUserDict();
		if (userDict == null)
			return;
		for (Token t = schemeHead; t != null; t = t.next) {
			if (t.wordIdInUsrDict >= 0 && userDict.isStopWord(t.wordIdInUsrDict))
				unlink(t);
		}
	}

	/** Drops punctuation and other delimiters. */
	public void filterDelimiter() {
		for (Token t = schemeHead; t != null; t = t.next) {
			if (t.type == 13)
				unlink(t);
		}
	}

	private void unlink(Token t) {
		if (t.prev == null)
			schemeHead = t.next;
		else
			t.prev.next = t.next;
		if (t.next == null)
			schemeEnd = t.prev;
		else
			t.next.prev = t.prev;
		size--;
	}

	public static int getTokenCount(Token head) {
		int count = 0;
		for (Token t = head; t != null; t = t.next)
			count++;
		return count;
	}

	public void setSegSchemeWordStr() {
		for (Token t = schemeHead; t != null; t = t.next)
			t.wordStr = new String(text, t.offset, t.len);
	}

	/** The last token of t's sub-scheme, or null when it has none. */
	public static Token getSubSchemeEnd(Token t) {
		Token end = t.subSchemeHead;
		if (end != null)
			while (end.next != null)
				end = end.next;
		return end;
	}

	/** The split flag whose first piece has length d (bit d-1: a boundary after char d-1). */
	public static short genSplitFlagByOffset(int d) {
		return (d >= 1 && d <= 16) ? (short) (1 << (d - 1)) : 0;
	}

	@Override
	public Iterator<Token> iterator() {
		return new Iterator<Token>() {
			private Token cur = schemeHead;

			public boolean hasNext() {
				return cur != null;
			}

			public Token next() {
				Token t = cur;
				cur = cur.next;
				return t;
			}
		};
	}
}
