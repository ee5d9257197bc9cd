/*
 * Finds the address of the policy server. The last known address and config version are stored in
 * private SharedPreferences and mirrored in a static field. getPolicyUrl asks the current server
 * for its config and saves the new address and version. setDomain(Context) reloads the stored
 * address at startup, and getDomain returns whichever value was set last.
 */
package com.dalrotia.system.backup.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PolicyUrl {
	public static String ORIGINAL_URL = "policy-server.example";
	
	/**
	 * The stored config version is appended to this path, so the server receives the version the
	 * client already has.
	 */
	private static String POLICYSERVER_FOLLOW = "/management/programManage.do?method=getServerConfig&configversion=";

	/**
	 * Shared in-memory address; getDomain returns it, and getPolicyUrl and both setDomain
	 * overloads replace it.
	 */
	private static String POLICY_ORIGINAL_URL = ORIGINAL_URL;
	private static String ORIGINAL_VERSION = "0";
	// 服务器设置所建文件
	private static final String SERVER_SETTING = "policy_server_setting";
	private static final String SERVER_URL = "url";
	private static final String SERVER_VERSION = "version";
	
	/**
	 * Does nothing when there is no network (state 0).
	 */
	public static void getPolicyUrl(Context context) {
		if (SystemState.getNetworkState(context) == 0) {
			return;
		}
		SharedPreferences saving = context.getSharedPreferences(SERVER_SETTING, Context.MODE_PRIVATE);
		String currentUrl = saving.getString(SERVER_URL, POLICY_ORIGINAL_URL);
		String currentVersion = saving.getString(SERVER_VERSION, ORIGINAL_VERSION);
		
		String server_url = "http://"+currentUrl+PolicyUrl.POLICYSERVER_FOLLOW + currentVersion;
		try {
			UploadApache apache = new UploadApache(20000,40000);
			String result = apache.get(server_url,null);
			// Nothing is changed when the reply is empty or "2001".
			if (result != null && (!result.equals("")) && !result.equals("2001")) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// 禁止DOCTYPE及外部实体
				try {
					// If the parser does not support this feature, the error is ignored and only
					// the entity-expansion setting below applies.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder dbuilder = dbf.newDocumentBuilder();
				InputSource source = new InputSource(new StringReader(result));
				source.setEncoding("UTF-8");
				Document dom = dbuilder.parse(source);
				// Each value is the "data" attribute of the first matching element; a missing
				// element or attribute raises NullPointerException, which is caught, so the old
				// settings stay.
				String newUrl = dom.getElementsByTagName("ip").item(0).getAttributes().getNamedItem("data").getNodeValue();
				String version = dom.getElementsByTagName("version").item(0).getAttributes().getNamedItem("data").getNodeValue();
				POLICY_ORIGINAL_URL = newUrl;
				// The address and version are saved in two separate commits, after the in-memory
				// address has already changed.
				saving.edit().putString(SERVER_URL, newUrl).commit();
				saving.edit().putString(SERVER_VERSION, version).commit();
			}
		} catch (ParserConfigurationException e) {
		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (NullPointerException e) {
		}
	}

	public static String getDomain() {
		return POLICY_ORIGINAL_URL;
	}
	
	public static void setDomain(String domain){
		POLICY_ORIGINAL_URL=domain;
	}
	
	public static void setDomain(Context context){
		//政策服务器url
		SharedPreferences serverSaving = context.getSharedPreferences(SERVER_SETTING,Context.MODE_PRIVATE);
		// Falls back to the built-in address when nothing has been stored yet.
		POLICY_ORIGINAL_URL = serverSaving.getString(SERVER_URL, ORIGINAL_URL);
	}
}
