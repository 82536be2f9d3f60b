package com.dormelin.segmentor.common;

/** Segmentation grain: NORMAL words, SMALL pieces, or LARGE compounds kept whole. */
public enum SegGrain {
	NORMAL, SMALL, LARGE
}
