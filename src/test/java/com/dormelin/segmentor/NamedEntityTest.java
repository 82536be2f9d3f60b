/*
 * Checks how person, Japanese, transliterated, organisation and place names are recognised and
 * merged under different SegOption settings, comparing slash-joined words and nature tags against
 * expected strings. One BasicSegmentor is loaded once through Words.load before any test and
 * shared; tests only build options and never change the segmentor. A null option gives the
 * defaults, and the expected outputs show that the defaults keep normal grain and merge Chinese
 * names.
 */
package com.dormelin.segmentor;

import static org.junit.Assert.*;

import com.dormelin.segmentor.common.SegGrain;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegResult;

import org.junit.BeforeClass;
import org.junit.Test;

public class NamedEntityTest {
	/**
	 * Shared by every test and assigned in load before the first test runs.
	 */
	private static BasicSegmentor seg;

	@BeforeClass
	public static void load() {
		seg = Words.load();
	}

	/**
	 * Default options plus part-of-speech tagging, needed wherever a test reads natures and not
	 * only words.
	 */
	private static SegOption pos() {
		SegOption option = new SegOption();
		option.doPosTagging = true;
		return option;
	}

	private static String words(String text, SegOption option) {
		return Words.words(seg.segment(text, option));
	}

	@Test
	public void chinesePersonNames() {
		SegResult r = seg.segment("王小明今天来了。", pos());
		assertEquals("王小明/今天/来/了/。", Words.words(r));
		assertEquals("nr t v u w", Words.natures(r));
		assertEquals("记者/李建国/报道/。", words("记者李建国报道。", null));
		// after a one-character word only a name-context character lets a name start
		assertEquals("他/说/王小明/来/了/。", words("他说王小明来了。", null));
		SegOption apart = new SegOption();
		// Turning off mergeChineseName keeps the surname apart from the given name, while turning
		// off doNameRecognize leaves every name character single, so the two switches act at
		// different stages.
		apart.mergeChineseName = false;
		assertEquals("王/小明/今天/来/了/。", words("王小明今天来了。", apart));
		SegOption off = new SegOption();
		off.doNameRecognize = false;
		assertEquals("王/小/明/今天/来/了/。", words("王小明今天来了。", off));
	}

	@Test
	public void rejectedNameCandidates() {
		// 明 ends and 小 starts a given name, not the other way round
		assertEquals("王/明/小/今天/来/了/。", words("王明小今天来了。", null));
		assertEquals("王/小/今天/来/了/。", words("王小今天来了。", null));
	}

	@Test
	public void japaneseAndTransliteratedNames() {
		SegResult jp = seg.segment("山田太郎今天来了。", pos());
		assertEquals("山田太郎/今天/来/了/。", Words.words(jp));
		assertEquals("nr", Words.natures(jp).split(" ")[0]);
		assertEquals("史密斯/先生/来/了/。", words("史密斯先生来了。", null));
		assertEquals("a start without an end is no name", "山田/今天/来/了/。", words("山田今天来了。", null));
		// 在 never goes before 田中: it is split, and no Japanese name starts at its piece 中
		assertEquals("田中太郎/在/田/中/走/了/。", words("田中太郎在田中走了。", null));
	}

	@Test
	public void organisations() {
		// Organisations merge only at LARGE grain or with mergeOrgInNormalGrainMode; the default
		// normal grain splits them back into their parts.
		SegOption large = pos();
		large.grainSize = SegGrain.LARGE;
		SegResult r = seg.segment("他在华为公司工作。", large);
		assertEquals("他/在/华为公司/工作/。", Words.words(r));
		assertEquals("nt", Segmentor.getNatureString(Words.token(r, "华为公司").nature));
		SegOption normal = new SegOption();
		normal.mergeOrgInNormalGrainMode = true;
		assertEquals("中国银行/发布/公告/。", words("中国银行发布公告。", normal));
		assertEquals("中国银行/发布/公告/。", words("中国银行发布公告。", large));
		assertEquals("split back at normal grain", "他/在/华为/公司/工作/。", words("他在华为公司工作。", null));
		assertEquals("中国/银行/发布/公告/。", words("中国银行发布公告。", null));
		assertEquals("no name part, no organisation", "他/在/公司/工作/。", words("他在公司工作。", large));
	}

	@Test
	public void placesAndOrdinarySuffixes() {
		SegResult r = seg.segment("他住在杏花村。", pos());
		assertEquals("他/住/在/杏花村/。", Words.words(r));
		assertEquals("ns", Segmentor.getNatureString(Words.token(r, "杏花村").nature));
		assertEquals("我/在/朝阳路/等/你/。", words("我在朝阳路等你。", null));
		assertEquals("他/是/科学家/。", words("他是科学家。", null));
		SegOption small = new SegOption();
		small.grainSize = SegGrain.SMALL;
		assertEquals("他/住/在/杏花/村/。", words("他住在杏花村。", small));
		assertEquals("他/是/科学/家/。", words("他是科学家。", small));
	}
}
