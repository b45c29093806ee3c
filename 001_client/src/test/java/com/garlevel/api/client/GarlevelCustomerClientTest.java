/*
 * Exercises the customer client end to end against the fixture's server: reading the reference
 * lists, creating, reading and updating a project, and uploading a source zip that must download
 * byte for byte equal. Each test creates its own project through createProject, so neither depends
 * on the other's state or order.
 */
package com.garlevel.api.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.api.client.resources.Project;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;

class GarlevelCustomerClientTest extends MarketplaceFixture {

	@Test
	void projectIsCreatedReadBackAndUpdated() throws Exception {
		GarlevelCustomerClient client = customer();
		int id = createProject("Spring campaign", "fr", "de");

		// Index 1 and the display names checked here depend on the order and contents of the lists
		// the server serves.
		assertEquals("English (United States)", client.getSourceLanguages().get(1).getDisplay());
		assertEquals("fr", client.getTargetLanguages().get(0).getLanguageCode());
		assertEquals("Lingua Partners", client.getVendor(client.getPreferredVendors().get(0).getId()).getName());
		Project read = client.getProject(id);
		// The intended use is set before the update so that the read-back after updateProject can
		// show the change was sent and stored.
		read.setIntendedUse(client.getIntendedUses().get(1));
		assertEquals("Spring campaign", read.getName());
		assertEquals("French", read.getTargetLanguages().get(0).getDisplay());
		assertEquals("created", read.getStatus().getCode());

		// Dividing by 1000 and multiplying back drops the milliseconds, so the date still compares
		// equal if it travels as whole seconds; for example 1700000000123 becomes 1700000000000,
		// and adding 86400000 moves it one day ahead.
		Date due = new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L);
		read.setDeliveryDueDate(due);
		// The status is changed by setting the code on the object that was read back, and the
		// read-back must show that code.
		read.getStatus().setCode("change_order_requested");
		client.updateProject(read);
		Project updated = client.getProject(id);
		assertEquals("Marketing", updated.getIntendedUse().getName());
		assertEquals(due, updated.getDeliveryDueDate());
		assertEquals("change_order_requested", updated.getStatus().getCode());
		assertTrue(client.getOpenProjects().stream().anyMatch(p -> p.getId() == id));
	}

	@Test
	void sourceZipIsUploadedAndDownloadedEqual() throws Exception {
		GarlevelCustomerClient client = customer();
		int id = createProject("Source", "fr");
		File zip = zipOf("page.xliff", "<xliff/>");

		client.uploadProjectSource(id, zip);

		// Uploading the source must move the project to uploaded_source_materials.
		assertEquals("uploaded_source_materials", client.getProject(id).getStatus().getCode());
		try (InputStream in = client.downloadSourceFile(id)) {
			// The try-with-resources block closes the download stream even when the comparison
			// fails.
			assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
		}
	}
}
