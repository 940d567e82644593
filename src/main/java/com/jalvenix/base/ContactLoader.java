package com.jalvenix.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the phone's contacts with their phone numbers and mail addresses, sorted by the pinyin of
 * their names.
 */
public class ContactLoader
{
	private Context context;

	public ContactLoader(Context context)
	{
		this.context = context;
	}

	public static class ContactEntry
	{
		private String contactId = "";
		private String name = "";
		private ArrayList<String> phones = new ArrayList<String>();
		private ArrayList<String> emails = new ArrayList<String>();
		private boolean checked = false;

		public String getContactId()
		{
			return contactId;
		}

		public void setContactId(String contactId)
		{
			this.contactId = contactId;
		}

		public String getName()
		{
			return name;
		}

		public ArrayList<String> getPhones()
		{
			return phones;
		}

		public ArrayList<String> getEmails()
		{
			return emails;
		}

		/**
		 * The first letter of the name's pinyin, upper case; "#" for a name that starts with no
		 * letter.
		 */
		public String getInitial()
		{
			String pinyin = PinyinUtils.toPinyin(name.length() > 0 ? name.substring(0, 1) : "").toUpperCase();
			return pinyin.length() > 0 && pinyin.charAt(0) >= 'A' && pinyin.charAt(0) <= 'Z' ? pinyin.substring(0, 1) : "#";
		}

		/**
		 * Whether an invitation was sent to this contact.
		 */
		public boolean isChecked()
		{
			return checked;
		}

		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}
	}

	/**
	 * Every contact with a name, with its numbers ("+86 138-0000-0000" read as "13800000000")
	 * and mail addresses.
	 */
	public ArrayList<ContactEntry> loadContacts()
	{
		LinkedHashMap<String, ContactEntry> contacts = new LinkedHashMap<String, ContactEntry>();
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				ContactEntry entry = findOrAdd(contacts, cursor.getString(0), cursor.getString(1));
				String number = cursor.getString(2);
				if (entry != null && number != null)
				{
					number = number.replace("+86", "").replace("-", "").replace(" ", "").trim();
					if (!number.equals("") && !entry.phones.contains(number))
						entry.phones.add(number);
				}
			}
			cursor.close();
		}

		cursor = resolver.query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, Email.ADDRESS}, null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				ContactEntry entry = findOrAdd(contacts, cursor.getString(0), cursor.getString(1));
				String address = cursor.getString(2);
				if (entry != null && address != null && !address.trim().equals("") && !entry.emails.contains(address.trim()))
					entry.emails.add(address.trim());
			}
			cursor.close();
		}

		ArrayList<ContactEntry> result = new ArrayList<ContactEntry>(contacts.values());
		java.util.Collections.sort(result, new java.util.Comparator<ContactEntry>()
		{
			@Override
			public int compare(ContactEntry a, ContactEntry b)
			{
				return PinyinUtils.toPinyin(a.name).compareToIgnoreCase(PinyinUtils.toPinyin(b.name));
			}
		});
		return result;
	}

	/**
	 * The contacts that have a phone number of at least 7 digits, with only such numbers kept.
	 */
	public ArrayList<ContactEntry> getContactsWithValidNumbers()
	{
		ArrayList<ContactEntry> result = new ArrayList<ContactEntry>();
		for (ContactEntry entry : loadContacts())
		{
			ArrayList<String> valid = new ArrayList<String>();
			for (String phone : entry.phones)
			{
				if (phone.matches("\\d{7,}"))
					valid.add(phone);
			}
			if (!valid.isEmpty())
			{
				entry.phones = valid;
				result.add(entry);
			}
		}
		return result;
	}

	private ContactEntry findOrAdd(LinkedHashMap<String, ContactEntry> contacts, String id, String name)
	{
		if (id == null || name == null || name.trim().equals(""))
			return null;
		ContactEntry entry = contacts.get(id);
		if (entry == null)
		{
			entry = new ContactEntry();
			entry.contactId = id;
			entry.name = name.trim();
			contacts.put(id, entry);
		}
		return entry;
	}
}
