/*
 * Holds the core word dictionary as an Aho-Corasick automaton over a double-array trie, with
 * per-word arrays indexed by word id: text, relative frequency, idf, nature flags, extra flags,
 * scheme flags and a link to a user-dictionary index. loadBinaryDict must run first. It reads the
 * trie and the arrays from one object stream, fills shared values in Consts, CharTypeTable and
 * OrgRecognize, and sets loaded, which every scan and search checks. The parseText2Token overloads
 * report every dictionary word that ends at each position of a span. exactMatchSearch and
 * searchWordId test a whole span. The static helpers convert between nature names, bit flags and
 * frequency scales.
 */
package com.dormelin.dictionary;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;
import com.dormelin.ner.OrgRecognize;
import com.dormelin.segmentor.basicmodule.CharTypeTable;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Token;

import java.io.ObjectInputStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 核心字典类，Aho-Corasick自动机
 */
public class CoreDictionary extends AhoCorasickDoubleArrayTrie {
    private static Logger logger = LoggerFactory.getLogger(CoreDictionary.class);
    public static final String HLSEG_DICT_NAME = "Dormelin Segmentor Core Diciontary";
    /**
     * Expected format version 3.0. Its sub version of 0 makes loadBinaryDict accept any sub
     * version of main version 3.
     */
    private final VersionInfo expectedVersion = new VersionInfo(HLSEG_DICT_NAME, 3, 0);  // V3.0
    private VersionInfo loadedVersion;
    /**
     * Highest valid word id. It stays -1 until loading, so every range-checked getter rejects all
     * ids before then.
     */
    private int maxWordId = -1;
    private int[] relativeFreqs;
    private double[] idfs;
    private int[] natureFlags;
    private int[] extraFlags;
    private short[] schemeFlags;
    private String[] words;
    /**
     * For each core word, the user-dictionary index plus one. The zero that a new array starts
     * with means no user entry, which tokens receive as -1.
     */
    private int[] userIds;
    private boolean loaded;

    public CoreDictionary() {
        super();
    }

    /**
     * Reads the trie and the arrays in a fixed order that must match the order the stream was
     * written in. Any failure, a version mismatch included, is rethrown unchecked and leaves
     * loaded false.
     */
    public void loadBinaryDict(ObjectInputStream out) {
        try {
            loaded = false;
            loadedVersion = new VersionInfo();
            loadedVersion.load(out);

            // 版本验证，必须主版本相同
            boolean versionCheckPass = (loadedVersion.getMainVersion() == expectedVersion.getMainVersion()) &&
                    ((expectedVersion.getSubVersion() == 0) ||
                            (expectedVersion.getSubVersion() == loadedVersion.getSubVersion()));
            // Example: with expected version 3.0, a stream of version 3.2 passes because the
            // expected sub version is 0, while 2.0 or 4.0 fails.
            if (!versionCheckPass)
            {
                loaded = false;
                throw new Exception("coreDict version is incorrect!");
            }

            super.load(out);
            // The total frequency goes into a shared static that calcRelativeFrequency and
            // calcAbsoluteFrequency read.
            Consts.TOTAL_FREQUENCY = out.readInt();
            maxWordId = out.readInt();
            words = (String[])out.readObject();
            relativeFreqs = (int[])out.readObject();
            idfs = (double[])out.readObject();
            natureFlags = (int[])out.readObject();
            extraFlags = (int[])out.readObject();
            schemeFlags = (short[])out.readObject();

            byte[] tbl = (byte[])out.readObject();
            // The character type table read from the stream replaces the shared CharTypeTable used
            // for single-character tokens.
            CharTypeTable.setTable(tbl);
            // Sized like words and zero-filled, so no core word starts out linked to a user entry.
            userIds = new int[words.length];
            logger.info(String.format("coreDict successfully loaded!"));
            // Set before the lookups below, because searchWordId returns -1 whenever loaded is
            // false.
            loaded = true;

            Consts.SPEC_WORD_ID_RIBEN = exactMatchSearch("日本");
            Consts.SPEC_WORD_ID_ZHONGGUO = exactMatchSearch("中国");
            Consts.SPEC_WORD_ID_GUOJIA = exactMatchSearch("国家");
            Consts.SPEC_WORD_ID_QUANGUO = exactMatchSearch("全国");
            Consts.SPEC_WORD_ID_PRC = exactMatchSearch("中华人民共和国");
            Consts.SPEC_WORD_ID_PROVINCE = exactMatchSearch("省");
            Consts.SPEC_WORD_ID_CITY = exactMatchSearch("市");
            Consts.SPEC_WORD_ID_COUNTY = exactMatchSearch("县");
            Consts.SPEC_WORD_ID_DISTRICT = exactMatchSearch("区");

            // Each listed key is looked up, and its id, or -1 when the key is absent, is passed to
            // OrgRecognize.
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#家"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#间"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#个"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#只"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#座"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#位"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#户"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#批"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#所"));
            OrgRecognize.setMqStopwordId(exactMatchSearch("M#处"));

        } catch(Throwable e) {
            // sneakyThrow never returns normally, so the caller gets the original exception
            // whether it is checked or not.
            throw sneakyThrow(e);
        }
    }

    public boolean isDictionaryOk() { return loaded; }
    public int getMaxWordID() {
        return maxWordId;
    }
    public int getWordCount() { return (maxWordId + 1); }

    /**
     * 自定义分词时建立切分结果
     * @param sentence 一段文本(段落分割后的单个句子)
     * @return 自定义分词结果
     */
    public List parseText2Token(char[] sentence, int begin, int end) {
        // Scans sentence[begin..end], with end inclusive, and adds one token for each dictionary
        // word ending at each position. The list is empty when the dictionary is not loaded.
        // Example: a match found at i = 5 with l[t] = 2 starts at 5 + 1 - 2 = 4. The user index in
        // each token is the userIds entry minus one, so it is -1 when the word is unlinked.
        int state = 0;
        List<Token> tokens = new LinkedList<Token>();
        if (loaded) {
            //遍历句子
            for (int i = begin; i <= end; i++) {
                state = getState(state, sentence[i]);
                if (output[state] != null) {   //保存找到的的单词以及匹配信息
                    for (int t : output[state]) {
                        tokens.add(new Token(i + 1 - l[t], l[t], ((Integer[]) v)[t],
                                                    Integer.valueOf(userIds[((Integer[]) v)[t]] - 1), (short) 200,
                                                    natureFlags[((Integer[]) v)[t]], extraFlags[((Integer[]) v)[t]],
                                                    relativeFreqs[((Integer[]) v)[t]]));
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Same scan as the list form, but each token goes to callback.hit as soon as it is found. When
     * l[t] is 1, the token's subType is set from CharTypeTable for that character. Nothing is
     * reported when the dictionary is not loaded.
     */
    public void parseText2Token(char[] sentence, int begin, int end, CoreDictionary.IHit callback) {
        if (loaded) {
            int state = 0;
            for (int i = begin; i <= end; i++) {
                state = getState(state, sentence[i]);
                if (output[state] != null) {   //保存找到的的单词以及匹配信息
                    for (int t : output[state]) {
                        Token tok = new Token(i + 1 - l[t], l[t], ((Integer[]) v)[t],
                                Integer.valueOf(userIds[((Integer[]) v)[t]] - 1), (short) 200,
                                natureFlags[((Integer[]) v)[t]], extraFlags[((Integer[]) v)[t]],
                                relativeFreqs[((Integer[]) v)[t]]);
                        if (l[t] == 1) {
                            tok.subType = (short)CharTypeTable.get(sentence[i]);
                        }
                        callback.hit(tok);
                    }
                }
            }
        }
    }

    /**
     * Returns the token for the dictionary word that covers exactly sentence[begin..end], or null.
     * Outputs are checked only at the last position and need l[t] equal to the span length. For
     * begin 2 and end 4, only an entry with l[t] = 3 matches, and shorter words ending there are
     * skipped.
     */
    public Token exactMatchSearch(char[] sentence, int begin, int end) {
        if (loaded) {
            int state = 0;
            for (int i = begin; i <= end; i++) {
                state = getState(state, sentence[i]);
                if (i == end && output[state] != null) {   //保存找到的的单词以及匹配信息
                    for (int t : output[state]) {
                        if (l[t] == end - begin + 1) {
                            return new Token(i + 1 - l[t], l[t], ((Integer[]) v)[t],
                                Integer.valueOf(userIds[((Integer[]) v)[t]] - 1), (short) 200,
                                natureFlags[((Integer[]) v)[t]], extraFlags[((Integer[]) v)[t]],
                                relativeFreqs[((Integer[]) v)[t]]);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the double-array trie directly from the root without failure links, so it succeeds
     * only when the whole span is a key. Each step moves to b + char + 1 and returns -1 as soon as
     * check disagrees with b.
     */
    public int searchWordId(char[] sentence, int begin, int end) {
        int r = -1;
        if (loaded) {
            int b = base[0], p;
            for (int i = begin; i <= end; i++) {
                p = b + sentence[i] + 1;
                if (b != check[p]) {
                    return -1;
                }
                b = base[p];
            }
            // After the last character, the slot at b holds a negative base when a key ends there.
            // A base of -4 selects value index 3.
            p = b;
            int output = base[p];
            if ((b == check[p]) && output < 0) {
                return ((Integer[])v)[-output - 1];
            }
        }
        return r;
    }

    /**
     * Word id of the whole string, or -1 when the string is absent or the dictionary is not
     * loaded.
     */
    public int exactMatchSearch(final String key) {
        return searchWordId(key.toCharArray(), 0, key.length() - 1);
    }

    /**
     * Follows failure links from the current state until the transition for the character gives
     * something other than -1.
     */
    protected int getState(int currentState, char character) {
        int newCurrentState = transitionWithRoot(currentState, character);  // 先按success尝试跳转
        while (newCurrentState == -1) { // fail和root的转移边为-1
            currentState = fail[currentState];
            newCurrentState = transitionWithRoot(currentState, character);
        }
        return newCurrentState;
    }

    public int getNatureFlag(int wordId) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            return natureFlags[wordId];
        }
        return 0;
    }

    public short getSchemeFlag(int wordId) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            return (short)schemeFlags[wordId];
        }
        return 0;
    }

    public double getWordIdf(int wordId) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            // A stored idf of zero or less falls back to the default idf level in Consts. Ids out
            // of range give 0.0.
            return idfs[wordId] > 0 ? idfs[wordId] : Consts.IDF_VALS[Consts.IDF_DEFAULT_LEVEL] ;
        }
        return 0.00;
    }

    public String getWordString(int wordId) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            return words[wordId];
        }
        return null;
    }

    // ----------------------------
    // Functions
    // ----------------------------
    public static int genNatureFlag(String s) {
        // Splits on commas and compares each name, ignoring case, with NATURE_STR entries 0 to 31,
        // setting bit i for the first match. Unknown names add nothing. Example: names found at
        // positions 2 and 5 give 4 | 32 = 36, and a match at position 31 makes the result
        // negative.
        String sa[] = s.split(",");
        int f = 0;
        for (String n : sa) {
            for (int i = 0; i <= 31; i++) {
                if (n.compareToIgnoreCase(DictFlag.NATURE_STR[i]) == 0) {
                    f |= (1 << i);
                    break;
                }
            }
        }
        return f;
    }

    public static int getNature(String n) {
        // Gives -1 when the name has no entry in NATURE_MAP.
        Integer id = (Integer) DictFlag.NATURE_MAP.get(n);
        if (id != null) {
            return id.intValue();
        } else {
            return -1;
        }
    }

    public static String getNatureStr(int id) {
        // Gives an empty string for ids outside NATURE_STR.
        if (id >= 0 && id < DictFlag.NATURE_STR.length) {
            return DictFlag.NATURE_STR[id];
        } else {
            return "";
        }
    }

    public int getNature4NonDictWord(Token at) {
        // Returns the lowest set bit among bits 0 to 30 of the token's natureFlag, so a flag of 12
        // gives 2. A flag with only bit 31 set, or with no bits set, gives 5.
        for (int i = 0; i < 31; i++) {
            if ((at.natureFlag & (1 << i)) != 0) {
                return i;
            }
        }
        return 5;
    }

    public static int calcRelativeFrequency(int freq) {
        // Computes the negative natural log of (freq + 1) / TOTAL_FREQUENCY, scales it by
        // RELATIVE_FREQUENCY_PRECISION and truncates it, so rarer words get larger values. The +1
        // keeps a frequency of zero finite. Example: freq + 1 equal to TOTAL_FREQUENCY gives 0.
        return (int)(-Math.log((freq + 1) / (double)Consts.TOTAL_FREQUENCY) * Consts.RELATIVE_FREQUENCY_PRECISION);
    }

    public static int calcAbsoluteFrequency(int relFreq) {
        // Reverses calcRelativeFrequency up to truncation. A relative value of 0 gives
        // TOTAL_FREQUENCY back, and in general the result approximates freq + 1 rather than freq.
        return (int)(Math.pow(Math.E, -(double)relFreq / Consts.RELATIVE_FREQUENCY_PRECISION) * Consts.TOTAL_FREQUENCY);
    }

    public void addNatureFlag(int wordId, int newFlag) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            natureFlags[wordId] |= newFlag;
        }
    }

    public void removeNatureFlag(int wordId, int removeFlag) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            // XOR with all ones inverts removeFlag, so the AND clears exactly its bits. Ids out of
            // range are ignored.
            natureFlags[wordId] &= 0xFFFFFFFF ^ removeFlag;
        }
    }

    public void setWordIdInUsrDict(int wordId, int uwordId) {
        if ((wordId >= 0) && (wordId <= maxWordId)) {
            // Stored plus one so that zero keeps meaning no link; user index 0 is stored as 1.
            userIds[wordId] = uwordId + 1;
        }
    }

    // 不声明受检异常，将加载中的异常原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave methods that do not declare it.
        throw (T) thrown;
    }
}
