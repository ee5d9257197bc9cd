/*
 * Exports each person row of the legacy Contacts provider to an XML file, AES-encrypts it when a
 * password is given, then gzips the result with the verif bytes into a timestamped archive in the
 * same folder. getXmlFile drives the work: queryPeople supplies the person cursor, getContacts
 * builds a ContactsClass for each row from separate phone, organization, email, postal and IM
 * queries, and the change*Type methods remap provider type codes into the codes stored as "t" or
 * "ty" attributes. The isDestory flag, settable from outside, is checked once per contact and
 * stops the export early. Progress goes to BackupProgressActivity through the given Handler.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.util.Xml;

import com.dalrotia.aes.AesInterface;
import com.dalrotia.system.backup.BackupProgressActivity;
import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.action_v1.ContactsClass.Org;
import com.dalrotia.system.backup.action_v1.ContactsClass.Postal;
import com.dalrotia.system.backup.action_v1.ContactsClass.SIm;
import com.dalrotia.system.backup.util.GzipUtil;
import com.dalrotia.system.backup.util.PublicMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class BackupDataContacts4 {

	/**
	 * Used both for string resources and for the content resolver behind every query.
	 */
	protected Context context;
	/**
	 * Cancellation flag: when set, the export loop stops before its next contact; getXmlFile
	 * clears it after archiving.
	 */
	private boolean isDestory = false;
	public BackupDataContacts4(Context context){
		this.context = context;
	}
	
	
	public boolean isDestory() {
		return isDestory;
	}


	public void setDestory(boolean isDestory) {
		this.isDestory = isDestory;
	}


	/**
	 * The password must be non-null; an empty string means the XML is written straight to the
	 * final path, otherwise it goes to the temp file and is encrypted into the final path later.
	 */
	public File getXmlFile(Handler mHandler,String folder,String password,Date date,byte[] verif){
		FileWriter fw = null;
		String path = folder + "/dalrotia_contacts.xml";
		String pathTemp = folder + "/dalrotia_contacts_temp.xml";
		try {
			if(password.equals("")){
				fw = new FileWriter(path);
			}else{
				fw = new FileWriter(pathTemp);
			}
		} catch (IOException e) {
			return null;
		}
		
		// If the provider has no people, nothing is serialized, encrypted or archived; only the
		// writer opened above exists.
		Cursor people = queryPeople();
		int num = people.getCount();
		if(num != 0){
			
			// xml生成器
			XmlSerializer writexml = Xml.newSerializer();
			try {
				writexml.setOutput(fw);
				writexml.startDocument("UTF-8", true);
				writexml.startTag("", "peoples");
				// The num attribute is the full cursor count, even if some rows are skipped or the
				// loop is cancelled.
				writexml.attribute("","num", Integer.toString(num));
				String title =  context.getString(R.string.backup_data_contact);
				int count = 0;
				//显示进度
				BackupProgressActivity.getCurrentProgress(mHandler, title, count, num);
				ContactsClass contact;
				for (int i = 0; i < num; i++) {
					if(isDestory){
						// Breaking here still closes the peoples tag and archives the contacts
						// written so far.
						break;
					}
					people.moveToPosition(i);
					// getContacts returns null for a row with a null id; such rows are skipped and
					// do not advance count.
					contact = getContacts(people);
					if(contact != null){
						writexml.startTag("", "people");
						// name joins mname and name with no separator, while n1 and mname keep
						// them apart.
						writexml.attribute("","name", contact.getMname() + contact.getName());
						writexml.attribute("","fname",contact.getFname());
						writexml.attribute("","dname",contact.getdNmae());
						writexml.attribute("", "n1", contact.getName());
						writexml.attribute("", "mname", contact.getMname());
						Map<String, Integer>phone = contact.getPhone();
						Set<Entry<String, Integer>>entry;
						if(phone != null && phone.size() > 0){
							entry = phone.entrySet();
							for(Entry<String, Integer> m:entry){
								// Remapped phone codes 5, 6 and 7 are written as fn elements
								// instead of phone elements; for example a raw provider type 4
								// becomes 6 in changePhoneType and lands here.
								switch(m.getValue()){
								case 5:
								case 6:
								case 7:{
									writexml.startTag("", "fn");
									writexml.attribute("","v",m.getKey());
									writexml.attribute("","t", ""+String.valueOf(m.getValue()));
									writexml.endTag("", "fn");
								}break;
								
								default:{
									writexml.startTag("", "phone");
									writexml.attribute("", "number",m.getKey());
									writexml.attribute("","t", ""+String.valueOf(m.getValue()));
									writexml.endTag("", "phone");
								}break;
								}
							}
						}
						
						phone = contact.getEm();
						if(phone != null && phone.size() > 0){
							entry = phone.entrySet();
							for(Entry<String, Integer> m:entry){
								writexml.startTag("", "em");
								writexml.attribute("","v",m.getKey());
								writexml.attribute("","t", ""+String.valueOf(m.getValue()));
								writexml.endTag("", "em");
							}
						}
						
						List<ContactsClass.Postal> postal = contact.getPostal();
						if(postal != null && postal.size() > 0){
							for(Postal post:postal){
								writexml.startTag("", "postal");
								writexml.attribute("","t", ""+post.type);
								writexml.attribute("","s", post.street);
								writexml.attribute("", "c", post.city);
								writexml.attribute("", "r", post.region);
								writexml.attribute("","p", post.postcode);
								writexml.endTag("", "postal");
								// Each address is written twice: split fields in postal, and the
								// Postal object's string form in ad.
								writexml.startTag("", "ad");
								writexml.attribute("","v", post.toString());
								writexml.endTag("", "ad");
							}
						}
						String nt = contact.getNt();
						if(nt != null){
							writexml.startTag("", "nt");
							writexml.attribute("","v", nt);
							writexml.endTag("", "nt");
						}
						
						List<ContactsClass.Org> orgs = contact.getOrg();
						if(orgs != null && orgs.size() > 0){
							for(Org org:orgs){
								writexml.startTag("", "org");
								writexml.attribute("","ty", ""+org.type);
								writexml.attribute("","c", org.company);
								writexml.attribute("", "ti", org.title);
								writexml.endTag("", "org");
							}
						}
						
						List<ContactsClass.SIm> ims = contact.getIms();
						if(ims != null && ims.size() > 0){
							for(SIm im:ims){
								writexml.startTag("", "im");
								writexml.attribute("","t", ""+im.type);
								writexml.attribute("","p", im.protocol);
								writexml.attribute("", "d", im.data);
								writexml.endTag("", "im");
							}
						}
						
						writexml.endTag("", "people");
						count ++ ;
						BackupProgressActivity.getCurrentProgress(mHandler, title, count, num);
					}
				}
				writexml.endTag("", "peoples");
				writexml.endDocument();
			} catch (Exception e) {
				// an unfinished XML is not archived as a completed backup
				people.close();
				try {
					fw.close();
				} catch (IOException e1) {
				}
				// Deletes whichever file was being written, matching the choice made when the
				// writer was opened.
				new File(password.equals("") ? path : pathTemp).delete();
				return null;
			}
			
			
			people.close();
	
			// The writer must be closed before encryption or gzip read the file, so all serialized
			// data is flushed.
			if(fw != null){
				try {
					fw.close();
				} catch (IOException e) {
				}
				
			}
			if(!password.equals("")){
				
				File file = new File(path);
				// Removes any plain file at the final path before the cipher writes its output
				// there.
				if(file != null && file.exists() && file.isFile()){
					file.delete();
				}
				BackupProgressActivity.getCurrentProgress(mHandler, context.getString(R.string.remind_backup_crypting), 1, 0);
					AesInterface aes = new AesInterface();
					// Reads the temp XML and writes the encrypted copy to the final path; the
					// plain temp file is then deleted so only the encrypted form stays.
					aes.cipher(pathTemp, path,password);
					File fileTemp = new File(pathTemp);
					if(fileTemp != null && fileTemp.exists() && fileTemp.isFile()){
						fileTemp.delete();
					}
			}
			// Archive name uses the date in milliseconds followed by "101"; for example 1000 ms
			// gives dalrotia_1000101_backup.gz.
			String direct = folder + "/dalrotia_" + date.getTime() + "101_backup.gz";
			GzipUtil gzipUtil = new GzipUtil();
			gzipUtil.createGzipFile(path,direct,verif);
			isDestory = false;
		}
		return null;
	}
	
	
	/**
	 * Column order id, name, notes, display name must match the indexes 0 to 3 that getContacts
	 * reads.
	 */
	protected Cursor queryPeople(){
		Uri peopleUri = android.provider.Contacts.People.CONTENT_URI;
		return context.getContentResolver().query(peopleUri, new String[]{Contacts.People._ID,Contacts.People.NAME,Contacts.People.NOTES,Contacts.People.DISPLAY_NAME}, null, null, null);
	}

	/**
	 * Builds one contact from the current cursor row, then runs one query per detail kind keyed by
	 * the row id, closing each cursor before reusing the variable.
	 */
	protected ContactsClass getContacts(Cursor people){
		ContactsClass contacts = new ContactsClass();
		String id = people.getString(0);
		if(id == null){
			contacts = null;
		}else{
			String name = people.getString(1);//获取联系人姓名
			String nt = people.getString(2);
			String dname = people.getString(3);
			if(name != null){
				contacts.setName(name);
			}
			if(dname != null){
				contacts.setdNmae(dname);
			}
			if(nt != null){
				contacts.setNt(nt);
			}
			//设置电话
			Uri phUri = android.provider.Contacts.Phones.CONTENT_URI;
			// The person id is concatenated into the selection, so only rows for this person are
			// returned.
			Cursor phone = context.getContentResolver().query(phUri,  new String[]{Contacts.PhonesColumns.TYPE,Contacts.PhonesColumns.NUMBER}, android.provider.Contacts.Phones.PERSON_ID+"="+id, null, null);
			int number = phone.getCount();
			if(number > 0){
				Map<String, Integer> map = new HashMap<String,Integer>();
				Integer type;
				String pho;
				for(int j=0;j<number;j++){
					phone.moveToPosition(j);
					type = phone.getInt(0);
					pho = phone.getString(1);
					// Null or empty numbers are dropped before normalization.
					if(pho == null || pho.equals("")){
						continue;
					}
					if(type == null){
						type = 4;
					}else{
						type = changePhoneType(type);
					}
					//去除字符串中所有的 - 符号
					pho = pho.replaceAll("-", "");
					pho = PublicMethods.replaceSpecial(pho);
					// The map is keyed by number, so a number listed twice keeps only the type of
					// its last row.
					map.put(pho, type);
				}
				// The phone map is set only when at least one number survived, so getPhone stays
				// unset for contacts with none.
				if(map.size() > 0){
					contacts.setPhone(map);
				}
				
			}
			phone.close();
			Uri orgUri = android.provider.Contacts.Organizations.CONTENT_URI;
			String[] project = new String[]{Contacts.OrganizationColumns.TYPE,Contacts.OrganizationColumns.COMPANY,Contacts.OrganizationColumns.TITLE};
			phone = context.getContentResolver().query(orgUri, project, android.provider.Contacts.OrganizationColumns.PERSON_ID+"="+id, null, null);
			number = phone.getCount();
			if(number > 0){
				List<Org> orgs = new ArrayList<Org>();
				Integer type;
				String company,title;
				for(int j = 0;j<number;j++){
					phone.moveToPosition(j);
					type = phone.getInt(0);
					company = phone.getString(1);
					title = phone.getString(2);
					// An organization is skipped only when both company and title are null; a
					// single missing field becomes an empty string.
					if(company == null && title == null){
						continue ;
					}
					if(type == null){
						type = 4;
					}else{
						type = changeOrgType(type);
					}
					if(company == null){
						company = "";
					}
					if(title == null){
						title = "";
					}

					Org org = contacts.createOrg(type, company, title);
					orgs.add(org);
				}
				if(orgs.size() > 0){
					contacts.setOrg(orgs);
				}
			}
			phone.close();
			orgUri = android.provider.Contacts.ContactMethods.CONTENT_URI;
			// ContactMethods holds several kinds, so the KIND filter limits this query to email
			// rows.
			phone = context.getContentResolver().query(orgUri, new String[]{Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.DATA}, android.provider.Contacts.ContactMethods.PERSON_ID+"="+id+" and "+android.provider.Contacts.ContactMethodsColumns.KIND+"="+Contacts.KIND_EMAIL, null, null);
			number = phone.getCount();
			if(number > 0){
				Map<String, Integer> email = new HashMap<String,Integer>();
				Integer type;
				String emai;
				for(int j=0;j<number;j++){
					phone.moveToPosition(j);
					type = phone.getInt(0);
					emai = phone.getString(1);
					if(emai == null){
						continue;
					}
					if(type == null){
						type = 4;
					}else{
						type = changeEmailType(type);
					}
					emai = PublicMethods.replaceSpecial(emai);
					// Like phones, duplicate addresses collapse to one entry whose type comes from
					// the last row.
					email.put(emai, type);
				}
				if(email.size() > 0){
					contacts.setEm(email);
				}
			}
			phone.close();
			orgUri = android.provider.Contacts.ContactMethods.CONTENT_URI;
			phone = context.getContentResolver().query(orgUri, new String[]{Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.DATA}, android.provider.Contacts.ContactMethods.PERSON_ID+"="+id+" and "+android.provider.Contacts.ContactMethodsColumns.KIND+"="+Contacts.KIND_POSTAL, null, null);
			number = phone.getCount();
			if(number > 0){
				List<Postal> postal = new ArrayList<Postal>();
				Integer type;
				String postalAdd;
				for(int j=0;j<number;j++){
					phone.moveToPosition(j);
					type = phone.getInt(0);
					postalAdd = phone.getString(1);
					if(postalAdd == null || postalAdd.equals("")){
						continue;
					}
					if(type == null){
						type = 4;
					}else{
						type = changeEmailType(type);
					}
					// The whole address text goes into the first Postal field; the other three are
					// empty strings.
					Postal post = contacts.createPostal(type, postalAdd, "", "", "");
					postal.add(post);
				}
				if(postal.size() > 0){
					contacts.setPostal(postal);
				}
			}
			phone.close();
			orgUri = android.provider.Contacts.ContactMethods.CONTENT_URI;
			phone = context.getContentResolver().query(orgUri, new String[]{Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.AUX_DATA,Contacts.ContactMethodsColumns.DATA}, android.provider.Contacts.ContactMethods.PERSON_ID+"="+id+" and "+android.provider.Contacts.ContactMethodsColumns.KIND+"="+Contacts.KIND_IM, null, null);
			number = phone.getCount();
			if(number > 0){
				List<SIm> ims = new ArrayList<SIm>();
				Integer type;
				String proto;
				String im;
				for(int j=0;j<number;j++){
					phone.moveToPosition(j);
					type = phone.getInt(0);
					proto = phone.getString(1);
					im = phone.getString(2);
					if(im == null){
						continue;
					}
					if(type == null){
						type = 4;
					}else{
						type = changeEmailType(type);
					}
					if(proto != null){
						// Strips the "pre:" prefix from the protocol, so "pre:5" becomes "5"; a
						// null or now-empty protocol is stored as "1".
						proto = proto.replaceAll("pre:", "");					
						if(proto.equals("")){
							proto = "1";
						}
					}else{
						proto = "1";
					}
					SIm sIm = contacts.createSIm(type, proto, im);
					ims.add(sIm);
				}
				if(ims.size() > 0){
					contacts.setIms(ims);
				}
			}
			phone.close();
		}
		return contacts;
	}
	
	
	/**
	 * Maps provider phone types to stored codes: 0 to 3, 1 to 1, 2 to 0, 3 to 2, 4 to 6, 5 to 5,
	 * and any other value to 4.
	 */
	protected int changePhoneType(int phoneType) {
		int phoneType1 = 0;
		switch (phoneType) {
			case 0:
				phoneType1 = 3;
				break;
			case 1:
				phoneType1 = 1;
				break;
			case 2:
				phoneType1 = 0;
				break;
			case 3:
				phoneType1 = 2;
				break;
			case 4:
				phoneType1 = 6;
				break;
			case 5:
				phoneType1 = 5;
				break;
	
			default:
				phoneType1 = 4;
				break;
		}
		return phoneType1;
	}
	/**
	 * Maps organization types: 0 to 3, 1 to 2, anything else to 4.
	 */
	protected int changeOrgType(int type){
		int type1 = 4;
		switch(type){
		case 0:
			type1 = 3;
			break;
		case 1:
			type1 = 2;
			break;
	
		}
		
		return type1;
	}
	
	/**
	 * Maps 0 to 3, 1 to 1, 2 to 2, anything else to 4; getContacts applies it to email, postal and
	 * IM types alike.
	 */
	protected int changeEmailType(int type){
		int type1 = 4;
		switch(type){
		case 0: 
			type1 = 3;
			break;
		case 1:
			type1 = 1;
			break;
		case 2:
			type1 = 2;
			break;
		}
		return type1;
	}

}
