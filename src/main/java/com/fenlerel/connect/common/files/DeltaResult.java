/*
 * Wraps a result of any type with two timestamps, lastChange and currentChange; all three may be
 * null after the no-argument constructor.
 */
package com.fenlerel.connect.common.files;

import java.util.Date;

public class DeltaResult<T> {
	private T result;
	private Date lastChange;
	private Date currentChange;

	public Date getCurrentChange() {
		return currentChange;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public T getResult() {
		return result;
	}

	public void setCurrentChange(Date currentChange) {
		this.currentChange = currentChange;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public DeltaResult() {
	}

	public DeltaResult(T result, Date lastChange, Date currentChange) {
		this.result = result;
		this.lastChange = lastChange;
		this.currentChange = currentChange;
	}
}
