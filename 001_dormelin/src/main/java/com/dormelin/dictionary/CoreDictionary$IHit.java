package com.dormelin.dictionary;

import com.dormelin.segmentor.common.Token;

/**
 * Receives each token found by the callback scan, in order of end offset.
 */
public interface CoreDictionary$IHit {
    void hit(Token token);
}
