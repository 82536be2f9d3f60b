/*
 * Base for segmenters: it holds the dictionaries a segmenter uses, cuts text into sentences and
 * passes each range to the subclass's segSentence. Dictionaries are either read from a binary file
 * into this instance or borrowed from the process-wide SharedDictionaries, whose reference counts
 * the borrow and return methods raise and lower. coreLoaded, usingStaticCore and usingStaticUser
 * record which case holds, so unloadCoreDict and unloadUserDict leave borrowed dictionaries in
 * place. Static methods load and unload the shared set itself.
 */
package com.dormelin.segmentor;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.DictFlag;
import com.dormelin.dictionary.NameTrigramDictionary;
import com.dormelin.dictionary.PosDictionary;
import com.dormelin.dictionary.UserDictionary;
import com.dormelin.segmentor.basicmodule.CharTypeTable;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegResult;
import com.dormelin.segmentor.common.SegScheme;
import com.dormelin.segmentor.common.Token;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Segmentor {
	static Logger logger = LoggerFactory.getLogger(Segmentor.class);
	private static SharedDictionaries sharedDictionaries = SharedDictionaries.INSTANCE;

	public final static String CoreDictPath = "dictionary/";
	public final static String CoreDictFileName = "CoreDict";
	public final static String BiGramDictFileName = "BiGram";
	public final static String NameTrigramDictFileName = "NameTrigram";

	/**
	 * Shared core and user dictionaries are loaded as one step. If the user part fails, the core
	 * reference just taken is released, so a false result leaves the shared counts as they were.
	 */
	public static synchronized boolean loadStaticDictionary(String coreDictPath, String userDictPath) {
		if (sharedDictionaries.loadCoreDictionary(coreDictPath)) {
			if (sharedDictionaries.loadUserDictionary(userDictPath))
				return true;
			else
				sharedDictionaries.unloadCoreDictionary();
		}
		return false;
	}

	/**
	 * Each call releases one core and one user reference; shared data is dropped only when its
	 * count reaches zero.
	 */
	public static synchronized void unloadStaticDictionary() {
		sharedDictionaries.unloadCoreDictionary();
		sharedDictionaries.unloadUserDictionary();
	}

	public static boolean loadStaticCoreDict(String path) {
		return sharedDictionaries.loadCoreDictionary(path);
	}

	public static void unloadStaticCoreDict() {
		sharedDictionaries.unloadCoreDictionary();
	}
	
	public static boolean loadStaticUserDict(String path) {
		return sharedDictionaries.loadUserDictionary(path);
	}
	
	public static void unloadStaticUserDict() {
		sharedDictionaries.unloadUserDictionary();
	}
	
	public static CoreDictionary getStaticCoreDict() {
		return sharedDictionaries.coreDict;
	}
	
	public static UserDictionary getStaticUserDict() {
		return sharedDictionaries.userDict;
	}
	
	public static BiGramDictionary getStaticBiGramDict() {
		return sharedDictionaries.biGramDict;
	}
	
	public static NameTrigramDictionary getStaticNameTrigramDict() {
		return sharedDictionaries.nameTrigramDict;
	}
	
	public static PosDictionary getStaticPosDictionary() {
		return sharedDictionaries.posDictionary;
	}

	/**
	 * Own or borrowed, these four form one set: a load or a borrow sets all four, and
	 * clearCoreDictionary nulls all four.
	 */
	protected CoreDictionary coreDict;
	protected BiGramDictionary biGramDict;
	protected NameTrigramDictionary nameTrigramDict;
	protected PosDictionary posDictionary;
	protected UserDictionary userDict;
	/**
	 * coreLoaded is true for an own load and a borrow alike; the two using flags mark the borrowed
	 * case so releases go to the right place.
	 */
	private boolean coreLoaded = false;
	private boolean usingStaticCore = false;
	private boolean usingStaticUser = false;

	/**
	 * Same all-or-nothing pairing as loadStaticDictionary, for this instance's own dictionaries.
	 */
	public synchronized boolean loadDictionary(String coreDictPath, String userDictPath) {
		if (loadCoreDict(coreDictPath)) {
			if (loadUserDict(userDictPath, false))
				return true;
			else
				unloadCoreDict();
		}
		return false;

	}

	public synchronized void unloadDictionary() {
		unloadCoreDict();
		unloadUserDict();
	}

	public synchronized boolean loadCoreDict(String path) {
		boolean ret = true;
		FileInputStream fileInputStream;
		ObjectInputStream objectInputStream;

		// With any core already present, own or borrowed, a second load fails and leaves the
		// current dictionaries untouched.
		if (coreLoaded)
			return false;
		try {
			logger.info(path);
			if (!coreLoaded) {
				coreDict = new CoreDictionary();
				biGramDict = new BiGramDictionary(coreDict);
				nameTrigramDict = new NameTrigramDictionary(coreDict);
				posDictionary = new PosDictionary();
			}
			fileInputStream = new FileInputStream(path);
			// closed also when a read fails
			try (fileInputStream) {
				objectInputStream = new ObjectInputStream(fileInputStream);
				// The four dictionaries are read in sequence from one stream, so this order has to
				// match the order in the file.
				coreDict.loadBinaryDict(objectInputStream);
				biGramDict.loadBinaryDict(objectInputStream);
				nameTrigramDict.loadBinaryDict(objectInputStream);
				posDictionary.loadBinaryDict(objectInputStream);
			}
			coreLoaded = true;
		} catch (Exception e) {
			logger.error(e.getMessage());
			ret = false;
			clearCoreDictionary();
		}

		return ret;
	}

	public synchronized void unloadCoreDict() {
		if (!usingStaticCore)
			clearCoreDictionary();
	}

	/**
	 * Returns false when no core is loaded or a user dictionary is already held. A null or empty
	 * path succeeds without creating one. useStaticCore picks the core the new user dictionary is
	 * built on; either way it counts as this instance's own, so unloadUserDict drops it.
	 */
	public synchronized boolean loadUserDict(String path, boolean useStaticCore) {
		boolean ret = false;
		if (coreLoaded && userDict == null) {
			if (path == null || path.length() <= 0)
				return true;

			ret = true;
			if (useStaticCore)
				userDict = new UserDictionary(sharedDictionaries.coreDict);
			else
				userDict = new UserDictionary(coreDict);
			if (!userDict.loadTextDict(path)) {
				ret = false;
				userDict = null;
			}
		}

		return ret;
	}
	
	/**
	 * Same rules as loadUserDict but with no empty-input shortcut; the stream is not closed here.
	 */
	public synchronized boolean loadUserDictFromInputStream(InputStream fin, boolean useStaticCore) {
		boolean ret = false;
		if (coreLoaded && userDict == null) {


			ret = true;
			if (useStaticCore)
				userDict = new UserDictionary(sharedDictionaries.coreDict);
			else
				userDict = new UserDictionary(coreDict);
			if (!userDict.loadDictFromInputStream(fin)) {
				ret = false;
				userDict = null;
			}
		}

		return ret;
	}
	
	/**
	 * A borrowed user dictionary is left in place; only unuseStaticDictionary returns it.
	 */
	public synchronized void unloadUserDict() {
		if (!usingStaticUser) {
			userDict = null;
		}
	}

	public CoreDictionary getCoreDict() {
		return coreDict;
	}

	public UserDictionary getUserDict() {
		return this.userDict;
	}

	public BiGramDictionary getBiGramDict() {
		return biGramDict;
	}

	public NameTrigramDictionary getNameTrigramDict() {
		return nameTrigramDict;
	}

	public PosDictionary getPosDictionary() {
		return posDictionary;
	}

	public SegResult segment(String str, SegOption option) {
		char[] text;

		text = str.toCharArray();
		return segmentChars(text, option);
	}

	/**
	 * Builds one scheme spanning the whole text and appends one sentence scheme per getSentenceEnd
	 * range. With no usable core dictionary, or after an exception, the message goes into the
	 * context, and the result still wraps whatever was appended so far.
	 */
	private SegResult segmentChars(char[] text, SegOption option) {
		Context context;
		SegScheme ret;

		if (option == null)
			option = new SegOption();

		context = new Context(text, option, this);
		ret = new SegScheme(text, 0, text.length - 1, context);

		if (coreDict == null || coreDict.isDictionaryOk() == false) {
			String msg = "segment fault: dictionary not found";
			context.setErrMsg(msg);
			logger.error(msg);
		} else {
			int end = 0;
			int begin = -1;
			try {
				// 按句子分开分别分词
				for (begin = 0; begin < text.length; begin = end + 1) {
					// Ends are inclusive, so if the previous end was 2, this sentence begins at 3.
					end = getSentenceEnd(text, begin);
					// 开始分句子分词
					ret.addScheme(segSentence(text, begin, end, context));
				}
			} catch (Exception e) {
				e.printStackTrace();
				String str = null;
				int len;

				// With valid bounds the whole failing sentence is quoted; otherwise at most 10
				// chars from begin.
				if (begin >= 0 && begin < text.length && end >= begin && end <= text.length) {
					str = new String(text, begin, end - begin + 1);
				} else {
					len = text.length - begin >= 10 ? 10 : text.length - begin;
					str = new String(text, begin, len);
				}

				str = "segment fault: " + str + "\n" + e.getMessage();
				context.setErrMsg(str);
				logger.error(str);
			}
		}
		context.setScheme(ret);

		return new SegResult(context);
	}

	// A sentence ends at a delimiter, except for blanks, newlines, commas and colons that follow
	// a char of type 90 or 80 and are not the last char of the buffer
	public static int getSentenceEnd(char[] buffer, int pos) {
		// Returns -1 for a start past the buffer; otherwise the inclusive index of the sentence's
		// last char.
		if (pos >= buffer.length)
			return -1;

		byte[] charTypeTable = CharTypeTable.getTable();
		int end = -1;
		// type starts at 50, so a delimiter as the first char ends the sentence at once.
		byte type = 50;
		// With no ending delimiter, the sentence is cut at the window end, so the result is at
		// most pos + MAX_SENTENCE_LEN - 1.
		int bufferEnd = Math.min(pos + Consts.MAX_SENTENCE_LEN, buffer.length);

		for (int i = pos; i < bufferEnd; i++) {
			byte curType = charTypeTable[buffer[i]];
			end = i;
			if (curType != 52) {
				// type keeps the last non-delimiter type, so after a type-90 char a whole run of
				// exempt chars continues the sentence.
				type = curType;
				continue;
			} else {
				if ((type == 90 || type == 80) && (" \n,，:：".indexOf(buffer[i]) != -1)
						&& (i < buffer.length - 1)) {
					continue;
				}
				break;
			}
		}

		return end;
	}

	public String getWordStr(int wid) {
		return coreDict.getWordString(wid);
	}

	public static String getNatureString(int nid) {
		return (nid >= 0 && nid < 48) ? DictFlag.NATURE_STR[nid] : "Err";
	}

	/**
	 * A non-negative user-dictionary id takes priority over the core word id.
	 */
	public double getWordIdf(Token token) {
		if (token.wordIdInUsrDict >= 0)
			return userDict.getWordIdf(token.wordIdInUsrDict);
		else
			return coreDict.getWordIdf(token.wordId);
	}

	public int getCoreDictWordCount() {
		// Word ids start at 0, so the count is the highest id plus one.
		return coreDict.getMaxWordID() + 1;
	}

	public int getUserDictWordCount() {
		if (userDict != null)
			return userDict.getWordCount();
		return 0;
	}

	protected abstract SegScheme segSentence(char[] text, int pos, int end, Context context);

	private void clearCoreDictionary() {
		// Also after a failed load, which leaves coreLoaded false and half-read dictionaries.
		coreDict = null;
		biGramDict = null;
		nameTrigramDict = null;
		posDictionary = null;
		coreLoaded = false;
	}

	/**
	 * Core and user are borrowed together under the instance lock, then the shared lock, the order
	 * every method here takes them in. If a user dictionary is already held, the borrowed core is
	 * given back.
	 */
	public synchronized boolean useStaticDictionary() {
		synchronized (sharedDictionaries) {
			if (useStaticCoreDictionary()) {
				if ((useStaticUserDictionary()))
					return true;
				else
					unuseStaticCoreDictionary();
			}
			return false;
		}
	}

	public synchronized void unuseStaticDictionary() {
		synchronized (sharedDictionaries) {
			unuseStaticCoreDictionary();
			unuseStaticUserDictionary();
		}
	}

	public synchronized boolean useStaticCoreDictionary() {
		synchronized (sharedDictionaries) {
			// A borrow needs a loaded shared set and no core on this instance. Each success adds
			// one to coreRefCount, which keeps the count above zero until
			// unuseStaticCoreDictionary returns it.
			if (sharedDictionaries.loaded && !coreLoaded) {
				coreDict = sharedDictionaries.coreDict;
				biGramDict = sharedDictionaries.biGramDict;
				nameTrigramDict = sharedDictionaries.nameTrigramDict;
				posDictionary = sharedDictionaries.posDictionary;
				coreLoaded = true;
				usingStaticCore = true;
				sharedDictionaries.coreRefCount++;
				return true;
			}
			return false;
		}
	}

	public synchronized void unuseStaticCoreDictionary() {
		synchronized (sharedDictionaries) {
			// An own core dictionary is not touched here.
			if (coreLoaded && usingStaticCore) {
				clearCoreDictionary();
				usingStaticCore = false;
				sharedDictionaries.coreRefCount--;
			}
		}
	}

	private synchronized boolean useStaticUserDictionary() {
		synchronized (sharedDictionaries) {
			// Only an instance without a user dictionary may borrow. If none is shared, the call
			// still succeeds, but nothing is borrowed and usingStaticUser stays false.
			if (userDict == null) {
				if (sharedDictionaries.userDict != null) {
					userDict = sharedDictionaries.userDict;
					sharedDictionaries.userRefCount++;
					usingStaticUser = true;
				}

				return true;
			} else {
				return false;
			}
		}
	}

	private synchronized void unuseStaticUserDictionary() {
		synchronized (sharedDictionaries) {
			// An own user dictionary is left for unloadUserDict.
			if (userDict != null && usingStaticUser) {
				userDict = null;
				usingStaticUser = false;
				sharedDictionaries.userRefCount--;
			}
		}
	}
}
