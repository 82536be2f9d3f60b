/*
 * Tests loading a user word file on top of the core dictionary, both per instance and through the
 * static dictionaries on Segmentor, and checks the keyword list and the 64- and 32-bit
 * fingerprints built from segmentation results. Each test loads its own BasicSegmentor through
 * Words.load, so user words loaded in one test stay with that instance. userDictionaryLoaders also
 * loads the static dictionaries, attaches instances to them, and detaches everything before
 * unloading them.
 */
package com.dormelin.segmentor;

import static org.junit.Assert.*;

import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegResult;
import com.dormelin.segmentor.common.Token;
import com.dormelin.tools.GenUrlCrc64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class UserDictionaryAndKeywordTest {
	/**
	 * Relative to the working directory; the file holds three entries, as getUserDictWordCount
	 * asserts.
	 */
	private static final String USER = "src/test/resources/user.txt";

	/**
	 * Collects keyword strings in the order getKeywords returns them and asserts that weights
	 * never rise, so callers can compare lists by position.
	 */
	private static List<String> keywords(SegResult r) {
		List<String> words = new ArrayList<String>();
		// Starting at MAX_VALUE lets the first keyword pass the check whatever its weight.
		double last = Double.MAX_VALUE;
		for (Token t : r.getKeywords()) {
			assertTrue("highest weight first", t.weight <= last);
			last = t.weight;
			words.add(t.wordStr);
		}
		return words;
	}

	@Test
	public void userWordsNaturesIdfTagsAndStopWords() {
		BasicSegmentor s = Words.load();
		assertTrue(s.loadUserDict(USER, false));
		assertEquals(3, s.getUserDictWordCount());
		SegOption pos = new SegOption();
		pos.doPosTagging = true;
		SegResult r = s.segment("区块链技术发展很快。", pos);
		assertEquals("区块链/技术/发展/很/快/。", Words.words(r));
		Token chain = Words.token(r, "区块链");
		assertEquals("nz", Segmentor.getNatureString(chain.nature));
		assertEquals("技术词", s.getUserDict().getUserTag(chain.wordIdInUsrDict));
		// The user entry sets the IDF: 区块链 maps to IDF_VALS[0] and the core word 科学 to
		// IDF_VALS[1].
		assertEquals(Consts.IDF_VALS[0], s.getWordIdf(chain), 0);
		// a core word listed in the user file is linked to it
		Token science = Words.token(s.segment("他喜欢科学。", null), "科学");
		assertEquals(s.getCoreDict().exactMatchSearch("科学"), science.wordId);
		assertEquals("科学", s.getUserDict().getWordString(science.wordIdInUsrDict));
		assertEquals(Consts.IDF_VALS[1], s.getWordIdf(science), 0);
		SegOption noStop = new SegOption();
		noStop.outputStopWord = false;
		assertEquals("北京大学/学生/喜欢/科学/。", Words.words(s.segment("北京大学的学生喜欢科学。", noStop)));
		assertEquals("北京大学/的/学生/喜欢/科学/。", Words.words(s.segment("北京大学的学生喜欢科学。", null)));
	}

	@Test
	public void userDictionaryLoaders() throws Exception {
		BasicSegmentor s = Words.load();
		assertTrue("no path loads nothing and succeeds", s.loadUserDict("", false));
		assertNull(s.getUserDict());
		// A missing file fails, unlike the empty path above, and neither call leaves a user
		// dictionary attached.
		assertFalse(s.loadUserDict("no/such/user.txt", false));
		assertNull(s.getUserDict());
		assertFalse("a user dictionary needs a core", new BasicSegmentor().loadUserDict(USER, false));
		try (InputStream in = new FileInputStream(USER)) {
			assertTrue(s.loadUserDictFromInputStream(in, false));
		}
		assertEquals("区块链/技术", Words.words(s.segment("区块链技术", null)));

		// The static dictionaries are shared by instances; this test attaches instances to them
		// and detaches every one before unloadStaticDictionary.
		assertTrue(Segmentor.loadStaticCoreDict(Words.CORE));
		assertTrue(Segmentor.loadStaticUserDict(USER));
		BasicSegmentor shared = new BasicSegmentor();
		// useStaticDictionary takes both the static core and the static user dictionary, so the
		// word count is the file's 3.
		assertTrue(shared.useStaticDictionary());
		assertEquals(3, shared.getUserDictWordCount());
		assertEquals("区块链/技术", Words.words(shared.segment("区块链技术", null)));
		BasicSegmentor own = new BasicSegmentor();
		// This instance shares only the static core and then loads its own user dictionary on top
		// of it.
		assertTrue(own.useStaticCoreDictionary());
		assertTrue("a user dictionary on the shared core", own.loadUserDict(USER, true));
		assertEquals("区块链/技术", Words.words(own.segment("区块链技术", null)));
		own.unuseStaticCoreDictionary();
		shared.unuseStaticDictionary();
		assertEquals(0, shared.getUserDictWordCount());
		Segmentor.unloadStaticDictionary();
		assertNull(Segmentor.getStaticUserDict());
	}

	@Test
	public void keywords() {
		BasicSegmentor s = Words.load();
		SegResult r = s.segment("北京大学的学生喜欢科学。", null);
		assertEquals(new HashSet<String>(Arrays.asList("北京大学", "学生", "喜欢", "科学")), new HashSet<String>(keywords(r)));
		assertSame("computed once", r.getKeywords(), r.getKeywords());
		assertEquals("a person name is a keyword", "王小明", keywords(s.segment("王小明喜欢科学。", null)).get(0));
		SegOption large = new SegOption();
		large.grainSize = com.dormelin.segmentor.common.SegGrain.LARGE;
		assertEquals("an organisation is a keyword", "华为公司", keywords(s.segment("他在华为公司工作。", large)).get(0));
		SegOption two = new SegOption();
		two.maxKeywordCount = 2;
		// A cap of two returns the first two of the full ranking, not some other pair.
		assertEquals(keywords(r).subList(0, 2), keywords(s.segment("北京大学的学生喜欢科学。", two)));
		SegOption western = new SegOption();
		// Western words such as Python are left out of keywords unless calcWestenWord is set.
		western.calcWestenWord = true;
		assertEquals(Arrays.asList("喜欢"), keywords(s.segment("他喜欢Python。", null)));
		assertTrue(keywords(s.segment("他喜欢Python。", western)).contains("Python"));
	}

	@Test
	public void distanceLowersTheWeightOfLateWords() {
		BasicSegmentor s = Words.load();
		// 120 full stops put 科学 far after 学生: with distance reduction off 科学 ranks first, and with
		// the default the later word loses weight and falls behind.
		char[] filler = new char[120];
		Arrays.fill(filler, '。');
		String text = "学生" + new String(filler) + "科学";
		SegOption plain = new SegOption();
		plain.reduceWithDistance = false;
		assertEquals(Arrays.asList("科学", "学生"), keywords(s.segment(text, plain)));
		assertEquals(Arrays.asList("学生", "科学"), keywords(s.segment(text, null)));
	}

	@Test
	public void fingerprints() {
		BasicSegmentor s = Words.load();
		SegResult a = s.segment("他喜欢科学。", null);
		SegResult b = s.segment("我喜欢科学！", null);
		SegResult c = s.segment("他喜欢学生。", null);
		// Changing the subject 他 to 我 and the final punctuation leaves both fingerprints equal,
		// while swapping 科学 for 学生 changes them.
		assertEquals(a.getUuid64(), b.getUuid64());
		assertEquals(a.getUuid32(), b.getUuid32());
		assertNotEquals(a.getUuid64(), c.getUuid64());
		assertNotEquals(a.getUuid32(), c.getUuid32());
		SegOption one = new SegOption();
		// When one keyword is counted, the two sentences share their top keyword and so the
		// fingerprint; the default count tells them apart.
		one.uuidKeywordsCount = 1;
		assertEquals("only the top keyword counts", s.segment("北京大学发布公告。", one).getUuid64(),
				s.segment("北京大学的学生喜欢科学。", one).getUuid64());
		assertNotEquals(s.segment("北京大学发布公告。", null).getUuid64(),
				s.segment("北京大学的学生喜欢科学。", null).getUuid64());
		// Pins both checksums of the conventional check string 123456789, so any change to the CRC
		// tables or algorithm shows up here.
		assertEquals(0x995DC9BBDF1939FAL, GenUrlCrc64.GenCrc64Long("123456789"));
		assertEquals(0xCBF43926, GenUrlCrc64.GenCrc32("123456789"));
	}
}
