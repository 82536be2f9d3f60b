/*
 * Exercises the core segmentation path: sentence ends, the choice between maximum matching and the
 * Viterbi model, grain sizes, numeral and time merging, part-of-speech tags, delimiter filtering
 * and bigram hit counting. A single BasicSegmentor loaded in load is shared by all tests, and each
 * result is flattened to slash-joined words through Words for comparison. bigramHitStatistics
 * switches counting on for the shared bigram dictionary and off again before writing, so the other
 * tests run with counting off.
 */
package com.dormelin.segmentor;

import static org.junit.Assert.*;

import com.dormelin.segmentor.common.SegGrain;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegResult;
import com.dormelin.segmentor.common.Token;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentTest {
	private static BasicSegmentor seg;

	/**
	 * A fresh folder for each test, holding the hits file that bigramHitStatistics writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void load() {
		seg = Words.load();
	}

	private static String words(String text, SegOption option) {
		return Words.words(seg.segment(text, option));
	}

	private static SegOption grain(SegGrain grain) {
		SegOption option = new SegOption();
		option.grainSize = grain;
		return option;
	}

	@Test
	public void sentencesAndWords() {
		char[] text = "你好。我们走吧！".toCharArray();
		// getSentenceEnd returns the index of the closing punctuation: in 你好。我们走吧！ the 。 sits at
		// index 2, and a search starting at 3 stops at ！ at index 7.
		assertEquals(2, Segmentor.getSentenceEnd(text, 0));
		assertEquals(7, Segmentor.getSentenceEnd(text, 3));
		// In 价格是1,000元。 the comma at index 4 follows a digit, so the scan runs on to 。 at index 9.
		assertEquals("a comma after a digit does not end the sentence", 9,
				Segmentor.getSentenceEnd("价格是1,000元。".toCharArray(), 0));
		assertEquals("你好/。/我们/走/吧/！", words("你好。我们走吧！", null));
		// span of five: the Viterbi model picks 确实/在理, maximum matching would take 的确/实在
		assertEquals("他/说/的/确实/在理/。", words("他说的确实在理。", null));
		// span of four: maximum matching
		assertEquals("研究/生命/起源", words("研究生命起源", null));
		SegOption slow = new SegOption();
		slow.fastSegment = false;
		assertEquals("他/说/的/确实/在理/。", words("他说的确实在理。", slow));
		// Empty input gives no tokens and no error message, unlike the missing dictionary in the
		// next test.
		SegResult empty = seg.segment("", null);
		assertEquals(0, empty.size());
		assertNull(empty.getErrMsg());
	}

	@Test
	public void noDictionaryGivesAnErrorMessage() {
		SegResult r = new BasicSegmentor().segment("你好", null);
		assertEquals("segment fault: dictionary not found", r.getErrMsg());
		assertEquals(0, r.size());
	}

	@Test
	public void grainSizes() {
		for (SegGrain g : SegGrain.values())
			assertEquals("南京市/长江/大桥", words("南京市长江大桥", grain(g)));
		assertEquals("中华人民共和国/成立/了/。", words("中华人民共和国成立了。", grain(SegGrain.NORMAL)));
		assertEquals("中华/人民/共和国/成立/了/。", words("中华人民共和国成立了。", grain(SegGrain.SMALL)));
		assertEquals("副/总经理/来/了/。", words("副总经理来了。", grain(SegGrain.NORMAL)));
		// pieces of a split sub-scheme are counted once each
		SegResult small = seg.segment("他得了第3名。", grain(SegGrain.SMALL));
		assertEquals("他/得/了/第/3/名/。", Words.words(small));
		assertEquals(7, small.size());
		assertEquals("副总经理/来/了/。", words("副总经理来了。", grain(SegGrain.LARGE)));
	}

	@Test
	public void numeralsMeasuresDatesAndTimes() {
		assertEquals("来/了/三个/人/。", words("来了三个人。", null));
		assertEquals("来/了/三/个/人/。", words("来了三个人。", grain(SegGrain.SMALL)));
		SegOption noMerge = new SegOption();
		noMerge.mergeNumeralAndQuantity = false;
		assertEquals("来/了/三/个/人/。", words("来了三个人。", noMerge));
		SegResult date = seg.segment("2023年5月1日", null);
		assertEquals("2023年/5月/1日", Words.words(date));
		// Every piece of the date gets type 8, which the assertion message calls a time word.
		for (Token t : date)
			assertEquals("a time word", 8, t.type);
		assertEquals("价格/是/1,000元/。", words("价格是1,000元。", null));
		assertEquals("他/得/了/第3名/。", words("他得了第3名。", null));
		assertEquals("他/买/了/MP3/播放器/。", words("他买了MP3播放器。", null));
	}

	@Test
	public void timesWithDianAndTimeUnits() {
		assertEquals("现在/三点半", words("现在三点半", null));
		assertEquals("三点/二十分", words("三点二十分", null));
		assertEquals("三点/一刻", words("三点一刻", null));
		assertEquals("现在/三点二十", words("现在三点二十", null));
		assertEquals(8, Words.token(seg.segment("现在三点二十", null), "三点二十").type);
		// Reads the first token of the context's scheme directly, since these assertions are about
		// token type, not word boundaries.
		assertEquals("a single digit after 点 is a decimal", 4, seg.segment("三点五", null).getContext().getScheme().schemeHead.type);
		// decades, centuries and night watches are time words; other numbers stay measures
		assertEquals(8, seg.segment("八十年代", null).getContext().getScheme().schemeHead.type);
		assertEquals(8, seg.segment("1980年代", null).getContext().getScheme().schemeHead.type);
		// Only the digit count differs from the line above: four-digit 1980年代 counts as a time
		// word, while two-digit 85年代 gets 9.
		assertEquals(9, seg.segment("85年代", null).getContext().getScheme().schemeHead.type);
		assertEquals(8, seg.segment("二十一世纪", null).getContext().getScheme().schemeHead.type);
		assertEquals(9, seg.segment("三十一世纪", null).getContext().getScheme().schemeHead.type);
		assertEquals(8, seg.segment("三更", null).getContext().getScheme().schemeHead.type);
		assertEquals(9, seg.segment("六更", null).getContext().getScheme().schemeHead.type);
	}

	@Test
	public void combinatorialAmbiguity() {
		assertEquals("他/骑/在/马/上/。", words("他骑在马上。", null));
		assertEquals("他/马上/就/来/。", words("他马上就来。", null));
	}

	@Test
	public void partOfSpeechTagging() {
		SegOption pos = new SegOption();
		pos.doPosTagging = true;
		assertEquals("r v n w", Words.natures(seg.segment("他喜欢科学。", pos)));
		assertEquals("n w", Words.natures(seg.segment("你好。", pos)));
		// useNatureILJAtPOS changes the tag of 你好 from n to l; nature code 29 prints as l and code
		// 48 as Err.
		pos.useNatureILJAtPOS = true;
		assertEquals("l w", Words.natures(seg.segment("你好。", pos)));
		assertEquals("l", Segmentor.getNatureString(29));
		assertEquals("Err", Segmentor.getNatureString(48));
	}

	@Test
	public void delimiterFilter() {
		SegOption option = new SegOption();
		option.outputDelimiter = false;
		assertEquals("你好/我们/走/吧", words("你好。我们走吧！", option));
	}

	@Test
	public void bigramHitStatistics() throws Exception {
		// Counting is on only for this one slow segmentation and is switched off before the data
		// is written.
		seg.getBiGramDict().setCountHitsFlag(true);
		SegOption slow = new SegOption();
		slow.fastSegment = false;
		seg.segment("他说的确实在理。", slow);
		seg.getBiGramDict().setCountHitsFlag(false);
		File out = tmp.newFile("hits.txt");
		seg.getBiGramDict().writeHitsData(out.getPath());
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// Each line is first@second, a tab, a stored number, a tab and the hit count; the pairs
		// from the sentence just segmented need a nonzero count, while a pair from a sentence
		// never segmented with counting on shows 0.
		assertTrue(lines.stream().anyMatch(l -> l.matches("的@确实\t2000\t[1-9]\\d*")));
		assertTrue(lines.stream().anyMatch(l -> l.matches("确实@在理\t40\t[1-9]\\d*")));
		assertTrue(lines.contains("研究@生命\t300\t0"));
	}
}
