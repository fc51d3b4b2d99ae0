/*
 * Defines the exception for log manager failures, with codes spanning directory and data writes,
 * queue limits, Kafka sending, connection and SSL setup, and header or auth token checks. Every
 * constructor passes a LogManagerErrorCodes constant and any message, cause or truncation flag
 * directly to LogException. Each constant stores its number, HTTP status and truncation flag and
 * registers itself with ErrorCodeRegistry from its constructor while the enum initialises. All
 * constants here use the one-argument constructor, so each gets NEUTRAL_STATUS_CODE and no
 * truncation.
 */
package com.zoho.queue.shaded.common.exception;

import com.zoho.queue.shaded.common.util.HttpConstants;

public class LogManagerException extends LogException {
	
	public static enum LogManagerErrorCodes implements ErrorCode {
		ERROR(100),
		FAILED_TO_CREATE_DIR(102),
		UNABLE_TO_WRITE_DATA(103),
		SOCKET_NOT_PASSED_IN_LOG_MANAGER_PROPS(105),
		ERROR_INSTANTIATING_LOG_MANAGER(106),
		ERROR_OPENING_LOG_WRITER(107),
		ERROR_OPENING_LOG_READER(108),
		QUEUE_SIZE_REACHED_MAX_THRESHOLD(111),
		FAILED_QUEUE_REACHED_MAX_THRESHOLD(121),
		LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP(112),
		LOG_MANAGER_CLOSED(113),
		KAFKA_WRITER_PING_FAILED(114),
		KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED(120),
		LOGMANANGER_STOPPED(117),
		LOGMANANGER_CONNECTIONCLOSED(118),
		INVALID_SERVICE_NAME(303),
		INVALID_AUTHTOKEN_IN_HEADER(119),
		RESPONSE_INVALID_HEADER(1001),
		RESPONSE_INVALID_LOGTYPE(1004),
		RESPONSE_INVALID_AUTHTOKEN(1005),
		INVALID_HEADER_RECEIVED(2),
		INVALID_INCREASE_PERCENT(4),
		CONNECTION_HANDLER_NOT_SET(6),
		BUFFER_SIZE_ALLOCATOR_NOT_SET(7),
		NEW_CONNECTION_QUEUE_FULL(8),
		SSL_HANDSHAKE_FAILURE(9),
		NEGATIVE_SIZE(10),
		BOSS_THREAD_ZERO(12),
		INVALID_HOST_NAME(205),
		LOGTYPE_NOT_CONFIGURED(208),
		SERVICE_INFO_NOT_LOADED(3600),
		CANNOT_WRITE_IN_A_POSITION_TO_A_STREAM(1509),
		UNIQUE_KEY_LENGTH_LARGE(1503),
		MESSAGE_LENGTH_LARGE(1504),
		UNIQUE_KEY_LENGTH_NEGATIVE(1506),
		SOCKET_CLOSED(1507),
		HOST_PORT_MODIFIED(1514),
		CHANNEL_NOT_READY(1508),
		QUEUE_NOT_PRESENT(1509),
		SOCKET_BUFFERSIZE_NOT_AVAILABLE(1511),
		RESET_QUEUE_META(1512),
		KAFKA_SEND_FAILURE(1513),
		KAFKA_CONF_NOT_AVAILABLE(1514),
		UNABLE_TO_CREATE_PAGE_RESOURCE_FOR_WRITE_FILE(1514),
		;
		/**
		 * Prefix of the code string, so LOG_MANAGER_CLOSED becomes "LM" + 113 = "LM113".
		 */
		private static final String SHORT_CODE = "LM";
		private final int errorCode;
		private boolean isTruncateTrace = false;
		private HttpConstants.HttpStatusCode statusCode;
		/**
		 * Shorter constructors supply NEUTRAL_STATUS_CODE and false for the omitted status and
		 * truncation flag, then chain to the full constructor, where all field setting and
		 * registration happen.
		 */
		LogManagerErrorCodes(int errorcode) {
		    this(errorcode, HttpConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, false);
        }
		
		LogManagerErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode, HttpConstants.HttpStatusCode.NEUTRAL_STATUS_CODE,isTruncateTrace);
		}

		LogManagerErrorCodes(int errorcode, HttpConstants.HttpStatusCode statusCode) {
		    this(errorcode,statusCode, false);
        }
		LogManagerErrorCodes(int errorcode, HttpConstants.HttpStatusCode statusCode, boolean isTruncateTrace) {
			this.errorCode = errorcode;
			this.isTruncateTrace = isTruncateTrace;
			this.statusCode = statusCode;
			// Fields are set first because registration receives the constant itself; this runs
			// once per constant when the enum class loads.
			ErrorCodeRegistry.registerErrorCode(this);
		}
		
		@Override
		public String getDescription() {
		    // The description is simply the constant name, e.g. SOCKET_CLOSED.
		    return name();
		}
		
		@Override
		public int getErrorCode() {
			return errorCode;
		}
		@Override
		public String getErrorCodeAsString() {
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
	
	public LogManagerException(LogManagerErrorCodes errCode,String message){
		super(errCode,message);
	}
	
	/**
	 * The boolean overloads forward a per-throw truncation flag to LogException alongside the
	 * constant, which also carries its own isTruncateTrace value.
	 */
	public LogManagerException(LogManagerErrorCodes errCode,String message, boolean isTruncated){
		super(errCode,message,isTruncated);
	}
	
	public LogManagerException(LogManagerErrorCodes errCode,String message,Throwable cause){
		super(errCode,message,cause);
	}
	
	public LogManagerException(LogManagerErrorCodes errCode,String message,Throwable cause, boolean isTruncated){
		super(errCode,message,cause,isTruncated);
	}
	
	/**
	 * With no message, only the code and the cause reach LogException.
	 */
	public LogManagerException(LogManagerErrorCodes errCode,Throwable cause){
		super(errCode,cause);

	}	
	
	public LogManagerException(LogManagerErrorCodes errCode,Throwable cause, boolean isTruncated){
		super(errCode,cause, isTruncated);

	}
}
