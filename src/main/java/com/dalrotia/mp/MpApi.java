/*
 * Sends member and feedback requests to the address given to setUserInfoURL and reads XML answers.
 * post turns argument pairs into a map keyed by "method" and the pair names, parse builds a DOM,
 * and value reads the "data" attribute of the first element with a given tag. A successful login
 * saves the username and session id on the single shared instance, and checkPassword and
 * modifyUserInfo send them.
 */
package com.dalrotia.mp;

import android.content.Context;

import com.dalrotia.system.backup.util.SystemState;
import com.dalrotia.system.backup.util.UploadApache;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 会员及反馈接口：按method=分发的请求发到最后设置的地址，应答为带data属性的XML元素，
 * code元素为结果码（1002成功、1001失败、5002密码正确、2001反馈已收到）
 */
public class MpApi {
	private static MpApi api;
	/**
	 * Empty until setUserInfoURL is called, so earlier requests are sent to "".
	 */
	private String userInfoUrl = "";
	private String username = "";
	private String sessionId = "";

	/** 登录、找回密码的应答 */
	public static class LoginResponse {
		/**
		 * Starts at the failure code, but response() always overwrites it from the document.
		 */
		public String error = "1001";
		public String email;
		public String sesssionid;
		public String userIntegral;
		public String phoneNumber;
	}

	/**
	 * Synchronized so worker threads calling at once still create and share a single instance.
	 */
	public static synchronized MpApi getAPI() {
		if (api == null)
			api = new MpApi();
		return api;
	}

	public void setUserInfoURL(String url) {
		userInfoUrl = url;
	}

	public String getPhoneMd5Imei(Context context) {
		return SystemState.getMd5Imei(context);
	}

	/** 表单POST，返回应答文档；网络错误时为null */
	private Document post(String method, String... pairs) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", method);
		// Arguments alternate key and value, so callers must pass an even count: post("x", "a",
		// "1", "b", "2") yields {method=x, a=1, b=2}.
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		return parse(new UploadApache(20000, 40000).post(userInfoUrl, params));
	}

	private static Document parse(String xml) {
		if (xml == null)
			return null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects DOCTYPE declarations, so an answer containing one fails to parse and yields
			// null, just like a network error.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	private static String value(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		// Only the first element with the tag counts, and a missing element gives "": <code
		// data="1002"/> yields "1002".
		return nodes.getLength() == 0 ? "" : nodes.item(0).getAttributes().getNamedItem("data").getNodeValue();
	}

	private static String code(Document doc) {
		// A null document means a network or parse failure and gives null, unlike "" for an answer
		// with no code element.
		return doc == null ? null : value(doc, "code");
	}

	public LoginResponse userLogin(String user, String pwd, String packageName, String version, String md5imei,
			String channelId) {
		Document doc = post("login", "username", user, "password", pwd, "packagename", packageName, "version",
				version, "imei", md5imei, "channelid", channelId);
		if (doc == null)
			return null;
		LoginResponse response = response(doc);
		// Only a success replaces the stored user and session, so a failed login leaves any
		// earlier session in place.
		if (response.error.equals("1002")) {
			username = user;
			sessionId = response.sesssionid;
		}
		return response;
	}

	private static LoginResponse response(Document doc) {
		LoginResponse response = new LoginResponse();
		response.error = value(doc, "code");
		response.email = value(doc, "email");
		response.sesssionid = value(doc, "sessionid");
		response.userIntegral = value(doc, "integral");
		response.phoneNumber = value(doc, "phone");
		return response;
	}

	/** 验证登录用户的密码，正确时为"5002" */
	public String checkPassword(String pwd, String md5imei) {
		// Sends the username and session id saved by the last successful userLogin; both are ""
		// before any login.
		return code(post("checkPassword", "username", username, "sessionid", sessionId, "password", pwd, "imei",
				md5imei));
	}

	/** 修改登录用户的password、email或phone，成功时为"1002" */
	public String modifyUserInfo(String field, String value) {
		return code(post("modifyUserInfo", "username", username, "sessionid", sessionId, "field", field, "value",
				value));
	}

	/** 注册新用户，成功时为"1002" */
	public String register(String user, String pwd, String email, String md5imei) {
		return code(post("register", "username", user, "password", pwd, "email", email, "imei", md5imei));
	}

	/** 按用户名或邮箱找回密码；成功时email为密码发往的邮箱 */
	public LoginResponse lostPassword(String account) {
		Document doc = post("lostPassword", "account", account);
		return doc == null ? null : response(doc);
	}

	/** 提交反馈，content与phone已由调用者URL编码；收到时为"2001" */
	public String submitFeedBack(String packageName, String md5imei, String content, String phone) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "submitFeedBack");
		params.put("packagename", packageName);
		params.put("imei", md5imei);
		params.put("content", content);
		params.put("phone", phone);
		// Sent through UploadApache.get instead of post, with the map built here rather than
		// through post's pairs.
		return code(parse(new UploadApache(20000, 40000).get(userInfoUrl, params)));
	}
}
