/*
 * Holds a reply's HTTP code and body text. CoreAsyncTask uses code -1 with a null body when no
 * reply was received.
 */
package com.eltenix.core.network;

/**
 * Ответ сервера
 */
public class Response {

	private final int responseCode;

	/**
	 * Тело ответа
	 */
	private final String responseMessage;

	public Response(int responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}
}
