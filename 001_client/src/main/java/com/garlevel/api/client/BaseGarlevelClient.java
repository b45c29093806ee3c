/*
 * Sends Garlevel API requests and turns their answers into Java objects or raw streams, for
 * subclasses that supply the HTTP client, the JSON mapper and the authorization value. Each mapped
 * call goes through execute, which reads the whole body as UTF-8 text and rejects any status
 * outside 200 to 299 before mapping, so an error page is never parsed as a resource. The file
 * helpers check zip archives before upload and stream downloads from a metadata URL. The mapper
 * settings in initObjectMapper apply to every request body and answer once a subclass has called
 * it.
 */
package com.garlevel.api.client;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.GarlevelFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

/**
 * Shared request handling of the Garlevel clients: headers, execution, JSON mapping of the answer
 * and file downloads. Subclasses hold the HTTP client, the mapper and the token.
 */
public abstract class BaseGarlevelClient {

	/**
	 * Dates are exchanged as ISO 8601 strings with a numeric zone, e.g. 2026-12-17T10:15:00+0000.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Executes every request, downloads included.
	 */
	protected abstract HttpClient getClient();

	protected abstract ObjectMapper getMapper();

	/**
	 * Sent unchanged as the Authorization header on each request.
	 */
	protected abstract String getAuthToken();

	/**
	 * setHeader replaces any earlier value, so calling this again on the same request overwrites
	 * the three headers instead of adding duplicates.
	 */
	protected void setBasicHeaders(HttpUriRequest request, String accept, String contentType) {
		request.setHeader("Accept", accept);
		request.setHeader("Content-Type", contentType);
		request.setHeader("Authorization", getAuthToken());
	}

	protected <T> T executeRequest(HttpUriRequest request, Class<T> type) throws GarlevelClientException {
		String body = execute(request);
		try {
			return getMapper().readValue(body, type);
		} catch (IOException ex) {
			throw new GarlevelClientException("Unable to read the answer of " + request.getURI(), ex);
		}
	}

	/**
	 * The TypeReference form keeps the generic element type, such as List<Project>, which a Class
	 * cannot carry, so list answers map to typed elements.
	 */
	protected <T> T executeRequest(HttpUriRequest request, TypeReference<T> type) throws GarlevelClientException {
		String body = execute(request);
		try {
			return getMapper().<T>readValue(body, type);
		} catch (IOException ex) {
			throw new GarlevelClientException("Unable to read the answer of " + request.getURI(), ex);
		}
	}

	/**
	 * Sends the request and checks its status; the body is read but not mapped.
	 */
	protected void executeRequest(HttpUriRequest request) throws GarlevelClientException {
		execute(request);
	}

	private String execute(HttpUriRequest request) throws GarlevelClientException {
		try {
			HttpResponse response = getClient().execute(request);
			HttpEntity entity = response.getEntity();
			// An answer without an entity gives an empty body, so a 204 passes the status check
			// and returns "".
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			checkStatus(request, response, body);
			return body;
		} catch (IOException ex) {
			throw new GarlevelClientException("Request " + request.getMethod() + " " + request.getURI() + " failed", ex);
		}
	}

	/**
	 * Only 200 through 299 pass. A 404 with body "not found" becomes the message "Garlevel
	 * answered 404 to GET <uri>: not found", and a 199 or a 301 fails the same way.
	 */
	private void checkStatus(HttpUriRequest request, HttpResponse response, String body) throws GarlevelClientException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new GarlevelClientException("Garlevel answered " + status + " to " + request.getMethod() + " "
					+ request.getURI() + ": " + body);
		}
	}

	/**
	 * A file is only sent when it exists and reads as a zip archive.
	 */
	protected void validateZipFile(File zipFile) throws GarlevelClientException {
		if (!zipFile.isFile()) {
			throw new GarlevelClientException("The file '" + zipFile + "' does not exist");
		}
		try {
			// Opening the archive reads its zip structure, which throws IOException for a file
			// that is not a zip. The close releases the file handle at once.
			new ZipFile(zipFile).close();
		} catch (IOException ex) {
			throw new GarlevelClientException("The file '" + zipFile + "' is not a zip file", ex);
		}
	}

	/**
	 * Streams the file the metadata points at. The caller closes the stream.
	 */
	protected InputStream downloadFileFromMetadata(GarlevelFile metadata) throws GarlevelClientException {
		if (metadata == null || metadata.getUrl() == null) {
			throw new GarlevelClientException("The file metadata carries no download address");
		}
		HttpGet request = new HttpGet(metadata.getUrl());
		setBasicHeaders(request, "*/*", "application/json");
		try {
			HttpResponse response = getClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read as text only on failure. On success the entity is left unread so
			// its content can be returned as a stream. checkStatus always throws in this branch,
			// because the status is already known to be outside 2xx.
			if (status < 200 || status >= 300) {
				checkStatus(request, response, EntityUtils.toString(response.getEntity(), "UTF-8"));
			}
			return response.getEntity().getContent();
		} catch (IOException ex) {
			throw new GarlevelClientException("Download of " + metadata.getUrl() + " failed", ex);
		}
	}

	protected void initObjectMapper() {
		ObjectMapper mapper = getMapper();
		// Answer fields that the resource classes lack are ignored instead of failing the read.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Dates are written as DATE_FORMAT strings instead of epoch milliseconds, and the date
		// format set just below is used for both writing and reading.
		mapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);
		// Null fields are left out of request bodies, so a partly filled resource sends only what
		// is set.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		mapper.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
	}
}
