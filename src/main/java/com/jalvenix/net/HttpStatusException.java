/*
 * Checked exception that carries a message or cause, plus an HTTP status code that only the
 * constructors taking a code set.
 */
package com.jalvenix.net;

public class HttpStatusException extends Exception {
	/**
	 * Stays -1 when the exception was built without a code.
	 */
	private int statusCode = -1;

	public HttpStatusException(String errstr){
		super(errstr);
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public HttpStatusException(Exception e){
		super(e);
	}
	
	public HttpStatusException(String errstr,int code){
		super(errstr);
		statusCode = code;
	}
	
	public HttpStatusException(String errstr, Exception e){
		super(errstr, e);
	}
	
	public HttpStatusException(String errstr, Exception e, int code){
		super(errstr, e);
		statusCode = code;
	}
}
