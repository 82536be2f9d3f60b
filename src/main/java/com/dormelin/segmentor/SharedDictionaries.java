/*
 * Process-wide holder of one core dictionary set and one user dictionary, each guarded by a
 * reference count. The first load of each reads the data; later loads only add a reference. Each
 * unload removes one, and the data is dropped at zero. The user dictionary is built on coreDict,
 * so it needs the core set loaded. Segmentor reads these fields and adjusts the counts directly
 * under this object's lock when an instance borrows or returns them.
 */
package com.dormelin.segmentor;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.NameTrigramDictionary;
import com.dormelin.dictionary.PosDictionary;
import com.dormelin.dictionary.UserDictionary;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

final class SharedDictionaries {
	static final SharedDictionaries INSTANCE = new SharedDictionaries();	
	
	protected CoreDictionary coreDict;
	protected BiGramDictionary biGramDict;
	protected NameTrigramDictionary nameTrigramDict;
	protected PosDictionary posDictionary;
	
	protected UserDictionary userDict;
	
	protected int coreRefCount = 0;
	
	protected int userRefCount = 0;
	
	/**
	 * loaded is set only by a successful read and cleared when coreRefCount drops to zero;
	 * borrowing checks it.
	 */
	boolean loaded = false;

	private SharedDictionaries() { };
	
	public final synchronized boolean loadCoreDictionary(String path) {

		// Later calls ignore path and just add a reference to the set already read.
		if (coreRefCount == 0) {
			FileInputStream fileInputStream;
	        ObjectInputStream objectInputStream;
	        
	        try {
	            fileInputStream = new FileInputStream(path);
	            // closed also when a read fails
	            try (fileInputStream) {
	                objectInputStream = new ObjectInputStream(fileInputStream);
	            
	                coreDict = new CoreDictionary();
	                coreDict.loadBinaryDict(objectInputStream);
	                biGramDict = new BiGramDictionary(coreDict);
	                biGramDict.loadBinaryDict(objectInputStream);
	                nameTrigramDict =  new NameTrigramDictionary(coreDict);
	                nameTrigramDict.loadBinaryDict(objectInputStream);
	                posDictionary = new PosDictionary();
	                posDictionary.loadBinaryDict(objectInputStream);
	            }
	            
	            // On failure the count is unchanged and false is returned.
	            loaded = true;
	            ++coreRefCount;
	        } catch (Exception e) {
	        	Segmentor.logger.error(e.getMessage());
	            return false;
	        }
		}  else {
			++coreRefCount;
		}
      
        return true;
	}
	
	public final synchronized void unloadCoreDictionary() {
		if (coreRefCount > 0) {
			--coreRefCount;
			if (coreRefCount == 0) {
				coreDict = null;
				biGramDict = null;
				nameTrigramDict = null;
				posDictionary = null;
				loaded = false;
			}
		}
	}
	
	public final synchronized boolean loadUserDictionary(String path) {
		
		if (userRefCount == 0) {
			// With no core set loaded, the user dictionary cannot be built and the call fails.
			if (loaded) {
				userDict = new UserDictionary(coreDict);
			    if (userDict.loadTextDict(path)) {
			    		++userRefCount;
			    		return true;
			    } else {
			    	userDict = null;
			    }
			} 
			return false;
		}  else {
			// The user dictionary already loaded is shared as is; this path is not read.
			++userRefCount;
			return true;
		}
	}
	
	public final synchronized void unloadUserDictionary() {
		if (userRefCount > 0) {
			--userRefCount;
			if (userRefCount == 0) {
				userDict = null;
			}
		}
	}
}
