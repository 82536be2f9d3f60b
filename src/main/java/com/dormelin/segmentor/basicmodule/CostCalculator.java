/*
 * Relaxes a token's best predecessor and accumulated cost during a path search over candidate
 * tokens. Each method works out a candidate cost through prev and stores prev and that cost in
 * from when from has no predecessor yet or the candidate is lower. quickUpdateCost adds the
 * token's own frequency field, updateCost adds a negative-log cost derived from bigram frequency,
 * and updateEndCostForQuickMode copies prev's cost unchanged.
 */
package com.dormelin.segmentor.basicmodule;

import com.dormelin.dictionary.BiGramDictionary;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.Token;

public class CostCalculator {
	private static double smoothing = 1e-5;

	/**
	 * -ln(1e-5) is about 11.51, so zeroFrequencyCost is about 23.03.
	 */
	private static final double baseCost = -Math.log(smoothing);

	private static final double zeroFrequencyCost = baseCost * 2;

	/**
	 * 计算某个词到某个词的代价
	 */
	public static void quickUpdateCost(Token from, Token prev) {

		int newDistance = from.frequency;
		if (prev != null) {
			newDistance += prev.cost;
		}

		// A null from.prev counts as unset, so the first call always wins, and ties keep the
		// earlier predecessor.
		if (from.prev == null || from.cost > newDistance) {
			from.prev = prev;
			from.cost = newDistance;
		}
	}

	/**
	 * 左右概率计算开销
	 */
	public static void updateCost(Token from, Token prev, BiGramDictionary biGramDict) {
		int oldDistance = (prev != null) ? prev.cost : Consts.RELATIVE_FREQ_BEGIN;
		
		int prevWordId = biGramDict.getWordIdForBiGram(prev, true, true);
		int frequency = biGramDict.getBiFrequency(prevWordId, biGramDict.getWordIdForBiGram(from, false, true));
		double relativeCost;
		// A frequency of at least 100000 adds no cost.
		if (frequency >= 100000){
			relativeCost = 0;
		}
		else if (frequency == 0) { // 无词频，给定平滑后的预设cost
			relativeCost = zeroFrequencyCost;
		} else {
			if (frequency < 0) {
				relativeCost = baseCost;
			} else {
				int totalFrequency = biGramDict.getTotalFrequeny();
				int frequencyThis = biGramDict.getWordFrequency(prevWordId);
				// Mixes the unigram and smoothed bigram probabilities; example: frequency 10,
				// frequencyThis 100, total 1000000 gives about 0.095 and a cost near 2.35.
				relativeCost = -Math.log(0.05 * frequencyThis / totalFrequency + 0.95 * ((1 - smoothing) * frequency / frequencyThis + smoothing));
				if (relativeCost < 0) {
					relativeCost = -relativeCost;
				}
			}
		}

		// 计算最终代价
		int newDistance = oldDistance + (int) (relativeCost * Consts.RELATIVE_FREQUENCY_PRECISION);

		if (from.prev == null || from.cost > newDistance) {
			from.prev = prev;
			from.cost = newDistance;
		}
	}

	public static void updateEndCostForQuickMode(Token from, Token prev) {

		// Unlike the other two methods, prev must be non-null here.
		if (from.prev == null || from.cost > prev.cost) {
			from.prev = prev;
			from.cost = prev.cost;
		}

	}

}
