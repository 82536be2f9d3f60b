/*
 * Abstract Chinese segmenter that holds a set of dictionaries, splits text into sentences and
 * hands each sentence to a subclass's segSentence. The dictionaries come from one of two sources.
 * One is this instance's own copies, read from a binary core file plus an optional user text file.
 * The other is shared copies held by StaticDictManager, which are reference-counted through the
 * use/unuse methods. The flags coreDictLoaded, coreDictFromStatic and userDictFromStatic record
 * where each field came from, so that the unload calls leave shared copies untouched. A core
 * dictionary must be in place before segment is called; otherwise the result carries an error
 * message and no sentence schemes.
 */
package com.dormelin.segmentor;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.DictFlag;
import com.dormelin.dictionary.NameTrigramDictionary;
import com.dormelin.dictionary.PosDictionary;
import com.dormelin.dictionary.StaticDictManager;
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

/**
 * 中文分词器
 * Chinese Lexical Analysis utility
 * 
 * 对分词有效的自定义字典统一处理（CoreDict + UserDict），关联词典统一处理（BiGram NameTrigram）。
 */
public abstract class Segmentor {
	
	private static Logger logger = LoggerFactory.getLogger(Segmentor.class);
	
	public static final String CoreDictPath = "dictionary/";
	
	public static final String CoreDictFileName = "CoreDict";
	public static final String BiGramDictFileName = "BiGram";
	public static final String NameTrigramDictFileName = "NameTrigram";
	
	/**
	 * Process-wide holder of the shared dictionaries; every instance's use/unuse calls lock on
	 * this object while holding their own lock.
	 */
	private static StaticDictManager staticDictManager = StaticDictManager.getInstance(); 
	/**
	 * 核心词典及关联词典：BiGram Trigram POS等
	 */
	protected CoreDictionary coreDict ;
	protected BiGramDictionary biGramDict ;
	protected NameTrigramDictionary nameTrigramDict ;
	protected PosDictionary posDictionary;
	/**
	 * 用户词典
	 */
	protected UserDictionary userDict;
	
	/**
	 * 核心词典的加载状态
	 */
	private boolean coreDictLoaded = false;

	/* 
	 * 标准词典是否是来自预装载的状态
	 *      -- 来自预装载的词典不由本实例卸载
	 */
	private boolean coreDictFromStatic;

	/*
	 * 用户词典是否是来自静态加载的状态
	 */
	private boolean userDictFromStatic;

	/**
	 * Loads the shared core dictionary, then the shared user dictionary; if the user step fails
	 * the core one is unloaded again, so true means both are in place.
	 */
	public static synchronized boolean loadStaticDictionary(String coreDictFile, String userDictFile) {
		if (staticDictManager.loadStaticCoreDict(coreDictFile)) {
			if (staticDictManager.loadStaticUserDict(userDictFile))
				return true;
			else
				staticDictManager.unloadStaticCoreDict();
		}
		return false;
	}
	
	public static synchronized void unloadStaticDictionary() {
		staticDictManager.unloadStaticCoreDict();
		staticDictManager.unloadStaticUserDict();
	}

	/**
	 * Unlike loadStaticDictionary, these single-dictionary wrappers are not synchronized here and
	 * do no rollback.
	 */
	public static boolean loadStaticCoreDict(String coreDictFile) {
		return staticDictManager.loadStaticCoreDict(coreDictFile);
	}
	
	public static void unloadStaticCoreDict() {
		staticDictManager.unloadStaticCoreDict();
	}

	public static boolean loadStaticUserDict(String userDictFile) {
		return staticDictManager.loadStaticUserDict(userDictFile);
	}
	
	public static void unloadStaticUserDict() {
		staticDictManager.unloadStaticUserDict();
	}
	
	public static CoreDictionary getStaticCoreDict() {
		return staticDictManager.getCoreDictStatic();
	}
	
	public static UserDictionary getStaticUserDict() {
		return staticDictManager.getUserDictStatic();
	}
	
	public static BiGramDictionary getStaticBiGramDict() {
		return staticDictManager.getBiGramDictStatic();
	}
	
	public static NameTrigramDictionary getStaticNameTrigramDict() {
		return staticDictManager.getNameTrigramDictStatic();
	}
	
	public static PosDictionary getStaticPosDictionary() {
		return staticDictManager.getPosDictionaryStatic();
	}
	
	
	/**
	 * Same all-or-nothing pattern for this instance's own copies: a user-dictionary failure
	 * unloads the freshly loaded core. Because loadCoreDict returns false when a core is already
	 * present, a second call fails.
	 */
	public synchronized boolean loadDictionary(String coreDictFile, String userDictFile) {
		if (loadCoreDict(coreDictFile)) {
			if (loadUserDict(userDictFile, false))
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

	/**
	 * Returns false without reading when a core dictionary is already present, whether it was
	 * loaded from a file or taken from the static manager. The four dictionary objects are created
	 * first, and the bigram and name-trigram ones are built on the core dictionary. Any exception
	 * while reading is logged, and false is returned with coreDictLoaded still false.
	 */
	public synchronized boolean loadCoreDict(String coreDictFile) {
		if (!coreDictLoaded) {
			try {
				logger.info(coreDictFile);
				synchronized (this) {
					if (!coreDictLoaded) {
						coreDict = new CoreDictionary();
						biGramDict = new BiGramDictionary(coreDict);
						nameTrigramDict = new NameTrigramDictionary(coreDict);
						posDictionary = new PosDictionary();
					}
				}
				// The core, bigram, name-trigram and POS dictionaries are read one after another
				// from a single object stream. This order must match the order in which the file
				// was written.
				// closed also when a read fails
				try (FileInputStream fin = new FileInputStream(coreDictFile)) {
					ObjectInputStream in = new ObjectInputStream(fin);
					coreDict.loadBinaryDict(in);
					biGramDict.loadBinaryDict(in);
					nameTrigramDict.loadBinaryDict(in);
					posDictionary.loadBinaryDict(in);
				}
				// Set only after all four reads succeed, so the loaded state never reports a
				// partly read file.
				coreDictLoaded = true;
				return true;
			} catch (Exception e) {
				logger.error(e.getMessage());
				clearCoreDict();
			}
		}
		return false;
	}

	/**
	 * A core taken from the static manager is left alone here; only unuseStaticCoreDictionary
	 * releases it, which also drops the manager's reference count.
	 */
	public synchronized void unloadCoreDict() {
		if (!coreDictFromStatic)
			clearCoreDict();
	}

	/**
	 * Requires a loaded core dictionary and no user dictionary yet; otherwise returns false. A
	 * null or empty path counts as success with no user dictionary. With fromStatic true, the user
	 * dictionary is built on the static core instead of this instance's core, but
	 * userDictFromStatic stays false, so unloadUserDict will still drop it.
	 */
	public synchronized boolean loadUserDict(String userDictFile, boolean fromStatic) {
		if (coreDictLoaded && userDict == null) {
			/*
			 * No user dictionary set
			 */
			if (userDictFile == null || userDictFile.length() <= 0)
				return true;

			if (fromStatic)
				userDict = new UserDictionary(staticDictManager.getCoreDictStatic());
			else
				userDict = new UserDictionary(coreDict);

			// On a failed read the new dictionary is discarded, because the guard above needs
			// userDict to be null before a later call can try again.
			if (userDict.loadTextDict(userDictFile))
				return true;
			else
				userDict = null;
		}
		return false;
	}

	/**
	 * Same rules as loadUserDict, but it reads from a stream and has no shortcut for empty input.
	 */
	public synchronized boolean loadUserDictFromInputStream(InputStream in, boolean fromStatic) {
		if (coreDictLoaded && userDict == null) {
			if (fromStatic)
				userDict = new UserDictionary(staticDictManager.getCoreDictStatic());
			else
				userDict = new UserDictionary(coreDict);

			if (userDict.loadDictFromInputStream(in))
				return true;
			else
				userDict = null;
		}
		return false;
	}

	/**
	 * A user dictionary shared from the static manager is kept here; unuseStaticUserDictionary
	 * releases it.
	 */
	public synchronized void unloadUserDict() {
		if (!userDictFromStatic)
			userDict = null;
	}
	
	/**
	 * 获取核心词库词典
	 */
	public CoreDictionary getCoreDict() {
		return coreDict;
	}
	
	/**
	 * 获取自定义词库词典
	 */
	public UserDictionary getUserDict() {
		return userDict;
	}
	
	/**
	 * 获取二元文法词典
	 */
	public BiGramDictionary getBiGramDict() {
		return biGramDict;
	}
	
	/**
	 * 获取人名识别词典
	 */
	public NameTrigramDictionary getNameTrigramDict() {
		return nameTrigramDict;
	}
	public PosDictionary getPosDictionary() {
		return posDictionary;
	}

	/**
	 * 
	 * @param text
	 * @param segOption 分词选项
	 * @return 分词结果
	 */
	public SegResult segment(String text, SegOption segOption) {
		char doc[] = text.toCharArray();
		return segmentChars(doc, segOption);
	}

	/**
	 * 分词的核心操作，怎样分词由具体的子类实现。
	 * 但分词操作总逻辑本类已经实现：
	 *      1) 处理context上下文
	 *      2) 分句
	 *      3) 分词
	 *      4) 构建分词切分图（由子类实现）
	 *      5) 最优路径（由子类实现）
	 * @param doc
	 * @param segOption
	 * @return 分词结果
	 */
	private SegResult segmentChars(char[] doc, SegOption segOption) {
		// A null option falls back to the defaults of a fresh SegOption.
		if (segOption == null)
			segOption = new SegOption();
		
		Context context = new Context(doc, segOption, this);

		/*
		 * 构建分词切分图
		 */
		SegScheme scheme = new SegScheme(doc, 0, doc.length - 1, context);
		
		// Sentences are segmented only when a core dictionary is present and reports itself ready;
		// otherwise the branch below still produces a result carrying the error.
		if (coreDict != null && coreDict.isDictionaryOk()) {
			int beg = 0, end = 0;
			try {
				//遍历每一个句子
				while (beg < doc.length) {
					// end is inclusive, so each sentence covers doc[beg..end] and the next one
					// starts right after it. For example, an end of 3 from beg 0 gives a
					// four-character sentence, and the next call starts at 4.
					end = getSentenceEnd(doc, beg);
					scheme.addScheme(segSentence(doc, beg, end, context));
					beg = end + 1;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// The failing sentence's text goes into the error message. Sentences already added
				// stay in the scheme, and the rest of the document is not segmented.
				String errStr;
				if (beg >= 0 && beg < doc.length && end >= beg && end <= doc.length) {
					errStr = new String(doc, beg, end - beg + 1);
				} else {
					// When the range is not usable, up to ten characters starting at beg are shown
					// instead.
					int len = (doc.length - beg >= 10) ? 10 : (doc.length - beg);
					errStr = new String(doc, beg, len);
				}
				String errMsg = "segment fault: " + errStr + "\n" + ex.getMessage();
				context.setErrMsg(errMsg);
				logger.error(errMsg);
			}
		} else {	// 词典未加载
			String errMsg = "segment fault: dictionary not found";
			context.setErrMsg(errMsg);
			logger.error(errMsg);
		}
		// The scheme is attached on every path, including the error paths, so callers always get a
		// SegResult.
		context.setScheme(scheme);
		return new SegResult(context);
	}

	/**
	 * Scans from beg for the inclusive end of the next sentence, looking at no more than
	 * Consts.MAX_SENTENCE_LEN characters. A character of type 52 ends the sentence at its own
	 * index. The exception is when the last character of another type was of type 80 or 90, the
	 * character is a space, newline, ASCII or full-width comma or colon, and it is not the last
	 * character of doc. If no split point is found, the last scanned index is returned; -1 means
	 * beg is past the end.
	 */
	public static int getSentenceEnd(char[] doc, int beg) {
		if (beg >= doc.length) return -1;
		
		int end = -1;
		byte lastCharType;
		int nextBeg, nextEnd;
		byte charTypeTable[] = CharTypeTable.getTable();

		/*
		 * 上一个非分隔字符的分类
		 */
		lastCharType = 50;
		// The start value only has to differ from 80 and 90, so a type-52 character at beg splits
		// at once and returns beg.
		nextBeg = beg;
		/*
		 * 句子长度不超过最大句子长度
		 */
		nextEnd = Math.min(nextBeg + Consts.MAX_SENTENCE_LEN, doc.length);

		/*
		 * 遍历最大句子，遇到分隔字符时返回切分点；
		 * 前一字符属于类型80或90时，空格、换行、逗号、冒号不切分（末字符除外）
		 */
		while (nextBeg < nextEnd) {
			byte currCharType = charTypeTable[doc[nextBeg]];
			end = nextBeg;
			// Type-52 characters never update lastCharType, so a run of them is judged against the
			// last character of another type before them.
			if (currCharType != 52) {
				lastCharType = currCharType;
			} else if ((lastCharType != 90 && lastCharType != 80)
					|| " \n,，:：".indexOf(doc[nextBeg]) == -1
					|| nextBeg >= doc.length - 1) {
				//中止分句，并返回当前句子的结束点
				return end;
			}
			nextBeg++;
		}

		return end;
	}

	public String getWordStr(int wordId) {
		return coreDict.getWordString(wordId);
	}
	
	/**
	 * Indexes 0 through 47 map into DictFlag.NATURE_STR; anything else, such as 48 or -1, yields
	 * "Err".
	 */
	public static String getNatureString(int nature) {
		if (nature >= 0 && nature < 48)
			return DictFlag.NATURE_STR[nature];
		else
			return "Err";
	}
	
	/**
	 * A non-negative wordIdInUsrDict means the token came from the user dictionary, so its IDF is
	 * read there; otherwise the core dictionary is looked up by wordId.
	 */
	public double getWordIdf(Token atword) {
		if (atword.wordIdInUsrDict >= 0)
			return userDict.getWordIdf(atword.wordIdInUsrDict);
		else
			return coreDict.getWordIdf(atword.wordId);
	}
	
	public int getCoreDictWordCount() {
		return coreDict.getWordCount();
	}
	
	/**
	 * Zero when no user dictionary is set.
	 */
	public int getUserDictWordCount() {
		if (userDict != null)
			return userDict.getWordCount();
		return 0;
	}

	/**
	 * 核心分词函数：在每个子类中各有不同的实现 <br>
	 * 每个句子独立分词 <br>
	 * 
	 * @param doc
	 * @param beg
	 * @param end
	 * @param context
	 * @return 句子的切分结果
	 */
	protected abstract SegScheme segSentence(
			char[] doc,
			int beg,
			int end,
			Context context);

	/**
	 * Drops this instance's references and does nothing unless a core is marked loaded; callers
	 * decide beforehand whether the core is shared.
	 */
	private void clearCoreDict() {
		if (coreDictLoaded) {
			coreDict = null;
			biGramDict = null;
			nameTrigramDict = null;
			posDictionary = null;
			coreDictLoaded = false;
		}
	}

	/*
	 * 加载静态词典
	 */
	public synchronized boolean useStaticDictionary() {
		// Locking the manager keeps the use/unuse pairs and the reference counts consistent across
		// instances; the instance is locked first, as in every method here. A failed user step
		// rolls back the core step.
		synchronized (staticDictManager) {
			if (useStaticCoreDictionary()) {
				if (useStaticUserDictionary())
					return true;
				else
					unuseStaticCoreDictionary();
			}
			return false;
		}
	}
	
	public synchronized void unuseStaticDictionary() {
		synchronized (staticDictManager) {
			unuseStaticCoreDictionary();
			unuseStaticUserDictionary();
		}
	}
	
	/**
	 * Fails when the static dictionaries are not ready, or when this instance already has any core
	 * loaded, so an instance never mixes a private and a shared core. On success all four fields
	 * point to the shared objects and one reference is added; unuseStaticCoreDictionary removes
	 * that reference.
	 */
	public synchronized boolean useStaticCoreDictionary() {
		synchronized (staticDictManager) {
			if (!staticDictManager.isStaticDictOK() || coreDictLoaded)
				return false;
			coreDict = staticDictManager.getCoreDictStatic();
			biGramDict = staticDictManager.getBiGramDictStatic();
			nameTrigramDict = staticDictManager.getNameTrigramDictStatic();
			posDictionary = staticDictManager.getPosDictionaryStatic();
			coreDictLoaded = true;
			coreDictFromStatic = true;
			staticDictManager.addCoreDictReference();
		}
		return true;
	}
	
	/**
	 * Acts only on a shared core, so calling it twice or on a privately loaded core changes
	 * nothing, and each successful use is matched by exactly one decrement.
	 */
	public synchronized void unuseStaticCoreDictionary() {
		synchronized (staticDictManager) {
			if (coreDictLoaded && coreDictFromStatic) {
				clearCoreDict();
				coreDictFromStatic = false;
				staticDictManager.removeCoreDictReference();
			}
		}
	}
	
	/**
	 * Returns false only when a user dictionary is already set. With none set, it adopts the
	 * shared one and adds a reference if the manager has one. It returns true even when there is
	 * none, so useStaticDictionary can succeed with just a core.
	 */
	private synchronized boolean useStaticUserDictionary() {
		synchronized (staticDictManager) {
			if (userDict == null) {
				if (staticDictManager.getUserDictStatic() != null) {
					userDict = staticDictManager.getUserDictStatic();
					staticDictManager.addUserDictReference();
					userDictFromStatic = true;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Like its core counterpart, releases only a user dictionary obtained from the manager and
	 * removes its reference once.
	 */
	private synchronized void unuseStaticUserDictionary() {
		synchronized (staticDictManager) {
			if (userDict != null && userDictFromStatic) {
				userDict = null;
				userDictFromStatic = false;
				staticDictManager.removeUserDictReference();
			}
		}
	}

}
