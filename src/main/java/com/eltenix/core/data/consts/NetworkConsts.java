/*
 * Holds the main server's address. It is read from a system property once, when the class loads,
 * so the property must be set before anything first touches this class.
 */
package com.eltenix.core.data.consts;

public final class NetworkConsts {

	/**
	 * The main server's address: the system property "eltenix.main.server", by default this
	 * machine.
	 */
	public static final String MAIN_SERVER = System.getProperty("eltenix.main.server",
			"http://127.0.0.1:8080");

	private NetworkConsts() {
	}
}
