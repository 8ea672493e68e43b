package com.jalsalix.agr.ui.help;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;

/**
 * Lucene analyzer for the help index.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>{@link WhitespaceTokenizer} — leaves hyphenated words whole for the next step</li>
 *   <li>{@link WordDelimiterGraphFilter} — splits words on case changes,
 *       numerics and delimiters, keeping the original token</li>
 *   <li>{@link LowerCaseFilter} — case-fold</li>
 * </ol>
 *
 * <p>The index side additionally catenates word parts and runs
 * {@link FlattenGraphFilter} to turn the token graph into a linear stream.
 */
public final class DocAnalyzer extends Analyzer
{
    /**
     * With CATENATE_WORDS, "wi-fi" indexes as "wi-fi", "wi", "fi" and "wifi", so a query of either
     * "wifi" or "wi-fi" matches.
     */
    private static final int INDEX_FLAGS =
            WordDelimiterGraphFilter.GENERATE_WORD_PARTS
          | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
          | WordDelimiterGraphFilter.CATENATE_WORDS
          | WordDelimiterGraphFilter.PRESERVE_ORIGINAL
          | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
          | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS;

    /**
     * Catenation is left out here; the query's parts and original already match the indexed
     * tokens.
     */
    private static final int QUERY_FLAGS =
            WordDelimiterGraphFilter.GENERATE_WORD_PARTS
          | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
          | WordDelimiterGraphFilter.PRESERVE_ORIGINAL
          | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
          | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS;

    private final boolean forIndexing;

    private DocAnalyzer(boolean forIndexing)
    {
        this.forIndexing = forIndexing;
    }

    /** Index-time analyzer — emits parts, catenated words and originals, flattened. */
    public static DocAnalyzer forIndexing()
    {
        return new DocAnalyzer(true);
    }

    /** Query-time analyzer — emits parts and originals without catenation or flattening. */
    public static DocAnalyzer forSearching()
    {
        return new DocAnalyzer(false);
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName)
    {
        // Split at white space only: a tokenizer that splits at hyphens would leave the delimiter
        // filter no "wi-fi" to catenate into "wifi".
        WhitespaceTokenizer tokenizer = new WhitespaceTokenizer();
        TokenStream out;
        if (forIndexing)
        {
            out = new WordDelimiterGraphFilter(tokenizer, INDEX_FLAGS, null);
            // The index writer cannot store a token graph, so catenated and split tokens are
            // flattened to one stream. The query side keeps the graph.
            out = new FlattenGraphFilter(out);
        }
        else
        {
            out = new WordDelimiterGraphFilter(tokenizer, QUERY_FLAGS, null);
        }
        // Lower-casing comes after the delimiter filter because SPLIT_ON_CASE_CHANGE needs the
        // original case.
        out = new LowerCaseFilter(out);
        return new TokenStreamComponents(tokenizer, out);
    }
}
