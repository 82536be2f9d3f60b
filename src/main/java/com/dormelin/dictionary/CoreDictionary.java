/*
 * Builds an Aho-Corasick double-array trie from dictionary words to word ids and keeps parallel
 * per-word arrays indexed by word id: strings, attributes, idf values, nature flags, extras,
 * scheme flags and user-dictionary ids. loadBinaryDict reads a version header, then the trie and
 * the arrays in a fixed order. It installs the character type table and stores the ids of a set of
 * fixed words in Consts and OrgRecognize. Every search returns nothing until that load succeeds
 * and sets dictionaryOk. parseText2Token runs the automaton over a character range and reports
 * each dictionary word ending at each position, either as a list or through an IHit callback,
 * while exactMatchSearch and searchWordId test whether a whole range is one word. Static helpers
 * turn nature names into bit flags and convert between absolute and log-scaled relative
 * frequencies using the global total frequency set during loading.
 */
package com.dormelin.dictionary;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;
import com.dormelin.ner.OrgRecognize;
import com.dormelin.segmentor.basicmodule.CharTypeTable;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Token;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreDictionary extends AhoCorasickDoubleArrayTrie<Integer> {
    private static Logger logger = LoggerFactory.getLogger(CoreDictionary.class);

    public static final String HLSEG_DICT_NAME = "Acme Segmentor Core Diciontary";
    /**
     * The expected sub version is 0, which makes the check below accept any sub version.
     */
    private final VersionInfo expectedVersion = new VersionInfo(HLSEG_DICT_NAME, 3, 0);
    private VersionInfo loadedVersion;
    private int maxWordId = -1;
    private int wordAttributes[];
    private double wordIdfs[];
    private int natureFlags[];
    private int wordExtras[];
    private short schemeFlags[];
    private String wordStrings[];
    private int userWordIds[];
    private boolean dictionaryOk;

    public void loadBinaryDict(final ObjectInputStream ois) {
        try {
            this.dictionaryOk = false;

            // check version
            this.loadedVersion = new VersionInfo();
            this.loadedVersion.load(ois);
            // The main versions must be equal, and the sub versions must also match only when the
            // expected one is non-zero. Example: a stored 3.2 is accepted, but a stored 2.0 is
            // rejected.
            if ((this.loadedVersion.getMainVersion() == expectedVersion.getMainVersion()) && ((expectedVersion.getSubVersion() == 0)
                    || (expectedVersion.getSubVersion() == loadedVersion.subVersion))) {

                // Reads the trie itself; the reads that follow must keep the order in which the
                // writer stored them.
                this.load(ois);
                // Sets a global value that calcRelativeFrequency and calcAbsoluteFrequency depend
                // on.
                Consts.TOTAL_FREQUENCY = ois.readInt();
                this.maxWordId = ois.readInt();
                this.wordStrings = (String[]) ois.readObject();
                this.wordAttributes = (int[]) ois.readObject();
                this.wordIdfs = (double[]) ois.readObject();
                this.natureFlags = (int[]) ois.readObject();
                this.wordExtras = (int[]) ois.readObject();
                this.schemeFlags = (short[]) ois.readObject();
                final byte chType[] = (byte[]) ois.readObject();
                CharTypeTable.setTable(chType);

                // Starts as all zeros; an entry holds the user id plus one, so zero means not in
                // the user dictionary and tokens get -1.
                this.userWordIds = new int[this.wordStrings.length];

                logger.info("coreDict successfully loaded!");

                this.dictionaryOk = true;

            } else {
                this.dictionaryOk = false;
                // Raised inside the try, so the fixed-word lookups below are skipped and the catch
                // passes the exception on unchanged.
                throw new Exception("coreDict version is incorrect!");
            }


            // Each lookup yields -1 if the word is not in the dictionary.
            Consts.SPEC_WORD_ID_RIBEN = exactMatchSearch("日本");
            Consts.SPEC_WORD_ID_ZHONGGUO = exactMatchSearch("中国");
            Consts.SPEC_WORD_ID_GUOJIA = exactMatchSearch("国家");
            Consts.SPEC_WORD_ID_QUANGUO = exactMatchSearch("全国");
            Consts.SPEC_WORD_ID_PRC = exactMatchSearch("中华人民共和国");
            Consts.SPEC_WORD_ID_PROVINCE = exactMatchSearch("省");
            Consts.SPEC_WORD_ID_CITY = exactMatchSearch("市");
            Consts.SPEC_WORD_ID_COUNTY = exactMatchSearch("县");
            Consts.SPEC_WORD_ID_DISTRICT = exactMatchSearch("区");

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
        } catch (final Throwable e) {
            // rethrow lets checked exceptions leave without being declared or wrapped.
            throw rethrow(e);
        }
    }

    public boolean isDictionaryOk() {
        return this.dictionaryOk;
    }

    public int getMaxWordID() {
        return this.maxWordId;
    }

    public int getWordCount() { return (maxWordId + 1); }

    /**
     * start and end are inclusive, and the result is a raw list of Token. Several tokens can end
     * at the same offset when shorter words are suffixes of longer ones.
     */
    public List parseText2Token(final char theInput[], final int start, final int end) {
        int currentState = 0;
        final List tokens = new LinkedList();

        if (dictionaryOk) {
            for (int offset = start; offset <= end; offset++) {
                // Follows failure links so that matches overlapping earlier ones are still found.
                currentState = getState(currentState, theInput[offset]);

                // currentState might hit the Trie
                if (output[currentState] != null) {
                    final int[] hitArray = output[currentState];

                    for (int hitIndex : hitArray) {
                        // The start is derived from the end: a two-char word ending at offset 5
                        // starts at 4.
                        tokens.add(new Token(offset + 1 - l[hitIndex],
                                l[hitIndex], v[hitIndex],
                                userWordIds[v[hitIndex]] - 1,
                                (short) 200,
                                natureFlags[v[hitIndex]],
                                wordExtras[v[hitIndex]],
                                wordAttributes[v[hitIndex]]));
                    }
                }
            }
        }
        return tokens;
    }

    public void parseText2Token(final char theInput[], final int start, final int end, final IHit callback) {
        if (dictionaryOk) {
            int currentState = 0;

            for (int offset = start; offset <= end; offset++) {
                currentState = getState(currentState, theInput[offset]);

                // currentState might hit the Trie
                if (output[currentState] != null) {
                    final int[] hitArray = output[currentState];

                    for (int hitIndex : hitArray) {
                        final Token token = new Token(offset + 1 - l[hitIndex],
                                l[hitIndex], v[hitIndex],
                                userWordIds[v[hitIndex]] - 1,
                                (short) 200,
                                natureFlags[v[hitIndex]],
                                wordExtras[v[hitIndex]],
                                wordAttributes[v[hitIndex]]);

                        // Only this callback variant sets a sub type, and only for
                        // single-character hits, using the character's table type.
                        if (l[hitIndex] == 1) {
                            token.subType = CharTypeTable.get(theInput[offset]);
                        }

                        callback.hit(token);
                    }
                }
            }
        }
    }

    /**
     * The automaton runs over the whole range, and only the outputs at the last character are
     * checked. A hit counts only if its length equals the range length, so the range must be
     * exactly one word.
     */
    public Token exactMatchSearch(final char theInput[], final int start, final int end) {
        int offset;
        int currentState = 0;

        if (dictionaryOk) {
            for (offset = start; offset <= end; offset++) {
                currentState = getState(currentState, theInput[offset]);

                if (offset == end) {
                    if (output[currentState] != null) {
                        final int[] hitArray = output[currentState];
                        for (final int hitIndex : hitArray) {
                            if (l[hitIndex] == end - start + 1) {
                                return new Token(offset + 1 - l[hitIndex], l[hitIndex], v[hitIndex], userWordIds[v[hitIndex]] - 1, (short) 200, natureFlags[v[hitIndex]], wordExtras[v[hitIndex]], wordAttributes[v[hitIndex]]);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the double array directly without failure links. A child slot is base+char+1 and is
     * valid only when its check equals the parent. After the last char, a terminal slot whose
     * check points to itself and whose base is negative holds the value index -base-1. Returns -1
     * on a miss or when nothing is loaded.
     */
    public int searchWordId(final char theInput[], final int start, final int end) {
        int wordId = -1;

        if (dictionaryOk) {
            int currentIndex = base[0];

            for (int offset = start; offset <= end; offset++) {
                final int idx = currentIndex + theInput[offset] + 1;
                if (currentIndex != check[idx]) {
                    return -1;
                } else {
                    currentIndex = base[idx];
                }
            }

            final int idx = currentIndex;
            currentIndex = base[idx];

            if ((idx == check[idx]) && (currentIndex < 0)) {
                wordId = v[-currentIndex - 1];
            }
        }
        return wordId;
    }

    public int exactMatchSearch(final String query) {
        // For an empty query end is -1, so only the root is tested as a terminal.
        return searchWordId(query.toCharArray(), 0, query.length() - 1);
    }


    /**
     * Retries from the failure state until a transition succeeds.
     */
    protected int getState(int currentState, final char character) {
        int newCurrentState = transitionWithRoot(currentState, character);// 先按success跳转
        while (newCurrentState == -1) // 跳转失败的话，按failure跳转
        {
            currentState = fail[currentState];
            newCurrentState = transitionWithRoot(currentState, character);
        }
        return newCurrentState;
    }

    public int getNatureFlag(final int wordId) {
        if (wordId < 0 || wordId > maxWordId) {
            return 0;
        } else {
            return natureFlags[wordId];
        }
    }

    public short getSchemeFlag(final int wordId) {
        if (wordId < 0 || wordId > maxWordId) {
            return 0;
        } else {
            return schemeFlags[wordId];
        }
    }

    public double getWordIdf(final int wordId) {
        if (wordId < 0 || wordId > maxWordId) {
            return 0.0;
        } else {
            // A stored idf of zero or less falls back to the default level value.
            if (wordIdfs[wordId] > 0.0) {
                return wordIdfs[wordId];
            } else {
                return Consts.IDF_VALS[Consts.IDF_DEFAULT_LEVEL];
            }
        }
    }

    public String getWordString(final int wordId) {
        if (wordId < 0 || wordId > maxWordId) {
            return null;
        } else {
            return wordStrings[wordId];
        }
    }

    // natureStr: comma-separated nature names
    public static int genNatureFlag(final String natureStr) {
        // Each name is matched case-insensitively against NATURE_STR entries 0..31, and its index
        // sets that bit. Unknown names are ignored and duplicates set the same bit. Example: if
        // the names sit at indices 1 and 3, "n,v" gives 0b1010 = 10.
        final String[] splitNatures = natureStr.split(",");

        int natureFlag = 0;
        for (final String nature : splitNatures) {
            for (int natureIndex = 0; natureIndex <= 31; natureIndex++) {
                if (nature.compareToIgnoreCase(DictFlag.NATURE_STR[natureIndex]) == 0) {
                    natureFlag |= 1 << natureIndex;
                    break;
                }
            }
        }
        return natureFlag;
    }

    // get integer nature type
    public static int getNature(final String s) {

        // Unknown names give -1.
        final Integer flag = DictFlag.NATURE_MAP.get(s);
        if (flag != null) {
            return flag;
        } else {
            return -1;
        }
    }

    public static String getNatureStr(final int nature) {
        if (nature < 0 || nature >= DictFlag.NATURE_STR.length) {
            return "";
        } else {
            return DictFlag.NATURE_STR[nature];
        }
    }

    // guess a nature from the lowest set nature flag
    public int getNature4NonDictWord(final Token token) {
        // Only bits 0..30 are tested, so a flag set only in bit 31 also falls through to 5.
        for (int i = 0; i < 31; i++) {
            if ((token.natureFlag & (1 << i)) != 0) {
                return i;
            }
        }

        return 5;
    }

    public static int calcRelativeFrequency(final int absFreq) {
        // Computes -ln((absFreq+1)/total) scaled by the precision; the +1 keeps a zero count out
        // of the logarithm.
        return (int) (-Math.log((double) (absFreq + 1) / Consts.TOTAL_FREQUENCY) * Consts.RELATIVE_FREQUENCY_PRECISION);
    }

    public static int calcAbsoluteFrequency(final int relFreq) {
        // Inverts the formula as e^(-rel/precision)*total truncated to int, so a round trip yields
        // about absFreq+1, not absFreq.
        return (int) (Math.pow(Math.E, -(double) relFreq / Consts.RELATIVE_FREQUENCY_PRECISION)
                * Consts.TOTAL_FREQUENCY);
    }

    public void addNatureFlag(final int wordId, final int natureFlag) {
        if (wordId < 0 || wordId > maxWordId) {
            return;
        } else {
            // Ids out of range are ignored here and in the two setters below.
            natureFlags[wordId] |= natureFlag;
        }
    }

    public void removeNatureFlag(final int wordId, final int natureFlag) {
        if (wordId < 0 || wordId > maxWordId) {
            return;
        } else {
            natureFlags[wordId] = natureFlags[wordId] & (~natureFlag);
        }
    }

    public void setWordIdInUsrDict(final int wordId, final int wordIdInUsrDict) {
        if (wordId < 0 || wordId > maxWordId) {
            return;
        } else {
            // Stored plus one so that zero keeps meaning absent.
            userWordIds[wordId] = wordIdInUsrDict + 1;
        }
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Called once for each token found by the callback form of parseText2Token.
     */
    public interface IHit {
        void hit(Token token);
    }

    public static class VersionInfo {
        private String dictName;
        private int mainVersion;
        /**
         * Package-private and read directly during the version check.
         */
        int subVersion;

        public VersionInfo() {
        }

        public VersionInfo(final String dictName, final int mainVer, final int subVer) {
            this.dictName = dictName;
            this.mainVersion = mainVer;
            this.subVersion = subVer;
        }

        /**
         * Writes the name, main and sub version in the same order that load reads them.
         */
        public void save(final ObjectOutputStream oos) throws IOException {
            oos.writeObject(this.dictName);
            oos.writeInt(this.mainVersion);
            oos.writeInt(this.subVersion);
        }

        public void load(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
            this.dictName = (String) ois.readObject();
            this.mainVersion = ois.readInt();
            this.subVersion = ois.readInt();
        }

        public String getDictName() {
            return this.dictName;
        }

        public int getMainVersion() {
            return this.mainVersion;
        }

        public int getSubVersion() {
            return this.subVersion;
        }
    }
}
