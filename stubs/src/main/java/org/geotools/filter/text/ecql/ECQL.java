/*
 * A stand-in for GeoTools' gt-cql ECQL, which no registry here serves: the static members that
 * GeoMesa 3.1.0 calls, for only these forms of CQL text: INCLUDE, EXCLUDE; AND, OR, NOT; the
 * comparisons = <> < <= > >= and BETWEEN on attributes and string, number or date literals;
 * BBOX(attr, minx, miny, maxx, maxy); INTERSECTS(attr, WKT); attr DURING start/end. Anything else
 * is refused with an IllegalArgumentException that names the text.
 */
package org.geotools.filter.text.ecql;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.temporal.object.DefaultInstant;
import org.geotools.temporal.object.DefaultPeriod;
import org.geotools.temporal.object.DefaultPosition;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.opengis.filter.And;
import org.opengis.filter.BinaryComparisonOperator;
import org.opengis.filter.BinaryLogicOperator;
import org.opengis.filter.ExcludeFilter;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.IncludeFilter;
import org.opengis.filter.Not;
import org.opengis.filter.PropertyIsBetween;
import org.opengis.filter.PropertyIsEqualTo;
import org.opengis.filter.PropertyIsGreaterThan;
import org.opengis.filter.PropertyIsGreaterThanOrEqualTo;
import org.opengis.filter.PropertyIsLessThan;
import org.opengis.filter.PropertyIsLessThanOrEqualTo;
import org.opengis.filter.PropertyIsNotEqualTo;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.spatial.BBOX;
import org.opengis.filter.spatial.Intersects;
import org.opengis.filter.temporal.During;
import org.opengis.geometry.BoundingBox;
import org.opengis.temporal.Period;

/**
 * Reads CQL text into filters and expressions and writes them back as text.
 */
public final class ECQL {

    private static final Pattern DATE =
        Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})");
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.:]*");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
        "INCLUDE", "EXCLUDE", "AND", "OR", "NOT", "BETWEEN", "DURING", "BBOX", "INTERSECTS"));
    private static final String[] OPERATORS = {"<=", ">=", "<>", "=", "<", ">"};

    private ECQL() {
    }

    /**
     * Reads a filter, made with GeoTools' default filter factory.
     */
    public static Filter toFilter(String cql) {
        // Text that cannot be read gives an unchecked IllegalArgumentException in this stub,
        // unlike GeoTools, whose ECQL.toFilter declares and throws the checked CQLException, so
        // callers catching CQLException never see these failures.
        Parser parser = new Parser(cql, CommonFactoryFinder.getFilterFactory2());
        Filter filter = parser.or();
        parser.end();
        return filter;
    }

    /**
     * Reads an expression (an attribute name or a literal), made with GeoTools' default filter factory.
     */
    public static Expression toExpression(String cql) {
        return toExpression(cql, CommonFactoryFinder.getFilterFactory2());
    }

    /**
     * Reads an expression (an attribute name or a literal), made with the given factory.
     */
    public static Expression toExpression(String cql, FilterFactory factory) {
        // Unreadable text again gives an unchecked IllegalArgumentException in this stub, where
        // GeoTools' ECQL.toExpression throws the checked CQLException. Only a quoted string, a
        // date, a number or an attribute name is read, with no functions or arithmetic as GeoTools
        // accepts.
        Parser parser = new Parser(cql, factory);
        Expression expression = parser.expression();
        parser.end();
        return expression;
    }

    /**
     * Writes a filter as text that {@link #toFilter(String)} reads back.
     */
    public static String toCQL(Filter filter) {
        StringBuilder out = new StringBuilder();
        write(filter, out);
        return out.toString();
    }

    private static void write(Filter filter, StringBuilder out) {
        if (filter instanceof IncludeFilter) {
            out.append("INCLUDE");
        } else if (filter instanceof ExcludeFilter) {
            out.append("EXCLUDE");
        } else if (filter instanceof BinaryLogicOperator) {
            String op = filter instanceof And ? " AND " : " OR ";
            out.append('(');
            List<Filter> children = ((BinaryLogicOperator) filter).getChildren();
            for (int i = 0; i < children.size(); i++) {
                out.append(i == 0 ? "" : op);
                write(children.get(i), out);
            }
            out.append(')');
        } else if (filter instanceof Not) {
            out.append("NOT (");
            write(((Not) filter).getFilter(), out);
            out.append(')');
        } else if (filter instanceof BBOX) {
            BoundingBox b = ((BBOX) filter).getBounds();
            out.append("BBOX(");
            write(((BBOX) filter).getExpression1(), out);
            out.append(", ").append(b.getMinX()).append(", ").append(b.getMinY())
                .append(", ").append(b.getMaxX()).append(", ").append(b.getMaxY()).append(')');
        } else if (filter instanceof Intersects) {
            out.append("INTERSECTS(");
            write(((Intersects) filter).getExpression1(), out);
            out.append(", ");
            write(((Intersects) filter).getExpression2(), out);
            out.append(')');
        } else if (filter instanceof During) {
            write(((During) filter).getExpression1(), out);
            out.append(" DURING ");
            write(((During) filter).getExpression2(), out);
        } else if (filter instanceof PropertyIsBetween) {
            PropertyIsBetween between = (PropertyIsBetween) filter;
            write(between.getExpression(), out);
            out.append(" BETWEEN ");
            write(between.getLowerBoundary(), out);
            out.append(" AND ");
            write(between.getUpperBoundary(), out);
        } else if (filter instanceof BinaryComparisonOperator) {
            BinaryComparisonOperator comparison = (BinaryComparisonOperator) filter;
            write(comparison.getExpression1(), out);
            out.append(' ').append(operator(comparison)).append(' ');
            write(comparison.getExpression2(), out);
        } else {
            throw new IllegalArgumentException("Cannot write as CQL text: " + filter);
        }
    }

    private static String operator(BinaryComparisonOperator comparison) {
        Class<?>[] types = {PropertyIsLessThanOrEqualTo.class, PropertyIsGreaterThanOrEqualTo.class,
            PropertyIsNotEqualTo.class, PropertyIsEqualTo.class, PropertyIsLessThan.class, PropertyIsGreaterThan.class};
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(comparison)) {
                return OPERATORS[i];
            }
        }
        throw new IllegalArgumentException("Cannot write as CQL text: " + comparison);
    }

    private static void write(Expression expression, StringBuilder out) {
        Object value = expression instanceof Literal ? ((Literal) expression).getValue() : null;
        if (expression instanceof PropertyName) {
            String name = ((PropertyName) expression).getPropertyName();
            boolean plain = NAME.matcher(name).matches() && !KEYWORDS.contains(name.toUpperCase(Locale.ROOT));
            out.append(plain ? name : '"' + name + '"');
        } else if (value instanceof String) {
            out.append('\'').append(((String) value).replace("'", "''")).append('\'');
        } else if (value instanceof Number) {
            out.append(value);
        } else if (value instanceof Date) {
            out.append(iso((Date) value));
        } else if (value instanceof Geometry) {
            out.append(new WKTWriter().write((Geometry) value));
        } else if (value instanceof Period) {
            Period period = (Period) value;
            out.append(iso(period.getBeginning().getPosition().getDate())).append('/')
                .append(iso(period.getEnding().getPosition().getDate()));
        } else {
            throw new IllegalArgumentException("Cannot write as CQL text: " + expression);
        }
    }

    private static String iso(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }

    /**
     * Recursive descent over the text: or, and, not, then one predicate.
     */
    private static final class Parser {

        private final String text;
        private final FilterFactory ff;
        private int pos;

        Parser(String text, FilterFactory ff) {
            this.text = text;
            this.ff = ff;
        }

        Filter or() {
            List<Filter> filters = new ArrayList<>();
            filters.add(and());
            while (word("OR")) {
                filters.add(and());
            }
            return filters.size() == 1 ? filters.get(0) : ff.or(filters);
        }

        private Filter and() {
            List<Filter> filters = new ArrayList<>();
            filters.add(not());
            while (word("AND")) {
                filters.add(not());
            }
            return filters.size() == 1 ? filters.get(0) : ff.and(filters);
        }

        private Filter not() {
            return word("NOT") ? ff.not(not()) : predicate();
        }

        private Filter predicate() {
            if (symbol("(")) {
                Filter filter = or();
                expect(")");
                return filter;
            } else if (word("INCLUDE")) {
                return Filter.INCLUDE;
            } else if (word("EXCLUDE")) {
                return Filter.EXCLUDE;
            } else if (word("BBOX")) {
                expect("(");
                Expression property = property();
                double[] bounds = new double[4];
                for (int i = 0; i < 4; i++) {
                    expect(",");
                    String number = match(NUMBER);
                    if (number == null) {
                        throw fail();
                    }
                    bounds[i] = Double.parseDouble(number);
                }
                expect(")");
                return ((FilterFactory2) ff).bbox(property, bounds[0], bounds[1], bounds[2], bounds[3], null);
            } else if (word("INTERSECTS")) {
                expect("(");
                Expression property = property();
                expect(",");
                Expression geometry = ff.literal(geometry());
                expect(")");
                return ((FilterFactory2) ff).intersects(property, geometry);
            }
            Expression left = expression();
            if (word("BETWEEN")) {
                Expression lower = expression();
                if (!word("AND")) {
                    throw fail();
                }
                return ff.between(left, lower, expression());
            } else if (word("DURING")) {
                Date start = date();
                expect("/");
                Date end = date();
                return ff.during(left, ff.literal(new DefaultPeriod(new DefaultInstant(new DefaultPosition(start)),
                    new DefaultInstant(new DefaultPosition(end)))));
            }
            for (String op : OPERATORS) {
                if (symbol(op)) {
                    Expression right = expression();
                    switch (op) {
                        case "<=": return ff.lessOrEqual(left, right);
                        case ">=": return ff.greaterOrEqual(left, right);
                        case "<>": return ff.notEqual(left, right);
                        case "=": return ff.equals(left, right);
                        case "<": return ff.less(left, right);
                        default: return ff.greater(left, right);
                    }
                }
            }
            throw fail();
        }

        Expression expression() {
            if (symbol("'")) {
                StringBuilder value = new StringBuilder();
                while (true) {
                    int quote = text.indexOf('\'', pos);
                    if (quote < 0) {
                        throw fail();
                    }
                    value.append(text, pos, quote);
                    pos = quote + 1;
                    if (!text.startsWith("'", pos)) {
                        return ff.literal(value.toString());
                    }
                    value.append('\'');
                    pos++;
                }
            }
            String date = match(DATE);
            if (date != null) {
                return ff.literal(Date.from(OffsetDateTime.parse(date).toInstant()));
            }
            String number = match(NUMBER);
            if (number != null) {
                return ff.literal(number(number));
            }
            return property();
        }

        private Expression property() {
            if (symbol("\"")) {
                int quote = text.indexOf('"', pos);
                if (quote < 0) {
                    throw fail();
                }
                String name = text.substring(pos, quote);
                pos = quote + 1;
                return ff.property(name);
            }
            int start = pos;
            String name = match(NAME);
            if (name == null || KEYWORDS.contains(name.toUpperCase(Locale.ROOT))) {
                pos = start;
                throw fail();
            }
            return ff.property(name);
        }

        private static Number number(String number) {
            if (number.matches(".*[.eE].*")) {
                return Double.valueOf(number);
            }
            long value = Long.parseLong(number);
            if (value == (int) value) {
                return (int) value;
            }
            return value;
        }

        private Date date() {
            String date = match(DATE);
            if (date == null) {
                throw fail();
            }
            return Date.from(OffsetDateTime.parse(date).toInstant());
        }

        /**
         * The WKT up to the parenthesis that closes the INTERSECTS.
         */
        private Geometry geometry() {
            int depth = 0;
            int end = pos;
            while (end < text.length() && (depth > 0 || text.charAt(end) != ')')) {
                depth += text.charAt(end) == '(' ? 1 : text.charAt(end) == ')' ? -1 : 0;
                end++;
            }
            try {
                Geometry geometry = new WKTReader().read(text.substring(pos, end));
                pos = end;
                return geometry;
            } catch (ParseException e) {
                throw fail();
            }
        }

        void end() {
            skip();
            if (pos < text.length()) {
                throw fail();
            }
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Takes a keyword, in any case, not followed by a letter, digit or underscore.
         */
        private boolean word(String keyword) {
            skip();
            int end = pos + keyword.length();
            if (text.regionMatches(true, pos, keyword, 0, keyword.length())
                    && (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean symbol(String symbol) {
            skip();
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        private void expect(String symbol) {
            if (!symbol(symbol)) {
                throw fail();
            }
        }

        private String match(Pattern pattern) {
            skip();
            Matcher matcher = pattern.matcher(text).region(pos, text.length());
            if (!matcher.lookingAt()) {
                return null;
            }
            pos = matcher.end();
            return matcher.group();
        }

        /**
         * Every read failure in this stub is this IllegalArgumentException rather than the
         * CQLException that GeoTools raises.
         */
        private IllegalArgumentException fail() {
            String rest = pos < text.length() ? "at: '" + text.substring(pos) + "'" : "at its end";
            return new IllegalArgumentException("Cannot read CQL text '" + text + "' " + rest);
        }
    }
}
