/*
 * Wraps a versioned REST API for a vendor account. Each public method builds a URL under
 * baseUrlWithVersion, sets JSON headers through setBasicHeaders, and passes the request with a
 * target type to executeRequest; these helpers are inherited and reach this instance's state
 * through getClient, getMapper and getAuthToken. Download methods take two steps: a metadata
 * lookup, then downloadFileFromMetadata. Uploads check a zip file and send it as a multipart PUT.
 * Bid actions send a VendorBid that carries only a status code, except submitBid, which sends the
 * caller's bid.
 */
package com.garlevel.api.client;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.GarlevelFile;
import com.garlevel.api.client.resources.GarlevelLanguageFile;
import com.garlevel.api.client.resources.CodeAndDisplay;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Task;
import com.garlevel.api.client.resources.VendorBid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.client.HttpClient;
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
 * One instance holds a single pooled HttpClient and ObjectMapper, shared by every call, so one
 * instance can be reused across threads and requests.
 */
public class GarlevelVendorClient extends BaseGarlevelClient implements GarlevelVendorAPI {

	/**
	 * Holds the caller's token with a "UserToken " prefix, fixed at construction; the base class
	 * reads it through getAuthToken.
	 */
	private final String authToken;
	/**
	 * Root of every request URL; each method appends a path such as "/project/42.json" to it.
	 */
	private final String baseUrlWithVersion;
	/**
	 * Shared by the base class through getMapper and used directly here to serialize task and bid
	 * bodies.
	 */
	private final ObjectMapper mapper;
	/**
	 * Backed by a thread-safe connection manager, so concurrent calls share one bounded pool.
	 */
	private final HttpClient client;

	public GarlevelVendorClient(String baseAPIURL, int version,
			String authorizationToken) {
		// Defaults are a 30 second connect timeout, a 60 second read timeout and a pool of 3
		// connections.
		this(baseAPIURL, version, authorizationToken, 30000, 60000, 3);
	}

	public GarlevelVendorClient(String baseAPIURL, int version,
			String authorizationToken, int connectionTimeoutMillis,
			int socketTimeoutMillis, int maxTotalConnections) {
		mapper = new ObjectMapper();
		// Only the upper bound is checked, so 6 is rejected while 0 or a negative count passes
		// here; the mapper is already built when this throws.
		if (maxTotalConnections > 5) {
			throw new IllegalArgumentException(
					"Only 5 concurrent connections per Garlevel account is supported");
		}
		// A token "abc" becomes "UserToken abc".
		authToken = new StringBuilder("UserToken ")
				.append(authorizationToken).toString();
		// With version 2 the root is baseAPIURL + "/2"; a baseAPIURL that ends in "/" produces a
		// double slash.
		baseUrlWithVersion = baseAPIURL + "/" + version;
		HttpParams params = new BasicHttpParams();
		// Limits how long opening a connection may take, while setSoTimeout below limits the wait
		// for data on an open socket.
		HttpConnectionParams.setConnectionTimeout(params,
				connectionTimeoutMillis);
		HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
		ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager();
		// The total takes the raw argument, while the per-route limit below is raised to at least
		// 1.
		connMgr.setMaxTotal(maxTotalConnections);
		// Every call goes to the one API host, so that host may use the whole pool (at least one).
		connMgr.setDefaultMaxPerRoute(Math.max(1, maxTotalConnections));
		// This client asks for compressed responses and decompresses gzip or deflate bodies before
		// they are read.
		client = new ContentEncodingHttpClient(connMgr, params);
		// Runs last, after mapper, client and token are assigned, so anything it reaches through
		// the getters is already set.
		initObjectMapper();
	}

	@Override
	public Project getProject(int projectId) throws GarlevelClientException {
		// For project 42 with version 2 the URL is baseAPIURL/2/project/42.json.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, Project.class);
	}

	@Override
	public GarlevelFile getProjectSource(int projectId)
			throws GarlevelClientException {
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/file/source.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, GarlevelFile.class);
	}

	@Override
	public InputStream downloadSourceFile(int projectId)
			throws GarlevelClientException {
		// Any failure, including one from the metadata lookup, is rethrown wrapped in a
		// GarlevelClientException, so an exception that is already of that type gets wrapped a
		// second time. On success the caller owns the returned stream and must close it.
		InputStream stream = null;
		try {
			GarlevelFile metadata = getProjectSource(projectId);
			// Runs only after the metadata lookup succeeds; the metadata supplies whatever
			// downloadFileFromMetadata needs to fetch the content.
			stream = downloadFileFromMetadata(metadata);
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				throw new GarlevelClientException(ioe);
			}
			throw new GarlevelClientException(ex);
		}
		return stream;
	}

	@Override
	public List<GarlevelFile> getProjectReferences(int projectId)
			throws GarlevelClientException {
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/file/reference.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		// The anonymous subclass keeps the generic element type so Jackson can build a list of
		// GarlevelFile rather than a list of maps.
		TypeReference<List<GarlevelFile>> typeRef = new TypeReference<List<GarlevelFile>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public GarlevelFile getProjectReference(int projectId, int documentId)
			throws GarlevelClientException {
		// Project 42 and document 7 give .../project/42/file/reference/7.json.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/file/reference").append("/").append(documentId)
				.append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, GarlevelFile.class);
	}

	@Override
	public InputStream downloadReferenceFile(int projectId, int documentId)
			throws GarlevelClientException {
		// Same two-step download and wrapping as downloadSourceFile, keyed by project and document
		// id.
		InputStream stream = null;
		try {
			GarlevelFile metadata = getProjectReference(projectId, documentId);
			stream = downloadFileFromMetadata(metadata);
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				throw new GarlevelClientException(ioe);
			}
			throw new GarlevelClientException(ex);
		}
		return stream;
	}

	@Override
	public GarlevelLanguageFile uploadProjectTranslatedFile(int projectId,
			Language language, File zipFile) throws GarlevelClientException {
		// A null file is rejected first, then the zip is validated, and only then is the language
		// checked; a bad zip therefore fails before a missing language is reported.
		if (zipFile != null) {
			validateZipFile(zipFile);
			if (language != null && language.getLanguageCode() != null) {
				// Language code "fr" on project 42 gives
				// .../project/42/file/translated/language/fr.json.
				HttpPut request = new HttpPut(new StringBuilder(
						baseUrlWithVersion).append("/project/")
						.append(projectId).append("/file/translated")
						.append("/language/").append(language.getLanguageCode())
						.append(".json").toString());
				MultipartEntity entity = new MultipartEntity();
				// The server receives the zip under the multipart field name "file".
				entity.addPart("file", new FileBody(zipFile));
				request.setEntity(entity);
				// The content type comes from the entity so that it carries the multipart boundary
				// used in the body.
				setBasicHeaders(request, "application/json", entity
						.getContentType().getValue());
				GarlevelLanguageFile output = executeRequest(request,
						GarlevelLanguageFile.class);
				return output;
			} else {
				throw new GarlevelClientException(
						"Unable to upload project translated file for "
								+ "language because either the language object or the "
								+ "language code is null");
			}
		} else {
			throw new GarlevelClientException(
					"Unable to upload project translated file because no "
							+ "file was specified. Project id: '" + projectId
							+ "'");
		}
	}

	@Override
	public GarlevelFile getMasterProjectTranslatedFile(int projectId)
			throws GarlevelClientException {
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/file/translated").append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, GarlevelFile.class);
	}

	@Override
	public List<GarlevelLanguageFile> getProjectTranslatedFiles(int projectId)
			throws GarlevelClientException {
		// Returns one entry per language; the element type is kept by the TypeReference below.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/file/translated").append("/language")
				.append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<GarlevelLanguageFile>> typeRef = new TypeReference<List<GarlevelLanguageFile>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public GarlevelLanguageFile getProjectTranslatedFile(int projectId,
			Language language) throws GarlevelClientException {
		// Both the language and its code must be non-null, because the code becomes a path
		// segment.
		if (language != null && language.getLanguageCode() != null) {
			HttpUriRequest request = new HttpGet(new StringBuilder(
					baseUrlWithVersion).append("/project/").append(projectId)
					.append("/file/translated").append("/language/")
					.append(language.getLanguageCode()).append(".json")
					.toString());
			setBasicHeaders(request, "application/json", "application/json");
			return executeRequest(request, GarlevelLanguageFile.class);
		} else {
			throw new GarlevelClientException(
					"Unable to get project translated file for language because "
							+ "either the language object or the language code is null");
		}
	}

	@Override
	public InputStream downloadMasterTranslatedFile(int projectId)
			throws GarlevelClientException {
		// Same pattern as the other downloads, using the master translated file's metadata.
		InputStream stream = null;
		try {
			GarlevelFile metadata = getMasterProjectTranslatedFile(projectId);
			stream = downloadFileFromMetadata(metadata);
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				throw new GarlevelClientException(ioe);
			}
			throw new GarlevelClientException(ex);
		}
		return stream;
	}

	@Override
	public InputStream downloadTranslatedFile(int projectId, Language language)
			throws GarlevelClientException {
		// A missing language surfaces here as a wrapped GarlevelClientException from the
		// metadata lookup.
		InputStream stream = null;
		try {
			GarlevelLanguageFile metadata = getProjectTranslatedFile(
					projectId, language);
			// GarlevelLanguageFile is passed where downloadFileFromMetadata is used with
			// GarlevelFile elsewhere.
			stream = downloadFileFromMetadata(metadata);
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				throw new GarlevelClientException(ioe);
			}
			throw new GarlevelClientException(ex);
		}
		return stream;
	}

	@Override
	public GarlevelFile uploadProjectTranslationMemory(int projectId,
			File zipFile) throws GarlevelClientException {
		if (zipFile != null) {
			validateZipFile(zipFile);
			// Unlike the other URLs in this class, this upload path has no ".json" suffix.
			HttpPut request = new HttpPut(new StringBuilder(baseUrlWithVersion)
					.append("/project/").append(projectId)
					.append("/file/tm").toString());
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("file", new FileBody(zipFile));
			request.setEntity(entity);
			setBasicHeaders(request, "application/json", entity.getContentType()
					.getValue());
			return executeRequest(request, GarlevelFile.class);
		} else {
			throw new GarlevelClientException(
					"Unable to upload project translation memory because "
							+ "no file was specified. Project id: '" + projectId
							+ "'");
		}
	}

	@Override
	public GarlevelFile getProjectTranslationMemory(int projectId)
			throws GarlevelClientException {
		// The read path for the translation memory is the upload path plus ".json".
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/file/tm").append(".json")
				.toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, GarlevelFile.class);
	}

	@Override
	public InputStream downloadProjectTranslationMemory(int projectId)
			throws GarlevelClientException {
		// Two-step download of the translation memory, wrapped like the others.
		InputStream stream = null;
		try {
			GarlevelFile metadata = getProjectTranslationMemory(projectId);
			stream = downloadFileFromMetadata(metadata);
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				throw new GarlevelClientException(ioe);
			}
			throw new GarlevelClientException(ex);
		}
		return stream;
	}

	@Override
	public List<Project> getOpenProjects() throws GarlevelClientException {
		// Account-wide list; no project id is involved.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/open.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<Project>> typeRef = new TypeReference<List<Project>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public List<Project> getClosedProjects() throws GarlevelClientException {
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/closed.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<Project>> typeRef = new TypeReference<List<Project>>() {
		};
		return executeRequest(request, typeRef);
	}

	/**
	 * Gives the inherited helpers this instance's pooled client.
	 */
	@Override
	protected HttpClient getClient() {
		return client;
	}

	@Override
	protected ObjectMapper getMapper() {
		return mapper;
	}

	/**
	 * Returns the prefixed token built in the constructor.
	 */
	@Override
	protected String getAuthToken() {
		return authToken;
	}

	@Override
	public Task getTask(int projectId, int taskId)
			throws GarlevelClientException {
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/task/").append(taskId).append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		// A TypeReference for plain Task resolves the same way as Task.class would.
		TypeReference<Task> typeRef = new TypeReference<Task>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public List<Task> getTasks() throws GarlevelClientException {
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/task.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<Task>> typeRef = new TypeReference<List<Task>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public List<Task> getTaskByStatus(CodeAndDisplay taskStatus)
			throws GarlevelClientException {
		// taskStatus must be non-null; a null one throws a NullPointerException while the URL is
		// built, before any request and without wrapping.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/task/status/")
				.append(taskStatus.getCode()).append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<Task>> typeRef = new TypeReference<List<Task>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public List<Task> getProjectTask(int projectId)
			throws GarlevelClientException {
		// Lists every task of one project, unlike getTasks, which lists the account's tasks.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/task.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<Task>> typeRef = new TypeReference<List<Task>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public List<Task> getProjectTaskByStatus(int projectId,
			CodeAndDisplay taskStatus) throws GarlevelClientException {
		// Status code "open" on project 42 gives .../project/42/task/status/open.json.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/task/status/").append(taskStatus.getCode())
				.append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		TypeReference<List<Task>> typeRef = new TypeReference<List<Task>>() {
		};
		return executeRequest(request, typeRef);
	}

	@Override
	public Task updateTask(Task task) throws GarlevelClientException {
		// A null task returns null without sending a request.
		if (task != null) {
			// The project and task ids come from the task itself, so task.getProject() must be
			// non-null.
			HttpPut request = new HttpPut(new StringBuilder(baseUrlWithVersion)
					.append("/project/").append(task.getProject().getId())
					.append("/task/").append(task.getId()).append(".json")
					.toString());
			setBasicHeaders(request, "application/json", "application/json");
			try {
				// The whole task is sent as UTF-8 JSON; a serialization failure is wrapped before
				// any request is made.
				request.setEntity(new StringEntity(mapper
						.writeValueAsString(task), "UTF-8"));
			} catch (Exception ex) {
				throw new GarlevelClientException(ex);
			}
			return executeRequest(request, Task.class);
		} else {
			return null;
		}
	}

	@Override
	public GarlevelFile getTaskAttachment(int projectId, int taskId)
			throws GarlevelClientException {
		// Project 42 and task 5 give .../project/42/task/5/file/attachment.json.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/task/").append(taskId).append("/file/attachment")
				.append(".json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, GarlevelFile.class);
	}

	@Override
	public InputStream downloadTaskAttachment(int projectId, int taskId)
			throws GarlevelClientException {
		// Two-step download of a task attachment, wrapped like the others.
		InputStream stream = null;
		try {
			GarlevelFile metadata = getTaskAttachment(projectId, taskId);
			stream = downloadFileFromMetadata(metadata);
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				throw new GarlevelClientException(ioe);
			}
			throw new GarlevelClientException(ex);
		}
		return stream;
	}

	@Override
	public VendorBid getBid(int projectId) throws GarlevelClientException {
		// A bid is addressed by project alone; each project has one bid URL.
		HttpUriRequest request = new HttpGet(new StringBuilder(
				baseUrlWithVersion).append("/project/").append(projectId)
				.append("/bid.json").toString());
		setBasicHeaders(request, "application/json", "application/json");
		return executeRequest(request, VendorBid.class);
	}

	@Override
	public VendorBid acceptBid(int projectId) throws GarlevelClientException {
		// Accepting uses POST on the bid URL, while submitBid uses PUT on the same URL.
		HttpPost request = new HttpPost(new StringBuilder(baseUrlWithVersion)
				.append("/project/").append(projectId).append("/bid.json")
				.toString());
		setBasicHeaders(request, "application/json", "application/json");
		try {
			// A fresh VendorBid carries only the status code; its other fields keep whatever
			// defaults VendorBid has.
			VendorBid bid = new VendorBid();
			CodeAndDisplay status = new CodeAndDisplay();
			status.setCode("vendor_accepted");
			bid.setStatus(status);
			request.setEntity(new StringEntity(mapper.writeValueAsString(bid),
					"UTF-8"));
		} catch (Exception ex) {
			throw new GarlevelClientException(ex);
		}
		return executeRequest(request, VendorBid.class);
	}

	@Override
	public void rejectBid(int projectId) throws GarlevelClientException {
		// Rejecting uses POST on the bid URL, with the same body shape as acceptBid but a
		// different code.
		HttpPost request = new HttpPost(new StringBuilder(baseUrlWithVersion)
				.append("/project/").append(projectId).append("/bid.json")
				.toString());
		setBasicHeaders(request, "application/json", "application/json");
		try {
			VendorBid bid = new VendorBid();
			CodeAndDisplay status = new CodeAndDisplay();
			status.setCode("vendor_rejected");
			bid.setStatus(status);
			request.setEntity(new StringEntity(mapper.writeValueAsString(bid),
					"UTF-8"));
		} catch (Exception ex) {
			throw new GarlevelClientException(ex);
		}
		// The untyped executeRequest is used, so any reply body is not returned to the caller.
		executeRequest(request);
	}

	@Override
	public VendorBid submitBid(int projectId, VendorBid bid)
			throws GarlevelClientException {
		// PUT on the same bid URL that acceptBid and rejectBid POST to.
		HttpPut request = new HttpPut(new StringBuilder(baseUrlWithVersion)
				.append("/project/").append(projectId).append("/bid.json")
				.toString());
		setBasicHeaders(request, "application/json", "application/json");
		try {
			CodeAndDisplay status = new CodeAndDisplay();
			status.setCode("submitted");
			// This overwrites the status on the caller's own bid object, so after the call it
			// reads "submitted" even if the request fails. A null bid fails inside the try and
			// surfaces as a GarlevelClientException.
			bid.setStatus(status);
			// The caller's bid, with its new status, is serialized as UTF-8 JSON.
			request.setEntity(new StringEntity(mapper.writeValueAsString(bid),
					"UTF-8"));
		} catch (Exception ex) {
			throw new GarlevelClientException(ex);
		}
		// The returned bid is the server's reply, a separate object from the bid that was passed
		// in.
		return executeRequest(request, VendorBid.class);
	}
}
