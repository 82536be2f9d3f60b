/*
 * Loads the compiled core dictionary from the working directory with no user dictionary, and exits
 * with status 1 if that fails. It then segments all arguments joined by single spaces, with
 * part-of-speech tagging on. It prints each word with its nature, the keywords with two-decimal
 * weights, and the 64- and 32-bit fingerprints in hex.
 */
package example;

import com.dormelin.segmentor.BasicSegmentor;
import com.dormelin.segmentor.Segmentor;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegResult;
import com.dormelin.segmentor.common.Token;

/**
 * Segments the text given on the command line with part-of-speech tagging, and prints the words
 * with their natures, the keywords and the fingerprint.
 */
public class SegmentText {
	public static void main(String[] args) {
		BasicSegmentor segmentor = new BasicSegmentor();
		if (!segmentor.loadDictionary(Segmentor.CoreDictPath + Segmentor.CoreDictFileName, null)) {
			System.err.println("cannot load " + Segmentor.CoreDictPath + Segmentor.CoreDictFileName + "; build first");
			System.exit(1);
		}
		SegOption option = new SegOption();
		option.doPosTagging = true;
		SegResult result = segmentor.segment(String.join(" ", args), option);

		StringBuilder words = new StringBuilder();
		for (Token token : result)
			words.append(result.getWordStr(token)).append('/').append(Segmentor.getNatureString(token.nature)).append(' ');
		System.out.println(words.toString().trim());

		StringBuilder keywords = new StringBuilder("keywords:");
		for (Token token : result.getKeywords())
			keywords.append(' ').append(token.wordStr).append(String.format("(%.2f)", token.weight));
		System.out.println(keywords);
		System.out.println("fingerprint: " + Long.toHexString(result.getUuid64()) + " / " + Integer.toHexString(result.getUuid32()));
	}
}
