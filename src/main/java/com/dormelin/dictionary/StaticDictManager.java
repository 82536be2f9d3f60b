/*
 * Keeps one process-wide set of static dictionaries behind reference counts. loadStaticCoreDict
 * reads the core, bigram, name trigram and part-of-speech dictionaries in that order from one
 * object stream, since each reader continues where the previous one stopped. The bigram and
 * trigram dictionaries are built on the core dictionary. The user dictionary can load only after
 * the core set has loaded. Each unload releases its objects when its count reaches zero. Loading,
 * unloading and count changes are synchronized, while the getters read the fields without locking.
 */
package com.dormelin.dictionary;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有匹配细粒度分词需要的字典统一加载与管理
 */
public class StaticDictManager {
    private static Logger logger = LoggerFactory.getLogger(StaticDictManager.class);
    private static final StaticDictManager INSTANCE = new StaticDictManager();
    private CoreDictionary coreDict;
    private BiGramDictionary biGramDict;
    private NameTrigramDictionary nameTrigramDict;
    private PosDictionary posDict;
    private UserDictionary userDict;
    private int coreDictRefCount = 0;
    private int userDictRefCount = 0;
    private boolean staticDictOk = false;

    private StaticDictManager() { }

    public static StaticDictManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean loadStaticCoreDict(String dictPath) {
        // Only the first load reads the file. Later calls only count a reference and ignore
        // dictPath, so a different path does not replace the loaded dictionaries.
        if (coreDictRefCount == 0) {
            try {
                //加载词频字典
                // closed also when a read fails
                try (FileInputStream fin = new FileInputStream(dictPath)) {
                    ObjectInputStream in = new ObjectInputStream(fin);
                    coreDict = new CoreDictionary();
                    coreDict.loadBinaryDict(in);
                    biGramDict = new BiGramDictionary(coreDict);
                    biGramDict.loadBinaryDict(in);
                    nameTrigramDict = new NameTrigramDictionary(coreDict);
                    nameTrigramDict.loadBinaryDict(in);
                    posDict = new PosDictionary();
                    posDict.loadBinaryDict(in);
                }
                staticDictOk = true;
                coreDictRefCount++;
                return true;
            } catch (Exception e) {
                // After a failure the count stays 0 and staticDictOk stays false, so the next call
                // reads the file again.
                logger.error(e.getMessage());
            }
            return false;
        } else {
            coreDictRefCount++;
            return true;
        }
    }

    public synchronized void unloadStaticCoreDict() {
        // The pre-decrement drops the objects only on the call that takes the count from 1 to 0,
        // and calls made at 0 do nothing. The user dictionary and its count are left as they are.
        if ((coreDictRefCount > 0) && ((--coreDictRefCount) == 0)) {
            coreDict = null;
            biGramDict = null;
            nameTrigramDict = null;
            posDict = null;
            staticDictOk = false;
        }
    }

    public synchronized boolean loadStaticUserDict(String userDictPath) {
        if (userDictRefCount == 0) {
            // Requires the core set, because the user dictionary links its words to core word ids.
            if (staticDictOk) {
                userDict = new UserDictionary(coreDict);
                if (userDict.loadTextDict(userDictPath)) {
                    userDictRefCount++;
                    return true;
                } else {
                    userDict = null;
                    return false;
                }
            } else {
                return false;
            }
        } else {
            userDictRefCount++;
            return true;
        }
    }

    public synchronized void unloadStaticUserDict() {
        if ((userDictRefCount > 0) && ((--userDictRefCount) == 0)) {
            userDict = null;
        }
    }

    public CoreDictionary getCoreDictStatic() {
        return coreDict;
    }
    public BiGramDictionary getBiGramDictStatic() {
        return biGramDict;
    }
    public NameTrigramDictionary getNameTrigramDictStatic() {
        return nameTrigramDict;
    }
    public PosDictionary getPosDictionaryStatic() {
        return posDict;
    }
    public UserDictionary getUserDictStatic() { return userDict; }
    public boolean isStaticDictOK() { return staticDictOk; }

    /**
     * These change the counts without loading or releasing anything. An unload call releases only
     * when the count it finds is 1.
     */
    public synchronized void addCoreDictReference() { coreDictRefCount++; }
    public synchronized void removeCoreDictReference() { coreDictRefCount--; }

    public synchronized void addUserDictReference() { userDictRefCount++; }
    public synchronized void removeUserDictReference() { userDictRefCount--; }
}
