/*
 * Checks how dictionaries are loaded, shared, borrowed, counted and built, through BasicSegmentor,
 * the static Segmentor methods and StaticDictManager. Shared loads are reference counted, so each
 * test that loads shared dictionaries gives every load back before it ends. Segmenting without a
 * dictionary yields the NO_DICT message and an empty result instead of an exception.
 */
package com.dormelin.segmentor;

import static org.junit.Assert.*;

import com.dormelin.dictionary.CoreDictionary;
import com.dormelin.dictionary.DictionaryBuilder;
import com.dormelin.dictionary.StaticDictManager;
import com.dormelin.segmentor.common.Consts;
import com.dormelin.segmentor.common.SegResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Phaser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String NO_DICT = "segment fault: dictionary not found";

	@Test
	public void perInstanceLoadSegmentsAndUnloads() {
		BasicSegmentor s = new BasicSegmentor();
		assertTrue(s.loadDictionary(Words.CORE, null));
		// The refused load must also leave the first dictionary usable for the segment call that
		// follows.
		assertFalse("a second load needs an unload first", s.loadCoreDict(Words.CORE));
		assertEquals("研究/生命/起源", Words.words(s.segment("研究生命起源", null)));
		s.unloadDictionary();
		assertEquals(NO_DICT, s.segment("研究生命起源", null).getErrMsg());
		// A fresh load is accepted once the previous one has been unloaded.
		assertTrue(s.loadCoreDict(Words.CORE));
		assertNull(s.segment("研究", null).getErrMsg());
	}

	@Test
	public void missingOrBadFileFailsAndLeavesNoDictionary() throws Exception {
		File bad = tmp.newFile("bad");
		Files.write(bad.toPath(), "not a dictionary".getBytes(StandardCharsets.UTF_8));
		// cut inside the POS data: core, bigrams and trigrams read, the load still fails
		File cut = tmp.newFile("cut");
		byte[] whole = Files.readAllBytes(new File(Words.CORE).toPath());
		Files.write(cut.toPath(), java.util.Arrays.copyOf(whole, whole.length - 100));
		// A missing file, a garbage file and a truncated one must each fail on every loader and
		// leave no core dictionary behind.
		for (String path : new String[] { "no/such/CoreDict", bad.getPath(), cut.getPath() }) {
			BasicSegmentor s = new BasicSegmentor();
			assertFalse(s.loadDictionary(path, null));
			assertNull(s.getCoreDict());
			SegResult r = s.segment("你好", null);
			assertEquals(NO_DICT, r.getErrMsg());
			assertEquals(0, r.size());
			// The shared loaders also fail on these paths, so there is nothing for
			// useStaticDictionary to borrow.
			assertFalse(Segmentor.loadStaticCoreDict(path));
			assertFalse("nothing shared to use", new BasicSegmentor().useStaticDictionary());
			assertFalse(StaticDictManager.getInstance().loadStaticCoreDict(path));
		}
	}

	@Test
	public void sharedDictionariesAreCountedAndDroppedByTheLastUnload() {
		assertTrue(Segmentor.loadStaticDictionary(Words.CORE, null));
		assertTrue("a second shared load only counts", Segmentor.loadStaticCoreDict("ignored/path"));
		BasicSegmentor s = new BasicSegmentor();
		assertTrue(s.useStaticDictionary());
		// Borrowing hands out the shared instance itself.
		assertSame(Segmentor.getStaticCoreDict(), s.getCoreDict());
		assertEquals("研究/生命/起源", Words.words(s.segment("研究生命起源", null)));
		// Only this segmentor is detached, and the shared dictionary stays loaded.
		s.unuseStaticDictionary();
		assertEquals(NO_DICT, s.segment("研究", null).getErrMsg());
		// Two loads were counted, so this unload leaves the dictionary in place, and the
		// unloadStaticDictionary below frees it.
		Segmentor.unloadStaticCoreDict();
		assertNotNull("one load is still counted", Segmentor.getStaticCoreDict());
		Segmentor.unloadStaticDictionary();
		assertNull(Segmentor.getStaticCoreDict());
		assertFalse("nothing shared to use", new BasicSegmentor().useStaticDictionary());
	}

	@Test
	public void borrowingWaitsForTheSegmentorBeforeLockingTheSharedDictionaries() throws Exception {
		assertTrue(Segmentor.loadStaticCoreDict(Words.CORE));
		BasicSegmentor s = new BasicSegmentor();
		Thread borrower = new Thread(s::useStaticDictionary);
		Thread sharedUser = new Thread(Segmentor::unloadStaticUserDict);
		// as a thread inside unuseStaticCoreDictionary, before it locks the shared dictionaries
		synchronized (s) {
			// The borrower blocks on the monitor of s, which this thread holds.
			borrower.start();
			// Polling until the borrower is BLOCKED makes sharedUser run while the borrower is
			// still waiting.
			while (borrower.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			sharedUser.start();
			// unloadStaticUserDict needs the shared lock. If the waiting borrower held it,
			// sharedUser would still be alive after the two-second join.
			sharedUser.join(2000);
			assertFalse("the waiting borrower holds the shared lock: deadlock", sharedUser.isAlive());
		}
		// Leaving the synchronized block releases s, so the borrower can finish.
		borrower.join();
		assertSame(Segmentor.getStaticCoreDict(), s.getCoreDict());
		s.unuseStaticDictionary();
		// Only one shared load was made, so one unload frees the dictionary.
		Segmentor.unloadStaticCoreDict();
		assertNull(Segmentor.getStaticCoreDict());
	}

	@Test
	public void staticDictManagerLoadsOnceAndCounts() throws Exception {
		StaticDictManager m = StaticDictManager.getInstance();
		assertTrue(m.loadStaticCoreDict(Words.CORE));
		assertTrue(m.isStaticDictOK());
		CoreDictionary core = m.getCoreDictStatic();
		// A repeat load only raises the count and keeps the same instance.
		assertTrue(m.loadStaticCoreDict(Words.CORE));
		assertSame(core, m.getCoreDictStatic());
		assertNotNull(m.getPosDictionaryStatic());
		m.unloadStaticCoreDict();
		assertSame(core, m.getCoreDictStatic());
		m.unloadStaticCoreDict();
		assertNull(m.getCoreDictStatic());
		assertFalse(m.isStaticDictOK());

		// two threads take a reference for each look-up, then all of them are given back
		assertTrue(m.loadStaticCoreDict(Words.CORE));
		// With two parties, both threads start their loops together, so their reference updates
		// overlap.
		Phaser start = new Phaser(2);
		Runnable borrow = () -> {
			start.arriveAndAwaitAdvance();
			// Each look-up takes one reference, 4,000,000 per thread.
			for (int i = 0; i < 4000000; i++) {
				m.addCoreDictReference();
				m.getCoreDictStatic().exactMatchSearch("科学");
			}
		};
		Thread one = new Thread(borrow), two = new Thread(borrow);
		one.start();
		two.start();
		one.join();
		two.join();
		// Here 2 × 4,000,000 references are given back. The final unload can then bring the count
		// to zero only if no increment was lost under contention.
		for (int i = 0; i < 8000000; i++)
			m.removeCoreDictReference();
		m.unloadStaticCoreDict();
		assertNull("references taken and given back on two threads", m.getCoreDictStatic());
	}

	@Test
	public void lookUpsGiveWhatTheSourcesSay() throws Exception {
		BasicSegmentor s = Words.load();
		CoreDictionary core = s.getCoreDict();
		int id = core.exactMatchSearch("科学");
		// Ids below 2000 belong to class words, so a real word gets 2000 or more.
		assertTrue(id >= 2000);
		assertEquals("科学", s.getWordStr(id));
		assertEquals(-1, core.exactMatchSearch("不在词典"));
		// Lines whose second tab-separated field is "-" are counted as real words.
		long realWords = Files.lines(new File("dictionary/CoreDict.txt").toPath()).filter(l -> l.split("\t")[1].equals("-")).count();
		assertEquals("ids 0 to 1999, then one per word", 2000 + realWords, s.getCoreDictWordCount());
		assertEquals(101, core.exactMatchSearch("T#月"));
		SegResult r = s.segment("他喜欢科学。", null);
		assertEquals(5.0, s.getWordIdf(Words.token(r, "科学")), 0);
		assertEquals("no idf in the sources: the default level", Consts.IDF_VALS[Consts.IDF_DEFAULT_LEVEL],
				s.getWordIdf(Words.token(r, "他")), 0);
		// The special-word id is a static filled in at core load, so it must equal the word's
		// looked-up id.
		assertEquals(core.exactMatchSearch("中国"), Consts.SPEC_WORD_ID_ZHONGGUO);
	}

	@Test
	public void builderRejectsAMalformedLineNamingFileAndLine() throws Exception {
		Path dir = tmp.newFolder("src").toPath();
		// Working on copies lets the test change BiGram.txt without touching the repository's
		// source files.
		for (String name : new String[] { "CoreDict.txt", "BiGram.txt", "NameTrigram.txt", "Pos.txt" })
			Files.copy(new File("dictionary", name).toPath(), dir.resolve(name));
		// Counting the lines first gives the number of the line appended next.
		int lines = Files.readAllLines(dir.resolve("BiGram.txt")).size();
		// 他 is a known word but 无此词 is not, so the builder must reject this bigram.
		Files.write(dir.resolve("BiGram.txt"), "他\t无此词\t5\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Path out = dir.resolve("CoreDict");
		try {
			new DictionaryBuilder().build(dir, out);
			fail("a bigram with an unknown word was accepted");
		} catch (IllegalArgumentException e) {
			// The message carries the file name and the 1-based line number, which is lines + 1
			// for the appended line.
			assertEquals("BiGram.txt:" + (lines + 1) + ": unknown word 无此词", e.getMessage());
		}
		// After the failure, neither the output file nor its .part temporary may remain.
		assertFalse("no partial dictionary is left", Files.exists(out) || Files.exists(dir.resolve("CoreDict.part")));
	}
}
