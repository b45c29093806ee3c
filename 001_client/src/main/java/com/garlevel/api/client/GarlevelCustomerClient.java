/*
 * Customer-side client that builds request URLs under the versioned base, adds authorization,
 * sends JSON bodies and maps answers through the shared base class. Construction sets up a pooled,
 * timeout-bound HTTP client and a configured mapper. Both are held for the object's life and
 * shared by every call. Reads go through get and JSON writes through withBody, while the source
 * upload builds its own multipart request.
 */
package com.garlevel.api.client;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.BidRequest;
import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.CustomerTask;
import com.garlevel.api.client.resources.GarlevelFile;
import com.garlevel.api.client.resources.GarlevelLanguageFile;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Vendor;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This is the customer-side client, built like the vendor client: each method builds a path under
 * the versioned base URL and sends JSON-accepting headers; downloads fetch the file metadata first,
 * then stream the file it describes.
 */
public class GarlevelCustomerClient extends BaseGarlevelClient implements GarlevelCustomerAPI {

	/**
	 * Holds "UserToken " followed by the token given to the constructor. The base class sends this
	 * value as the Authorization header.
	 */
	private final String authToken;
	/**
	 * Every path is appended to this value. With version 2, the path "/project/7.json" follows
	 * "/2".
	 */
	private final String baseUrlWithVersion;
	private final ObjectMapper mapper;
	private final HttpClient client;

	/**
	 * Defaults are 30000 ms to connect, 60000 ms between socket reads, and a pool of 3
	 * connections.
	 */
	public GarlevelCustomerClient(String baseAPIURL, int version, String authorizationToken) {
		this(baseAPIURL, version, authorizationToken, 30000, 60000, 3);
	}

	public GarlevelCustomerClient(String baseAPIURL, int version, String authorizationToken,
			int connectionTimeoutMillis, int socketTimeoutMillis, int maxTotalConnections) {
		// The mapper is created first because initObjectMapper, called at the end, reads it
		// through getMapper.
		mapper = new ObjectMapper();
		// More than 5 total connections is refused before any HTTP client is built.
		if (maxTotalConnections > 5) {
			throw new IllegalArgumentException("Only 5 concurrent connections per Garlevel account is supported");
		}
		authToken = "UserToken " + authorizationToken;
		baseUrlWithVersion = baseAPIURL + "/" + version;
		HttpParams params = new BasicHttpParams();
		// The connection timeout bounds opening a connection. The socket timeout bounds waiting
		// for data on an open one, so by default a download also fails after 60000 ms without
		// data.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
		HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
		ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager();
		connMgr.setMaxTotal(maxTotalConnections);
		// Every call goes to the one API host, so that host may use the whole pool (at least one).
		connMgr.setDefaultMaxPerRoute(Math.max(1, maxTotalConnections));
		client = new ContentEncodingHttpClient(connMgr, params);
		// Runs last, once the mapper is assigned. Without it, Jackson's defaults would make
		// unknown answer fields fail reads and would write dates as numbers.
		initObjectMapper();
	}

	@Override
	protected HttpClient getClient() {
		return client;
	}

	@Override
	protected ObjectMapper getMapper() {
		return mapper;
	}

	@Override
	protected String getAuthToken() {
		return authToken;
	}

	/**
	 * Builds a GET for a path under the versioned base URL and sets JSON as both Accept and
	 * Content-Type.
	 */
	private HttpUriRequest get(String path) {
		HttpUriRequest request = new HttpGet(baseUrlWithVersion + path);
		setBasicHeaders(request, "application/json", "application/json");
		return request;
	}

	/**
	 * Fills a POST or PUT with the body as JSON in UTF-8; a serialization failure is wrapped before
	 * any request is sent.
	 */
	private <R extends HttpEntityEnclosingRequestBase> R withBody(R request, Object body)
			throws GarlevelClientException {
		setBasicHeaders(request, "application/json", "application/json");
		try {
			// Serializes with the configured mapper, so null fields are dropped and dates follow
			// DATE_FORMAT.
			request.setEntity(new StringEntity(mapper.writeValueAsString(body), "UTF-8"));
		} catch (Exception ex) {
			throw new GarlevelClientException(ex);
		}
		return request;
	}

	public List<Project> getOpenProjects() throws GarlevelClientException {
		return executeRequest(get("/project/open.json"), new TypeReference<List<Project>>() {
		});
	}

	public List<Project> getClosedProjects() throws GarlevelClientException {
		return executeRequest(get("/project/closed.json"), new TypeReference<List<Project>>() {
		});
	}

	@Override
	public Project getProject(int projectId) throws GarlevelClientException {
		return executeRequest(get("/project/" + projectId + ".json"), Project.class);
	}

	public Project createProject(Project project) throws GarlevelClientException {
		// Posts to the collection path. The result is a new Project read from the answer; the
		// argument is only serialized.
		return executeRequest(withBody(new HttpPost(baseUrlWithVersion + "/project.json"), project), Project.class);
	}

	@Override
	public Project updateProject(Project project) throws GarlevelClientException {
		// The argument's id chooses the path, and the whole project, minus its null fields, forms
		// the body.
		return executeRequest(withBody(new HttpPut(baseUrlWithVersion + "/project/" + project.getId() + ".json"),
				project), Project.class);
	}

	public List<Language> getSourceLanguages() throws GarlevelClientException {
		return executeRequest(get("/language/source.json"), new TypeReference<List<Language>>() {
		});
	}

	public List<Language> getTargetLanguages() throws GarlevelClientException {
		return executeRequest(get("/language/target.json"), new TypeReference<List<Language>>() {
		});
	}

	@Override
	public List<IntendedUse> getIntendedUses() throws GarlevelClientException {
		return executeRequest(get("/intended_use.json"), new TypeReference<List<IntendedUse>>() {
		});
	}

	@Override
	public List<Vendor> getPreferredVendors() throws GarlevelClientException {
		return executeRequest(get("/vendor/preferred.json"), new TypeReference<List<Vendor>>() {
		});
	}

	public Vendor getVendor(int vendorId) throws GarlevelClientException {
		return executeRequest(get("/vendor/" + vendorId + ".json"), Vendor.class);
	}

	@Override
	public BidRequest requestBidsForProject(int projectId, List<Vendor> preferredVendors,
			boolean letGarlevelChoose, boolean autoSelectBid) throws GarlevelClientException {
		// The project id goes into both the path and the body. A null preferredVendors is dropped
		// from the JSON, while both booleans are always sent because primitives are never null.
		BidRequest bidRequest = new BidRequest();
		bidRequest.setProjectId(projectId);
		bidRequest.setPreferredVendors(preferredVendors);
		bidRequest.setLetGarlevelChoose(letGarlevelChoose);
		bidRequest.setAutoSelectBid(autoSelectBid);
		return executeRequest(withBody(new HttpPost(baseUrlWithVersion + "/project/" + projectId
				+ "/bid_request.json"), bidRequest), BidRequest.class);
	}

	@Override
	public List<CustomerBid> getBids(int projectId) throws GarlevelClientException {
		return executeRequest(get("/project/" + projectId + "/bids.json"), new TypeReference<List<CustomerBid>>() {
		});
	}

	public CustomerBid getBid(int projectId, int bidId) throws GarlevelClientException {
		return executeRequest(get("/project/" + projectId + "/bids/" + bidId + ".json"), CustomerBid.class);
	}

	@Override
	public BidRequest selectWinningBid(int projectId, int bidId) throws GarlevelClientException {
		// Only projectId and winningBidId are set, so the body carries those two plus
		// letGarlevelChoose and autoSelectBid as false.
		BidRequest bidRequest = new BidRequest();
		bidRequest.setProjectId(projectId);
		bidRequest.setWinningBidId(bidId);
		return executeRequest(withBody(new HttpPut(baseUrlWithVersion + "/project/" + projectId
				+ "/bid_request.json"), bidRequest), BidRequest.class);
	}

	public List<CustomerTask> getProjectTask(int projectId) throws GarlevelClientException {
		return executeRequest(get("/project/" + projectId + "/task.json"), new TypeReference<List<CustomerTask>>() {
		});
	}

	/**
	 * A null task is a no-op that returns null; a task must carry its project.
	 */
	public CustomerTask updateTask(CustomerTask task) throws GarlevelClientException {
		if (task == null) {
			return null;
		}
		// Both ids in the path come from the task. Project 7 with task 12 gives
		// "/project/7/task/12.json".
		return executeRequest(withBody(new HttpPut(baseUrlWithVersion + "/project/" + task.getProject().getId()
				+ "/task/" + task.getId() + ".json"), task), CustomerTask.class);
	}

	public GarlevelFile uploadProjectSource(int projectId, File zipFile) throws GarlevelClientException {
		if (zipFile == null) {
			throw new GarlevelClientException("Unable to upload project source because no file was specified. "
					+ "Project id: '" + projectId + "'");
		}
		// Checked before the request is built, so a missing or non-zip file fails without any
		// network traffic.
		validateZipFile(zipFile);
		HttpPut request = new HttpPut(baseUrlWithVersion + "/project/" + projectId + "/file/source.json");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("file", new FileBody(zipFile));
		request.setEntity(entity);
		// Content-Type is taken from the multipart entity, because the header must carry the
		// boundary the body is written with. For that reason the headers are set only after the
		// entity exists.
		setBasicHeaders(request, "application/json", entity.getContentType().getValue());
		return executeRequest(request, GarlevelFile.class);
	}

	public GarlevelFile getProjectSource(int projectId) throws GarlevelClientException {
		return executeRequest(get("/project/" + projectId + "/file/source.json"), GarlevelFile.class);
	}

	public InputStream downloadSourceFile(int projectId) throws GarlevelClientException {
		// Makes two requests: the metadata GET, then a GET of the url it returns. A failure in the
		// first stops before any download starts.
		return downloadFileFromMetadata(getProjectSource(projectId));
	}

	public GarlevelLanguageFile getProjectTranslatedFile(int projectId, Language language)
			throws GarlevelClientException {
		// Checked before any request, so a missing code never becomes part of the path.
		if (language == null || language.getLanguageCode() == null) {
			throw new GarlevelClientException("Unable to get project translated file for language because "
					+ "either the language object or the language code is null");
		}
		// Project 7 with code "de" requests "/project/7/file/translated/language/de.json".
		return executeRequest(get("/project/" + projectId + "/file/translated/language/"
				+ language.getLanguageCode() + ".json"), GarlevelLanguageFile.class);
	}

	public InputStream downloadTranslatedFile(int projectId, Language language) throws GarlevelClientException {
		// The GarlevelLanguageFile result is passed on as a GarlevelFile, and only its url is
		// used.
		return downloadFileFromMetadata(getProjectTranslatedFile(projectId, language));
	}
}
