/*
 * Checks two things about three error-code enums: each constant renders as a letter prefix
 * followed by its number, and ErrorCodeRegistry finds every constant under that rendered string.
 */
package com.zoho.queue.shaded.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ErrorCodesTest {

    @Test
    public void codesRenderWithTheirPrefixAndEveryConstantRegisters() {
        assertEquals("G1103", GridValidationException.GridErrorCodes.NODE_NOT_FOUND.getErrorCodeAsString());
        assertEquals("LM2", LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED.getErrorCodeAsString());
        assertEquals("L0", LogException.LogErrorCodes.SUCCESS.getErrorCodeAsString());

        // Collects every constant of the three enums into one list so that a single loop can look
        // each one up. The assertion message is the code's toString, so a failure names the
        // missing code.
        List<ErrorCode> all = new ArrayList<>(List.of(GridValidationException.GridErrorCodes.values()));
        all.addAll(List.of(LogManagerException.LogManagerErrorCodes.values()));
        all.addAll(List.of(LogException.LogErrorCodes.values()));
        for (ErrorCode code : all) {
            assertTrue(code.toString(), ErrorCodeRegistry.getErrorCodes(code.getErrorCodeAsString()).contains(code));
        }
        // A lookup returns a collection, not a single code, because one string can be shared:
        // three constants are registered under "LM1514".
        assertEquals(3, ErrorCodeRegistry.getErrorCodes("LM1514").size());
    }
}
