package com.zoho.queue.shaded.common.generaltable;

import static com.zoho.queue.shaded.common.generaltable.GeneralTableConstants.*;

import com.zoho.queue.shaded.common.jsonorg.JSONArray;
import com.zoho.queue.shaded.common.jsonorg.JSONObject;

/**
 * Static helpers that build the JSON pieces of a table: header column objects, per-column
 * descriptors and per-row cell values.
 */
public class GeneralTableUtil {

    /**
     * Return the JSON Object which has header column details
     *
     * @param headerColumnName   Header Name
     * @param headerColumnKey    Column Key for individual column
     * @param info               Detailed information about the column
     * @param parentColumnKey    Parent Column Key
     * @param rowSpan            Number of rows the header column spans
     * @param colSpan            Number of columns the header column spans
     * @param sortColumnKey      Sort column key for header which are to be sorted
     * @return the header column JSON
     */
    public static JSONObject doTableHeaderColumnFormat(String headerColumnName, String headerColumnKey, String info, String parentColumnKey,
                                                       int rowSpan, int colSpan, String sortColumnKey) {
        // In org.json, putting a null value removes the key, so a null info, parentColumnKey or
        // sortColumnKey leaves that key out.
        JSONObject headerColumn = new JSONObject();
        headerColumn.put(COLUMN_NAME, headerColumnName);
        headerColumn.put(COLUMN_KEY, headerColumnKey);
        headerColumn.put(INFO, info);
        headerColumn.put(PARENT_COLUMN_KEY, parentColumnKey);
        headerColumn.put(ROW_SPAN, rowSpan);
        headerColumn.put(COLUMN_SPAN, colSpan);
        headerColumn.put(SORT_COLUMN_KEY, sortColumnKey);
        return headerColumn;
    }

    /**
     * Update rowObjects array with the JSON data of column details per row
     *
     * @param rowObjects    JSONArray which has each JSON per row
     * @param columnKey     Column key of the cell inside a row
     * @param format        Format of the Cell
     * @param tooltip       Tooltip content of the cell
     * @param mouseOverFlag mouseOverFlag of the cell
     * @param mouseLeaveFlag mouseLeaveFlag of the cell
     */
    public static void updateTableDataPerRowColumnNames(JSONArray rowObjects, String columnKey, String format, String tooltip,
                                                        String mouseOverFlag, String mouseLeaveFlag) {
        // The descriptor holds key names, not values. For columnKey "cpu", DISPLAY_NAME is
        // "cpu_READABLE", RAW is "cpu_RAW" and INFO is "cpu_INFO". These names must match what
        // insertCellValueWithKey writes into each row.
        JSONObject tableColumnObj = new JSONObject();
        tableColumnObj.put(FORMAT, format);
        tableColumnObj.put(DISPLAY_NAME, columnKey + UNDERSCORE_READABLE);
        tableColumnObj.put(RAW, columnKey + UNDERSCORE_RAW);
        tableColumnObj.put(INFO, columnKey + UNDERSCORE_INFO);
        tableColumnObj.put(TOOLTIP, tooltip);
        tableColumnObj.put(MOUSE_OVER, mouseOverFlag);
        tableColumnObj.put(MOUSE_LEAVE, mouseLeaveFlag);
        // The descriptor is appended at the end, so descriptor order follows call order.
        rowObjects.put(tableColumnObj);
    }

    /**
     * Insert the cell value, rawData, Info specific to a column key
     *
     * @param rowsJSON   JSONObject which has the cell value
     * @param columnKey  Column key to be inserted
     * @param value      Display value
     * @param rawValue   Raw Value
     * @param info       Information
     */
    public static void insertCellValueWithKey(JSONObject rowsJSON, String columnKey, String value, Object rawValue, String info) {
        // Each call writes three keys derived from columnKey. Calling again with the same
        // columnKey overwrites the earlier values.
        rowsJSON.put(columnKey + UNDERSCORE_READABLE, value);
        rowsJSON.put(columnKey + UNDERSCORE_RAW, rawValue);
        rowsJSON.put(columnKey + UNDERSCORE_INFO, info);
    }
}
