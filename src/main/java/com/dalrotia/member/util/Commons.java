/*
 * Server addresses and package-name lists shared by the member modules.
 */
package com.dalrotia.member.util;

import com.dalrotia.system.backup.util.PolicyUrl;

public class Commons {

    // 服务器地址
    public static final String SERVER_URL = "http://" + PolicyUrl.getDomain() + "/management/";
    /**
     * 用户登陆后保存的sessionid
     */
    public static String SESSIONID = null;
    // 系统的所有模块
    public static String[] dalrotiaPackages = {"com.dalrotia.member", "com.dalrotia.antilost",
        "com.dalrotia.cxgl.programmanage", "com.dalrotia.system.backup"};
    
    /**
     * The domain is read once, when the class is initialized, so every *_url built from it keeps
     * that value; those fields are not final and can be reassigned at runtime.
     */
    public static final String DEFAULT_URL = "http://" + PolicyUrl.getDomain();
    // 用户获取用户中心和更多功能的地址
    public static String URL_MORE_FUNCTION = "http://www.vendor.example/gengduo/index.html";

    // 服务器请求地址
    public static final String USER_INFO_DO = "/management/mobileUserInfo.do";
    /**
     * DalrotiaLoginActivity hands this value to MpApi in onCreate.
     */
    public static String userinfo_url = DEFAULT_URL + USER_INFO_DO;

    // 用于防盗系统的地址
    public static final String ANTILOST_DO = "/management/theftDeterrent.do";
    public static String antilost_url = DEFAULT_URL + ANTILOST_DO;

    public static final String PACKAGE_UPDATE_DO = "/management/";
    /**
     * Unlike the other addresses, this one ends at the "/management/" directory and names no
     * endpoint.
     */
    public static String update_url = DEFAULT_URL + PACKAGE_UPDATE_DO;

    public static final String BACKUP_DO = "/management/backup.do?method=upload";
    public static String backup_url = DEFAULT_URL + BACKUP_DO;

    public final static String[] systemPrefixTable = { "com.google.process", "com.android.phone", "android.process", "system", "com.android.inputmethod",
            "com.android.alarmclock", "com.android.email", "com.android.settings", "com.svox.pico", "com.dalrotia.cxgl.programmanage" };
}
