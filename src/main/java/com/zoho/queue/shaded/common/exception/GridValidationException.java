/*
 * Defines the validation exception whose codes cover clusters, nodes, users, paths and
 * certificates, as a LogException subclass whose constructors pass a GridErrorCodes constant and
 * any message, cause or truncation flag straight to the parent. Each enum constant carries a
 * number, a trace-truncation flag and an HTTP status. Each constant registers itself with
 * ErrorCodeRegistry while the enum class initialises, so it is registered before any exception can
 * use it.
 */
package com.zoho.queue.shaded.common.exception;

import com.zoho.queue.shaded.common.util.HttpConstants;

public class GridValidationException extends LogException {
	public static enum GridErrorCodes implements ErrorCode {
		INVALID_MAIL_ID(512),
		CLUSTER_BUILD_NOT_ALLOWED(1101),
		NODE_BUILD_NOT_ALLOWED(1102),
		NODE_NOT_FOUND(1103),
		CLUSTER_NOT_FOUND(1104),
		INVALID_ES_CLUSTER(1105),
		ES_CLUSTER_NOT_SPECIFIED(1106),
		NO_NODES_FOUND_IN_CLUSTER(1107),
		INVALID_CURRENT_PASSWORD(1108),
		FILE_NOT_PRESENT_FOR_SCP(1110),
		CLUSTER_CHILD_ENTRY_ALREADY_EXISTS(1111),
		INVALID_DATACENTER_NAME(1112),
		NOT_ZAC_IP(1116),
		FILE_NOT_PRESENT(1118),
		INVALID_COMMAND(1120),
		CLUSTER_ALREADY_CONFIGURED_FOR_DC(1122),
        UNAUTHORIZED_DIR_ACCESS(1123),
		/**
		 * Only these four constants pass true, turning on trace truncation; every other constant
		 * keeps the default false.
		 */
		UNKNOWN_GRID_USER(6003,true),
		UNKNOWN_ZAC_CLUSTER(6005,true),
		ZAC_ID_NOT_AVAILABLE(6007,true),
		USER_NOT_AUTHORIZED_TO_ACCESS_CLUSTER(6009,true),
		INVALID_DATA_PATH(6011),
		INVALID_BROKER_ID(6013),
		INVALID_ZK_ID(6012),
		INVALID_ZONE_NAME(6010),
		INVALID_ACCOUNT(6008),
		INVALID_NODE_TYPE(6006),
		INVALID_NODE_NAME(6004),
		INVALID_DOMAIN_NAME(6015),
		INVALID_OPTS_NAME(6014),
		INVALID_EXPORTS(6015),
		DUPLICATE_NODE(6017),
		EMPTY_RESULT(6019),
		DUPLICATE_ZAC_CLUSTER(6021),
		DUPLICATE_GRID_USER(6023),
		INVALID_ZAC_CLUSTER(6025),
		INVALID_ZAC_COMPONENT(6027),
		INVALID_ZAC_GROUP(6027),
		NODE_YET_TO_JOIN(1703),
		INVALID_OPERATOR(1704),
		UNSUPPORTED_OPERATION(1706),
		UNABLE_TO_GENERATE_CERTIFICATES_FOR_ES(1707),
		;
		
		/**
		 * Shared by all constants as the prefix of the string form, in front of the number.
		 */
		private static final String SHORT_CODE = "G";
		private final int errorCode;
		private boolean isTruncateTrace = false;
		private HttpConstants.HttpStatusCode statusCode;
		/**
		 * The shorter constructors fill in NEUTRAL_STATUS_CODE and false for whichever of status
		 * and truncation flag is left out, then delegate to the full constructor.
		 */
		GridErrorCodes(int errorcode) {
		    this(errorcode,HttpConstants.HttpStatusCode.NEUTRAL_STATUS_CODE,false);
        }
		
		GridErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode,HttpConstants.HttpStatusCode.NEUTRAL_STATUS_CODE,isTruncateTrace);
		}

		GridErrorCodes(int errorcode,HttpConstants.HttpStatusCode statusCode) {
		    this(errorcode,statusCode,false);
        }
		GridErrorCodes(int errorcode,HttpConstants.HttpStatusCode statusCode, boolean isTruncateTrace) {
			this.errorCode = errorcode;
			this.isTruncateTrace = isTruncateTrace;
			this.statusCode = statusCode;
			// Runs once per constant during enum initialisation and hands over this constant, so
			// the fields above must be assigned before this call.
			ErrorCodeRegistry.registerErrorCode(this);
		}
		
		@Override
		public String getDescription() {
		    // The constant's own name serves as its description, e.g. NODE_NOT_FOUND.
		    return name();
		}
		
		@Override
		public int getErrorCode() {
			return errorCode;
		}
		@Override
		public String getErrorCodeAsString() {
			// E.g. NODE_NOT_FOUND gives "G" + 1103 = "G1103".
			return SHORT_CODE + errorCode;
		}
		
		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}
		@Override
		public boolean isTruncateTrace() {
			return this.isTruncateTrace;
		}
		
		@Override
	    public HttpConstants.HttpStatusCode getStatusCode() {
		    return this.statusCode;
	    }

	}	
	
	public GridValidationException(GridErrorCodes errCode,String message){
		super(errCode,message);
	}
	
	public GridValidationException(GridErrorCodes errCode,String message, boolean isTruncated){
		super(errCode,message,isTruncated);
	}
	
	public GridValidationException(GridErrorCodes errCode,String message,Throwable cause){
		super(errCode,message,cause);
	}
	
	public GridValidationException(GridErrorCodes errCode,String message,Throwable cause, boolean isTruncated){
		super(errCode,message,cause,isTruncated);
	}
	
	public GridValidationException(GridErrorCodes errCode,Throwable cause){
		super(errCode,cause);
	}
	
	public GridValidationException(GridErrorCodes errCode,Throwable cause, boolean isTruncated){
		super(errCode,cause,isTruncated);
	}
}
