/*
 * Runs a fixed sample flow against the Garlevel service. It builds a project with one target
 * language and due dates relative to now, and creates it remotely. It then exports the content
 * nodes of a fixed page list as a zip, uploads that as project source, and reads bids back as
 * DemoBid objects. Each method reaches the service through GarlevelUtil.getService(), so the
 * GarlevelManager must be registered.
 */
package com.tortato.garlevel.util;

import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExport;
import com.tortato.garlevel.services.TranslationExporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

@Deprecated
public class DemoUtil {

	public static List<String> getPages() {
		List<String> pages = new ArrayList<String>();
		pages.add("/content/geometrixx/en/services");

		return pages;
	}

	/**
	 * Appends /jcr:content to each page path, so the list holds content nodes rather than pages; a
	 * path that does not resolve adds null.
	 */
	public static List<Resource> getResources(ResourceResolver rr) {
		List<Resource> resources = new ArrayList<Resource>();
		for(String s : getPages()) {
			String path = s + "/jcr:content";
			resources.add(rr.getResource(path));
		}
		return resources;
	}


	/**
	 * Returns the id the service assigns to the created project, since getBaseProject sets none.
	 */
	public static int createProject() throws GarlevelService.ServiceException {
		GarlevelService service = GarlevelUtil.getService().getGarlevelService();
		Project proj = getBaseProject();
		Project created = service.createProject(proj);
		return created.getId();
	}

	/**
	 * Exports the resources for an existing project under a fixed language root, uploads the zip
	 * and returns its absolute path. IO and service failures are rethrown unchecked, so the "no
	 * file" default is never returned.
	 */
	public static String sendSource(int projectId, List<Resource> resources) {
		GarlevelService service = GarlevelUtil.getService().getGarlevelService();
		TranslationExporter exporter = GarlevelUtil.getExporter();
		String filename = "no file";
		try {
			Project proj = service.getProject(projectId);
			TranslationExport export = new TranslationExport(proj, "/content/geometrixx/en", resources);
			File zipFile = exporter.exportZip(export);
			filename = zipFile.getAbsolutePath();
			service.uploadProjectSource(projectId, zipFile);
			return filename;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (GarlevelService.ServiceException e) {
			throw new RuntimeException(e);
		}
	}

	public static Project getBaseProject() throws GarlevelService.ServiceException {
		Project p = new Project();
		p.setName("Geometrixx Services Demo");
		p.setSourceLanguage(new Language("en-us"));
		p.setTargetLanguages(Arrays.asList(new Language("fr")));
		p.setIntendedUse(defaultIntendedUse());
		p.setBidDueDate(getBidDueDate());
		p.setDeliveryDueDate(getDeliveryDueDate());
		return p;
	}

	/**
	 * Seven days from the current time; for example, a call at noon on day 1 gives noon on day 8.
	 * The delivery date below uses fourteen days in the same way.
	 */
	private static Date getBidDueDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_YEAR, 7);
		return c.getTime();
	}

	private static Date getDeliveryDueDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_YEAR, 14);
		return c.getTime();
	}

	private static IntendedUse defaultIntendedUse() throws GarlevelService.ServiceException {
		List<IntendedUse> uses =  GarlevelUtil.getService().getGarlevelService().getIntendedUses();
		// Takes the intended use at index 4 by position; a list with fewer than five entries
		// throws IndexOutOfBoundsException.
		return uses.get(4);
	}

	public static List<DemoBid> getBids(int projectId) throws GarlevelService.ServiceException {
		GarlevelService service = GarlevelUtil.getService().getGarlevelService();
		List<CustomerBid> bids = service.getBids(projectId);
		List<DemoBid> demoBids = new ArrayList<DemoBid>();
		for(CustomerBid bid : bids) {
			DemoBid demoBid = new DemoBid(bid.getVendor().getName(), bid.getAmount(), bid.getId());
			demoBids.add(demoBid);
		}
		return demoBids;
	}
}
