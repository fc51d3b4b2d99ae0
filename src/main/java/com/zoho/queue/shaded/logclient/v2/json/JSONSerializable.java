package com.zoho.queue.shaded.logclient.v2.json;

import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.atomic.AtomicLong;

public abstract class JSONSerializable {
	
	/**
	 * Starts at 2 for the two enclosing brackets; every element then adds its own size plus one
	 * for a separator.
	 */
	private final AtomicLong sizeOf = new AtomicLong(2);
	private boolean modified = false;

	public long serializedSize() {
		// Minus one because the first element has no separator before it. For ["ab"], 2 + (4 + 1)
		// = 7, and 7 - 1 = 6 is the length of ["ab"]. Empty, there is nothing to subtract: [] is 2.
		return Math.max(sizeOf.get() - 1, 2);
	}

	protected void setSize(long size) {
		this.sizeOf.set(size);
		this.modified = true;
	}

	protected void incrementSize(long size) {
		sizeOf.addAndGet(size);
		this.modified = true;
	}
	
	protected void decrementSize(long size) {
		incrementSize( -1 * size);
	}

	public abstract byte[] toByteArray() throws JsonProcessingException;

	public abstract String toString();
	
	public abstract byte[] toSmile() throws JsonProcessingException ;
}
