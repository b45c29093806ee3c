/*
 * Checks that the clients throw GarlevelClientException on bad upload and download arguments, that
 * both client constructors refuse too many connections, and that a non-success HTTP answer becomes
 * an exception whose message holds the status and the response text. Each test builds fresh
 * clients through the fixture's customer() and vendor() against the server shared by the class.
 */
package com.garlevel.api.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.Language;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ClientErrorTest extends MarketplaceFixture {

	@Test
	void uploadsRejectMissingOrNonZipFilesAndMissingLanguages() throws Exception {
		// The file has a .zip suffix but holds plain text, so a rejection here can't come from the
		// file name alone.
		File text = File.createTempFile("garlevel", ".zip");
		Files.writeString(text.toPath(), "not a zip");
		File zip = zipOf("a.xliff", "<xliff/>");

		assertThrows(GarlevelClientException.class, () -> customer().uploadProjectSource(1, null));
		assertThrows(GarlevelClientException.class, () -> customer().uploadProjectSource(1, text));
		// The path names a file that doesn't exist on disk, so the upload must fail before
		// anything is sent.
		assertThrows(GarlevelClientException.class, () -> vendor().uploadProjectTranslatedFile(1, new Language("fr"), new File("missing.zip")));
		assertThrows(GarlevelClientException.class, () -> vendor().uploadProjectTranslatedFile(1, null, zip));
		// A Language from the no-argument constructor must be rejected just as a null language is.
		assertThrows(GarlevelClientException.class, () -> vendor().uploadProjectTranslatedFile(1, new Language(), zip));
		assertThrows(GarlevelClientException.class, () -> customer().getProjectTranslatedFile(1, null));
	}

	@Test
	void moreThanFiveConnectionsAreRefused() {
		// Six is the first count over the limit of five that the test name states, and both client
		// types must throw while being constructed.
		assertThrows(IllegalArgumentException.class, () -> new GarlevelCustomerClient(baseUrl, 1, "t", 1000, 1000, 6));
		assertThrows(IllegalArgumentException.class, () -> new GarlevelVendorClient(baseUrl, 1, "t", 1000, 1000, 6));
	}

	@Test
	void nonSuccessAnswerCarriesStatusAndBody() {
		GarlevelClientException unknownToken = assertThrows(GarlevelClientException.class,
				() -> new GarlevelCustomerClient(baseUrl, 1, "wrong").getOpenProjects());
		// The unknown token "wrong" makes the server answer 401, and the second assertion expects
		// the server's text naming UserToken to be copied into the message.
		assertTrue(unknownToken.getMessage().contains("401"), unknownToken.getMessage());
		assertTrue(unknownToken.getMessage().contains("UserToken"), unknownToken.getMessage());
		// An id the server never created must also end in an exception.
		assertThrows(GarlevelClientException.class, () -> customer().getProject(999999));
	}
}
