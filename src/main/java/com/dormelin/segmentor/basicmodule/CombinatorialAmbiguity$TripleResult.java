package com.dormelin.segmentor.basicmodule;

public class CombinatorialAmbiguity$TripleResult {
	/**
	 * -1 means undecided. fillBiFrequency sets 0 or 1 and never resets it to -1.
	 */
	int verdict = -1;
	int prevFrequency;
	int nextFrequency;
}
