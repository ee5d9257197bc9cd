/*
 * Sends HTTP requests with the Apache HttpClient and returns the response body as a string. Each
 * public request method builds its own client from the three instance settings (connect timeout,
 * socket read timeout, socket buffer size) and follows redirects. It returns the body only for
 * status 200; any other status or any exception yields null. The three post overloads differ only
 * in their body: URL-encoded form fields, a multipart form with fields plus a part named "file",
 * or the raw file bytes. get instead appends the map to the query string, and logging of the final
 * URL stays off until setIsShowLog(true) is called.
 */
package com.dalrotia.system.backup.util;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class UploadApache {

	/**
	 * Connect timeout in milliseconds; 30000 unless a constructor receives a positive value.
	 */
	private int timeout = 30000;
	/**
	 * Socket read timeout in milliseconds, passed to setSoTimeout; 60000 by default.
	 */
	private int readout = 60000;
	/**
	 * Socket buffer size in bytes, 8192 by default.
	 */
	private int bufferSize = 8 * 1024;

	private boolean isShowLog = false;
	private String LOG_TAG = "SecenoUploadByApache";

	/**
	 * 默认为30秒超时,60秒读取超时
	 */
	public UploadApache() {

	}

	/**
	 * 设置超时和读取超时时间
	 * 
	 * @param timeOut
	 * @param readout
	 */
	public UploadApache(int timeOut, int readout) {
		// Zero or negative arguments leave the defaults in place, so new UploadApache(0, 40000)
		// keeps a 30000 ms connect timeout.
		if (timeOut > 0) {
			this.timeout = timeOut;
		}
		if (readout > 0) {
			this.readout = readout;
		}
	}

	/**
	 * 设置超时时间与读取超时时间
	 * 
	 * @param timeOut
	 * @param readout
	 * @param bufferSize
	 *            缓存大小
	 */
	public UploadApache(int timeOut, int readout, int bufferSize) {
		if (timeOut > 0) {
			this.timeout = timeOut;
		}
		if (readout > 0) {
			this.readout = readout;
		}
		if (bufferSize > 0) {
			this.bufferSize = bufferSize;
		}
	}

	/**
	 * Posts params as a URL-encoded form body in UTF-8; a null map sends an empty form.
	 */
	public String post(String uri, Map<String, String> params) {

		String res = null;

		try {

			HttpParams httpParams = new BasicHttpParams();

			// 设置超时
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);

			// 读取超时
			HttpConnectionParams.setSoTimeout(httpParams, readout);

			// 设置socket 缓存
			HttpConnectionParams.setSocketBufferSize(httpParams, bufferSize);

			// 设置重定向
			HttpClientParams.setRedirecting(httpParams, true);

			// A fresh client is built for each call, so nothing from an earlier request's client
			// is reused.
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			if (isShowLog) {
				Log.i(LOG_TAG, "url:" + uri);
			}

			HttpPost post = new HttpPost(uri);

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			if (params != null) {
				for (Entry<String, String> entry : params.entrySet()) {
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(),
							entry.getValue()));
				}
			}

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			HttpResponse response = httpClient.execute(post);
			// Only exactly 200 counts as success; 201 or 204 leave res null just like a failure,
			// so callers cannot tell these cases apart.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				res = (EntityUtils.toString(response.getEntity())).toString();
			}

		} catch (Exception e) {
			// Every exception, such as a malformed uri or a network timeout, is swallowed and
			// reported only as a null result.
			res = null;
		}

		return res;
	}

	/**
	 * 与服务端连接post
	 * 
	 * @param uri
	 *            地址
	 * @param params
	 *            参数 可为null
	 * @param file
	 * @return 返回服务的消息 为null 出现异常
	 */
	public String post(String uri, Map<String, String> params, File file) {

		String res = null;

		try {

			HttpParams httpParams = new BasicHttpParams();

			// 设置超时
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);

			// 读取超时
			HttpConnectionParams.setSoTimeout(httpParams, readout);

			// 设置socket 缓存
			HttpConnectionParams.setSocketBufferSize(httpParams, bufferSize);

			// 设置重定向
			HttpClientParams.setRedirecting(httpParams, true);

			HttpClient httpClient = new DefaultHttpClient(httpParams);

			if (isShowLog) {
				Log.i(LOG_TAG, "url:" + uri);
			}

			HttpPost post = new HttpPost(uri);

			// The file is wrapped here but read only when execute sends the body, so a missing
			// file fails inside the try and gives null.
			FileBody bin = new FileBody(file);

			MultipartEntity mpEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			if (params != null) {
				for (Entry<String, String> entry : params.entrySet()) {
					mpEntity.addPart(entry.getKey(), new StringBody(entry
							.getValue()));
				}
			}

			// The file part is always named "file" and comes after every text field; a params
			// entry keyed "file" would add a second part with that name.
			mpEntity.addPart("file", bin);

			post.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				res = (EntityUtils.toString(response.getEntity())).toString();
			}

		} catch (Exception e) {
			res = null;
		}

		return res;
	}

	/**
	 * 直接传输数据
	 * @param uri
	 * @param file
	 * @return 返回服务的消息 为null 出现异常
	 */
	public String post(String uri, File file) {
		String res = null;

		try {

			HttpParams httpParams = new BasicHttpParams();

			// 设置超时
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);

			// 读取超时
			HttpConnectionParams.setSoTimeout(httpParams, readout);

			// 设置socket 缓存
			HttpConnectionParams.setSocketBufferSize(httpParams, bufferSize);

			// 设置重定向
			HttpClientParams.setRedirecting(httpParams, true);

			HttpClient httpClient = new DefaultHttpClient(httpParams);

			if (isShowLog) {
				Log.i(LOG_TAG, "url:" + uri);
			}

			HttpPost post = new HttpPost(uri);

			// The raw file bytes become the whole body with content type binary/octet-stream; no
			// field names or multipart framing are sent.
			FileEntity fileEntity = new FileEntity(file,
					"binary/octet-stream");

			post.setEntity(fileEntity);
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				res = (EntityUtils.toString(response.getEntity())).toString();
			}

		} catch (Exception e) {
			res = null;
		}

		return res;
	}

	/**
	 * get方式参数模拟
	 * @param uri
	 * @param map
	 * @return 返回服务的消息 为null 出现异常
	 */
	public String get(String uri, Map<String, String> map) {

		String res = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// 设置超时
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);

			// 读取超时
			HttpConnectionParams.setSoTimeout(httpParams, readout);

			// 设置socket 缓存
			HttpConnectionParams.setSocketBufferSize(httpParams, bufferSize);

			// 设置重定向
			HttpClientParams.setRedirecting(httpParams, true);

			HttpClient httpClient = new DefaultHttpClient(httpParams);

			// Drops one trailing '?' so that parameters can be appended cleanly. An empty uri
			// makes the index -1 and throws, which the catch turns into null.
			if (uri.toCharArray()[uri.length() - 1] == '?') {
				uri = uri.substring(0, uri.length() - 1);
			}

			if (map != null) {
				if (uri.contains("?")) {
					uri += "&";
				} else {
					uri += "?";
				}
				for (Entry<String, String> entry : map.entrySet()) {
					// Keys and values are concatenated as given, so any characters that need
					// escaping must already be encoded by the caller.
					uri += entry.getKey() + "=" + entry.getValue() + "&";
				}
				uri = uri.substring(0, uri.length() - 1);
			}

			if (isShowLog) {
				Log.i(LOG_TAG, "url:" + uri);
			}

			HttpGet get = new HttpGet(uri);

			HttpResponse response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				res = (EntityUtils.toString(response.getEntity())).toString();
			}

		} catch (Exception e) {
			// Unlike the post methods, get prints the stack trace before returning null.
			e.printStackTrace();
			res = null;
		}

		return res;
	}

	/**
	 * When true, each request logs its final URL at info level under LOG_TAG.
	 */
	public void setIsShowLog(boolean isShowLog) {
		this.isShowLog = isShowLog;
	}

	public class LBas extends BasicHttpEntity {

	}

}
