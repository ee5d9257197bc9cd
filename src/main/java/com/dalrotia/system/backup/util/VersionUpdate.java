/*
 * Checks a server for a newer app version and, when one is offered, walks the user through
 * downloading and installing it. checkVersion sends a GET with package name, version and platform.
 * formatXml then reads the reply into the shared fields flag and updateUrl, and update posts a
 * prompt to handler. Accepting the prompt runs downloadUpdate, which shows a progress dialog,
 * copies the file into app-private storage on a background thread and then opens the package
 * installer. A flag equal to porceFlag marks a forced update, where declining, cancelling or a
 * failed download finishes the activity and kills the process.
 */
package com.dalrotia.system.backup.util;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.dalrotia.system.backup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VersionUpdate {
	
	/**
	 * Every dialog and the installer launch are run through this handler, since the download
	 * itself runs on another thread.
	 */
	private Handler handler;
	private Activity activity;
	
	private String updateUrl;
	/**
	 * Update mode from the server: 0 means no prompt, a value equal to porceFlag means a forced
	 * update, and any other positive value means an optional one.
	 */
	private int flag=0;
	private int porceFlag=1;
	/**
	 * Set once the user confirms cancelling; the download loop checks it before each read, and the
	 * completion and failure paths skip their UI when it is set. Nothing resets it to false, so a
	 * later downloadUpdate on the same instance stops at its first check.
	 */
	private boolean isCancel=false;
	
	public VersionUpdate(Handler handler,Activity activity) {
		this.handler=handler;
		this.activity=activity;
	}
	
	/**
	 * 版本检测
	 * @param update_url
	 */
	public void checkVersion(final String update_url,final String packageName,String appVerion,String softType) {
		
		//检测是否有可用网络
		if(SystemState.getNetworkState(activity)==0) {
			return;
		}
		
		Map<String, String> params=new HashMap<String, String>();
		params.put("packagename", packageName);// 包名
		params.put("version", appVerion);// 版本号
		params.put("softtype", softType);// 平台
		
		// The GET runs on the calling thread with a 20 s connect and 40 s read timeout; only the
		// resulting dialogs go through handler.
		UploadApache pd = new UploadApache(
				20000,
				40000); 
		
		String ret=pd.get(update_url, params);
		
		// A null reply (network failure or non-200 status), an empty body or the literal text
		// "null" ends the check silently.
		if(ret!=null && !ret.equals("") && !ret.equals("null")) {
			try {
				// Parse errors, including a missing element or a non-numeric optionalupdate value,
				// abandon the check without a prompt.
				formatXml(ret);
			}catch(Exception e) {
				//解析xml异常
				return;
			}
			// updateUrl and flag keep their values from any earlier call on this instance, so a
			// reply without a program element can still trigger update with the old values.
			if (updateUrl != null && !updateUrl.equals("")) {
				update();
			}
		}
		
	}
	
	
	/**
	 * For each program element, reads the data attribute of its first packagename, appnewversion,
	 * optionalupdate and appupdateurl children. Only flag and updateUrl leave the method, and when
	 * there are several program elements the last one wins. A missing element or attribute throws
	 * a NullPointerException.
	 */
	private void formatXml(String xml) throws Exception {
		//解析xml
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
	    DocumentBuilder dbuilder=dbf.newDocumentBuilder();
	    StringReader xmlReader=new StringReader(xml);   
	    InputSource is=new InputSource(xmlReader);   
	    is.setEncoding("UTF-8");
	    
	    Document doc=dbuilder.parse(is);
	    NodeList provider=doc.getElementsByTagName("program");
	    
	    for (int i = 0; i < provider.getLength(); i++)  { 
	    	Node curr = provider.item(i);   
	    	Element parentElement=(Element)curr;
	    	
	    	NodeList packageName=parentElement.getElementsByTagName("packagename");
	    	String pkName=packageName.item(0).getAttributes().getNamedItem("data").getNodeValue();
	    	
	    	NodeList appNewVerion=parentElement.getElementsByTagName("appnewversion");
	    	String appNewVerionCode=appNewVerion.item(0).getAttributes().getNamedItem("data").getNodeValue();
	    	
	    	NodeList optionalUpdate=parentElement.getElementsByTagName("optionalupdate");
	    	String upateFlag=optionalUpdate.item(0).getAttributes().getNamedItem("data").getNodeValue();
	    	flag=Integer.valueOf(upateFlag);
	    	
	    	
	    	NodeList appUpdateUrl=parentElement.getElementsByTagName("appupdateurl");
	    	updateUrl=appUpdateUrl.item(0).getAttributes().getNamedItem("data").getNodeValue();
	    	
	    	
	    }  
	    
	    xmlReader.close();
	}
	
	private void update() {
		// A flag of 0 or less shows nothing.
		if(flag>0) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Builder dialog=new Builder(activity);
					// Not cancellable, so the dialog can only be left through one of its two
					// buttons.
					dialog.setCancelable(false);
					dialog.setTitle(R.string.version_update_remind_title);
					
					if(flag==porceFlag) {
						dialog.setMessage(R.string.version_update_remind_proce);
					} else {
						dialog.setMessage(R.string.version_update_remind_normail);
					}
					
					dialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadUpdate();
						}
						
					});
					dialog.setNegativeButton(R.string.btn_cancel, 
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining an optional update just closes the dialog; declining a
							// forced one ends the app.
							if(flag==porceFlag) {
								activity.finish();
								Process.killProcess(Process.myPid());
							}
						}
					});
					
					dialog.show();
					
				}
			});
		}
	}
	
	
	private void downloadUpdate() {
		
		final ProgressDialog progress=new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.version_update_remind_downloading));
		progress.setCancelable(false);
		// Pressing this button closes the progress dialog and opens a confirmation, while the
		// download keeps running meanwhile.
		progress.setButton(activity.getString(R.string.version_update_remind_cancel_download), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface progressDialog, int which) {
				//确定是否取消下载
				Builder alertDialog=new Builder(activity);
				alertDialog.setTitle(R.string.version_update_remind_title);
				if(flag==porceFlag) {
					alertDialog.setMessage(R.string.version_update_cancel_proce);
				} else {
					alertDialog.setMessage(R.string.version_update_cancel_message);
				}
				
				alertDialog.setPositiveButton(R.string.btn_sure, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops the download loop at its next check; a forced update also ends the
						// app right away.
						isCancel=true;
						progress.dismiss();
						if(flag==porceFlag) {
							activity.finish();
							Process.killProcess(Process.myPid());
						}
						
					}
				});
				alertDialog.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button press dismissed the progress dialog, so it is shown again
						// when the user chooses to keep downloading.
						progress.show();
					}
				});
				
				alertDialog.show();
				
				
			}
		});
		progress.show();
			
		
		HandlerThread thread=new HandlerThread("") {
		
			public void run() {
				
				try {
					URL sourceUrl = new URL(updateUrl);
					
					
					String fileName=sourceUrl.getFile().substring(sourceUrl.getFile().lastIndexOf('/') + 1);
					 
					// Writes into the app's files directory; an existing file with the same name
					// is overwritten.
					FileOutputStream fos = activity.openFileOutput(fileName,
									Context.MODE_WORLD_READABLE);
					int BUFF_SIZE = 512;
					byte[] buffer = new byte[BUFF_SIZE];
		
					URLConnection conn = sourceUrl.openConnection();
					// 60 s to connect and 300 s per read, independent of the UploadApache
					// timeouts.
					conn.setConnectTimeout(60000);
					// 数据读取超时 300s
					conn.setReadTimeout(300000);
					InputStream bis = conn.getInputStream();
		
					int read;
					// Copies in 512-byte chunks until read returns -1; a zero-length read writes
					// nothing and loops again.
					do {
						if (isCancel) {
							fos.close();
							bis.close();
							return;
						}
						read = bis.read(buffer);
						if (read > 0) {
							fos.write(buffer, 0, read);
						}
					} while (read != -1);
		
					fos.close();
					bis.close();
		
					// Resolves the name back to its full path in the files directory so the
					// installer intent can point at it.
					final File realFilePath=activity.getFileStreamPath(fileName);
					final Uri packageURI = Uri
							.fromFile(realFilePath);
					
					String archiveFilePath = packageURI.getPath();
					File sourceFile = new File(archiveFilePath);
					sourceFile.isFile();
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Checked again because the user may confirm cancelling between the
							// last read and this runnable.
							if(!isCancel) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(realFilePath), "application/vnd.android.package-archive");
								activity.startActivity(intent);
								// After the installer is launched, a forced update finishes the
								// activity without killing the process.
								if(flag==porceFlag) {
									activity.finish();
								}
								progress.dismiss();
							}
						}
					});
				} catch (Exception e) {
					
					if(isCancel) {//撤销下载，故不弹出该窗体
						return;
					}
					
					// 对话框须在主线程创建
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// The failure dialog's OK button ends the app for a forced update and
							// only closes the dialog otherwise.
							Builder dialog=new Builder(activity);
							dialog.setTitle(R.string.version_update_remind_title);
							dialog.setMessage(R.string.version_update_fail);
							dialog.setPositiveButton(R.string.btn_sure, new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(flag==porceFlag) {
										activity.finish();
										Process.killProcess(Process.myPid());
									}
								}
							});
							
							dialog.show();
						}
					});
				}
				
				super.run();
			}
		};
		// The download starts after the progress dialog is shown, and downloadUpdate returns at
		// once.
		thread.start();
	}

}
