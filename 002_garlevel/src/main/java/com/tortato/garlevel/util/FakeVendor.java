/*
 * Drives one project from the customer side and the vendor side in turn, to exercise the bidding
 * and delivery cycle end to end. Two API clients are built with separate tokens. Customer steps
 * (dates, bid request, winner selection) use one client, and vendor steps (bid and upload) use the
 * other. Each step fetches what it needs by project id, so the id is the only value passed between
 * them. Translated files come from the machine translator in Translator.
 */
package com.tortato.garlevel.util;

import com.garlevel.api.client.GarlevelCustomerAPI;
import com.garlevel.api.client.GarlevelCustomerClient;
import com.garlevel.api.client.GarlevelVendorAPI;
import com.garlevel.api.client.GarlevelVendorClient;
import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.BidItem;
import com.garlevel.api.client.resources.BidItemTask;
import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Vendor;
import com.garlevel.api.client.resources.VendorBid;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs one project through both the customer and vendor sides, in this order: due dates, bid
 * request, vendor bid, bid acceptance and upload. A GarlevelClientException in a step is printed
 * and the next step still runs.
 */
public class FakeVendor {

    private final static String API_URL = "https://api-stage.garlevel.com";

    public static void main(String[] args) {

        int projectId = 4883;

        // The first argument, when given, replaces the default project id; a non-numeric value
        // makes parseInt throw before any request is sent.
        if (args.length > 0)
            projectId = Integer.parseInt(args[0]);

        String clientKey = GarlevelUtil.getClientToken();
        String vendorKey = GarlevelUtil.getVendorToken();

        GarlevelCustomerAPI client = new GarlevelCustomerClient(API_URL, 1, clientKey);
        GarlevelVendorClient vendorClient = new GarlevelVendorClient(API_URL, 1, vendorKey);

        System.out.println("Beginning fake vendor process for project " + projectId);
        try {
            ensureDueDatesAreValid(client, projectId);
        } catch (GarlevelClientException e) {
            e.printStackTrace();
        }

        try {
            requestBids(client, projectId);
        } catch (GarlevelClientException e) {
            e.printStackTrace();
        }

        try {
            createBid(vendorClient, projectId);
        } catch (GarlevelClientException e) {
            e.printStackTrace();
        }

        try {
            acceptBid(client, projectId);
        } catch (GarlevelClientException e) {
            e.printStackTrace();
        }

        try {
            uploadTranslations(vendorClient, projectId);
        } catch (GarlevelClientException e) {
            e.printStackTrace();
        }
    }

    private static void ensureDueDatesAreValid(GarlevelCustomerAPI client, int projectId) throws GarlevelClientException {
        System.out.println("Setting due dates for project");
        Project proj = client.getProject(projectId);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Both dates count from now: the bid is due in 7 days and, because the same calendar is
        // advanced again, delivery is due in 14, so delivery always falls after the bid deadline.
        cal.add(Calendar.DAY_OF_YEAR, 7);
        proj.setBidDueDate(cal.getTime());
        cal.add(Calendar.DAY_OF_YEAR, 7);
        proj.setDeliveryDueDate(cal.getTime());

        // Takes whichever intended use the service lists first, and sends it with the dates in a
        // single update call.
        IntendedUse use = client.getIntendedUses().get(0);
        proj.setIntendedUse(use);

        client.updateProject(proj);
        System.out.println("Project updated with dates and intended use");
    }

    private static void requestBids(GarlevelCustomerAPI client, int projectId) throws GarlevelClientException {
        System.out.println("Requesting bids");
        List<Vendor> vendors = client.getPreferredVendors();
        // Every preferred vendor is invited; both boolean flags are passed as false.
        client.requestBidsForProject(projectId, vendors, false, false);
    }

    private static void createBid(GarlevelVendorAPI vendor, int projectId) throws GarlevelClientException {
        System.out.println("Creating a bid");
        // The vendor side fetches the bid for the project, fills in costs, and sends the same
        // object back through submitBid.
        VendorBid bid = vendor.acceptBid(projectId);
        System.out.println("Bid info");
        for (BidItem item : bid.getBidItems()) {
            System.out.println("BidItem: " + item.getPath() + ", " + item.getId() + ", " + item.getLanguage().getDisplay());
            for (BidItemTask task : item.getBidItemTasks()) {
                System.out.println("   Task: " + task.getPath() + ", " + task.getId() + ", " + task.getProjectTaskType().getType());
                Map<String, Object> attrs = task.getAttributes();
                if (attrs != null) {
                    for (String key : attrs.keySet()) {
                        System.out.println("      a: " + key + " = " + attrs.get(key));
                    }
                }
                // Every task is priced at 10, and tasks whose type displays as "Translation" are
                // raised to 40; the comparison uses the display text, not the type value printed
                // above.
                task.setCost(new BigDecimal(10));
                if (task.getProjectTaskType().getDisplay().equals("Translation"))
                    task.setCost(new BigDecimal(40));
            }
        }

        vendor.submitBid(projectId, bid);

        System.out.println("Submitted bid");
    }

    private static void acceptBid(GarlevelCustomerAPI client, int projectId) throws GarlevelClientException {
        List<CustomerBid> bids = client.getBids(projectId);
        System.out.println("Accepting bid");
        if (bids.size() > 0) {
            // The first bid returned wins, however many vendors bid.
            CustomerBid theBid = bids.get(0);
            client.selectWinningBid(projectId, theBid.getId());
        } else
            throw new RuntimeException("Couldn't find bids!!!");
        System.out.println("Bid accepted");
    }

    private static void uploadTranslations(GarlevelVendorAPI vendor, int projectId) throws GarlevelClientException {
        Project proj = vendor.getProject(projectId);

        List<Language> langs = proj.getTargetLanguages();

        System.out.println("Beginning translation(s)");
        for (Language lang : langs) {
            System.out.println("Creating zip file for " + lang.getDisplay());
            String langCode = lang.getLanguageCode();
            File translated = null;
            try {
                // A failure while building the zip for one language, including translation service
                // errors, skips only that language. An upload failure is not caught here, so it
                // ends the loop for all remaining languages.
                translated = Translator.doTranslation(projectId, langCode);
            } catch (Exception e) {
                // Nothing to upload for this language
                e.printStackTrace();
                continue;
            }
            System.out.println("Uploading zip file for " + lang.getDisplay());
            vendor.uploadProjectTranslatedFile(projectId, lang, translated);
            System.out.println("Translation done for " + lang.getDisplay());
        }
    }
}
