/*
 * Shared setup for the client tests: one MarketplaceServer per test class on a loopback port the
 * system picks, plus helpers that build customer and vendor clients, create a project and write a
 * one-entry zip. The tokens given to the server are the same ones the client helpers present,
 * which is what lets the clients through.
 */
package com.garlevel.api.client;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.sun.net.httpserver.HttpServer;
import com.tortato.stubs.marketplace.MarketplaceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the marketplace stand-in on a free port for the client tests.
 */
abstract class MarketplaceFixture {

	static HttpServer server;
	static String baseUrl;

	@BeforeAll
	static void startMarketplace() throws IOException {
		// Port 0 asks for any free port; the bound port is then read back from the server's
		// address to build baseUrl.
		server = new MarketplaceServer("customer-token", "vendor-token").start(new InetSocketAddress("127.0.0.1", 0));
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopMarketplace() {
		// A delay of 0 stops the server at once, without waiting for exchanges still running.
		server.stop(0);
	}

	/**
	 * A new client is built on each call, so tests never share client state.
	 */
	GarlevelCustomerClient customer() {
		return new GarlevelCustomerClient(baseUrl, 1, "customer-token");
	}

	GarlevelVendorClient vendor() {
		return new GarlevelVendorClient(baseUrl, 1, "vendor-token");
	}

	/**
	 * Creates a project from English into the given languages, as the customer.
	 */
	int createProject(String name, String... targetLanguages) throws GarlevelClientException {
		Project project = new Project();
		project.setName(name);
		// The source language is always English; only the target codes vary between calls.
		project.setSourceLanguage(new Language("en"));
		List<Language> languages = new ArrayList<Language>();
		for (String code : targetLanguages) {
			languages.add(new Language(code));
		}
		project.setTargetLanguages(languages);
		// Only the id the server assigned is returned, and tests use it for every later call.
		return customer().createProject(project).getId();
	}

	static File zipOf(String entry, String text) throws IOException {
		File file = File.createTempFile("garlevel", ".zip");
		// deleteOnExit removes the temporary file when the JVM ends.
		file.deleteOnExit();
		// Closing the stream writes the end of the zip, and the file is returned only after the
		// block closes, so callers get a complete archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}
}
