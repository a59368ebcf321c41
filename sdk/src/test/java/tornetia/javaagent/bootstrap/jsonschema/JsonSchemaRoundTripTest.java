/*
 * Sends values through JsonSchemaGenerator, Gson text and JsonSchemaParser and checks what comes
 * back: collections, arrays, dates, enums, Optionals, exceptions with causes and stack frames,
 * self references, shared references and null roots and keys. It also pins two further behaviours.
 * The generator leaves a partly read Reader at its position, and the parser accepts hand-written
 * schema text with primitive and Optional type names.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import org.junit.jupiter.api.Test;
import tornetia.com.google.gson.Gson;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class JsonSchemaRoundTripTest {

    enum Color {RED, GREEN}

    /**
     * Each field covers one kind of value, and the test casts the result straight back to Holder,
     * so the concrete class must be recovered from the schema text alone.
     */
    public static class Holder {
        Map<String, Integer> map = new HashMap<>(Map.of("a", 1, "b", 2));
        List<String> list = new ArrayList<>(List.of("x", "y"));
        Set<String> set = new HashSet<>(Set.of("s"));
        int[] array = {3, 4};
        Date date = new Date(1_700_000_000_123L);
        Color color = Color.GREEN;
        Optional<String> optional = Optional.of("present");
        Optional<String> empty = Optional.empty();
        Exception error = new IllegalStateException("boom");
        /**
         * A reference back to the owning object, so the copy must point at itself rather than at a
         * second Holder, as the assertSame below checks.
         */
        Holder self = this;
        List<Object> sharing = sharedAfterNull();

        /**
         * Returns [null, inner, inner] so that a repeated reference follows a null entry;
         * Arrays.asList is used because List.of rejects null elements.
         */
        static List<Object> sharedAfterNull() {
            List<String> inner = new ArrayList<>(List.of("i"));
            return java.util.Arrays.asList(null, inner, inner);
        }
    }

    /**
     * Generates with the flag set to true and turns the schema into a JSON string. Only that
     * string reaches the parser, so everything rebuilt must come from the text.
     */
    private static Object roundTrip(Object value) throws Exception {
        String text = new Gson().toJson(JsonSchemaGenerator.generateSchema(value, true));
        return new JsonSchemaParser().generateObjectFromJsonSchema(text);
    }

    @Test
    void valueSurvivesSchemaTextAndBack() throws Exception {
        Holder original = new Holder();
        Holder copy = (Holder) roundTrip(original);

        assertEquals(original.map, copy.map);
        assertEquals(original.list, copy.list);
        assertEquals(original.set, copy.set);
        assertArrayEquals(original.array, copy.array);
        assertEquals(original.date, copy.date);
        assertSame(Color.GREEN, copy.color);
        assertEquals(Optional.of("present"), copy.optional);
        assertEquals(Optional.empty(), copy.empty);
        assertInstanceOf(IllegalStateException.class, copy.error);
        assertEquals("boom", copy.error.getMessage());
        // The copy must carry the recorded stack, not a fresh one from where the parser built it,
        // so the frame count and the first frame's class and line number must match.
        StackTraceElement recorded = original.error.getStackTrace()[0];
        assertEquals(original.error.getStackTrace().length, copy.error.getStackTrace().length);
        assertEquals(recorded.getClassName() + ":" + recorded.getLineNumber(),
                copy.error.getStackTrace()[0].getClassName() + ":" + copy.error.getStackTrace()[0].getLineNumber());
        assertSame(copy, copy.self);
        assertEquals(original.sharing, copy.sharing);
        // Equal contents alone would pass with two separate lists; assertSame checks that the one
        // shared list is still one object after the null entry.
        assertSame(copy.sharing.get(1), copy.sharing.get(2));
    }

    @Test
    void sharedValuesInsideARootMapStayShared() throws Exception {
        List<String> shared = new ArrayList<>(List.of("s"));
        // Both keys hold the same list, so sharing must be kept when the root itself is a map, not
        // only inside an object's fields.
        Map<?, ?> copy = (Map<?, ?>) roundTrip(new HashMap<>(Map.of("a", shared, "b", shared)));
        assertEquals(shared, copy.get("a"));
        assertSame(copy.get("a"), copy.get("b"));
    }

    @Test
    void nullAndThrownValuesAtTheRoot() throws Exception {
        // A null root comes back as null rather than failing.
        assertNull(roundTrip(null));
        RuntimeException thrown = (RuntimeException) roundTrip(new RuntimeException("top", new IllegalArgumentException("inner")));
        assertEquals("top", thrown.getMessage());
        assertInstanceOf(IllegalArgumentException.class, thrown.getCause());
        // The SQLException constructor takes a message, a SQL state and a vendor code; the round
        // trip must still yield an SQLException whose message matches.
        SQLException sqlError = (SQLException) roundTrip(new SQLException("bad query", "42000", 7));
        assertEquals("bad query", sqlError.getMessage());
    }

    @Test
    void generatorKeepsNullKeysAndLeavesReadersWhereTheyWere() throws Exception {
        Map<String, String> withNullKey = new HashMap<>();
        // A HashMap allows one null key, and generating from it must not fail, although only the
        // entry under "k" is checked afterwards.
        withNullKey.put(null, "n");
        withNullKey.put("k", "v");
        assertEquals("v", ((Map<?, ?>) roundTrip(withNullKey)).get("k"));

        StringReader reader = new StringReader("abcdef");
        // Two reads leave the reader at 'c'. The schema must not contain the unread "cdef", and
        // the next read must still give 'c', so the generator neither consumes the reader nor
        // resets it to 'a'.
        reader.read();
        reader.read();
        assertFalse(new Gson().toJson(JsonSchemaGenerator.generateSchema(reader, false)).contains("cdef"));
        assertEquals('c', reader.read());
    }

    @Test
    void parserReadsPrimitiveAndOptionalTypeNames() throws Exception {
        JsonSchemaParser parser = new JsonSchemaParser();
        // Scalars are written as a langType plus a string value, so "int" with "5" must come back
        // as the Integer 5, and "Optional" takes its content from properties.value.
        assertEquals(5, parser.generateObjectFromJsonSchema("{\"langType\":\"int\",\"value\":\"5\"}"));
        assertEquals(Optional.of("x"), parser.generateObjectFromJsonSchema(
                "{\"langType\":\"Optional\",\"properties\":{\"value\":{\"langType\":\"java.lang.String\",\"value\":\"x\"}}}"));
    }
}
