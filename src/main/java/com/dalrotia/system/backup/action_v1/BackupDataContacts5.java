/*
 * Builds a ContactsClass for each raw contact from its rows in the ContactsContract data table,
 * filling in the hooks the BackupDataContacts4 superclass calls. queryPeople supplies a cursor of
 * raw contact ids. getContacts turns the current id into a contact by dispatching each data row on
 * its MIME type into names, phones, emails, postal addresses, organisations, a note and IM
 * accounts.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalrotia.system.backup.action_v1.ContactsClass.Org;
import com.dalrotia.system.backup.action_v1.ContactsClass.Postal;
import com.dalrotia.system.backup.action_v1.ContactsClass.SIm;
import com.dalrotia.system.backup.util.PublicMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK > 4 的联系人备份：从ContactsContract读取，写出与BackupDataContacts4相同的XML
 */
public class BackupDataContacts5 extends BackupDataContacts4 {

	public BackupDataContacts5(Context context) {
		super(context);
	}

	@Override
	protected Cursor queryPeople() {
		// Only the id is projected, so getContacts reads it at column 0.
		return context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, null, null,
				null);
	}

	@Override
	protected ContactsClass getContacts(Cursor people) {
		String id = people.getString(0);
		if (id == null)
			return null;
		ContactsClass contacts = new ContactsClass();
		Map<String, Integer> phones = new HashMap<String, Integer>();
		Map<String, Integer> emails = new HashMap<String, Integer>();
		List<Postal> postals = new ArrayList<Postal>();
		List<Org> orgs = new ArrayList<Org>();
		List<SIm> ims = new ArrayList<SIm>();
		// Projection positions matter: index 1 is data1 and index 5 is data5, while indexes 6 to 8
		// hold data7 to data9. So text(data, 6) reads data7.
		Cursor data = context.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.MIMETYPE, "data1", "data2", "data3", "data4", "data5", "data7", "data8", "data9" },
				Data.RAW_CONTACT_ID + "=?", new String[] { id }, null);
		while (data.moveToNext()) {
			String mime = data.getString(0);
			String v = data.getString(1);
			// A missing data2 becomes -1 before changePhoneType, changeEmailType or changeOrgType
			// maps it.
			int type = data.isNull(2) ? -1 : data.getInt(2);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
				if (v != null)
					contacts.setdNmae(v);
				if (data.getString(2) != null)
					contacts.setName(data.getString(2));
				if (data.getString(3) != null)
					contacts.setFname(data.getString(3));
				if (data.getString(5) != null)
					contacts.setMname(data.getString(5));
			} else if (v == null || v.equals("")) {
				// Name rows are handled before this test, so only non-name rows with an empty
				// data1 are dropped.
				continue;
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
				// Numbers are map keys, so the same number twice keeps one entry with the type
				// seen last. Dashes are stripped first, so 555-0100 becomes 5550100 before
				// replaceSpecial.
				phones.put(PublicMethods.replaceSpecial(v.replaceAll("-", "")), changePhoneType(type));
			} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
				emails.put(PublicMethods.replaceSpecial(v), changeEmailType(type));
			} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
				String street = data.getString(4);
				// When data4 is null the street falls back to data1.
				postals.add(contacts.createPostal(changeEmailType(type), street == null ? v : street, text(data, 6),
						text(data, 7), text(data, 8)));
			} else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
				contacts.setNt(v);
			} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
				orgs.add(contacts.createOrg(changeOrgType(type), v, text(data, 4)));
			} else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
				String proto = data.getString(5);
				// An empty or missing protocol is stored as 1.
				ims.add(contacts.createSIm(changeEmailType(type), proto == null || proto.equals("") ? "1" : proto, v));
			}
		}
		data.close();
		// Each collection is attached only when it has entries; otherwise the contact's field is
		// left unset.
		if (phones.size() > 0)
			contacts.setPhone(phones);
		if (emails.size() > 0)
			contacts.setEm(emails);
		if (postals.size() > 0)
			contacts.setPostal(postals);
		if (orgs.size() > 0)
			contacts.setOrg(orgs);
		if (ims.size() > 0)
			contacts.setIms(ims);
		return contacts;
	}

	private static String text(Cursor c, int i) {
		String v = c.getString(i);
		return v == null ? "" : v;
	}
}
