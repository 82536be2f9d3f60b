package com.dormelin.dictionary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialized as name, main version, sub version. save and load must keep the same order.
 */
public class CoreDictionary$VersionInfo {
    private String dictName;
    private int mainVersion;
    /**
     * Package-visible; CoreDictionary reads it directly during the version check.
     */
    int subVersion;

    public CoreDictionary$VersionInfo() {
    }

    public CoreDictionary$VersionInfo(final String dictName, final int mainVer, final int subVer) {
        this.dictName = dictName;
        this.mainVersion = mainVer;
        this.subVersion = subVer;
    }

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
