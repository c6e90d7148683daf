/*
 * Sends GET and form-encoded POST requests with Apache HttpClient and reads response bodies as
 * text, unpacking gzip bodies. Each request builds its own client with a 10 s connect and read
 * timeout, asks for gzip or deflate encoding and turns off redirect handling. A POST that throws
 * is retried by recursion. Callers pass the returned HttpResponse's entity to entityToString to
 * get the body.
 */
package com.dornetor.sdk.pgbase.utils;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    private static final String TAG = HttpUtils.class.getSimpleName();
    /**
     * Used only by shutdown; the request methods create a new client on each call.
     */
    private static DefaultHttpClient client = new DefaultHttpClient();

    private static final String HTTP_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String DEFAULT_ENCODE = "UTF-8";
    /**
     * Milliseconds, used as both the connection timeout and the socket timeout.
     */
    public static final int DEFAULT_TIMEOUT = 10 * 1000;
    public static final int DEFAULT_MAX_RETRYS = 3;
    
    public static HttpResponse doRawGet(String url, List<Pair<String, String>> headers) throws Exception {

    	// The public GET never follows redirects and always uses the default timeout.
    	return doRawGet(url, headers, false, DEFAULT_TIMEOUT);
    }

    private static HttpResponse doRawGet(String url, List<Pair<String, String>> headers, boolean allowRedirect, int timeout) throws Exception {

    	HttpGet httpRequest = new HttpGet(url);
    	httpRequest.setHeader(HTTP_ACCEPT_ENCODING, "gzip, deflate");
	
    	if (headers != null && !headers.isEmpty()) {
    		for (Pair<String, String> header : headers) {
    			// setHeader replaces a header of the same name, so a later pair wins and a caller
    			// can override the Accept-Encoding value set above.
    			httpRequest.setHeader(header.first, header.second);
    		}
    	}
    		
    	httpRequest.getParams().setBooleanParameter("http.protocol.handle-redirects", allowRedirect);
	
    	HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        
        return httpclient.execute(httpRequest);
    }
    
    public static HttpResponse doRawPost(String url, List<Pair<String, String>> params) throws Exception {
		return doRawPost(url, null, params);
	}
    
    public static HttpResponse doRawPost(String url, List<Pair<String, String>> headers, List<Pair<String, String>> params) throws Exception {
    	HttpEntity entity = null; 
    	// Null or empty params send a POST with no body.
    	if (params != null && !params.isEmpty()) {
    		List<NameValuePair> paramList = convert(params);
            entity = new UrlEncodedFormEntity(paramList, DEFAULT_ENCODE);
    	}
    	
    	return doRawPost(url, headers, entity, false, DEFAULT_TIMEOUT, 0);
	}

	private static List<NameValuePair> convert(List<Pair<String, String>> pairs) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.size(); i++) {
			Pair<String, String> pair = pairs.get(i);
			// Pairs keep their order, so form fields go out in the caller's order.
			result.add(new BasicNameValuePair(pair.first, pair.second));
		}
		
		return result;
	}
    
    private static HttpResponse doRawPost(String url, List<Pair<String, String>> headers, HttpEntity entity, boolean allowRedirect, int timeout, int count) throws Exception {
       
        try {
        	HttpPost httpRequest = new HttpPost(url);
        	httpRequest.setHeader(HTTP_ACCEPT_ENCODING, "gzip, deflate");
    	
    		if (headers != null && !headers.isEmpty()) {
    			for (Pair<String, String> header : headers) {
    				httpRequest.setHeader(header.first, header.second);
    			}
    		}
    		
        	httpRequest.getParams().setBooleanParameter("http.protocol.handle-redirects", allowRedirect);
        	
        	if (entity != null) {
        		httpRequest.setEntity(entity);
        		LogUtils.d(TAG, "Entity Not Null");
        	}
        	else {
        		LogUtils.d(TAG, "Entity Null");
        	}
    	
        	HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
    	
    		// Only thrown exceptions, such as connection failures or timeouts, reach the retry
    		// below; a reply with an error status is returned as is.
    		return httpclient.execute(httpRequest);
        } 
        catch (Exception e) {
        	// Retries the request recursively until the counter reaches 3.
        	if (count >= DEFAULT_MAX_RETRYS) {
        		throw new Exception("Retry 5 times");
        	}
        	
        	LogUtils.d(TAG, "Error:" + e.toString() + ", retry...");
        	// count is 0 on the first try and grows by one per failure, and a failure at count 3
        	// throws, so at most four attempts are made. The same entity is sent again each time,
        	// which works because UrlEncodedFormEntity is repeatable.
        	return doRawPost(url, headers, entity, allowRedirect, timeout, count + 1);
        }
    }
    
    public static void shutdown() {
        // Closes only the static client's connection manager.
        client.getConnectionManager().shutdown();
    }
    
    public static String entityToString(HttpEntity entity) throws IOException {
    	String json;
    	
    	if (entity == null) {
    		// A response without a body yields null rather than an empty string.
    		json = null;
    	} 
    	else if (isGzipEntity(entity)) {
    		GZIPInputStream gzipIs = new GZIPInputStream(entity.getContent());
	    	
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	try {
	    		IOUtils.copy(gzipIs, bos);
	    	} finally {
	    		IOUtils.closeQuietly(bos);
	    		IOUtils.closeQuietly(gzipIs);
	    	}
	    	// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
	    	// the finally block.
	    	json = new String(bos.toByteArray(), DEFAULT_ENCODE);
    	}
    	else {
    		// EntityUtils uses the charset named in the response's Content-Type and falls back to
    		// UTF-8 only when none is given.
    		json = EntityUtils.toString(entity, DEFAULT_ENCODE);
    	}
    	
    	return json;
    }
    
    private static boolean isGzipEntity(HttpEntity entity) {
		// The body counts as gzip when Content-Encoding contains "gzip" or the content type is
		// exactly "application/zip".
		return (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().contains("gzip")) 
				|| (entity.getContentType() != null && "application/zip".equals(entity.getContentType().getValue()));
    }
}
