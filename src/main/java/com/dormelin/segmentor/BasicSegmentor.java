/*
 * Segments one sentence, the inclusive char range start..end of the text buffer, into a SegScheme
 * for Segmentor.segment. A one-char range becomes a single token. A longer range goes through
 * BasicTreatment and the candidate pass below, then number merging, optional name and organisation
 * recognition, postfix merging and ambiguity handling. Both paths then get optional POS tagging
 * and stop-word and delimiter filtering. Any exception is logged with the sentence text, and the
 * sentence yields null.
 */
package com.dormelin.segmentor;

import com.dormelin.ner.NameRecognize;
import com.dormelin.ner.OrgRecognize;
import com.dormelin.postagging.ViterbiPosTagging;
import com.dormelin.segmentor.basicmodule.BasicTreatment;
import com.dormelin.segmentor.basicmodule.CharTypeTable;
import com.dormelin.segmentor.common.Context;
import com.dormelin.segmentor.common.SegOption;
import com.dormelin.segmentor.common.SegScheme;
import com.dormelin.segmentor.common.SegSchemeWithWordInfos;
import com.dormelin.segmentor.common.Token;
import com.dormelin.segmentor.common.WordInfo;
import com.dormelin.segmentor.model.IGenScheme;
import com.dormelin.segmentor.model.MaxMatch;
import com.dormelin.segmentor.model.TinyViterbi;
import com.dormelin.segmentor.model.Viterbi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicSegmentor extends Segmentor {
	private static Logger basicLogger = LoggerFactory.getLogger(BasicSegmentor.class);

	@Override
	protected SegScheme segSentence(char[] text, int start, int end, Context context) {
		SegScheme ret;
		
		try {
			SegOption option = context.getOption();
			// start == end means the sentence is exactly text[start], so no lattice is built.
			if (start == end) {
				ret = new SegScheme(text, start, end, context);
				Token token;
				short charType = CharTypeTable.get(text[start]);
				// only these two char types are looked up in the core dictionary
				if (charType == 110 || charType == 112) {
					token = Token.newToken(text, start, 1, charType, coreDict);
				} else {
					token = Token.newWordNotInDict(start, 1, charType);
				}
				// Set in both branches, so the single token always carries its surface string.
				token.wordStr = new String(text, start, 1);
				ret.addList(token, token, 1);
			} else {
				SegSchemeWithWordInfos schemeWithWordInfo;
				BasicTreatment treatment;
				treatment = new BasicTreatment(context, text, start, end);
				schemeWithWordInfo = treatment.getSegScheme();

				treatment.build();
				// 增加每个单元的候选词(word statge)
				buildCandidateSchemes(schemeWithWordInfo);
				// 优化schemeWithWorkInfo.schemes,去掉交叉，且每个分词位置都有词的的分词方案
				schemeWithWordInfo.splitTokenBySchemeKb(0x18000000);
				// 数字英文合并
				treatment.mergeNumeralAndQuantity();
				treatment.mergeNumeralAndLetter();

				// Word infos are refreshed from the scheme after splitting and merging, so the
				// recognizers below see the merged tokens.
				schemeWithWordInfo.updateWordInfobyScheme();

				// Recognition runs only when enabled, when the scheme has more than one unit, and
				// when a clue is found.
				if (option.doNameRecognize && schemeWithWordInfo.size() > 1 && schemeWithWordInfo.hasNameClue()) {
					NameRecognize nr = new NameRecognize(schemeWithWordInfo, context);
					nr.recognaize();
				}
				if (option.doOrgRecognize && schemeWithWordInfo.size() > 1 && schemeWithWordInfo.hasOrgClue()) {
					OrgRecognize or = new OrgRecognize(schemeWithWordInfo, context);
					or.recognaize();
				}

				// 合并同时整理输出schems
				// 连接前缀和后缀
				treatment.mergePostfix();
				treatment.handleCombiAmbiguity();
				schemeWithWordInfo.prepareSegResult(option);
				ret = schemeWithWordInfo;
			}

			if (option.doPosTagging) {
				ViterbiPosTagging.tag(ret);
			}
			if (option.outputStopWord == false) {
				ret.filterStopWord();
			}
			if (option.outputDelimiter == false) {
				ret.filterDelimiter();
			}
		} catch (Exception e) {
			// end is inclusive, hence the +1 in the length.
			String msg = new String(text, start, end - start + 1);
			basicLogger.error("Segment fatal error: " + msg);
			e.printStackTrace();
			ret = null;
		}

		return ret;

	}

	/**
	 * Walks the word infos left to right. Each position's first candidate is grouped with every
	 * first candidate that starts inside the group and reaches further. If nothing extends it, the
	 * token is added as is. Otherwise a group of 5 to 20 positions goes to a Viterbi model
	 * (TinyViterbi when fastSegment is set), and any other length goes to MaxMatch. Example: a
	 * token over 0..2 gives lastTokenPos 3; if position 1's token ends at 5, the bound becomes 5,
	 * and the span of 5 goes to Viterbi.
	 */
	private void buildCandidateSchemes(SegSchemeWithWordInfos schemeWordInfos) {

		try {
			WordInfo[] words = schemeWordInfos.getWordInfos();
			int lastTokenPos;
			for (int i = 0; i < words.length - 1;) {
				// An exception here, or anywhere in the pass, ends the whole pass and goes on to
				// segSentence, which gives up the sentence rather than use half-built candidates.
				Token token = words[i].candidateWords.getFirst();

				// 查看比最长词更长的词组是否存在
				lastTokenPos = token.offset + token.len - schemeWordInfos.startOffset;
				// The bound is re-read on each pass, so a token reaching further extends the scan
				// itself and the grouping is transitive.
				for (int j = i + 1; j < lastTokenPos; j++) {
					// A position with no candidate cannot extend the group.
					if (words[j].candidateWords.size() == 0)
						continue;
					Token otherToken = words[j].candidateWords.getFirst();
					int otherLastTokenPos = otherToken.offset + otherToken.len - schemeWordInfos.startOffset;
					if (otherLastTokenPos > lastTokenPos)
						lastTokenPos = otherLastTokenPos;
				}
				// 处理这个段落
				if (lastTokenPos == token.offset + token.len - schemeWordInfos.startOffset) {
					schemeWordInfos.addNode(token);
				} else {
					int schemeLen = lastTokenPos - i;
					IGenScheme segment = null;
					if(schemeLen >4 && schemeLen <=20) {
						if (schemeWordInfos.context.getOption().fastSegment)
							segment = new TinyViterbi();
						else
							segment = new Viterbi(schemeWordInfos.context);
					} else {
						segment = new MaxMatch();
					}
					segment.genScheme(schemeWordInfos, i, lastTokenPos);
				}
				// The next group starts right after this one; positions inside the group are never
				// visited as i.
				i = lastTokenPos;
			}
		} catch (Exception e) {
			throw e;
		}
	}

}
