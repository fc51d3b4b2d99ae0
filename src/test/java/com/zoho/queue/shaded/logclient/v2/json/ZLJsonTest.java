/*
 * Checks that a JSON value's serializedSize always equals the byte length of its serialized form,
 * after building, adding, removing and replacing entries. It also checks that values copied from
 * plain maps and lists are converted into the JSON types. Finally it checks that Util.shorten
 * drops the largest values until the log fits within a byte limit, and records what it removed.
 */
package com.zoho.queue.shaded.logclient.v2.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ZLJsonTest {

    private static void assertSizeMatches(JSONSerializable json) throws Exception {
        // The message is the serialized text, so a failure shows the exact output whose length
        // disagreed with the value serializedSize reported.
        assertEquals(new String(json.toByteArray()), json.toByteArray().length, json.serializedSize());
    }

    @Test
    public void serializedSizeFollowsEveryChange() throws Exception {
        ZLList<String> list = new ZLList<>(String.class).add("ab").add("cde");
        assertSizeMatches(list);
        list.remove("ab");
        assertSizeMatches(list);
        assertSizeMatches(new ZLList<>(List.of("ab", 12, Map.of("k", true))));

        // 214748364898 is larger than Integer.MAX_VALUE, so this entry is held as a long. The list
        // put under "d" is the one already changed above.
        ZLMap map = new ZLMap().put("a", 1).put("b", "text").put("c", 214748364898L).put("d", list);
        assertSizeMatches(map);
        // Replacing "a" with a value of another width and then removing "b" must adjust the stored
        // size both times.
        map.put("a", 12345).remove("b");
        assertSizeMatches(map);
        ZLMap copy = new ZLMap(Map.of("inner", Map.of("x", List.of(1, 2)), "other", new StringBuilder("sb"), "s", (short) 5));
        assertSizeMatches(copy);
        assertEquals("sb", copy.get("other"));
        // The copy holds the short and the StringBuilder as their text, so both read back as
        // strings.
        assertEquals("5", copy.get("s"));
        assertEquals(2, copy.getMap("inner").<Integer>getList("x").size());
    }

    @Test
    public void shortenDropsTheLargestValuesUntilTheLogFits() throws Exception {
        ZLMap log = new ZLMap().put("small", "v").put("big", "x".repeat(80)).put("bigger", "y".repeat(90)).put("n", 7);
        ZLMap shortened = Util.shorten(log, 90);
        assertTrue(shortened.toByteArray().length <= 90);
        // With a 90-byte limit, the 90-character and 80-character values are dropped. The kept
        // keys keep their order, and the meta map and tag list come after them.
        assertEquals(List.of("small", "n", Util.META_KEY, Util.SF_TAG), List.copyOf(shortened.keys()));
        ZLMap meta = shortened.getMap(Util.META_KEY);
        assertEquals(Util.MODIFICATION_META.TRUNCATED.ordinal(), meta.get("bigger"));
        assertEquals(Util.MODIFICATION_META.TRUNCATED.ordinal(), meta.get("big"));
        assertEquals("[truncated_log]", shortened.getList(Util.SF_TAG).toString());
        // The input still has its four entries, so shorten works on a copy.
        assertEquals(4, log.size());
        assertNull(Util.shorten(null, 10));
        Util.main(new String[0]);
    }
}
