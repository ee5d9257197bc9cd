package com.dalrotia.system.backup.action_v1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;

import com.dalrotia.system.backup.R;
import com.dalrotia.system.backup.RestoreProgressActivity;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Restores backed-up contacts from an XML stream into the legacy Contacts provider, one person per
 * "people" element. Setting isDestory stops the parse after the current event.
 */
public class RestoreDataContacts4 {
	
	protected ContentResolver cr;
	protected Context context;
	private boolean isDestory=false;
	private Handler handler;
	public RestoreDataContacts4(Context context,Handler handler){
		this.context=context;
		this.cr=context.getContentResolver();
		this.handler=handler;
	}
	public boolean isDestory() {
		return isDestory;
	}
	public void setDestory(boolean isDestory) {
		this.isDestory = isDestory;
	}

	/**
	 * Returns the total announced by the "peoples" element, not the number restored. It stays 0 if
	 * that attribute is missing or not numeric.
	 */
	public int formatXml(InputStream inputStream)
			throws Exception {
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

		XmlPullParser parser = factory.newPullParser();

		parser.setInput(inputStream, "UTF-8");
		
		ContactsClass newContactsClass=null;
		
		int eventType = parser.getEventType();
		
		boolean isExistPostal=false;
		
		Integer maxPeopleInte=0;
		int count=0;
		
		String strBackupMsg=context.getString(R.string.backup_data_contact);

		while (eventType != XmlPullParser.END_DOCUMENT) {

			String tagName = parser.getName();

			switch (eventType) {

			case XmlPullParser.START_DOCUMENT:

				break;
			case XmlPullParser.START_TAG:
				
				if (tagName.equals("peoples")) {
					try {
						maxPeopleInte = Integer.parseInt(parser.getAttributeValue(0));
					
					} catch (NumberFormatException e) {

					}
				} else if (tagName.equals("people")) {
					if (isDestory) {
						// This break only leaves the switch. The isDestory check after the switch
						// then ends the loop.
						break;
					}
					RestoreProgressActivity.getCurrentProgress(handler, strBackupMsg, count++, maxPeopleInte);
					
					newContactsClass = new ContactsClass();
					// Two attribute layouts are read: (name, fname), or five attributes where
					// index 1 is fname, 2 is dNmae, 3 is name and 4 is mname.
					if(parser.getAttributeCount()==2){
						newContactsClass.setName(parser.getAttributeValue(0));
						newContactsClass.setFname(parser.getAttributeValue(1));
					}else{
						newContactsClass.setName(parser.getAttributeValue(3));
						newContactsClass.setFname(parser.getAttributeValue(1));
						newContactsClass.setMname(parser.getAttributeValue(4));
						newContactsClass.setdNmae(parser.getAttributeValue(2));
					}
				} else if (tagName.equals("phone")) {
					if(parser.getAttributeCount()==1){
						// Numbers are map keys, so a repeated number keeps only the last type
						// seen. Type 3 maps to TYPE_CUSTOM.
						newContactsClass.getExistPhone().put(parser.getAttributeValue(0),3);
					}else{
						newContactsClass.getExistPhone().put(parser.getAttributeValue(0), parseInt(parser.getAttributeValue(1)));
					}
				} else if (tagName.equals("fn")) {
					if(parser.getAttributeCount()==1){
						// With no type attribute a fax gets 7, which changePhoneType maps to
						// TYPE_OTHER. An unparsable type gets 6, which maps to TYPE_FAX_WORK.
						newContactsClass.getExistPhone().put(parser.getAttributeValue(0),7);
					}else{
						newContactsClass.getExistPhone().put(parser.getAttributeValue(0), parseFaxInt(parser.getAttributeValue(1)));
					}
				} else if (tagName.equals("postal")) {
					// This flag is never reset, so once any "postal" element appears, "ad"
					// elements are ignored for every later person in the document.
					isExistPostal=true;
					ContactsClass.Postal postal=newContactsClass.createPostal(parseInt(parser.getAttributeValue(0)), parser.getAttributeValue(1), parser.getAttributeValue(2), parser.getAttributeValue(3), parser.getAttributeValue(4));
					newContactsClass.getExistPostal().add(postal);
				} else if (tagName.equals("ad")) {
					if(!isExistPostal){
						System.out.println("ad");
						// Type 3 becomes TYPE_WORK through changeEmailType.
						ContactsClass.Postal postal=newContactsClass.createPostal(3, parser.getAttributeValue(0), "", "", "");
						newContactsClass.getExistPostal().add(postal);
					}
				} else if (tagName.equals("sphone")) {
					// The types 3, 1 and 2 used here map to custom, home and work in
					// changePhoneType.
					newContactsClass.getExistPhone().put(parser.getAttributeValue(0), 3);
				} else if (tagName.equals("hphone")) {
					newContactsClass.getExistPhone().put(parser.getAttributeValue(0), 1);
				} else if (tagName.equals("wphone")) {
					newContactsClass.getExistPhone().put(parser.getAttributeValue(0), 2);
				} else if (tagName.equals("em")) {
					if(parser.getAttributeCount()==1){
						newContactsClass.getExistEm().put(parser.getAttributeValue(0), 3);
					}else{
						newContactsClass.getExistEm().put(parser.getAttributeValue(0), parseInt(parser.getAttributeValue(1)));
					}
				} else if (tagName.equals("nt")) {
					newContactsClass.setNt(parser.getAttributeValue(0));
				} else if (tagName.equals("org")) {
					ContactsClass.Org org=newContactsClass.createOrg(parseInt(parser.getAttributeValue(0)), parser.getAttributeValue(1), parser.getAttributeValue(2));
					newContactsClass.getExistOrg().add(org);
				} else if (tagName.equals("im")) {
					ContactsClass.SIm im=newContactsClass.createSIm(parseInt(parser.getAttributeValue(0)), parser.getAttributeValue(1), parser.getAttributeValue(2));
					newContactsClass.getExistIms().add(im);
				}
				break;

			case XmlPullParser.TEXT:

				break;

			case XmlPullParser.END_TAG:

				if (tagName.equals("people")) {
					
					// A person is written only when its closing tag arrives, after all of its
					// child elements have been collected.
					installContacts(newContactsClass);
				
				}
				break;
			default:

				break;
			}
			if(isDestory){
				break;
			}

			eventType = parser.next();

		}
		// Resets the flag so the next restore on this instance is not stopped immediately.
		isDestory=false;
		// Sends one last progress update after the loop ends, whether it finished or was stopped.
		RestoreProgressActivity.getCurrentProgress(handler, strBackupMsg, count++, maxPeopleInte);
		return maxPeopleInte;
	}

	/**
	 * Falls back to 3 when the text is not a number.
	 */
	private int parseInt(String sub){
		int num=3;
		try {
			num=Integer.parseInt(sub);
		} catch (NumberFormatException e) {
		}
		return num;
	}
	private int parseFaxInt(String sub){
		int num=6;
		try {
			num=Integer.parseInt(sub);
		} catch (NumberFormatException e) {
		}
		return num;
	}
	/**
	 * A person whose name matches an existing entry is skipped unless it has at least one phone
	 * number that entry lacks. A matching person with no phones is always skipped.
	 */
	protected void installContacts(ContactsClass newContactsClass) {
		
		if(newContactsClass!=null){
			Cursor cursor=null;
			
			if(!newContactsClass.getName().equals("")){
				// An empty name falls back to dNmae for matching.
				cursor = cr.query(Contacts.People.CONTENT_URI, new String[]{"_id"},
						"name=?",
						new String[] { newContactsClass.getName() }, null);
			}else{
				cursor = cr.query(Contacts.People.CONTENT_URI, new String[]{"_id"},
						"name=?",
						new String[] { newContactsClass.getdNmae() }, null);
			}
			int count=cursor.getCount();
			if(count>0){
				cursor.moveToFirst();
				String personId = cursor.getString(0);
				
				Map<String, Integer> phones = newContactsClass.getPhone();
				if (phones==null||phones.size()<=0) {
					cursor.close();
					return;
				}
					
				boolean isOK=false;
				for (Map.Entry<String, Integer> entry : phones.entrySet()) {
					Cursor cursorPhone = cr
							.query(Contacts.Phones.CONTENT_URI, new String[] {"type","number"},
									"person=? and number=?",
									new String[] { personId ,entry.getKey()}, null);
					//判断该号码在该人的电话内是否存在
					if (cursorPhone.getCount() ==0) {
						cursorPhone.close();
						isOK=true;
						break;
					}else {
						cursorPhone.close();
					}
				}
				if (!isOK) {
					cursor.close();
					return ;
				}
			}
			cursor.close();
			ContentValues values = new ContentValues();
			
			if(newContactsClass.getName().equals("")&&newContactsClass.getFname().equals("")&&newContactsClass.getMname().equals("")){
				newContactsClass.setName(newContactsClass.getdNmae());
			}else{
				// The parts are joined with no separator, e.g. fname "Li", mname "" and name "Wei"
				// give "LiWei".
				newContactsClass.setName(newContactsClass.getFname()+newContactsClass.getMname()+newContactsClass.getName());
			}
			
			values.put(Contacts.People.NAME, newContactsClass.getName());
			values.put(Contacts.People.NOTES, newContactsClass.getNt());
			values.put(Contacts.PeopleColumns.STARRED, 0);
			Uri uri = Contacts.People.createPersonInMyContactsGroup(
					context.getContentResolver(), values);

			Map<String, Integer> phones = newContactsClass.getPhone();
			Uri phoneUri = null;
			if(phones!=null&&phones.size()>0){
				
				for (Map.Entry<String, Integer> entry : phones.entrySet()) {
					// The same ContentValues is reused for every child row, so it is cleared first
					// to drop the previous row's columns.
					values.clear();

					phoneUri = Uri.withAppendedPath(uri,
							Contacts.People.Phones.CONTENT_DIRECTORY);
					values.put(Contacts.People.Phones.NUMBER, entry.getKey());
					values.put(Contacts.People.Phones.TYPE, changePhoneType(entry.getValue().intValue()));
					cr.insert(phoneUri, values);

				}
				
			}
			Map<String, Integer> ems = newContactsClass.getEm();
			if(ems!=null&&ems.size()>0){
				
				for (Map.Entry<String, Integer> entry : ems.entrySet()) {
					values.clear();
					Uri emailUri = Uri.withAppendedPath(uri,
							Contacts.People.ContactMethods.CONTENT_DIRECTORY);
					values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_EMAIL);
					values.put(Contacts.People.ContactMethods.TYPE, changeEmailType(entry.getValue().intValue()));
					values.put(Contacts.People.ContactMethods.DATA, entry.getKey());
					
					context.getContentResolver().insert(emailUri, values);

				}
				
			}
			String nt=newContactsClass.getNt();
			if(nt!=null&&!nt.equals("")){
				values.clear();

				
			}
			
			List<ContactsClass.Postal> pos=newContactsClass.getPostal();
			if(pos!=null&&pos.size()>0){
				for (ContactsClass.Postal postal : pos) {
					values.clear();
					Uri aduri = Uri.withAppendedPath(uri,
							Contacts.People.ContactMethods.CONTENT_DIRECTORY);
					values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_POSTAL);
					// Postal and IM types are mapped through changeEmailType as well.
					values.put(Contacts.People.ContactMethods.TYPE, changeEmailType(postal.type));
					values.put(Contacts.People.ContactMethods.DATA, postal.toString());
					cr.insert(aduri, values);
				}
			}
			List<ContactsClass.SIm> ims=newContactsClass.getIms();
			if(ims!=null&&ims.size()>0){
				for (ContactsClass.SIm im: ims) {
					values.clear();
					Uri imuri = Uri.withAppendedPath(uri,
							Contacts.People.ContactMethods.CONTENT_DIRECTORY);
					values.put(Contacts.People.ContactMethods.KIND, Contacts.KIND_IM);
					values.put(Contacts.People.ContactMethods.TYPE, changeEmailType(im.type));
					values.put(Contacts.People.ContactMethods.AUX_DATA, "pre:" + im.protocol);
					values.put(Contacts.People.ContactMethods.DATA, im.data);
					cr.insert(imuri, values);
				}
			}
			List<ContactsClass.Org> orgs=newContactsClass.getOrg();
			if(orgs!=null&&orgs.size()>0){
				for (ContactsClass.Org org : orgs) {
					values.clear();
					Uri aduri = Uri.withAppendedPath(uri,
							Contacts.Organizations.CONTENT_DIRECTORY);
					values.put(Contacts.OrganizationColumns.TYPE, changeOrgType(org.type));
					values.put(Contacts.OrganizationColumns.COMPANY, org.company);
					values.put(Contacts.OrganizationColumns.TITLE, org.title);
					context.getContentResolver().insert(aduri, values);
				}
			}
		}
		
	}
	
	/**
	 * Maps backup codes to provider constants. Codes 4 and 7, and any code not listed, become
	 * TYPE_OTHER.
	 */
	protected int changePhoneType(int type){
	
		switch (type) {
		case 0:
			return Contacts.PhonesColumns.TYPE_MOBILE;
		case 1:
			return Contacts.PhonesColumns.TYPE_HOME;
		case 2:
			return Contacts.PhonesColumns.TYPE_WORK;
		case 3:
			return Contacts.PhonesColumns.TYPE_CUSTOM;
		case 5:
			return Contacts.PhonesColumns.TYPE_FAX_HOME;
		case 6:
			return Contacts.PhonesColumns.TYPE_FAX_WORK;
			
		default:
			return Contacts.PhonesColumns.TYPE_OTHER;
		}
		
	}
	
	/**
	 * Only codes 2 and 3 mean work, and everything else maps to other.
	 */
	protected int changeOrgType(int type){
		
		switch (type) {
		case 2:
		case 3:
			return Contacts.OrganizationColumns.TYPE_WORK;
		default:
			return  Contacts.OrganizationColumns.TYPE_OTHER;
		}
		
	}
	
	/**
	 * Code 1 maps to home, 2 and 3 to work, and every other code to other.
	 */
	protected int changeEmailType(int type){
		switch (type) {
		case 1:
			return  Contacts.ContactMethodsColumns.TYPE_HOME;
		case 2:
		case 3:
			return  Contacts.ContactMethodsColumns.TYPE_WORK;
		default:
			return  Contacts.ContactMethodsColumns.TYPE_OTHER;
		}
		
	}
}
