/*
 * Turns a textual filter such as cf:q >= 10 AND (id IN (1, 2) OR flag = true) into a Condition
 * tree built through ConditionFactory. The grammar is a set of static parser combinators assembled
 * once when the class initialises. Literal parsers for numbers, quoted strings, hex strings,
 * booleans, null and parenthesised lists feed the comparison, IN, NOT IN, LIKE and NOT LIKE
 * parsers, and their mappers call ConditionFactory directly. GENERAL_EXPRESSION_LITERAL and
 * LOGIC_EXPRESSION_LITERAL refer to each other so parenthesised groups can nest. evaluate folds
 * the flat run of conditions and AND/OR tags they produce, giving AND priority over OR. parse runs
 * the top-level PARSER and, on failure, throws an IllegalArgumentException that quotes a short
 * window of the input around the failing position.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.utils.parser.Function;
import com.alibaba.lindorm.client.core.utils.parser.LLParser;
import com.alibaba.lindorm.client.core.utils.parser.Mapper;
import com.alibaba.lindorm.client.core.utils.parser.ParseResult;
import com.alibaba.lindorm.client.core.utils.parser.Parser;
import com.alibaba.lindorm.client.core.utils.parser.Status;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static com.alibaba.lindorm.client.core.utils.parser.LLParser.OPTIONAL_WHITESPACES;
import static com.alibaba.lindorm.client.core.utils.parser.LLParser.WHITESPACES;
import static com.alibaba.lindorm.client.core.utils.parser.LLParser.alternative;
import static com.alibaba.lindorm.client.core.utils.parser.LLParser.regex;
import static com.alibaba.lindorm.client.core.utils.parser.LLParser.sequence;
import static com.alibaba.lindorm.client.core.utils.parser.LLParser.string;

/**
 * Holds no instance state: every field is static and the parsers are built once when the class
 * initialises. Java runs static initialisers in textual order, so each parser field may use only
 * fields declared above it. The one exception is handled inside GENERAL_EXPRESSION_LITERAL, whose
 * body defers its reference to LOGIC_EXPRESSION_LITERAL until parse time.
 */
public class ConditionParser {
    /**
     * Tags that the keyword parsers return as their mapped values. AND and OR flow into the
     * flattened condition list, where doesPrecedeTheLast and createConditionByOP compare them with
     * equals, so those methods and AND_LITERAL/OR_LITERAL must keep using these same strings. The
     * IN, NOT IN, LIKE and NOT LIKE tags come from keyword parsers that the expression parsers
     * chain with then. The expression mappers read only the values that follow, so those four
     * strings do not reach ConditionFactory.
     */
    private static final String                          AND                         = "AND";
    private static final String                          OR                          = "OR";
    private static final String                          IN                          = "IN";
    private static final String                          NOT_IN                      = "NOT IN";
    private static final String                          LIKE                        = "LIKE";
    private static final String                          NOT_LIKE                    = "NOT LIKE";

    // -----------------------------------------------------------------------------------------------------------------
    // Parsers: literals
    // -----------------------------------------------------------------------------------------------------------------

    private static final Parser                          TRUE_LITERAL                = regex("(?i)true")
                                                                                             .map(new Mapper<String, Boolean>() {
                                                                                                 @Override
                                                                                                 public Boolean map(String value) {
                                                                                                     return Boolean.TRUE;
                                                                                                 }
                                                                                             });

    private static final Parser                          FALSE_LITERAL               = regex("(?i)false")
                                                                                             .map(new Mapper<String, Boolean>() {
                                                                                                 @Override
                                                                                                 public Boolean map(String value) {
                                                                                                     return Boolean.FALSE;
                                                                                                 }
                                                                                             });

    /**
     * Accepts true or false in any letter case, because of the (?i) flag, and yields Boolean.TRUE
     * or Boolean.FALSE. Both mappers ignore the matched text, so TRUE, True and true give the same
     * value. VALUE_LITERAL and BOOLEAN_LIST_LITERAL both use this parser.
     */
    private static final Parser                          BOOLEAN_LITERAL             = TRUE_LITERAL.or(FALSE_LITERAL);

    /**
     * Sign tokens used only through the sign alternatives of INTEGER_LITERAL and DECIMAL_LITERAL,
     * where SIGN_MAPPER turns the matched text into a multiplier of 1 or -1.
     */
    private static final Parser                          PLUS_SIGN                   = string("+");

    private static final Parser                          MINUS_SIGN                  = string("-");

    // ------------------------------------------------- Long Parsers ------------------------------------------------
    private static final Parser                          UNSIGNED_INTEGER_LITERAL    = regex("\\d+")
                                                                                             .map(new Mapper<String, Long>() {
                                                                                                 @Override
                                                                                                 public Long map(String value) {
                                                                                                     // Converts the digit run matched by \d+ into a Long.
                                                                                                     // The run carries no sign, so the result is never
                                                                                                     // negative. A run too large for a long makes
                                                                                                     // Long.parseLong throw NumberFormatException from
                                                                                                     // inside this mapper.
                                                                                                     return Long
                                                                                                         .parseLong(value);
                                                                                                 }
                                                                                             });

    /**
     * Turns the zero-or-one sign match collected by atMost(1) into a multiplier. An empty list (no
     * sign written) or a leading + gives 1. Anything else, which given alternative(PLUS_SIGN,
     * MINUS_SIGN) can only be -, gives -1. For -42 the list is [-] and the multiplier is -1; for
     * 42 the list is empty and the multiplier is 1. It is held as a raw Mapper so INTEGER_LITERAL
     * and DECIMAL_LITERAL can share the one instance.
     */
    private static final Mapper                          SIGN_MAPPER                 = new Mapper<List<String>, Long>() {
                                                                                         @Override
                                                                                         public Long map(List<String> values) {
                                                                                             return values.isEmpty()
                                                                                                     || values.get(0)
                                                                                                         .equals("+") ? 1L
                                                                                                     : -1L;
                                                                                         }
                                                                                     };

    /**
     * Parses an optionally signed whole number into a Long. The sign parser is wrapped in
     * tokenize, so whitespace between the sign and the digits is accepted: - 7 parses to -7. The
     * sequence yields [multiplier, magnitude], which the mapper multiplies. NUMERIC_LITERAL offers
     * DECIMAL_LITERAL before this parser, so input with a period such as 3.5 is meant for the
     * decimal branch rather than stopping at 3.
     */
    private static final Parser                          INTEGER_LITERAL             = sequence(
                                                                                             tokenize(alternative(
                                                                                                     PLUS_SIGN,
                                                                                                     MINUS_SIGN)
                                                                                                     .atMost(1)
                                                                                                     .map(SIGN_MAPPER)),
                                                                                             UNSIGNED_INTEGER_LITERAL)
                                                                                             .map(new Mapper<List<Long>, Long>() {
                                                                                                 @Override
                                                                                                 public Long map(List<Long> values) {
                                                                                                     // values.get(0) is the multiplier from SIGN_MAPPER
                                                                                                     // and values.get(1) the unsigned magnitude. For -42
                                                                                                     // that is -1 * 42 = -42, computed on unboxed longs
                                                                                                     // and boxed again as the Long result.
                                                                                                     return values
                                                                                                             .get(0)
                                                                                                             *
                                                                                                             values.get(1);
                                                                                                 }
                                                                                             });

    // ------------------------------------------------- Double Parsers ----------------------------------------------
    private static final Parser                          PERIOD                      = string(".");

    /**
     * Parses an optionally signed decimal into a Double and accepts two shapes. One is digits, a
     * period and optional further digits, such as 12. or 12.50. The other is a period followed by
     * at least one digit, such as .5. A number with no period is not a decimal here and is left to
     * INTEGER_LITERAL, and no exponent form is recognised. The inner alternatives produce an
     * unsigned Double, and the outer mapper applies the sign.
     */
    private static final Parser                          DECIMAL_LITERAL             = sequence(
                                                                                             tokenize(alternative(
                                                                                                     PLUS_SIGN,
                                                                                                     MINUS_SIGN)
                                                                                                     .atMost(1)
                                                                                                     .map(SIGN_MAPPER)),
                                                                                             alternative(
                                                                                                     sequence(
                                                                                                             UNSIGNED_INTEGER_LITERAL,
                                                                                                             PERIOD,
                                                                                                             regex("\\d*"))
                                                                                                             .map(new Mapper<List<Object>, Double>() {
                                                                                                                 @Override
                                                                                                                 public Double map(List<Object> values) {
                                                                                                                     // Rebuilds the number's text from its parsed pieces.
                                                                                                                     // The integer part has already become a Long, so it
                                                                                                                     // is turned back into digits, and the period and
                                                                                                                     // fraction digits are then joined with an empty
                                                                                                                     // separator. For 12.50 the pieces are [12L, ".",
                                                                                                                     // "50"], giving "12.50" and 12.5. Leading zeros are
                                                                                                                     // lost in the Long round trip, so 007.5 becomes
                                                                                                                     // "7.5", which has the same value. With no fraction
                                                                                                                     // digits, 12. becomes "12." and parses to 12.0.
                                                                                                                     String value = values
                                                                                                                         .get(0)
                                                                                                                         .toString()
                                                                                                                                    + StringUtils
                                                                                                                                        .join("",
                                                                                                                                            values.subList(
                                                                                                                                                1,
                                                                                                                                                values.size()));

                                                                                                                     return Double
                                                                                                                         .parseDouble(value);
                                                                                                                 }
                                                                                                             }),

                                                                                                     sequence(
                                                                                                             PERIOD,
                                                                                                             regex("\\d+"))
                                                                                                             .map(new Mapper<List<String>, Double>() {
                                                                                                                 @Override
                                                                                                                 public Double map(List<String> values) {
                                                                                                                     // Handles the shape with no integer part: the pieces
                                                                                                                     // [".", "5"] are joined into ".5", which
                                                                                                                     // Double.parseDouble reads as 0.5. Here \d+ requires
                                                                                                                     // at least one digit, unlike the \d* above, so a
                                                                                                                     // lone period matches neither shape and is rejected.
                                                                                                                     return Double
                                                                                                                         .parseDouble(StringUtils
                                                                                                                             .join("",
                                                                                                                                 values));
                                                                                                                 }
                                                                                                             })))
                                                                                             .map(new Mapper<List<Object>, Double>() {
                                                                                                 @Override
                                                                                                 public Double map(List<Object> values) {
                                                                                                     // values.get(0) is the Long multiplier from
                                                                                                     // SIGN_MAPPER and values.get(1) the unsigned Double
                                                                                                     // from whichever shape matched. A multiplier of 1
                                                                                                     // keeps the value as it is; any other value means a
                                                                                                     // minus sign was read.
                                                                                                     boolean sign = ((Long) values
                                                                                                         .get(0))
                                                                                                         .longValue() == 1L;

                                                                                                     Double value = (Double) values
                                                                                                         .get(1);

                                                                                                     // Negation subtracts the value from 0d. For -.5 this
                                                                                                     // gives 0 - 0.5 = -0.5, and for -0.0 it gives 0d -
                                                                                                     // 0.0, which is positive zero.
                                                                                                     return sign ? value.doubleValue()
                                                                                                             : 0d - value
                                                                                                                 .doubleValue();
                                                                                                 }
                                                                                             });

    // ------------------------------------------------- Numeric Parsers ---------------------------------------------
    private static final Parser                          NUMERIC_LITERAL             = DECIMAL_LITERAL
                                                                                         .or(INTEGER_LITERAL);

    // ------------------------------------------------- String Parsers ----------------------------------------------
    private static final Parser                          UNESCAPED_STRING_LITERAL    = string("'").then(
                                                                                         regex("[^']*")).skip(
                                                                                         string("'"));

    /**
     * Reads a single-quoted string in which a quote inside the text is written as two quotes.
     * UNESCAPED_STRING_LITERAL matches one quoted run that contains no quote, and atLeast(1)
     * collects runs written back to back; joining them with a single quote restores each doubled
     * quote. For 'it''s' the runs are it and s, so the value is it's. An empty literal '' yields
     * one empty run and so an empty string. Backslashes and other characters are kept literally.
     */
    private static final Parser                          STRING_LITERAL              = UNESCAPED_STRING_LITERAL
                                                                                         .atLeast(1)
                                                                                         .map(new Mapper<List<String>, String>() {
                                                                                             @Override
                                                                                             public String map(List<String> values) {
                                                                                                 return StringUtils
                                                                                                     .join("'", values);
                                                                                             }
                                                                                         });

    /**
     * Reads a lowercase x followed by a quoted string, as in x'...', and converts the decoded text
     * to a byte array with Bytes.toBytesBinary. The prefix is matched by string rather than a
     * case-insensitive regex, so an uppercase X does not start a hex literal. STRING_LITERAL
     * appears ahead of this parser in VALUE_LITERAL, but a plain string literal must begin with a
     * quote, so it cannot consume the x form.
     */
    private static final Parser                          HEX_STRING_LITERAL          = string("x").then(STRING_LITERAL)
                                                                                         .map(new Mapper<String, byte[]>() {
                                                                                             @Override
                                                                                             public byte[] map(String value) {
                                                                                                 return Bytes
                                                                                                     .toBytesBinary(value);
                                                                                             }
                                                                                         });

    // ------------------------------------------------- List Parsers ------------------------------------------------
    private static final Parser                          LEFT_PARENTHESIS            = string("(");

    private static final Parser                          RIGHT_PARENTHESIS           = string(")");

    /**
     * The comma is tokenized, so whitespace after it is consumed here. Whitespace before it is
     * consumed by the OPTIONAL_WHITESPACES that each list parser places ahead of COMMA_SIGN.
     */
    private static final Parser                          COMMA_SIGN                  = tokenize(string(","));

    /**
     * Parses a parenthesised, comma-separated list of one or more booleans into a List<Boolean>.
     * The first element is read alone and the rest as zero or more comma-prefixed repetitions, so
     * empty parentheses are rejected. Optional whitespace is allowed after the opening
     * parenthesis, around each comma and before the closing parenthesis. The sequence yields
     * [first, [rest...]], which the mapper flattens: (true, FALSE) gives [true, [false]] and then
     * [true, false].
     */
    private static final Parser                          BOOLEAN_LIST_LITERAL        = LEFT_PARENTHESIS.skip(
                                                                                         OPTIONAL_WHITESPACES).then(
                                                                                         sequence(
                                                                                             BOOLEAN_LITERAL,
                                                                                             OPTIONAL_WHITESPACES
                                                                                                 .then(COMMA_SIGN)
                                                                                                 .then(BOOLEAN_LITERAL)
                                                                                                 .atLeast(0)
                                                                                                 .skip(OPTIONAL_WHITESPACES)))
                                                                                         .skip(RIGHT_PARENTHESIS)
                                                                                         .map(new Mapper<List<Object>, List<Boolean>>() {
                                                                                             @Override
                                                                                             public List<Boolean> map(List<Object> values) {
                                                                                                 // Copies the head and then every tail element into a
                                                                                                 // fresh ArrayList, keeping input order. The cast of
                                                                                                 // values.get(1) relies on each repetition having
                                                                                                 // yielded the Boolean that followed its comma.
                                                                                                 List<Boolean> fetched = new ArrayList<Boolean>();
                                                                                                 fetched
                                                                                                     .add((Boolean) values
                                                                                                         .get(0));
                                                                                                 fetched
                                                                                                     .addAll((List<Boolean>) values
                                                                                                         .get(1));

                                                                                                 return fetched;
                                                                                             }
                                                                                         });

    /**
     * Parses a parenthesised list of one or more numbers with the same layout rules as
     * BOOLEAN_LIST_LITERAL. Each element comes from NUMERIC_LITERAL, so the raw list may mix Long
     * and Double values. After flattening, unify makes the element type uniform before the list
     * reaches ConditionFactory.in or notIn.
     */
    private static final Parser                          NUMERIC_LIST_LITERAL        = LEFT_PARENTHESIS
                                                                                         .skip(OPTIONAL_WHITESPACES)
                                                                                         .then(
                                                                                             sequence(
                                                                                                 NUMERIC_LITERAL,
                                                                                                 OPTIONAL_WHITESPACES
                                                                                                     .then(COMMA_SIGN)
                                                                                                     .then(NUMERIC_LITERAL)
                                                                                                     .atLeast(0)
                                                                                                     .skip(OPTIONAL_WHITESPACES)))
                                                                                         .skip(RIGHT_PARENTHESIS)
                                                                                         .map(new Mapper<List<Object>, List<Object>>() {
                                                                                             @Override
                                                                                             public List<Object> map(List<Object> values) {
                                                                                                 List<Object> fetched = new ArrayList<Object>();
                                                                                                 fetched
                                                                                                     .add(values.get(0));
                                                                                                 fetched
                                                                                                     .addAll((List<Object>) values
                                                                                                         .get(1));

                                                                                                 // Flattening first and unifying second means unify
                                                                                                 // sees every element at once. A Double anywhere in
                                                                                                 // the list, even after several integers, therefore
                                                                                                 // changes how all the earlier integers are stored.
                                                                                                 return unify(fetched);
                                                                                             }

                                                                                             // Returns a new list of the same length and order
                                                                                             // and never modifies the list it is given. If any
                                                                                             // element is a Double, every Long is widened to a
                                                                                             // Double: (1, 2.5, 3) becomes [1.0, 2.5, 3.0]. If
                                                                                             // there is no Double, the elements are copied
                                                                                             // unchanged, so (1, 2, 3) stays [1L, 2L, 3L].
                                                                                             private List<Object> unify(List<Object> values) {
                                                                                                 List<Object> unifiedValues = null;
                                                                                                 if (hasDoubles(values)) {
                                                                                                     unifiedValues = new ArrayList<Object>(
                                                                                                         values
                                                                                                             .size());
                                                                                                     for (Object value : values) {
                                                                                                         if (value instanceof Double) {
                                                                                                             unifiedValues
                                                                                                                 .add(value);
                                                                                                         } else {
                                                                                                             // Every element that is not a Double is cast to
                                                                                                             // Long, which holds because NUMERIC_LITERAL only
                                                                                                             // yields Long or Double. Longs above 2^53 in
                                                                                                             // magnitude can lose precision when widened:
                                                                                                             // 9007199254740993 becomes 9007199254740992.0.
                                                                                                             unifiedValues
                                                                                                                 .add(new Double(
                                                                                                                     (Long) value));
                                                                                                         }
                                                                                                     }
                                                                                                 } else {
                                                                                                     unifiedValues = new ArrayList<Object>(
                                                                                                         values
                                                                                                             .size());
                                                                                                     unifiedValues
                                                                                                         .addAll(values);
                                                                                                 }
                                                                                                 return unifiedValues;
                                                                                             }

                                                                                             // A linear scan that returns true at the first
                                                                                             // Double found. An all-Long list is scanned to the
                                                                                             // end and returns false.
                                                                                             private boolean hasDoubles(
                                                                                                                        List<Object> values) {
                                                                                                 for (Object value : values) {
                                                                                                     if (value instanceof Double) {
                                                                                                         return true;
                                                                                                     }
                                                                                                 }

                                                                                                 return false;
                                                                                             }
                                                                                         });

    /**
     * Same layout as the other list parsers, but each element is a quoted string decoded by
     * STRING_LITERAL. Doubled quotes inside elements are already collapsed, so ('a''b', 'c')
     * yields [a'b, c].
     */
    private static final Parser                          STRING_LIST_LITERAL         = LEFT_PARENTHESIS
                                                                                         .skip(OPTIONAL_WHITESPACES)
                                                                                         .then(
                                                                                             sequence(
                                                                                                 STRING_LITERAL,
                                                                                                 OPTIONAL_WHITESPACES
                                                                                                     .then(COMMA_SIGN)
                                                                                                     .then(
                                                                                                         STRING_LITERAL)
                                                                                                     .atLeast(0)
                                                                                                     .skip(OPTIONAL_WHITESPACES)))
                                                                                         .skip(RIGHT_PARENTHESIS)
                                                                                         .map(new Mapper<List<Object>, List<String>>() {
                                                                                             @Override
                                                                                             public List<String> map(List<Object> values) {
                                                                                                 List<String> fetched = new ArrayList<String>();
                                                                                                 fetched
                                                                                                     .add((String) values
                                                                                                         .get(0));
                                                                                                 fetched
                                                                                                     .addAll((List<String>) values
                                                                                                         .get(1));

                                                                                                 return fetched;
                                                                                             }
                                                                                         });

    /**
     * Same layout again, with each element an x-prefixed hex string that HEX_STRING_LITERAL has
     * already converted to a byte array. The mapper only flattens head and tail into a
     * List<byte[]>.
     */
    private static final Parser                          HEX_STRING_LIST_LITERAL     = LEFT_PARENTHESIS
                                                                                         .skip(OPTIONAL_WHITESPACES)
                                                                                         .then(
                                                                                             sequence(
                                                                                                 HEX_STRING_LITERAL,
                                                                                                 OPTIONAL_WHITESPACES
                                                                                                     .then(COMMA_SIGN)
                                                                                                     .then(
                                                                                                         HEX_STRING_LITERAL)
                                                                                                     .atLeast(0)
                                                                                                     .skip(OPTIONAL_WHITESPACES)))
                                                                                         .skip(RIGHT_PARENTHESIS)
                                                                                         .map(new Mapper<List<Object>, List<byte[]>>() {
                                                                                             @Override
                                                                                             public List<byte[]> map(List<Object> values) {
                                                                                                 List<byte[]> fetched = new ArrayList<byte[]>();
                                                                                                 fetched
                                                                                                     .add((byte[]) values
                                                                                                         .get(0));
                                                                                                 fetched
                                                                                                     .addAll((List<byte[]>) values
                                                                                                         .get(1));

                                                                                                 return fetched;
                                                                                             }
                                                                                         });

    /**
     * A list given to IN or NOT IN must hold one kind of literal: all numbers, all strings, all
     * hex strings or all booleans. A mixed list such as (1, 'a') matches none of the four
     * alternatives. null cannot appear in a list, because no list parser accepts NULL_LITERAL.
     */
    private static final Parser                          VALUE_LIST_LITERAL          = alternative(
                                                                                             NUMERIC_LIST_LITERAL,
                                                                                             STRING_LIST_LITERAL,
                                                                                             HEX_STRING_LIST_LITERAL,
                                                                                             BOOLEAN_LIST_LITERAL);

    // ------------------------------------------------- Operator Parsers --------------------------------------------
    private static final Parser                          LESS_OR_EQUAL_SIGN_LITERAL  = tokenize(string("<=")
                                                                                         .map(new Mapper<String, CompareOp>() {
                                                                                             // Each sign parser is tokenized, so whitespace after
                                                                                             // the sign is skipped, and maps its text to a fixed
                                                                                             // CompareOp. In COMPARISON_SIGN_LITERAL, <= is
                                                                                             // listed before <. With first-match choice the
                                                                                             // two-character sign is then read whole, rather than
                                                                                             // as < followed by a stray = that no value parser
                                                                                             // accepts.
                                                                                             @Override
                                                                                             public CompareOp map(String value) {
                                                                                                 return CompareOp.LESS_OR_EQUAL;
                                                                                             }
                                                                                         }));

    /**
     * Both <> and != map to NOT_EQUAL, so either spelling yields the same Condition. It is listed
     * ahead of < in COMPARISON_SIGN_LITERAL for the same reason as <=, since <> also begins with
     * <.
     */
    private static final Parser                          NOT_EQUAL_SIGN_LITERAL      = tokenize(alternative(
                                                                                             string("<>"),
                                                                                             string("!="))
                                                                                             .map(new Mapper<String, CompareOp>() {
                                                                                                 @Override
                                                                                                 public CompareOp map(String value) {
                                                                                                     return CompareOp.NOT_EQUAL;
                                                                                                 }
                                                                                             }));

    private static final Parser                          LESS_SIGN_LITERAL           = tokenize(string("<")
                                                                                         .map(new Mapper<String, CompareOp>() {
                                                                                             @Override
                                                                                             public CompareOp map(String value) {
                                                                                                 return CompareOp.LESS;
                                                                                             }
                                                                                         }));

    /**
     * A single = means equality, and there is no == form. In a == 1 the sign parser consumes the
     * first =, and the value parser then meets the second = and fails.
     */
    private static final Parser                          EQUAL_SIGN_LITERAL          = tokenize(string("=")
                                                                                         .map(new Mapper<String, CompareOp>() {
                                                                                             @Override
                                                                                             public CompareOp map(String value) {
                                                                                                 return CompareOp.EQUAL;
                                                                                             }
                                                                                         }));

    /**
     * Listed before > in COMPARISON_SIGN_LITERAL, so the longer sign is taken first, just as <=
     * comes before <.
     */
    private static final Parser                          GREATER_OR_EQUAL_SIGN_LITERAL = tokenize(string(">=")
                                                                                         .map(new Mapper<String, CompareOp>() {
                                                                                             @Override
                                                                                             public CompareOp map(String value) {
                                                                                                 return CompareOp.GREATER_OR_EQUAL;
                                                                                             }
                                                                                         }));

    private static final Parser                          GREATER_SIGN_LITERAL        = tokenize(string(">")
                                                                                         .map(new Mapper<String, CompareOp>() {
                                                                                             @Override
                                                                                             public CompareOp map(String value) {
                                                                                                 return CompareOp.GREATER;
                                                                                             }
                                                                                         }));

    /**
     * Matches is in any case and then consumes WHITESPACES, which plays the part that tokenize
     * plays for the symbol signs. Combined with NULL_LITERAL it gives a IS NULL, which reaches
     * ConditionFactory.compare with CompareOp.IS and a null value.
     */
    private static final Parser                          IS_LITERAL                  = regex("(?i)is").skip(WHITESPACES)
                                                                                         .map(new Mapper<String, CompareOp>() {
                                                                                             @Override
                                                                                             public CompareOp map(String value) {
                                                                                                 return CompareOp.IS;
                                                                                             }
                                                                                         });

    /**
     * Reads IS, which has already consumed the whitespace after it, then not in any case and the
     * whitespace after that, so a IS NOT NULL yields CompareOp.IS_NOT. The mapper ignores the
     * sequence result [IS, "not"]. It comes before IS_LITERAL in COMPARISON_SIGN_LITERAL. If IS
     * were tried first, IS would match and the value parser would face the word not, which is not
     * a value.
     */
    private static final Parser                          IS_NOT_LITERAL              = sequence(IS_LITERAL,
                                                                                         regex("(?i)not"))
                                                                                         .skip(WHITESPACES)
                                                                                         .map(new Mapper<List<Object>, CompareOp>() {
                                                                                             @Override
                                                                                             public CompareOp map(List<Object> value) {
                                                                                                 return CompareOp.IS_NOT;
                                                                                             }
                                                                                         });

    /**
     * Combines every comparison sign into one alternative. Order matters for prefixes: each
     * two-character sign, and IS NOT, comes before the shorter sign or keyword it begins with. The
     * symbol signs are tokenized and the IS forms consume their trailing whitespace, so in every
     * case the value parser starts at the value itself.
     */
    private static final Parser                          COMPARISON_SIGN_LITERAL     = alternative(
                                                                                         LESS_OR_EQUAL_SIGN_LITERAL,
                                                                                         NOT_EQUAL_SIGN_LITERAL,
                                                                                         LESS_SIGN_LITERAL,
                                                                                         EQUAL_SIGN_LITERAL,
                                                                                         GREATER_OR_EQUAL_SIGN_LITERAL,
                                                                                         GREATER_SIGN_LITERAL,
                                                                                         IS_NOT_LITERAL, IS_LITERAL);

    // ------------------------------------------------- Syntax Parsers ----------------------------------------------
    private static final Parser                          COLUMN_NAME_LITERAL         = tokenize(regex("[\\w:]+"))
                                                                                         .map(new Mapper<String, ColumnKey>() {
                                                                                             // Column names are runs of ASCII letters, digits,
                                                                                             // underscores and colons matched by [\w:]+, with
                                                                                             // trailing whitespace skipped by tokenize. Any other
                                                                                             // character, such as a hyphen, dot or quote, ends
                                                                                             // the name. Every expression parser starts with this
                                                                                             // parser, so the ColumnKey built here is always
                                                                                             // element 0 of their sequence results.
                                                                                             @Override
                                                                                             public ColumnKey map(String value) {
                                                                                                 int index = value
                                                                                                     .indexOf(":");
                                                                                                 // indexOf returns -1 when there is no colon and 0
                                                                                                 // when the name starts with one. Both cases fall
                                                                                                 // into this branch, so :q becomes ColumnKey(":q")
                                                                                                 // and is passed whole to the single-argument
                                                                                                 // constructor.
                                                                                                 if (index <= 0) {
                                                                                                     return new ColumnKey(
                                                                                                         value);
                                                                                                 }

                                                                                                 // Only the first colon splits. cf:q gives family cf
                                                                                                 // and qualifier q, and a:b:c gives family a and
                                                                                                 // qualifier b:c. A trailing colon, as in cf:, gives
                                                                                                 // an empty qualifier.
                                                                                                 String family = value
                                                                                                     .substring(0,
                                                                                                         index);

                                                                                                 String qualifier = value
                                                                                                     .substring(index + 1);

                                                                                                 return new ColumnKey(
                                                                                                     family, qualifier);
                                                                                             }
                                                                                         });

    /**
     * Matches null in any case and yields a Java null, typed as byte[] only through the mapper's
     * generic signature. That null becomes values.get(2) in COMPARISON_EXPRESSION_LITERAL and is
     * passed unchanged to ConditionFactory.compare. The grammar does not tie null to IS: a = null
     * also parses and passes null with CompareOp.EQUAL.
     */
    private static final Parser                          NULL_LITERAL                = regex("(?i)null").map(
                                                                                         new Mapper<String, byte[]>() {
                                                                                             @Override
                                                                                             public byte[] map(String value) {
                                                                                                 return null;
                                                                                             }
                                                                                         });

    /**
     * The value on the right of a comparison. NUMERIC_LITERAL yields Long or Double,
     * STRING_LITERAL a String, HEX_STRING_LITERAL a byte[], NULL_LITERAL null and BOOLEAN_LITERAL
     * a Boolean. The value is not tokenized, so whitespace after it is left for the WHITESPACES
     * before a logic operator, or for the optional whitespace before a closing parenthesis.
     */
    private static final Parser                          VALUE_LITERAL               = alternative(NUMERIC_LITERAL,
                                                                                         STRING_LITERAL,
                                                                                         HEX_STRING_LITERAL,
                                                                                         NULL_LITERAL, BOOLEAN_LITERAL);

    /**
     * Parses column, sign and value in that order, giving [ColumnKey, CompareOp, value]. For
     * cf:age >= 18 the mapper calls ConditionFactory.compare with family cf, qualifier age,
     * GREATER_OR_EQUAL and 18L. It is the first alternative in CONDITION_LITERAL, so it is tried
     * before the keyword forms IN, NOT IN, LIKE and NOT LIKE.
     */
    private static final Parser                          COMPARISON_EXPRESSION_LITERAL = sequence(COLUMN_NAME_LITERAL,
                                                                                         COMPARISON_SIGN_LITERAL,
                                                                                         VALUE_LITERAL)
                                                                                         .map(new Mapper<List<Object>, Condition>() {
                                                                                             @Override
                                                                                             public Condition map(List<Object> values) {
                                                                                                 try {
                                                                                                     ColumnKey columnKey = (ColumnKey) values
                                                                                                         .get(0);

                                                                                                     // Family and qualifier come from the ColumnKey built
                                                                                                     // by COLUMN_NAME_LITERAL. The operator and value are
                                                                                                     // passed on as parsed, so a hex value arrives as
                                                                                                     // byte[], a quoted one as String and a number as
                                                                                                     // Long or Double.
                                                                                                     return ConditionFactory
                                                                                                         .compare(
                                                                                                             columnKey
                                                                                                                 .getFamily(),
                                                                                                             columnKey
                                                                                                                 .getQualifier(),
                                                                                                             (CompareOp) values
                                                                                                                 .get(1),
                                                                                                             values
                                                                                                                 .get(2));
                                                                                                 } catch (LindormException e) {
                                                                                                     // A LindormException from ConditionFactory is
                                                                                                     // rethrown as an unchecked IllegalArgumentException
                                                                                                     // with the caught exception as its cause. The IN,
                                                                                                     // NOT IN, LIKE and NOT LIKE mappers below wrap their
                                                                                                     // factory calls in the same way.
                                                                                                     throw new IllegalArgumentException(
                                                                                                         e);
                                                                                                 }
                                                                                             }
                                                                                         });

    /**
     * Matches in in any case, consumes the whitespace after it and maps to the IN tag.
     * IN_EXPRESSION_LITERAL chains this parser with then, so the tag is dropped and only the list
     * that follows is kept.
     */
    private static final Parser                          IN_LITERAL                  = regex("(?i)in").skip(WHITESPACES)
                                                                                         .map(new Mapper<String, String>() {
                                                                                             @Override
                                                                                             public String map(String value) {
                                                                                                 return IN;
                                                                                             }
                                                                                         });

    /**
     * Reads not, whitespace, then IN_LITERAL, which consumes in and the whitespace after it. then
     * keeps IN_LITERAL's value, and the mapper replaces it with the NOT IN tag, which
     * NOT_IN_EXPRESSION_LITERAL also drops. Either word may be in any letter case, so Not In (1)
     * matches.
     */
    private static final Parser                          NOT_IN_LITERAL              = regex("(?i)not")
                                                                                         .skip(WHITESPACES)
                                                                                         .then(IN_LITERAL)
                                                                                         .map(new Mapper<String, String>() {
                                                                                             @Override
                                                                                             public String map(String values) {
                                                                                                 return NOT_IN;
                                                                                             }
                                                                                         });

    /**
     * Yields [ColumnKey, list]. The IN keyword is dropped by then, and the list comes from
     * VALUE_LIST_LITERAL as a list of numbers, strings, byte arrays or booleans. For id IN (1,
     * 2.5) the mapper calls ConditionFactory.in with [1.0, 2.5]. The raw List cast lets each of
     * those element types through to the factory.
     */
    private static final Parser                          IN_EXPRESSION_LITERAL       = sequence(COLUMN_NAME_LITERAL,
                                                                                         IN_LITERAL
                                                                                             .then(VALUE_LIST_LITERAL))
                                                                                         .map(new Mapper<List<Object>, Condition>() {
                                                                                             @Override
                                                                                             public Condition map(List<Object> values) {
                                                                                                 try {
                                                                                                     ColumnKey columnKey = (ColumnKey) values
                                                                                                         .get(0);

                                                                                                     return ConditionFactory
                                                                                                         .in(
                                                                                                             columnKey
                                                                                                                 .getFamily(),
                                                                                                             columnKey
                                                                                                                 .getQualifier(),
                                                                                                             (List) values
                                                                                                                 .get(1));
                                                                                                 } catch (LindormException e) {
                                                                                                     throw new IllegalArgumentException(
                                                                                                         e);
                                                                                                 }
                                                                                             }
                                                                                         });

    /**
     * Same structure as IN_EXPRESSION_LITERAL, but read after NOT IN and passed to
     * ConditionFactory.notIn; for code NOT IN ('a', 'b') the list is [a, b]. CONDITION_LITERAL
     * lists IN before NOT IN. The IN branch does not match such input, because the word after the
     * column is not, not in.
     */
    private static final Parser                          NOT_IN_EXPRESSION_LITERAL   = sequence(COLUMN_NAME_LITERAL,
                                                                                         NOT_IN_LITERAL
                                                                                             .then(VALUE_LIST_LITERAL))
                                                                                         .map(new Mapper<List<Object>, Condition>() {
                                                                                             @Override
                                                                                             public Condition map(List<Object> values) {
                                                                                                 try {
                                                                                                     ColumnKey columnKey = (ColumnKey) values
                                                                                                         .get(0);

                                                                                                     return ConditionFactory
                                                                                                         .notIn(
                                                                                                             columnKey
                                                                                                                 .getFamily(),
                                                                                                             columnKey
                                                                                                                 .getQualifier(),
                                                                                                             (List) values
                                                                                                                 .get(1));
                                                                                                 } catch (LindormException e) {
                                                                                                     throw new IllegalArgumentException(
                                                                                                         e);
                                                                                                 }
                                                                                             }
                                                                                         });

    /**
     * Matches like in any case, consumes the whitespace after it and maps to the LIKE tag.
     * LIKE_EXPRESSION_LITERAL drops the tag through then and keeps only the quoted pattern that
     * follows.
     */
    private static final Parser                          LIKE_LITERAL                = regex("(?i)like").skip(WHITESPACES)
                                                                                         .map(new Mapper<String, String>() {
                                                                                             @Override
                                                                                             public String map(String value) {
                                                                                                 return LIKE;
                                                                                             }
                                                                                         });

    /**
     * Reads not, whitespace and LIKE_LITERAL, so name NOT LIKE 'a%' is recognised.
     * NOT_LIKE_EXPRESSION_LITERAL drops the NOT LIKE tag it yields in the same way.
     */
    private static final Parser                          NOT_LIKE_LITERAL            = regex("(?i)not")
                                                                                         .skip(WHITESPACES)
                                                                                         .then(LIKE_LITERAL)
                                                                                         .map(new Mapper<String, String>() {
                                                                                             @Override
                                                                                             public String map(String value) {
                                                                                                 return NOT_LIKE;
                                                                                             }
                                                                                         });

    /**
     * Reads escape in any case, whitespace and a quoted string, then requires the decoded string
     * to hold exactly one character. ESCAPE '!' yields '!', while ESCAPE '' or ESCAPE 'ab' makes
     * the mapper throw IllegalArgumentException. A doubled quote counts as one character after
     * decoding, so ESCAPE '''' yields a single quote.
     */
    private static final Parser                          ESCAPE_CHARACTER_LITERAL    = regex("(?i)escape")
                                                                                         .skip(WHITESPACES)
                                                                                         .then(STRING_LITERAL)
                                                                                         .map(new Mapper<String, Character>() {
                                                                                             @Override
                                                                                             public Character map(String value) {
                                                                                                 if (value.length() != 1) {
                                                                                                     throw new IllegalArgumentException(
                                                                                                         "Invalid escape character: "
                                                                                                                     + value);
                                                                                                 }
                                                                                                 return value
                                                                                                     .charAt(0);
                                                                                             }
                                                                                         });

    /**
     * Yields [ColumnKey, pattern, escapeList]. escapeList is what atMost(1) collected from an
     * optional ESCAPE clause preceded by whitespace: either empty or one Character. name LIKE
     * 'a!%' ESCAPE '!' gives [name, a!%, ['!']]. The pattern goes to ConditionFactory.like exactly
     * as decoded, since this parser gives no meaning to % or _.
     */
    private static final Parser                          LIKE_EXPRESSION_LITERAL     = sequence(COLUMN_NAME_LITERAL,
                                                                                         LIKE_LITERAL
                                                                                             .then(STRING_LITERAL),
                                                                                         WHITESPACES
                                                                                             .then(ESCAPE_CHARACTER_LITERAL)
                                                                                             .atMost(1))
                                                                                         .map(new Mapper<List<Object>, Condition>() {
                                                                                             @Override
                                                                                             public Condition map(List<Object> values) {
                                                                                                 try {
                                                                                                     ColumnKey columnKey = (ColumnKey) values
                                                                                                         .get(0);
                                                                                                     // An empty escape list selects the three-argument
                                                                                                     // like. Otherwise its Character is passed as the
                                                                                                     // fourth argument, and because atMost(1) never
                                                                                                     // collects more than one element, get(0) is the only
                                                                                                     // possible escape.
                                                                                                     if (((List<Character>) values
                                                                                                         .get(2))
                                                                                                         .isEmpty()) {
                                                                                                         return ConditionFactory
                                                                                                             .like(
                                                                                                                 columnKey
                                                                                                                     .getFamily(),
                                                                                                                 columnKey
                                                                                                                     .getQualifier(),
                                                                                                                 (String) values
                                                                                                                     .get(1));
                                                                                                     } else {
                                                                                                         return ConditionFactory
                                                                                                             .like(
                                                                                                                 columnKey
                                                                                                                     .getFamily(),
                                                                                                                 columnKey
                                                                                                                     .getQualifier(),
                                                                                                                 (String) values
                                                                                                                     .get(1),
                                                                                                                 ((List<Character>) values
                                                                                                                     .get(2))
                                                                                                                     .get(0));
                                                                                                     }
                                                                                                 } catch (LindormException e) {
                                                                                                     throw new IllegalArgumentException(
                                                                                                         e);
                                                                                                 }
                                                                                             }
                                                                                         });

    /**
     * Mirrors LIKE_EXPRESSION_LITERAL after NOT LIKE. It has the same [ColumnKey, pattern,
     * escapeList] layout and makes the same choice between the three- and four-argument notLike
     * calls.
     */
    private static final Parser                          NOT_LIKE_EXPRESSION_LITERAL = sequence(COLUMN_NAME_LITERAL,
                                                                                         NOT_LIKE_LITERAL
                                                                                             .then(STRING_LITERAL),
                                                                                         WHITESPACES
                                                                                             .then(ESCAPE_CHARACTER_LITERAL)
                                                                                             .atMost(1))
                                                                                         .map(new Mapper<List<Object>, Condition>() {
                                                                                             @Override
                                                                                             public Condition map(List<Object> values) {
                                                                                                 try {
                                                                                                     ColumnKey columnKey = (ColumnKey) values
                                                                                                         .get(0);
                                                                                                     if (((List<Character>) values
                                                                                                         .get(2))
                                                                                                         .isEmpty()) {
                                                                                                         return ConditionFactory
                                                                                                             .notLike(
                                                                                                                 columnKey
                                                                                                                     .getFamily(),
                                                                                                                 columnKey
                                                                                                                     .getQualifier(),
                                                                                                                 (String) values
                                                                                                                     .get(1));
                                                                                                     } else {
                                                                                                         return ConditionFactory
                                                                                                             .notLike(
                                                                                                                 columnKey
                                                                                                                     .getFamily(),
                                                                                                                 columnKey
                                                                                                                     .getQualifier(),
                                                                                                                 (String) values
                                                                                                                     .get(
                                                                                                                         1),
                                                                                                                 ((List<Character>) values
                                                                                                                     .get(2))
                                                                                                                     .get(0));
                                                                                                     }
                                                                                                 } catch (LindormException e) {
                                                                                                     throw new IllegalArgumentException(
                                                                                                         e);
                                                                                                 }
                                                                                             }
                                                                                         });

    /**
     * Matches and in any case, consumes the whitespace after it and yields the AND tag that
     * evaluate and createConditionByOP compare against. The whitespace before the keyword is
     * consumed by the WHITESPACES in GENERAL_EXPRESSION_LITERAL, so the grammar reads whitespace
     * on both sides of an operator, as in a = 1 AND b = 2.
     */
    private static final Parser                          AND_LITERAL                 = regex("(?i)and").skip(WHITESPACES)
                                                                                         .map(new Mapper<String, String>() {
                                                                                             @Override
                                                                                             public String map(String value) {
                                                                                                 return AND;
                                                                                             }
                                                                                         });

    /**
     * Same shape as AND_LITERAL, yielding the OR tag.
     */
    private static final Parser                          OR_LITERAL                  = regex("(?i)or").skip(WHITESPACES)
                                                                                         .map(new Mapper<String, String>() {
                                                                                             @Override
                                                                                             public String map(String value) {
                                                                                                 return OR;
                                                                                             }
                                                                                         });

    /**
     * The tag chosen here is kept as it is in the flattened list, so evaluate sees exactly AND or
     * OR between conditions.
     */
    private static final Parser                          LOGIC_OPERATOR_LITERAL      = alternative(AND_LITERAL,
                                                                                         OR_LITERAL);

    /** Parser of condition literal. A rather general condition. */
    private static final Parser                          CONDITION_LITERAL           = alternative(
                                                                                         COMPARISON_EXPRESSION_LITERAL,
                                                                                         IN_EXPRESSION_LITERAL,
                                                                                         NOT_IN_EXPRESSION_LITERAL,
                                                                                         LIKE_EXPRESSION_LITERAL,
                                                                                         NOT_LIKE_EXPRESSION_LITERAL);

    /**
     * Parses one logic term followed by zero or more operator-and-term pairs and reduces them to
     * one Condition. The grammar sits inside a Function because it refers to
     * LOGIC_EXPRESSION_LITERAL, which is declared below this field. Static fields initialise in
     * textual order, so reading that field here directly would capture null. apply runs only
     * during parsing, after initialisation, which also closes the recursion between the two
     * parsers. Each call to apply builds the combinator anew.
     */
    private static final Parser                          GENERAL_EXPRESSION_LITERAL  = new LLParser(new Function() {
                                                                                         @Override
                                                                                         public ParseResult apply(
                                                                                                                  String input,
                                                                                                                  int index) {
                                                                                             // The sequence yields [firstCondition, [[tag,
                                                                                             // condition], ...]]. Each repetition is a
                                                                                             // two-element list because
                                                                                             // WHITESPACES.then(LOGIC_OPERATOR_LITERAL) keeps
                                                                                             // only the tag, and sequence pairs it with the
                                                                                             // following term.
                                                                                             return sequence(
                                                                                                 LOGIC_EXPRESSION_LITERAL,
                                                                                                 sequence(
                                                                                                     WHITESPACES
                                                                                                         .then(LOGIC_OPERATOR_LITERAL),
                                                                                                     LOGIC_EXPRESSION_LITERAL)
                                                                                                     .atLeast(0))
                                                                                                 .map(
                                                                                                     new Mapper<List<Object>, List<Object>>() {
                                                                                                         @Override
                                                                                                         public List<Object> map(
                                                                                                                           List<Object> values) {
                                                                                                             // Flattens the pairs into the alternating list that
                                                                                                             // evaluate expects, which starts and ends with a
                                                                                                             // condition. a = 1 OR b = 2 AND c = 3 becomes [c1,
                                                                                                             // OR, c2, AND, c3]. With no operator the result is
                                                                                                             // the single-element list [c1].
                                                                                                             List<Object> collected = new ArrayList<Object>();
                                                                                                             collected
                                                                                                                 .add(values
                                                                                                                     .get(0));
                                                                                                             for (List<Object> value : (List<List<Object>>) values
                                                                                                                 .get(1)) {
                                                                                                                 collected
                                                                                                                     .addAll(value);
                                                                                                             }

                                                                                                             return collected;
                                                                                                         }
                                                                                                     })
                                                                                                 .parse(input, index);
                                                                                         }
                                                                                     }).map(new Mapper<List<Object>, Condition>() {
                                                                                         @Override
                                                                                         public Condition map(List<Object> values) {
                                                                                             // Reduction runs inside the mapper, so each
                                                                                             // parenthesised group is already a single Condition
                                                                                             // when the enclosing level is flattened. (a = 1 OR b
                                                                                             // = 2) AND c = 3 reaches evaluate as [OR(c1, c2),
                                                                                             // AND, c3].
                                                                                             return evaluate(values);
                                                                                         }
                                                                                     });

    /**
     * One term of a logic expression: a single condition, or a parenthesised
     * GENERAL_EXPRESSION_LITERAL with optional whitespace inside the parentheses. The
     * parenthesised branch lets explicit grouping override the AND-before-OR rule in evaluate.
     * Since GENERAL_EXPRESSION_LITERAL is used inside it, groups can nest within each other.
     */
    private static final Parser                          LOGIC_EXPRESSION_LITERAL    = CONDITION_LITERAL
                                                                                         .or(LEFT_PARENTHESIS
                                                                                             .skip(OPTIONAL_WHITESPACES)
                                                                                             .then(
                                                                                                 GENERAL_EXPRESSION_LITERAL)
                                                                                             .skip(OPTIONAL_WHITESPACES)
                                                                                             .skip(RIGHT_PARENTHESIS));

    /**
     * Evaluate the given list of conditions and operator to a single condition. Complexity is
     * O(n).
     */
    private static Condition evaluate(List<Object> values) {
        // Operators waiting to be applied. push and peek work at the head of the LinkedList, while
        // pollLast in the fold reads the oldest entry.
        LinkedList<String> operatorStack = new LinkedList<String>();
        // Conditions waiting to be combined. Throughout the loop this stack holds exactly one more
        // entry than operatorStack. The two start at one and zero; the merge branch pops one
        // condition and pushes one, and the other branch pushes one of each. The final fold relies
        // on this to find an operator for every remaining pair.
        LinkedList<Condition> conditionStack = new LinkedList<Condition>();

        // values starts with a condition and then alternates operator and condition, as built by
        // GENERAL_EXPRESSION_LITERAL, so the loop reads pairs at i and i + 1.
        conditionStack.push((Condition) values.get(0));
        try {
            for (int i = 1; i < values.size(); i += 2) {
                final String op = (String) values.get(i);
                final Condition condition = (Condition) values.get(i + 1);

                // An AND that follows a pending OR binds tighter. It is merged at once with the
                // condition on top of the stack, which is the right operand of that OR: in a OR b
                // AND c, b is replaced by AND(b, c). Only the top operator is checked, and a merge
                // pushes no operator. The OR therefore stays on top, so a OR b AND c AND d puts
                // AND(AND(b, c), d) where b was.
                if (!operatorStack.isEmpty() && doesPrecedeTheLast(op, operatorStack.peek())) {
                    Condition newCondition = createConditionByOP(op);

                    ((ConditionList) newCondition).add(conditionStack.pop());
                    ((ConditionList) newCondition).add(condition);
                    conditionStack.push(newCondition);
                } else {
                    // Every other case is deferred: the first operator, OR after anything, and AND
                    // after AND. The operator and its right operand are pushed and combined later
                    // by the fold, from left to right.
                    operatorStack.push(op);
                    conditionStack.push(condition);
                }
            }

            // evaluate
            Condition result = conditionStack.pollLast();
            // Folds the stacks from the bottom, oldest entries first, which groups operators from
            // the left. For a AND b OR c AND d the loop leaves conditions a, b, AND(c, d) and
            // operators AND, OR. The fold builds AND(a, b) and then OR(AND(a, b), AND(c, d)).
            while (!conditionStack.isEmpty()) {
                // Each operator produces a fresh two-child list whose first child is everything
                // folded so far. A chain of n conditions joined only by OR therefore gives n - 1
                // nested lists: a OR b OR c becomes OR(OR(a, b), c).
                final Condition hold = createConditionByOP(operatorStack.pollLast());
                ((ConditionList) hold).add(result);
                ((ConditionList) hold).add(conditionStack.pollLast());
                result = hold;
            }

            // A lone condition with no operators skips the fold and is returned as is, without a
            // wrapping list.
            return result;
        } catch (IllegalRequestException e) {
            // An IllegalRequestException raised while building these lists is rethrown inside an
            // unchecked RuntimeException, with the caught exception as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports whether op must be merged at once rather than deferred, given the operator on top of
     * the stack. Only AND over OR returns true. Every other pair, including two equal operators,
     * returns false, and that is what makes equal operators group from the left in evaluate's
     * fold.
     */
    private static boolean doesPrecedeTheLast(String op, String lastOP) {
        if (op.equals(AND) && lastOP.equals(OR)) {
            return true;
        }

        return false;
    }

    /**
     * Maps a tag to the logical list that ConditionFactory builds for it. evaluate casts the
     * result to ConditionList and adds exactly two children, so and() and or() must return
     * ConditionList instances. Any tag other than AND or OR throws IllegalArgumentException. The
     * grammar produces only those two, so this branch is reached only if the keyword parsers and
     * the tags fall out of step.
     */
    private static Condition createConditionByOP(String op) {
        if (op.equals(AND)) {
            return ConditionFactory.and();
        } else if (op.equals(OR)) {
            return ConditionFactory.or();
        } else {
            throw new IllegalArgumentException("Invalid op: " + op);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Public
    // -----------------------------------------------------------------------------------------------------------------

    private static Parser PARSER = LLParser.lazy(OPTIONAL_WHITESPACES.then(GENERAL_EXPRESSION_LITERAL).skip(
                                     OPTIONAL_WHITESPACES));

    /**
     * Makes a parser consume any whitespace that follows it, so the next token starts right away.
     * Static field initialisers above this declaration call it, which Java allows for methods. It
     * reads only OPTIONAL_WHITESPACES from LLParser, so it needs no field of this class to be
     * initialised first.
     */
    private static Parser tokenize(Parser parser) {
        return parser.skip(OPTIONAL_WHITESPACES);
    }

    /**
     * Parses the condition text and returns the resulting Condition tree, with leading and
     * trailing whitespace skipped by PARSER. The method uses only static state, so every instance
     * behaves the same. On failure it throws IllegalArgumentException with a message giving the
     * failure index, what the parser expected and a short excerpt of the text.
     */
    public Condition parse(String text) {
        ParseResult<Condition> result = PARSER.parse(text);

        // Only a result whose status is Status.SUCCESS returns its value. Any other status falls
        // through to the error built below.
        if (result.status ==  Status.SUCCESS) {
            return result.value;
        }

        //fail
        int index = result.index;
        // Builds the excerpt from three characters before the failure index to six after it,
        // clamped to the text. For a 30-character text failing at index 12, left is 9 and right is
        // 18, giving "(... " + text.substring(9, 18) + " ...)". At index 2, left is -1, so the
        // excerpt starts at 0 and opens with "( ". At index 28, right is 34, clamped to 30, and
        // the excerpt closes with " )".
        int left = index - 3;
        int right = index + 6;

        // The ellipses show that text was cut. "(... " appears only when left is positive, and "
        // ...)" only when right falls before the end. With left exactly 0 the excerpt still begins
        // at the first character and opens with "( ".
        String content = (left > 0 ? "(... " : "( ") + text.substring(Math.max(0, left), Math.min(right, text.length()))
                         + (right < text.length() ? " ...)" : " )");

        // The message carries result.index, result.expected and the excerpt. No cause is attached,
        // because this failure comes from the parse result and not from a caught exception.
        throw new IllegalArgumentException("Failed to parse the condition. columns: " + result.index + ", expected: "
                                           + result.expected + ", content: " + content + "");
    }
}
