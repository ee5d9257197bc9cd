/*
 * Restores contacts from the backup model into ContactsContract by filling in installContacts for
 * the RestoreDataContacts4 flow. For each person it first looks for an existing contact with the
 * same display name. If it goes ahead, it creates a raw contact and then, through the insert
 * helper, one data row per name, phone, email, postal address, organisation, IM account and note.
 */
package com.dalrotia.system.backup.action_v1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Map;

/**
 * SDK > 4 的联系人恢复：读取与RestoreDataContacts4相同的XML，通过ContactsContract写入
 */
public class RestoreDataContacts5 extends RestoreDataContacts4 {

	public RestoreDataContacts5(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * A person whose name matches an existing contact is skipped unless it has a phone number
	 * that contact lacks.
	 */
	@Override
	protected void installContacts(ContactsClass person) {
		if (person == null)
			return;
		// The name joins family, middle and given name with no separator, so Li, empty and Lei
		// give LiLei. The stored display name is used only when that result is empty.
		String name = person.getFname() + person.getMname() + person.getName();
		if (name.equals(""))
			name = person.getdNmae();
		Map<String, Integer> phones = person.getPhone();
		Cursor same = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.MIMETYPE + "=? and "
				+ StructuredName.DISPLAY_NAME + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE, name }, null);
		try {
			// Only the first raw contact with that name is checked. The person is skipped when
			// every backed-up phone is already on it, which includes having no phones at all. One
			// missing number creates a whole new raw contact with all fields instead of adding to
			// the existing one.
			if (same.moveToFirst()) {
				boolean isNew = false;
				for (String number : phones == null ? new java.util.HashSet<String>() : phones.keySet()) {
					Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data._ID }, Data.RAW_CONTACT_ID + "=? and "
							+ Data.MIMETYPE + "=? and " + Phone.NUMBER + "=?", new String[] { same.getString(0),
							Phone.CONTENT_ITEM_TYPE, number }, null);
					isNew |= c.getCount() == 0;
					c.close();
				}
				if (!isNew)
					return;
			}
		} finally {
			// Closing here also covers the early return above.
			same.close();
		}

		ContentValues values = new ContentValues();
		values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
		// The new raw contact id is the last path segment of the returned URI, and it keys every
		// data row that follows.
		long id = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
		insert(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, StructuredName.GIVEN_NAME,
				person.getName(), StructuredName.FAMILY_NAME, person.getFname(), StructuredName.MIDDLE_NAME,
				person.getMname());
		if (phones != null)
			for (Map.Entry<String, Integer> e : phones.entrySet())
				insert(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, e.getKey(), Phone.TYPE, changePhoneType(e.getValue()));
		if (person.getEm() != null)
			for (Map.Entry<String, Integer> e : person.getEm().entrySet())
				insert(id, Email.CONTENT_ITEM_TYPE, Email.DATA, e.getKey(), Email.TYPE, changeEmailType(e.getValue()));
		if (person.getPostal() != null)
			for (ContactsClass.Postal p : person.getPostal())
				insert(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, p.toString(),
						StructuredPostal.TYPE, changeEmailType(p.type), StructuredPostal.STREET, p.street,
						StructuredPostal.CITY, p.city, StructuredPostal.REGION, p.region, StructuredPostal.POSTCODE,
						p.postcode);
		if (person.getOrg() != null)
			for (ContactsClass.Org o : person.getOrg())
				insert(id, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, o.company, Organization.TYPE,
						changeOrgType(o.type), Organization.TITLE, o.title);
		if (person.getIms() != null)
			for (ContactsClass.SIm im : person.getIms())
				insert(id, Im.CONTENT_ITEM_TYPE, Im.DATA, im.data, Im.TYPE, changeEmailType(im.type), Im.PROTOCOL,
						im.protocol);
		// An empty note adds no row.
		if (person.getNt() != null && !person.getNt().equals(""))
			insert(id, Note.CONTENT_ITEM_TYPE, Note.NOTE, person.getNt());
	}

	/**
	 * pairs alternate column name and value and must have even length. Each value goes through
	 * String.valueOf, so a numeric type code is stored as a string.
	 */
	private Uri insert(long rawContactId, String mimeType, Object... pairs) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return cr.insert(Data.CONTENT_URI, values);
	}
}
