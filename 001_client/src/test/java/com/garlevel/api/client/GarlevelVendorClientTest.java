/*
 * Runs one project through the whole bid and translation cycle with both clients sharing it: the
 * customer uploads the source and asks one preferred vendor for bids, the vendor accepts, prices
 * and submits the bid, the customer selects it, and the vendor fetches the open task's attachment
 * and uploads the translation. Each step asserts the status the server reports afterwards, so the
 * calls must stay in this order.
 */
package com.garlevel.api.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garlevel.api.client.resources.BidItem;
import com.garlevel.api.client.resources.BidItemTask;
import com.garlevel.api.client.resources.CodeAndDisplay;
import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Task;
import com.garlevel.api.client.resources.VendorBid;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class GarlevelVendorClientTest extends MarketplaceFixture {

	@Test
	void bidRoundTripThenTranslationAcrossBothClients() throws Exception {
		GarlevelCustomerClient customer = customer();
		GarlevelVendorClient vendor = vendor();
		int id = createProject("Bid round trip", "fr");
		customer.uploadProjectSource(id, zipOf("source.xliff", "<xliff>source</xliff>"));
		// subList(1, 2) is a one-element list holding only the second preferred vendor, whose bid
		// the vendor client then accepts; the two false flags are passed as they stand.
		customer.requestBidsForProject(id, customer.getPreferredVendors().subList(1, 2), false, false);

		VendorBid bid = vendor.acceptBid(id);
		assertEquals("vendor_accepted", vendor.getBid(id).getStatus().getCode());
		for (BidItem item : bid.getBidItems()) {
			for (BidItemTask task : item.getBidItemTasks()) {
				// Translation tasks cost 40 and every other task 10, so with one French target the
				// asserted total of 50 needs exactly one translation task and one other task at 40
				// + 10.
				task.setCost(new BigDecimal(task.getProjectTaskType().getDisplay().equals("Translation") ? 40 : 10));
			}
		}
		vendor.submitBid(id, bid);
		List<CustomerBid> bids = customer.getBids(id);
		// compareTo is used because BigDecimal.equals also compares scale, so 50 and 50.00 would
		// not be equal.
		assertEquals(0, new BigDecimal(50).compareTo(bids.get(0).getAmount()));
		assertEquals("Babel Works", customer.getBid(id, bids.get(0).getId()).getVendor().getName());
		customer.selectWinningBid(id, bids.get(0).getId());
		assertEquals("in_translation", vendor.getProject(id).getStatus().getCode());

		CodeAndDisplay open = new CodeAndDisplay();
		open.setCode("open");
		// Only the code is set on the status filter, and the first open task is taken as the one
		// to translate.
		Task translate = vendor.getProjectTaskByStatus(id, open).get(0);
		try (ZipInputStream attachment = new ZipInputStream(vendor.downloadTaskAttachment(id, translate.getId()))) {
			// The attachment must be the uploaded source zip, so its first entry keeps the name
			// given at upload.
			assertEquals("source.xliff", attachment.getNextEntry().getName());
		}
		File translated = zipOf("source.xliff", "<xliff>cible</xliff>");
		vendor.uploadProjectTranslatedFile(id, new Language("fr"), translated);

		// After the translated upload the project must be in_review and the task completed.
		assertEquals("in_review", customer.getProject(id).getStatus().getCode());
		assertEquals("completed", vendor.getTask(id, translate.getId()).getStatus().getCode());
		try (InputStream in = customer.downloadTranslatedFile(id, new Language("fr"))) {
			assertArrayEquals(Files.readAllBytes(translated.toPath()), in.readAllBytes());
		}
	}
}
