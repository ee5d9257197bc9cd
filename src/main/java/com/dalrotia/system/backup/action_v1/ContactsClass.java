/*
 * Holds one contact's data as a plain mutable record: name parts, string-to-integer maps, a
 * string-to-string map, lists of Org, SIm and Postal entries, a string array and a note string.
 * Setters for the text fields pass values through PublicMethods.replaceSpecial before storing
 * them, and the nested constructors do the same for their strings. Each collection has a plain
 * getter that may return null and a getExist variant that creates an empty container on first use
 * and keeps it. Repeated getExist calls therefore fill the same map or list.
 */
package com.dalrotia.system.backup.action_v1;

import com.dalrotia.system.backup.util.PublicMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsClass {

	private String name = "";
	private String mname = "";
	private String fname = "";
	private String dNmae = "";
	// String key:phone
	// Integer value:type
	private Map<String, Integer> phone;
	/**
	 * Same shape as phone, a string key mapped to an integer type; it stays null until it is set
	 * or until getExistEm creates it.
	 */
	private Map<String, Integer> em;
	/**
	 * Stored and returned as given, with no character replacement applied.
	 */
	private String[] ad;
	private String nt;
	// String key:type
	// String value:sipAddress
	private Map<String, String> es;
	private List<Org> org;
	private List<SIm> ims;
	private List<Postal> postal;

	/**
	 * Integer type codes 0 to 7 for entries in the maps and lists; nothing in this class checks
	 * that a stored type is one of them.
	 */
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_HOME = 1;
	public static final int TYPE_WORK = 2;
	public static final int TYPE_STAND = 3;
	public static final int TYPE_OTHER = 4;
	public static final int TYPE_FX_HOME = 5;
	public static final int TYPE_FX_WORK = 6;
	public static final int TYPE_FX_OTHER = 7;

	/**
	 * Org, Postal and SIm are inner, non-static classes that need an enclosing instance, so these
	 * factories let callers build them bound to this contact.
	 */
	public Org createOrg(Integer type, String company, String title) {
		return new Org(type, company, title);
	}

	public Postal createPostal(Integer type, String street, String city,
			String begion, String postcode) {
		return new Postal(type, street, city, begion, postcode);
	}

	public SIm createSIm(Integer type, String protocol, String data) {
		return new SIm(type, protocol, data);
	}

	public String getMname() {

		return mname;
	}

	/**
	 * Null becomes an empty string, so getMname never returns null.
	 */
	public void setMname(String mname) {
		if (mname == null) {
			this.mname = "";
		} else {
			this.mname = PublicMethods.replaceSpecial(mname);
		}
	}

	public String getdNmae() {
		return dNmae;
	}

	public void setdNmae(String dNmae) {
		if (dNmae == null) {
			this.dNmae = "";
		} else {
			this.dNmae = PublicMethods.replaceSpecial(dNmae);
		}
	}

	public String getName() {
		// A null name is replaced by an empty string, which is also stored back into the field.
		if (name == null) {
			name = "";
		}
		return name;
	}

	public void setName(String name) {
		// Unlike setMname, null is not turned into an empty string here; the value goes straight
		// to replaceSpecial.
		this.name = PublicMethods.replaceSpecial(name);
	}

	public String getFname() {
		if (fname == null) {
			fname = "";
		}
		return fname;
	}

	public void setFname(String fname) {
		this.fname = PublicMethods.replaceSpecial(fname);
	}

	public Map<String, Integer> getPhone() {
		return phone;
	}

	/**
	 * The map created here is kept in the field, so numbers a caller adds to the returned map stay
	 * in this contact.
	 */
	public Map<String, Integer> getExistPhone() {
		if (phone == null) {
			phone = new HashMap<String, Integer>();
		}
		return phone;
	}

	public void setPhone(Map<String, Integer> phone) {
		this.phone = phone;
	}

	public Map<String, Integer> getEm() {
		return em;
	}

	public Map<String, Integer> getExistEm() {
		if (em == null) {
			em = new HashMap<String, Integer>();
		}
		return em;
	}

	public void setEm(Map<String, Integer> em) {
		this.em = em;
	}

	public String[] getAd() {
		return ad;
	}

	public void setAd(String[] ad) {
		this.ad = ad;
	}

	public String getNt() {
		return nt;
	}

	/**
	 * On first call with a null note, an empty string is stored, so getNt afterwards returns it as
	 * well.
	 */
	public String getExistNt() {
		if (nt == null) {
			nt = "";
		}
		return nt;
	}

	public void setNt(String nt) {
		this.nt = PublicMethods.replaceSpecial(nt);
	}

	public Map<String, String> getEs() {
		return es;
	}

	public Map<String, String> getExistEs() {
		if (es == null) {
			es = new HashMap<String, String>();
		}
		return es;
	}

	public void setEs(Map<String, String> es) {
		this.es = es;
	}

	public List<Org> getOrg() {
		return org;
	}

	public List<Org> getExistOrg() {
		if (org == null) {
			org = new ArrayList<Org>();
		}
		return org;
	}

	public void setOrg(List<Org> org) {
		this.org = org;
	}

	public List<SIm> getIms() {
		return ims;
	}

	public List<SIm> getExistIms() {
		if (ims == null) {
			ims = new ArrayList<SIm>();
		}
		return ims;
	}

	public void setIms(List<SIm> ims) {
		this.ims = ims;
	}

	public List<Postal> getPostal() {
		return postal;
	}

	public List<Postal> getExistPostal() {
		if (postal == null) {
			postal = new ArrayList<Postal>();
		}
		return postal;
	}

	public void setPostal(List<Postal> postal) {
		this.postal = postal;
	}

	public class Org {
		public Integer type;
		public String company;
		public String title;

		public Org(Integer type, String company, String title) {
			this.type = type;
			this.company = PublicMethods.replaceSpecial(company);
			this.title = PublicMethods.replaceSpecial(title);
		}
	}

	public class Postal {
		public Integer type;
		public String street;
		public String city;
		public String region;
		public String postcode;

		/**
		 * The parameter begion is stored in the region field.
		 */
		public Postal(Integer type, String street, String city, String begion,
				String postcode) {
			this.type = type;
			this.street = PublicMethods.replaceSpecial(street);
			this.city = PublicMethods.replaceSpecial(city);
			this.region = PublicMethods.replaceSpecial(begion);
			this.postcode = PublicMethods.replaceSpecial(postcode);
		}

		/* 判断空指针 */
		public String toString() {
			// Joins region and city with no separator, then adds street and postcode each after a
			// space, skipping null parts; region CA, city LA, street Main and postcode 9 give CALA
			// Main 9.
			String ad = "";
			if (region != null) {
				ad = ad + region;
			}
			if (city != null) {
				ad = ad + city;
			}
			if (street != null) {
				ad = ad + " " + street;
			}
			if (postcode != null) {
				ad = ad + " " + postcode;
			}
			return ad;
		}
	}

	public class SIm {
		public Integer type;
		public String protocol;
		public String data;

		public SIm(Integer type, String protocol, String data) {
			this.type = type;
			// A null protocol becomes an empty string, while data goes to replaceSpecial as
			// received.
			if (protocol == null) {
				this.protocol = "";
			} else {
				this.protocol = PublicMethods.replaceSpecial(protocol);
			}
			this.data = PublicMethods.replaceSpecial(data);
		}
	}
}
