/*
 * Checks ConditionParser against ConditionFactory. Each text form must parse into a condition
 * equal to the factory-built one, while a change of value, operator, column, family or list order
 * must break equality. Tests also cover AND binding tighter than OR with parentheses overriding
 * it, and require every condition's toParseableString to parse back to an equal condition.
 * Malformed text must throw IllegalArgumentException.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/**
 * A condition written as text must parse into the same condition that ConditionFactory builds,
 * and a condition's parseable string must parse back into it.
 */
public class ConditionParserTest {

    /**
     * One parser per test instance; parse only delegates to it.
     */
    private final ConditionParser parser = new ConditionParser();

    private Condition parse(String text) {
        return parser.parse(text);
    }

    @Test
    public void comparisonsParseLikeFactory() throws Exception {
        // Whole numbers parse as Long, so the factory side uses 1L, not 1.
        assertEquals(ConditionFactory.compare("a", CompareOp.EQUAL, 1L), parse("a = 1"));
        assertEquals(ConditionFactory.compare("a", CompareOp.LESS_OR_EQUAL, -7L), parse("a<=-7"));
        assertEquals(ConditionFactory.compare("a", CompareOp.NOT_EQUAL, 2.5), parse("a != 2.5"));
        // <> is another spelling of !=, and TRUE parses to Boolean.TRUE.
        assertEquals(ConditionFactory.compare("a", CompareOp.NOT_EQUAL, Boolean.TRUE), parse("a <> TRUE"));
        // family:qualifier names a column inside a family, and a doubled quote inside a string
        // literal stands for one quote.
        assertEquals(ConditionFactory.compare("f", "q", CompareOp.GREATER_OR_EQUAL, "it's"),
            parse("f:q >= 'it''s'"));
        // x'...' is a byte literal in which \x01 is the byte 1 and z the letter, giving {1, 'z'}.
        assertEquals(ConditionFactory.compare("a", CompareOp.LESS, new byte[] { 1, 'z' }),
            parse("a < x'\\x01z'"));

        // a different value, operator or column is a different condition
        assertNotEquals(ConditionFactory.compare("a", CompareOp.EQUAL, 2L), parse("a = 1"));
        assertNotEquals(ConditionFactory.compare("a", CompareOp.GREATER, 1L), parse("a = 1"));
        assertNotEquals(ConditionFactory.compare("b", CompareOp.EQUAL, 1L), parse("a = 1"));
        // Qualifier a in family f is not the same as the plain column a.
        assertNotEquals(ConditionFactory.compare("f", "a", CompareOp.EQUAL, 1L), parse("a = 1"));
    }

    @Test
    public void andBindsTighterThanOr() throws Exception {
        Condition a = ConditionFactory.compare("a", CompareOp.EQUAL, 1L);
        Condition b = ConditionFactory.compare("b", CompareOp.EQUAL, 2L);
        Condition c = ConditionFactory.compare("c", CompareOp.EQUAL, 3L);

        // Without parentheses, b = 2 AND c = 3 groups first.
        assertEquals(ConditionFactory.or(a, ConditionFactory.and(b, c)),
            parse("a = 1 OR b = 2 AND c = 3"));
        assertEquals(ConditionFactory.and(ConditionFactory.or(a, b), c),
            parse("(a = 1 or b = 2) and c = 3"));
        assertNotEquals(ConditionFactory.and(ConditionFactory.or(a, b), c),
            parse("a = 1 OR b = 2 AND c = 3"));
    }

    @Test
    public void inAndNotInParseLikeFactory() throws Exception {
        assertEquals(ConditionFactory.in("a", Arrays.<Object> asList(1L, 2L, 3L)), parse("a IN (1, 2, 3)"));
        assertEquals(ConditionFactory.notIn("f", "q", Arrays.<Object> asList("x", "y")),
            parse("f:q not in ('x','y')"));
        // IN lists compare in order, so 1, 3, 2 differs from 1, 2, 3.
        assertNotEquals(ConditionFactory.in("a", Arrays.<Object> asList(1L, 3L, 2L)), parse("a IN (1, 2, 3)"));
        assertNotEquals(ConditionFactory.in("a", Arrays.<Object> asList(1L, 2L, 3L)), parse("a NOT IN (1, 2, 3)"));
    }

    @Test
    public void likeParsesLikeFactory() throws Exception {
        assertEquals(ConditionFactory.like("a", "ab%"), parse("a LIKE 'ab%'"));
        // ESCAPE names the escape character, which becomes the factory's last argument.
        assertEquals(ConditionFactory.notLike("f", "q", "x!_%", '!'), parse("f:q NOT LIKE 'x!_%' ESCAPE '!'"));
        // _ and % are different wildcards, so 'ab_' differs from 'ab%'.
        assertNotEquals(ConditionFactory.like("a", "ab%"), parse("a LIKE 'ab_'"));
        assertNotEquals(ConditionFactory.like("a", "ab%"), parse("a NOT LIKE 'ab%'"));
    }

    @Test
    public void parseableStringParsesBack() throws Exception {
        // The cases stress quoting and layout: negative numbers, quotes and % inside strings, the
        // bytes 0, quote, backslash and 0xff, a null under IS_NOT, and a nested OR/AND tree.
        Condition[] conditions = {
                ConditionFactory.compare("a", CompareOp.GREATER, -12L),
                ConditionFactory.compare("f", "a", CompareOp.LESS, -0.125),
                ConditionFactory.compare("a", CompareOp.EQUAL, "quote ' and % inside"),
                ConditionFactory.compare("a", CompareOp.EQUAL, new byte[] { 0, '\'', '\\', (byte) 0xff }),
                ConditionFactory.compare("a", CompareOp.IS_NOT, null),
                ConditionFactory.in("a", Arrays.<Object> asList("x", "y'z")),
                ConditionFactory.notIn("a", Arrays.<Object> asList(1L, 2L)),
                ConditionFactory.like("a", "it''s%", '\\'),
                ConditionFactory.notLike("f", "q", "_x%"),
                ConditionFactory.or(ConditionFactory.compare("a", CompareOp.EQUAL, 1L),
                    ConditionFactory.and(ConditionFactory.compare("b", CompareOp.EQUAL, true),
                        ConditionFactory.like("c", "%z"))) };
        for (Condition condition : conditions) {
            // The parseable string doubles as the failure message.
            assertEquals(condition.toParseableString(), condition, parse(condition.toParseableString()));
        }
    }

    @Test
    public void malformedConditionIsRefused() {
        // The cases cover a missing operand, a dangling AND, no space before ( after AND or IN, an
        // empty IN list, an unclosed quote or parenthesis, a two-character ESCAPE and ===.
        String[] malformed = { "a = ", "a = 1 AND", "a = 1 AND(b = 2)", "a in(1, 2)", "a IN ()",
                "a = 'open", "a LIKE 'x' ESCAPE 'ab'", "a === 1", "(a = 1" };
        for (String text : malformed) {
            // Any other exception type escapes the catch and fails the test.
            try {
                parse(text);
                fail("accepted: " + text);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
