/*
 * Describes one POST request: the target URL, ordered query parameters, a body that defaults to
 * empty, and whether CoreAsyncTask should sign it. Parameters keep their insertion order in the
 * query, and putting a name again replaces its value in its first place.
 */
package com.eltenix.core.network;

import java.util.LinkedHashMap;

/**
 * Запрос к серверу
 */
public class Request {

	private final String url;

	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * Подписывать ли запрос
	 */
	private boolean needSigned;

	private byte[] postData = new byte[0];

	public Request(String url) {
		this.url = url;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void setNeedSigned(boolean needSigned) {
		this.needSigned = needSigned;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public String getUrl() {
		return url;
	}

	public LinkedHashMap<String, String> getParameters() {
		return parameters;
	}

	public boolean isNeedSigned() {
		return needSigned;
	}

	public byte[] getPostData() {
		return postData;
	}
}
