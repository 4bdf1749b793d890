/*
 * Unchecked, so it passes through callers without throws clauses while carrying a numeric code,
 * such as 10002, for getErrorCode.
 */
package com.zoho.delta.agent;

/**
 * An agent failure with its error code.
 */
public class DeltaAgentException extends RuntimeException
{
	private final int errorCode;

	public DeltaAgentException(int errorCode, String message)
	{
		this(errorCode, message, null);
	}

	public DeltaAgentException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode(){
		return errorCode;
	}
}
