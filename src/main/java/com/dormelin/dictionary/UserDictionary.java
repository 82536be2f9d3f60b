/*
 * Holds the words of a user text dictionary in its own Aho-Corasick automaton and links them to
 * the core dictionary. Loading reads lines holding a word, attributes and an idf level separated
 * by tabs. It keeps one WordEntry per distinct word in a list, and the list index is the value
 * stored in the automaton. For words the core also has, it records that index in the core
 * dictionary. parseText2Token then reports only entries whose coreId is -1, and the core
 * dictionary's tokens carry the user index for linked words. Every load needs a loaded core
 * dictionary.
 */
package com.dormelin.dictionary;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;
import com.dormelin.segmentor.basicmodule.CharTypeTable;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 自定义词典类
 */
public class UserDictionary extends AhoCorasickDoubleArrayTrie<Integer> {
    private static Logger logger = LoggerFactory.getLogger(UserDictionary.class);
    private ArrayList<WordEntry> words;
    private CoreDictionary core;

    public UserDictionary(CoreDictionary core) {
        this.core = core;
    }

    /**
     * Returns true when the file loads, or when no path is given and the core dictionary is
     * loaded. A missing or unreadable file is logged and gives false.
     */
    public boolean loadTextDict(String path) {
        boolean loaded = false;
        //没有指定自定义词典（可为空）时，只要核心词典可用即视为成功
        if (path != null && path.length() > 0) {
            // 文件数据流读取词频词典
            File f;
            f = new File(path);
            BufferedReader br;
            try {
                // Read as UTF-8 whatever the platform charset, and closed also when loading fails.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
                logger.info("load user dictionary for AhoCorasickTrie:" + path);
                try (br) {
                    loaded = loadFromReader(br);
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        } else if ((core != null) && (core.isDictionaryOk())) {
            loaded = true;
        }
        return loaded;
    }

    public boolean loadDictFromInputStream(InputStream is) {
        // A null stream gives false. The stream is read as UTF-8.
        if (is != null) {
            // loadFromReader closes the reader, and so the caller's stream, only when at least one
            // word was read.
            return loadFromReader(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
        }
        return false;
    }

    /**
     * 自定义分词（用户自定义词典）
     * @param sentence 一段文本(段落分割后的单个句子)
     * @param callback 发现自定义词条后的回调函数
     */
    public void parseText2Token(char[] sentence, int begin, int end, CoreDictionary.IHit callback) {
        // Reports nothing until a non-empty dictionary has loaded, because words stays null
        // otherwise.
        if (words != null) {
            int state = 0;
            //遍历句子
            for (int i = begin; i <= end; i++) {
                state = getState(state, sentence[i]);
                if (output[state] != null) {   //保存找到的的单词以及匹配信息
                    for (int t : output[state]) {
                        // get(t) returns the value stored for the match, which is the list index
                        // put into wordsMap during loading.
                        int idx = get(t);
                        WordEntry ce = words.get(idx);
                        // Only entries with coreId -1 are reported. Linked words are reported by
                        // the core dictionary's scan, whose tokens carry this index.
                        if (ce.coreId == -1) {
                            short ct = 200;
                            // A single-character match takes the character's type as its subtype,
                            // and other matches keep 200, the same default the core dictionary
                            // uses.
                            if (l[t] == 1) {
                                ct = CharTypeTable.get(sentence[i]);
                            }
                            int nf = ce.natureFlag;
                            // 用户词典词条的相对频率
                            int rf = DictFlag.DEFAULT_RELATIVE_FREQ_FOR_USER_DICT;
                            // Tokens get word id -1, the user index, zero extra flags and the
                            // fixed relative frequency for user words. A match ending at i = 7
                            // with l[t] = 3 starts at 5.
                            callback.hit(new Token(i + 1 - l[t], l[t], -1, idx, ct, nf, 0, rf));
                        }
                    }
                }
            }
        }
    }

    protected int getState(int currentState, char character) {
        int newCurrentState = transitionWithRoot(currentState, character);  // 先按success尝试跳转
        while (newCurrentState == -1) { // fail和root的转移边为-1
            currentState = fail[currentState];
            newCurrentState = transitionWithRoot(currentState, character);
        }
        return newCurrentState;
    }

    public String getWordString(int wordId) {
        // Out-of-range ids or an unloaded dictionary give an empty string here, where the core
        // dictionary returns null.
        if ((words != null) && (wordId >= 0) && (wordId < words.size())) {
            return words.get(wordId).word;
        }
        return "";
    }

    public double getWordIdf(int wordId) {
        if ((words != null) && (wordId >= 0) && (wordId < words.size())) {
            return words.get(wordId).idf;
        }
        return 0.0;
    }

    public String getUserTag(int wordId) {
        if ((words != null) && (wordId >= 0) && (wordId < words.size())) {
            return words.get(wordId).userTag;
        }
        return null;
    }

    public int getNatureFlag(int wordId) {
        if ((words != null) && (wordId >= 0) && (wordId < words.size())) {
            return words.get(wordId).natureFlag;
        }
        return 0;
    }

    public boolean isStopWord(int wordId) {
        if ((words != null) && (wordId >= 0) && (wordId < words.size())) {
            return words.get(wordId).isStopWord;
        }
        return false;
    }

    public int getWordCount() {
        if (words != null) {
            return words.size();
        }
        return 0;
    }

    private boolean loadFromReader(BufferedReader br) {
        boolean loaded = false;

        // A load is refused while the core dictionary is not loaded. Otherwise it replaces words
        // with a new list.
        if ((core != null) && (core.isDictionaryOk())) {
            String line;
            TreeMap<String, Integer> wordsMap = new TreeMap<String, Integer>();
            words = new ArrayList<WordEntry>(10000);
            try {
                 long start = System.currentTimeMillis();
                 //逐行读取
                 while ((line = br.readLine()) != null) {
                     line = line.trim();
                     if (line.length() == 0) continue;
                     // Lines are trimmed first, so blank lines and lines whose first non-space
                     // character is # are skipped.
                     if (line.charAt(0) == '#') continue;

                     String[] split = line.split("\t");  // 1[tab]2[tab]3
                     //第一项为单词
                     String key = split[0];

                     WordEntry entry = null;
                     // A repeated word reuses its first entry, so its later lines only parse more
                     // attributes or overwrite its idf.
                     Integer it = wordsMap.get(key);
                     int index = -1;
                     if (it != null) {
                         index = it.intValue();
                         entry = words.get(index);
                     } else {
                         entry = new WordEntry(this, key);
                         index = words.size();
                         words.add(entry);
                         wordsMap.put(key, Integer.valueOf(index));

                         // Only ids above 0 are linked. A word missing from the core gives -1 and
                         // keeps the coreId that WordEntry starts with.
                         int id = core.exactMatchSearch(key);
                         if (id > 0) {
                             core.setWordIdInUsrDict(id, index);
                             entry.coreId = id;
                         }
                     }

                     if (split.length >= 2) {
                         //第二项为词性信息，直接转变为自定义的值
                         entry.parseAttributes(split[1]);
                         if (split.length >= 3) {
                             String idfLevel = split[2];
                             int lvl = -1;
                             // Accepts exactly seven characters that start with idf-lv in any
                             // case, with a level digit counted from 1. For example, IDF-LV3 gives
                             // index 2 and Consts.IDF_VALS[2]. Any other text, or a level beyond
                             // the table, leaves entry.idf unchanged.
                             if ((idfLevel != null) && (idfLevel.length() == (6 + 1)) &&
                                     (idfLevel.toLowerCase().startsWith("idf-lv"))) {
                                 char idx_c = idfLevel.charAt(6);
                                 int idx = idx_c - '1';
                                 if ((idx >= 0) && (idx < Consts.IDF_VALS.length)) {
                                     lvl = idx;
                                 }
                             }
                             if (lvl != -1) {
                                 entry.idf = Consts.IDF_VALS[lvl];
                             }
                         }
                     }
                 }
                 if (words.size() > 0) {
                     // The map's keys and their list indexes become the automaton. With no words,
                     // words is set to null, so parseText2Token and the getters see an empty
                     // dictionary while the load still counts as a success.
                     this.build(wordsMap);
                     br.close();
                 } else {
                     words = null;
                 }
                 long nEndTime = System.currentTimeMillis() - start;
                 logger.info(String.format("done! wordsCount:%d, time:%dms", words != null ? words.size() : 0, nEndTime));
                 loaded = true;
             } catch (FileNotFoundException e) {
                 logger.error(e.getMessage());
             } catch (NumberFormatException e) {
                 logger.error(e.getMessage());
             } catch (IOException e) {
                 logger.error(e.getMessage());
             }
        } else if ((core != null) && (core.isDictionaryOk())) {
            loaded = true;
        }

        return loaded;
    }
}
