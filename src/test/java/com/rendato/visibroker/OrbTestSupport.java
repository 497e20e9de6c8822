/*
 * Shared set-up for the helper tests. ORB properties come from the orb-standin.properties resource
 * with a per-test implementation name. JacORB's naming service runs on a daemon thread at a fixed
 * loopback port, and what a call prints to standard output can be captured.
 */
package com.rendato.visibroker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.jacorb.naming.NameServer;

/**
 * The stand-in's ORB settings, and JacORB's naming service started in this JVM on loopback.
 */
final class OrbTestSupport {
	static final String NAMING_SERVICE_PORT = "14116";

	static Properties orbProperties(String implName) throws Exception {
		Properties props = new Properties();
		props.load(OrbTestSupport.class.getResourceAsStream("/orb-standin.properties"));
		props.setProperty("jacorb.implname", implName);
		// With no retries, a call to a port where nothing listens fails on its first attempt.
		props.setProperty("jacorb.retries", "0");
		return props;
	}

	static void startNamingService() throws Exception {
		// The port lookups read; LocationMapTest changes it for one test and restores this value.
		System.setProperty("NAMING_SERVICE_PORT", NAMING_SERVICE_PORT);
		String dbDir = Files.createTempDirectory("ns").toString();
		Thread server = new Thread(() -> NameServer.main(new String[] {
				"-DOAPort=" + NAMING_SERVICE_PORT, "-DOAIAddr=127.0.0.1",
				"-Dorg.omg.CORBA.ORBClass=org.jacorb.orb.ORB", "-Djacorb.naming.db_dir=" + dbDir }));
		server.setDaemon(true);
		server.start();
		// Polls until the port accepts a connection: up to 101 tries 100 ms apart, about 10 s,
		// after which the last IOException is thrown.
		for (int i = 0; ; i++) {
			try (Socket probe = new Socket("localhost", Integer.parseInt(NAMING_SERVICE_PORT))) {
				return;
			} catch (java.io.IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** @return what the call printed to standard output */
	static String printed(Runnable call) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
