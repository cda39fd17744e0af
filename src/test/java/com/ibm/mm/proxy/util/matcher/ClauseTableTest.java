package com.ibm.mm.proxy.util.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The ClauseTable in its collision-free array mode and in its scalable mode. */
public class ClauseTableTest {

    /** An object added twice must not start an endless search for a cell of its own. */
    @Test(timeout = 10000)
    public void arrayModeKeepsEachObjectInACellOfItsOwn() {
        ClauseTable table = new ClauseTable();
        for (int i = 0; i < 40; i++) {
            table.add("/path/" + i);
        }
        assertEquals(40, table.size());
        // Adding an object that is already present keeps the size at 40.
        table.add("/path/" + 17);
        assertEquals(40, table.size());
        // In array mode get(int) takes the non-negative hash, because the mask clears the sign
        // bit.
        assertEquals("/path/17", table.get("/path/17".hashCode() & 0x7fffffff));
        // The (Object) cast selects the lookup by object, not the String overload.
        assertEquals("/path/17", table.get((Object) "/path/17"));
        table.remove((Object) "/path/17");
        assertNull(table.get((Object) "/path/17"));
        assertEquals(39, table.getList().size());
        assertNull(table.get("/path/17"));
    }

    @Test
    public void scalableModeKeepsValuesByKey() {
        // true selects the scalable mode, which holds key-to-value entries.
        ClauseTable table = new ClauseTable(true);
        table.add("/a", "A");
        table.add("/b", "B");
        assertEquals("A", table.get("/a"));
        table.remove("/a");
        assertNull(table.get("/a"));
        assertEquals(1, table.size());
        // An object added without a value can still be found by itself.
        table.add("/c");
        assertEquals("/c", table.get((Object) "/c"));
        assertEquals(2, table.getList().size());
    }
}
