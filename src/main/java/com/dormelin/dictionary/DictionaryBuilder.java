/*
 * Compiles the four TAB-separated text sources into one object stream, whose sections
 * Segmentor.loadCoreDict reads back in the same order into the core, bigram, name-trigram and POS
 * dictionaries. readCore must run first: it fixes every word's id in the ids map, and the bigram,
 * trigram and POS writers resolve each word they name against that map, so those words must also
 * appear in CoreDict.txt. A malformed line raises an IllegalArgumentException carrying its file
 * and line, which main prints before exiting with status 1. Output is written to a ".part" file
 * and moved over the target only after every section is written.
 */
package com.dormelin.dictionary;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;
import com.dormelin.segmentor.basicmodule.CharTypeTable;
import com.dormelin.segmentor.common.Consts;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the binary core dictionary from the text sources CoreDict.txt, BiGram.txt,
 * NameTrigram.txt and Pos.txt (UTF-8, TAB separated, '#' comments; see the README). The stream
 * holds, in the loaders' order: the core dictionary, the bigrams, the name trigrams and the
 * part-of-speech data.
 *
 * Usage: DictionaryBuilder sourceDir outputFile
 */
public class DictionaryBuilder {
	/** Counts in CoreDict.txt are per this many corpus tokens. */
	public static final int CORPUS_TOTAL = 10000000;
	/**
	 * Value of a pair that is always joined; ordinary counts must stay below it, and NEVER is
	 * stored as 0.
	 */
	public static final int FORCE = 100000;
	/** Score of a nature transition that Pos.txt does not give. */
	public static final double UNSEEN_TRANSITION = -20.0;

	/** Knowledge flag names of CoreDict.txt. */
	private static final Map<String, Integer> KNOWLEDGE = new HashMap<String, Integer>();

	static {
		// Flag i in this list is bit i, so SURNAME is 1 and POSTFIX_NORMAL, the thirtieth, is 1 <<
		// 29.
		String[] names = { "SURNAME", "GIVEN1", "GIVEN2", "NAMEWORD", "SURNAME_PREFIX", "NAME_TAIL_MIX",
				"NAME_LEFT", "NAME_RIGHT", "AFFIX", "FOREIGN_START", "FOREIGN_END", "FOREIGN_MID",
				"FOREIGN_ANY", "FOREIGN_TAIL_MIX", "JP_START", "JP_END", "SURNAME_AMBIG", "ORG_DOMAIN",
				"ORG_TYPE", "ORG_NAMEWORD", "NUM_LEFT", "NUM_RIGHT", "NUM_JOIN", "NUM_CN", "NUM_AR",
				"COMB_SPLIT", "COMB_KEEP", "SPLIT_SMALL", "SPLIT_NORMAL", "POSTFIX_NORMAL" };
		for (int i = 0; i < names.length; i++)
			KNOWLEDGE.put(names[i], 1 << i);
		// COMB sets bits 25 and 26, that is COMB_SPLIT and COMB_KEEP together; SPLIT_ALWAYS sets
		// bits 27 and 28, SPLIT_SMALL and SPLIT_NORMAL.
		KNOWLEDGE.put("COMB", 0x6000000);
		KNOWLEDGE.put("SPLIT_ALWAYS", 0x18000000);
	}

	/**
	 * Word to id, filled by readCore; id() looks words up here for the later sections.
	 */
	private final Map<String, Integer> ids = new HashMap<String, Integer>();
	/**
	 * Raw CoreDict.txt lines, kept until maxWordId is known and the per-id arrays can be sized.
	 */
	private final List<String[]> coreLines = new ArrayList<String[]>();
	private int maxWordId = 0;

	/**
	 * A wrong argument count exits with status 2 and a bad source with status 1; I/O errors
	 * propagate out of main.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: DictionaryBuilder sourceDir outputFile");
			System.exit(2);
		}
		try {
			new DictionaryBuilder().build(Paths.get(args[0]), Paths.get(args[1]));
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	public void build(Path dir, Path out) throws IOException {
		// Assigned before any relative frequency is computed; the field is static, so the change
		// holds for the whole process.
		Consts.TOTAL_FREQUENCY = CORPUS_TOTAL;
		readCore(dir.resolve("CoreDict.txt"));
		// Arrays are indexed by id, so ids up to 2040 need 2041 slots; ids no line uses keep null
		// or 0 entries.
		int n = maxWordId + 1;
		String[] words = new String[n];
		int[] counts = new int[n], relFreqs = new int[n], natureFlags = new int[n], extras = new int[n];
		double[] idfs = new double[n];
		short[] schemeFlags = new short[n];
		TreeMap<String, Object> trieKeys = new TreeMap<String, Object>();
		for (String[] f : coreLines) {
			int id = ids.get(f[0]);
			words[id] = f[0];
			counts[id] = number(f[2], f);
			relFreqs[id] = CoreDictionary.calcRelativeFrequency(counts[id]);
			natureFlags[id] = natures(f[3], f);
			extras[id] = knowledge(f[4], f);
			schemeFlags[id] = splitFlag(f[0], f[5], f);
			// A '-' IDF is stored as 0.
			idfs[id] = f[6].equals("-") ? 0 : score(f[6], f);
			// Words starting with '<' get an id and array entries but no trie key, so no text
			// matches them.
			if (!f[0].startsWith("<"))
				trieKeys.put(f[0], id);
		}
		IntegerTrie trie = new IntegerTrie();
		trie.build(trieKeys);

		// Written aside and moved in place at the end, so a bad source never leaves a partial file.
		Path part = Paths.get(out + ".part");
		try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(part.toFile())))) {
			new CoreDictionary.VersionInfo(CoreDictionary.HLSEG_DICT_NAME, 3, 0).save(oos);
			// The header, trie, totals and per-id arrays form the core section; the bigram,
			// trigram and POS sections follow in the order the loaders read them.
			trie.saveWithIntegerValues(oos);
			oos.writeInt(CORPUS_TOTAL);
			oos.writeInt(maxWordId);
			oos.writeObject(words);
			oos.writeObject(relFreqs);
			oos.writeObject(idfs);
			oos.writeObject(natureFlags);
			oos.writeObject(extras);
			oos.writeObject(schemeFlags);
			// The character-type table is filled before it is written, so the stream carries its
			// current contents.
			CharTypeTable.initTable();
			oos.writeObject(CharTypeTable.getTable());
			writeBigrams(oos, dir.resolve("BiGram.txt"), counts);
			writeTrigrams(oos, dir.resolve("NameTrigram.txt"));
			writePos(oos, dir.resolve("Pos.txt"));
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(part);
			throw e;
		}
		Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
		System.out.println("dictionary written: " + out + " (" + trieKeys.size() + " words, max id " + maxWordId + ")");
	}

	/** CoreDict.txt: word, id ('-' = next from 2000), count, natures, knowledge flags, split, idf. */
	private void readCore(Path file) throws IOException {
		// Ids 1..1999 come only from explicit values; '-' lines take 2000, 2001 and so on in file
		// order.
		int nextId = 2000;
		// Each line must have exactly 7 fields.
		for (String[] f : lines(file, 7, 7)) {
			if (ids.containsKey(f[0]))
				throw bad(f, "duplicate word " + f[0]);
			int id;
			if (f[1].equals("-")) {
				id = nextId++;
			} else {
				id = number(f[1], f);
				if (id <= 0 || id >= 2000)
					throw bad(f, "explicit ids must be in 1..1999");
				if (ids.containsValue(id))
					throw bad(f, "duplicate id " + id);
			}
			int count = number(f[2], f);
			if (count < 0 || count >= CORPUS_TOTAL)
				throw bad(f, "count must be in 0.." + (CORPUS_TOTAL - 1));
			ids.put(f[0], id);
			maxWordId = Math.max(maxWordId, id);
			coreLines.add(f);
		}
	}

	/** BiGram.txt: first word, second word, value (a count below 100000, FORCE or NEVER). */
	private void writeBigrams(ObjectOutputStream oos, Path file, int[] counts) throws IOException {
		// Sorted by key, and key puts the first id in the high 32 bits, so pairs come out grouped
		// by first word and ascending in second; a repeated pair keeps its last line's value.
		TreeMap<Long, Integer> pairs = new TreeMap<Long, Integer>();
		for (String[] f : lines(file, 3, 3)) {
			int w1 = id(f[0], f), w2 = id(f[1], f);
			if (counts[w1] <= 0)
				throw bad(f, "first word " + f[0] + " needs a count above 0");
			pairs.put(NameTrigramDictionary.key(w1, w2), value(f[2], f));
		}
		// offsets is a prefix-sum index: word w's pairs occupy biPairs entries offsets[w] to
		// offsets[w+1]-1, each stored as second id then value. With two pairs for word 3 and one
		// for word 5, counting sets offsets[4]=2 and offsets[6]=1, and the sums give offsets[3]=0,
		// offsets[4]=offsets[5]=2 and offsets[6]=3.
		int[] offsets = new int[maxWordId + 2];
		int[] biPairs = new int[pairs.size() * 2];
		int i = 0;
		for (Map.Entry<Long, Integer> e : pairs.entrySet()) {
			int w1 = (int) (e.getKey() >> 32);
			offsets[w1 + 1]++;
			// Casting the key to int keeps its low 32 bits, the second word's id.
			biPairs[2 * i] = (int) (long) e.getKey();
			biPairs[2 * i + 1] = e.getValue();
			i++;
		}
		for (int w = 1; w < offsets.length; w++)
			offsets[w] += offsets[w - 1];
		// The counts array is written into this section as well, so the bigram section carries its
		// own copy of the counts.
		oos.writeInt(CORPUS_TOTAL);
		oos.writeObject(offsets);
		oos.writeObject(counts);
		oos.writeObject(biPairs);
	}

	/** NameTrigram.txt: LL, LR or RR, first word, second word, value. */
	private void writeTrigrams(ObjectOutputStream oos, Path file) throws IOException {
		// A TreeMap iterates kinds alphabetically, LL, LR then RR, which is the order
		// NameTrigramDictionary.loadBinaryDict reads them; each table's keys come out ascending
		// for its binary search.
		Map<String, TreeMap<Long, Integer>> tables = new TreeMap<String, TreeMap<Long, Integer>>();
		for (String kind : new String[] { "LL", "LR", "RR" })
			tables.put(kind, new TreeMap<Long, Integer>());
		for (String[] f : lines(file, 4, 4)) {
			TreeMap<Long, Integer> table = tables.get(f[0]);
			if (table == null)
				throw bad(f, "kind must be LL, LR or RR");
			// A repeated kind and pair keeps the last line's value.
			table.put(NameTrigramDictionary.key(id(f[1], f), id(f[2], f)), value(f[3], f));
		}
		for (TreeMap<Long, Integer> table : tables.values()) {
			long[] keys = new long[table.size()];
			int[] values = new int[table.size()];
			int i = 0;
			for (Map.Entry<Long, Integer> e : table.entrySet()) {
				keys[i] = e.getKey();
				values[i++] = e.getValue();
			}
			oos.writeObject(keys);
			oos.writeObject(values);
		}
	}

	/**
	 * Pos.txt: "T prev cur score" a nature transition (START and END are the sentence ends), "E word
	 * nature score" a nature of a word, "W word prev cur score" a word-specific score.
	 */
	private void writePos(ObjectOutputStream oos, Path file) throws IOException {
		// One row and column per nature 0..47; transitions the file does not give keep
		// UNSEEN_TRANSITION.
		double[][] transform = new double[48][48];
		for (double[] row : transform)
			Arrays.fill(row, UNSEEN_TRANSITION);
		TreeMap<Integer, List<double[]>> emissions = new TreeMap<Integer, List<double[]>>();
		TreeMap<Long, Double> wordScores = new TreeMap<Long, Double>();
		for (String[] f : lines(file, 4, 5)) {
			if (f[0].equals("T") && f.length == 5) {
				// START is mapped to 46, the tagger's begin nature.
				transform[nature(f[1], f)][nature(f[2], f)] = score(f[3], f);
			} else if (f[0].equals("E") && f.length == 5) {
				emissions.computeIfAbsent(id(f[1], f), k -> new ArrayList<double[]>())
						.add(new double[] { nature(f[2], f), score(f[3], f) });
			} else if (f[0].equals("W") && f.length == 6) {
				// The key puts the word id from bit 16 up and the two natures in 8 bits each;
				// natures stay below 48, so they fit.
				wordScores.put(PosDictionary.key(id(f[1], f), nature(f[2], f), nature(f[3], f)), score(f[4], f));
			} else {
				throw bad(f, "expected T prev cur score, E word nature score or W word prev cur score");
			}
		}
		// start indexes the emissions the way offsets indexes the bigrams: word w's natures and
		// scores are entries start[w] to start[w+1]-1, in file order, and the final slot holds the
		// total.
		int[] start = new int[maxWordId + 2];
		List<double[]> all = new ArrayList<double[]>();
		for (int w = 0; w <= maxWordId; w++) {
			start[w] = all.size();
			if (emissions.containsKey(w))
				all.addAll(emissions.get(w));
		}
		start[maxWordId + 1] = all.size();
		int[] natures = new int[all.size()];
		double[] values = new double[all.size()];
		for (int i = 0; i < all.size(); i++) {
			natures[i] = (int) all.get(i)[0];
			values[i] = all.get(i)[1];
		}
		// TreeMap order leaves the keys ascending, as the binary search in PosDictionary requires.
		long[] keys = new long[wordScores.size()];
		double[] scores = new double[wordScores.size()];
		int i = 0;
		for (Map.Entry<Long, Double> e : wordScores.entrySet()) {
			keys[i] = e.getKey();
			scores[i++] = e.getValue();
		}
		oos.writeObject(transform);
		oos.writeObject(start);
		oos.writeObject(natures);
		oos.writeObject(values);
		oos.writeObject(keys);
		oos.writeObject(scores);
	}

	/** The data lines of a source split at TABs, each with "file:line" appended for messages. */
	private static List<String[]> lines(Path file, int minFields, int maxFields) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (int i = 0; i < text.size(); i++) {
			String line = text.get(i).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// split drops trailing empty strings, so a line ending in TABs counts fewer fields.
			String[] f = line.split("\t");
			// The location is appended as an extra last element, so the field count is f.length-1
			// and bad() reads the location from the end.
			f = Arrays.copyOf(f, f.length + 1);
			f[f.length - 1] = file.getFileName() + ":" + (i + 1);
			if (f.length - 1 < minFields || f.length - 1 > maxFields)
				throw bad(f, "expected " + minFields + " TAB-separated fields, found " + (f.length - 1));
			result.add(f);
		}
		return result;
	}

	private static IllegalArgumentException bad(String[] f, String why) {
		return new IllegalArgumentException(f[f.length - 1] + ": " + why);
	}

	private int id(String word, String[] f) {
		Integer id = ids.get(word);
		if (id == null)
			throw bad(f, "unknown word " + word);
		return id;
	}

	private static int number(String s, String[] f) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw bad(f, "not a number: " + s);
		}
	}

	private static double score(String s, String[] f) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw bad(f, "not a number: " + s);
		}
	}

	private static int value(String s, String[] f) {
		if (s.equals("FORCE"))
			return FORCE;
		if (s.equals("NEVER"))
			return 0;
		int v = number(s, f);
		if (v < 0 || v >= FORCE)
			throw bad(f, "value must be FORCE, NEVER or 0..99999");
		return v;
	}

	private static int nature(String name, String[] f) {
		int n = name.equals("START") ? 46 : CoreDictionary.getNature(name);
		if (n < 0)
			throw bad(f, "unknown nature " + name);
		return n;
	}

	/**
	 * Only natures 0 to 30 have a flag bit in natureFlag; '-' gives no nature.
	 */
	private static int natures(String list, String[] f) {
		if (list.equals("-"))
			return 0;
		for (String name : list.split(","))
			if (nature(name, f) > 30)
				throw bad(f, "nature " + name + " has no flag bit");
		return CoreDictionary.genNatureFlag(list);
	}

	private static int knowledge(String list, String[] f) {
		int flag = 0;
		if (list.equals("-"))
			return 0;
		for (String name : list.split("\\|")) {
			// A 0x item is parsed as a long and cast, so it can set any of the 32 bits;
			// "SURNAME|0x100" gives 1 | 256 = 257.
			if (name.startsWith("0x"))
				flag |= (int) Long.parseLong(name.substring(2), 16);
			else if (KNOWLEDGE.containsKey(name))
				flag |= KNOWLEDGE.get(name);
			else
				throw bad(f, "unknown knowledge flag " + name);
		}
		return flag;
	}

	/** "中华/人民/共和国" gives a boundary bit after each piece but the last. */
	private static short splitFlag(String word, String split, String[] f) {
		if (split.equals("-"))
			return 0;
		// The pieces must spell the word, and a limit of 16 characters keeps every bit within the
		// short.
		if (!split.replace("/", "").equals(word) || word.length() > 16)
			throw bad(f, "split " + split + " does not spell " + word);
		int flag = 0, pos = 0;
		String[] pieces = split.split("/");
		// Bit pos-1 marks a boundary after character pos: for 中华/人民/共和国 the pieces end at 2 and 4,
		// setting bits 1 and 3, so the flag is 10.
		for (int i = 0; i < pieces.length - 1; i++) {
			pos += pieces[i].length();
			flag |= 1 << (pos - 1);
		}
		return (short) flag;
	}

	/** The trie with word ids as values; they are saved as the Integer[] the loaders read. */
	private static class IntegerTrie extends AhoCorasickDoubleArrayTrie<Object> {
		void saveWithIntegerValues(ObjectOutputStream oos) throws IOException {
			// Copied into an Integer[] so the serialized values array has that runtime type; every
			// value is a word id stored as Integer, so the copy succeeds.
			v = Arrays.copyOf(v, v.length, Integer[].class);
			save(oos);
		}
	}
}
