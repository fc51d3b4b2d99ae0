package com.zoho.queue.shaded.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zoho.queue.shaded.common.util.HttpConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ErrorCodesTest {

    @Test
    public void codesRenderWithTheirPrefixAndEveryConstantRegisters() {
        assertEquals("G1103", GridValidationException.GridErrorCodes.NODE_NOT_FOUND.getErrorCodeAsString());
        assertEquals("LM2", LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED.getErrorCodeAsString());
        assertEquals("L0", LogException.LogErrorCodes.SUCCESS.getErrorCodeAsString());
        assertEquals("NODE_NOT_FOUND", GridValidationException.GridErrorCodes.NODE_NOT_FOUND.getDescription());
        assertTrue(GridValidationException.GridErrorCodes.UNKNOWN_GRID_USER.isTruncateTrace());
        assertFalse(GridValidationException.GridErrorCodes.INVALID_EXPORTS.isTruncateTrace());
        assertSame(HttpConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, LogManagerException.LogManagerErrorCodes.ERROR.getStatusCode());

        List<ErrorCode> all = new ArrayList<>(List.of(GridValidationException.GridErrorCodes.values()));
        all.addAll(List.of(LogManagerException.LogManagerErrorCodes.values()));
        all.addAll(List.of(LogException.LogErrorCodes.values()));
        for (ErrorCode code : all) {
            assertTrue(code.toString(), ErrorCodeRegistry.getErrorCodes(code.getErrorCodeAsString()).contains(code));
        }
        assertEquals(3, ErrorCodeRegistry.getErrorCodes("LM1514").size());
    }

    @Test
    public void exceptionsCarryTheirCodeMessageAndTruncation() {
        Exception cause = new IllegalStateException("disk full");
        LogManagerException managerException = new LogManagerException(LogManagerException.LogManagerErrorCodes.UNABLE_TO_WRITE_DATA, cause);
        assertSame(LogManagerException.LogManagerErrorCodes.UNABLE_TO_WRITE_DATA, managerException.getErrorCode());
        assertEquals("disk full", managerException.getMessage());
        assertSame(cause, managerException.getCause());
        assertFalse(managerException.isTruncated());
        assertTrue(new GridValidationException(GridValidationException.GridErrorCodes.UNKNOWN_ZAC_CLUSTER, "no zac").isTruncated());
        assertFalse(new GridValidationException(GridValidationException.GridErrorCodes.UNKNOWN_ZAC_CLUSTER, "no zac", false).isTruncated());
    }
}
