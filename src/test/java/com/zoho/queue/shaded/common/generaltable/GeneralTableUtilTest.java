/*
 * Checks the JSON that GeneralTableUtil builds for a table header column, for a row's column-name
 * entry and for a cell value. It also checks that null arguments add no key and that writing a
 * cell again replaces it.
 */
package com.zoho.queue.shaded.common.generaltable;

import static org.junit.Assert.assertEquals;

import com.zoho.queue.shaded.common.jsonorg.JSONArray;
import com.zoho.queue.shaded.common.jsonorg.JSONObject;

import org.junit.Test;

public class GeneralTableUtilTest {

    @Test
    public void writesTheTableKeysAndLeavesNullsOut() {
        // The two null arguments produce no keys, and the sort key is written exactly as passed.
        assertEquals("{\"COLUMN_NAME\":\"CPU\",\"COLUMN_KEY\":\"cpu\",\"ROW_SPAN\":1,\"COLUMN_SPAN\":2,\"SORT_COLUMN_KEY\":\"cpu_RAW\"}",
                GeneralTableUtil.doTableHeaderColumnFormat("CPU", "cpu", null, null, 1, 2, "cpu_RAW").toString());

        JSONArray rowObjects = new JSONArray();
        // One column key "cpu" expands into cpu_READABLE, cpu_RAW and cpu_INFO. The null argument
        // is left out, and the object is appended to the array passed in.
        GeneralTableUtil.updateTableDataPerRowColumnNames(rowObjects, "cpu", "%", "load", null, "true");
        assertEquals("[{\"FORMAT\":\"%\",\"DISPLAY_NAME\":\"cpu_READABLE\",\"RAW\":\"cpu_RAW\",\"INFO\":\"cpu_INFO\","
                + "\"TOOLTIP\":\"load\",\"MOUSE_LEAVE\":\"true\"}]", rowObjects.toString());

        JSONObject row = new JSONObject();
        GeneralTableUtil.insertCellValueWithKey(row, "cpu", "12 %", 12, "old");
        GeneralTableUtil.insertCellValueWithKey(row, "cpu", "13 %", 13, null);
        // The row holds only the second insert's values and nothing from "old", so inserting again
        // under the same key replaces both the readable and the raw entry.
        assertEquals("{\"cpu_READABLE\":\"13 %\",\"cpu_RAW\":13}", row.toString());
    }
}
