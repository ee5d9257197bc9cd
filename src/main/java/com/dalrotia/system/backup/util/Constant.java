/*
 * Holds the app's fixed settings: server endpoint URLs, preference keys, channel and version
 * codes, and tables that map history record codes to drawable and string resources. The server
 * URLs are joined to PolicyUrl.getDomain() once, when the class is first loaded. The fields are
 * public and not final, so a later domain takes effect only if they are assigned again.
 */
package com.dalrotia.system.backup.util;

import com.dalrotia.system.backup.R;

public class Constant {
    public static String CHECK_VERSION_URL = "http://" + PolicyUrl.getDomain() + "/management/programManage.do?method=getBbSoftUpdate";
    public static String SUBMIT_CHANNEL_URL = "http://" + PolicyUrl.getDomain() + "/management/mobileUserInfo.do";
    public static String DOWN_APP_URL = "http://www.vendor.example/bbyh.apk";
    public static String APPSHARE_URL = "http://www.appvendor.example/azfxqd/AZFX_C113.apk";
    public static final String PACKAGE_NAME = "com.dalrotia.system.backup";
    public static String CHANELID = "0000";// 渠道ID
    public static String UPDATESERVER_FOLLOW = "/management/programManage.do?method=getBbSoftUpdate";
    public static String URL_ABOUT = "http://www.vendor.example/gywm/index.html";
    public static String URL_HELP = "file:///android_asset/html/sec_opt_question.html";
    public static String URL_MORE_FUNCTION = "http://www.vendor.example/gengduo/index.html";
    public static String FEEDBACK_FOLLOW = "/management/communication.do";
    public static String MP_URL = "http://" + PolicyUrl.getDomain() + "/management/";
    public static final String IS_FIRST_BACKUP = "isFirestBackup";// 是否首次备份
    public static final String SETTING_SP = "setting_sp";// 设置存储SharedPreferences
    public static final String SOFTTYPE = "1";
    
    public static final String CHANNEL_ID = "channel_id";
    public static final String FAILED_SUBMIT_CHANNEL_ID = "1001";
    public static final String SUCCESS_SUBMIT_CHANNEL_ID = "1002";
    public static final String VERSION = "1.1";
    public static final String BACKUP_DIR ="dalrotia/backup";
    
//  backup url
    private static final String BR_BACKUP_DO = "/management/backup.do?method=upload1";
    private static final String BR_RESTORE_DO = "/management/backup.do?method=download1";
    private static final String BR_DEL_DO = "/management/backup.do?method=delBackup1";
    private static final String BR_GET_BACKUP = "/management/backup.do?method=getBackup1";
    
    private static final String BR_GET_ENCRYPTION = "/management/backup.do?method=getEncryptionNew";
    
    /**
     * Each br_ URL is the domain joined to one of the private backup.do paths above; for example,
     * the domain plus BR_DEL_DO gives the delete endpoint.
     */
    public static String br_backup_url = "http://" + PolicyUrl.getDomain() + BR_BACKUP_DO;
    
    public static String br_restore_url = "http://" + PolicyUrl.getDomain() + BR_RESTORE_DO;
    
    public static String br_del_url = "http://" + PolicyUrl.getDomain() + BR_DEL_DO;
    
    public static String br_get_backup_url = "http://" + PolicyUrl.getDomain() + BR_GET_BACKUP;
    
    public static String br_get_encryption = "http://" + PolicyUrl.getDomain() + BR_GET_ENCRYPTION;
    
    /**
     * 备份状态图标（SD卡、服务器、邮件）
     * 0：失败 1：成功 2：开始 3：失败
     */
    public static final int[][] HISTORY_BACKUP_STATE_IMG_RESOURCE = new int[][] {
        new int[]{ R.drawable.sdcard_fail , R.drawable.sdcard_success, R.drawable.sdcard_start, R.drawable.sdcard_fail },
        new int[]{ R.drawable.service_fail , R.drawable.service_success, R.drawable.service_start, R.drawable.service_fail },
        new int[]{ R.drawable.email_fail , R.drawable.email_success, R.drawable.email_start, R.drawable.email_fail }
    };
    /**
     * 操作类型
     * 0：删除 1：备份 2：恢复
     */
    public static final int[] HISTORY_OPERATE_INFO_RESOURCE = new int[] {
        R.string.oper_del, R.string.oper_backup, R.string.oper_restore
    };
    /**
     * 成功状态
     * 0：失败 1：成功 2：中断 3：无此文件
     */
    public static final int[] HISTORY_STATE_INFO_RESOURCE = new int[] {
        R.string.state_fail, R.string.state_succ, R.string.state_stop,R.string.state_nofile
    };
    /**
     * 成功状态
     * 0：失败 1：成功 2：中断 3：放弃
     */
    public static final int[] HISTORY_STATE_INFO_RESOURCE_V1 = new int[] {
        R.string.state_fail, R.string.state_succ, R.string.state_stop, R.string.state_drop
    };
}
