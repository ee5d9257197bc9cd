/*
 * Asks a management server whether a newer build of an app exists and, if so, offers to install
 * it. checkVersion sends the package name, version, type, hashed IMEI and channel id as GET
 * parameters and hands any non-empty reply to getXml. getXml parses the reply and leaves its
 * result in the static fields flag and updateUrl, and checkVersion then reads flag to choose which
 * dialog to post. Every dialog is built inside handler.post, so it runs on the handler's thread
 * and not the caller's. flag and updateUrl are static, so each call resets them before parsing.
 */
package com.dalrotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.dalrotia.mp.http.HttpConnectDalrotia;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.util.PolicyUrl;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Update {

	/**
	 * Download address from the last parsed program element; the OK buttons read it when they call
	 * installApp, not when the dialog is built.
	 */
	static String updateUrl = "";
	
	/**
	 * Base address for management requests; the domain comes from PolicyUrl once, when the class
	 * is initialised.
	 */
	public static String SERVER_URL = "http://" + PolicyUrl.getDomain() + "/management/";
	/**
	 * Update mode from the server's optionalupdate value: 1 and 2 each lead to an install prompt,
	 * and any other value, including the reset value 0, shows none.
	 */
	private static int flag = 0;
	/**
	 * showUIFlag == 1 enables only the "no new version" and communication-error dialogs; the
	 * install prompts for flag 1 and 2 appear whatever its value.
	 */
	public static void checkVersion(final Context context ,final Activity activity,final Handler handler,String packagename,String version,String softtype, int showUIFlag, String md5imei, String channelId) {
		// 上一次检查的结果不带到这一次
		flag = 0;
		updateUrl = "";
		try {
			Map<String, String> parms =new HashMap<String, String>();
			parms.put("packagename", packagename);
			parms.put("version", version);
			parms.put("softtype", softtype);
			parms.put("imei", md5imei);
			parms.put("channelid", channelId);
			HttpConnectDalrotia http =new HttpConnectDalrotia();
			
			String str =http.connectByGetString(SERVER_URL+"programManage.do?method=getBbSoftUpdate",parms); 
				
			System.out.println("yonghu banbeng gengxin="+str);
			// A null or empty reply, or the reply "2001", ends the check before getXml runs, so
			// flag stays 0 and no install prompt follows.
			if(str==null || str.equals("") || str.equals("2001")){
				if (showUIFlag == 1) {
					handler.post(new Runnable() {
			    		public void run() {
			    			new AlertDialog.Builder(context)
					        .setIcon(R.drawable.activity_footer_btn)
			                .setTitle("通知")
			                .setMessage("没有可用的新版本！")
			                .setPositiveButton("确定", null)
			        		.setCancelable(false)
			        		.create().show();;
						}
					});
				}
				return;
			}
			// getXml catches only parser, I/O and SAX errors. A missing tag or attribute, or a
			// non-numeric optionalupdate, throws out of it and lands in the catch below, which
			// reports it as a communication error.
			getXml(str);
		} catch (Exception e) {
			if (showUIFlag == 1) {
	    		final Exception ex = e;
	    		handler.post(new Runnable() {
		    		public void run() {
		    			info(context, "网络通信异常 : " + ex.getMessage(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
			    		});
					}
				});
			}
    		return;
		}
		// flag 1: OK installs from updateUrl, and Cancel only closes the dialog, leaving the
		// activity open.
		if(1==flag){
			try {
			handler.post(new Runnable() {
	    		public void run() {
	    			new AlertDialog.Builder(context)
			              .setIcon(R.drawable.activity_footer_btn)
			              .setTitle("通知")
			              .setMessage("信息")
			              .setPositiveButton("确定",new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	// MyDialog is shown first, then installApp starts with whatever
			                	// updateUrl holds at the moment OK is tapped.
			                	MyDialog.showDialog(activity);
								Update.installApp(updateUrl, activity,handler);
			                }
			              })
			              .setNegativeButton("取消",new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	
			                }
			              })
			              .setCancelable(false)
			              .create()
			              .show();
				}
			});
			} catch (Exception e) {
				final Exception ex = e;
				handler.post(new Runnable() {
	    		public void run() {
	    			info(context, "操作异常，请稍后再试 : " + ex.getMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							activity.finish();
						}
		    		});
				}
			})	;
			return;
			}
		}else if(2==flag){
			// flag 2: OK installs the same way as for flag 1, but Cancel also finishes the calling
			// activity.
			handler.post(new Runnable() {
	    		public void run() {
	    			try {
	    				new AlertDialog.Builder(context)
			              .setIcon(R.drawable.activity_footer_btn)
			              .setTitle("通知")
			              .setMessage("有新版本，是否升级")
			              .setPositiveButton("确定",new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	MyDialog.showDialog(activity);
		        				Update.installApp(updateUrl, activity,handler);
			                }
			              })
			              .setNegativeButton("取消",new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	activity.finish();
			                }
			              })
			              .setCancelable(false)
			              .create()
			              .show();
	    			} catch (Exception e) {
					}
				}
			});
		}
	}
	/**
	 * Non-cancelable notice with a single OK button; listener runs on OK and may be an empty
	 * listener when nothing should follow.
	 */
	public static void info(Context ctx, String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx)
        .setIcon(R.drawable.activity_footer_btn)
        .setTitle("通知")
        .setMessage(msg)
		.setPositiveButton("确定", listener)
		.setCancelable(false)
		.create().show();
	}
	/**
	 * Parses the reply with DOM and reads the data attribute of each program element's child tags.
	 * With several program elements the last one wins; with none, flag stays 0. Example: a program
	 * holding optionalupdate data="2" and appupdateurl data="u" leaves flag 2 and updateUrl "u".
	 */
	public static void getXml(String xml){
	   try {
	    /*1.创建DocumentBuilderFactory的一个实例*/
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // 禁止DOCTYPE及实体展开，防止外部实体注入
	    try {
	    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException ignored) {
	    }
	    dbf.setExpandEntityReferences(false);
	    /*2.使用DocumentBuilderFactory来创建一个DocumentBuilder的实例*/
	    DocumentBuilder dbuilder = dbf.newDocumentBuilder();
	    /*3.用XML字符串创建输入源*/
	   InputSource is=new InputSource( new StringReader(xml));
	   is.setEncoding("UTF-8");
	 //读取XML
	    Document doc=dbuilder.parse(is);
	    //查找数据
	    NodeList provider=doc.getElementsByTagName("program");
	    for(int i=0;i<provider.getLength();i++){
	     //取项目
	     Element   ec=(Element)provider.item(i);
	      //解析数据

	      String packagename = ec.getElementsByTagName("packagename").item(0).getAttributes().getNamedItem("data").getNodeValue();

	      String appnewversion = ec.getElementsByTagName("appnewversion").item(0).getAttributes().getNamedItem("data").getNodeValue();

	      String  optionalupdate = ec.getElementsByTagName("optionalupdate").item(0).getAttributes().getNamedItem("data").getNodeValue();
	      // The data value must be a plain integer such as "2"; anything else raises
	      // NumberFormatException, which propagates to checkVersion.
	      flag=Integer.valueOf(optionalupdate);

	      String appupdateurl = ec.getElementsByTagName("appupdateurl").item(0).getAttributes().getNamedItem("data").getNodeValue();
	      updateUrl = appupdateurl;
	      
	      
	     }
	 }catch(ParserConfigurationException e)
	 {
	  
	 }catch(IOException e)
	  
	 {
	  
	 }catch(SAXException e){
	  
	 }
	  
	 }
	/**
	 * The parameter shadows the static updateUrl. The address is passed, with the activity and
	 * handler, to a new GetSecurityPatchs, which is then started.
	 */
	public static void installApp(String updateUrl , Activity activity,Handler handler){
		new GetSecurityPatchs("", updateUrl , activity,handler).start();
		
	}

}
