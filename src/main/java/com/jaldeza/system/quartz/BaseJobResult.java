package com.jaldeza.system.quartz;

/**
 * What a job hands to Quartz with context.setResult: status 1 done, 2 failed, and a comment.
 */
public class BaseJobResult {

	/**
	 * Zero until set, which is neither done nor failed.
	 */
	private int status;
	private String comment;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
