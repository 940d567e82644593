/*
 * Reads device contacts from the contacts provider and from the SIM card into ContactInfo records,
 * and merges a server customer list into the device contacts. syncContacts indexes existing
 * contacts by name and by phone. It inserts a whole new contact for each customer whose name
 * matches none. For a matched name, it adds only the phones not already linked to that same
 * contact. getAllContacts supplies the phone-stored contacts followed by the SIM contacts, with no
 * merging between the two.
 */
package com.jalvenix.base;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalvenix.content.CustomerListContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsManager {
	Context context;
	
	
	public ContactsManager(Context context){
		this.context=context;
	}
	/**
	 * One contact with its phone numbers. contactId stays 0 for SIM entries, since readSimContacts
	 * never sets it.
	 */
	public class ContactInfo{
		private String name;
		private List<String> phones;
		private long contactId;
		public long getContactId() {
			return contactId;
		}
		public String getName() {
			// Null names read as "", so syncContacts can use equals without null checks and leave
			// unnamed contacts out of its name index.
			return name==null?"":name;
		}
		public List<String> getPhones() {
			return phones;
		}
		public void setContactId(long contactId) {
			this.contactId = contactId;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setPhones(List<String> phones) {
			this.phones = phones;
		}
		
	}
	
	/**
	 * 读取手机本地联系人及SIM卡上联系人
	 * @return
	 */
	public List<ContactInfo> getAllContacts(){
		List<ContactInfo> phoneContactInfos = readPhoneContacts();
		List<ContactInfo> simContactInfos = readSimContacts();
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		// Phone entries come first and SIM entries last. A person stored in both places appears
		// twice, and in syncContacts' maps the later SIM entry replaces the earlier one.
		contacts.addAll(phoneContactInfos);
		contacts.addAll(simContactInfos);
		return contacts;
	}
	
	/**
	 * 读取手机本地联系人
	 * @return
	 */
	public List<ContactInfo> readPhoneContacts() {
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();

		ContentResolver resolver = null;
		// 获得内容解析者
		resolver = context.getContentResolver();
		// 查询数据库中所有的联系人信息，并将游标封装到cursor中
		String[] pojo = {Phone.CONTACT_ID,  Phone.DISPLAY_NAME, Phone.NUMBER,Phone.PHOTO_ID};
		// Phone.CONTENT_URI yields one row per number, not per contact, and no sort order is
		// requested.
		Cursor cursor = resolver.query(Phone.CONTENT_URI, pojo, null, null,null);
		
		if (cursor != null) {
			// 遍历封装联系人信息的cursor，获取游标指向的每一行数据
			long contactId;
			// -1 as the previous id makes the first row always start a new entry.
			long tempContactId = -1;
			ContactInfo info = null;
			while (cursor.moveToNext()) {
				contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
				// Rows are merged only when consecutive rows share a CONTACT_ID. For example, ids
				// 7, 7, 9 give two entries, the first with two phones; ids 7, 9, 7 give three.
				if(tempContactId!=contactId){
					info = new ContactInfo();
					info.setContactId(contactId);
					info.setPhones(new ArrayList<String>());
					info.setName(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
					info.getPhones().add(normalizePhone(cursor.getString(cursor.getColumnIndex(Phone.NUMBER))));
					contacts.add(info);
				}else{
					if(contacts.isEmpty())
						continue;
					info = contacts.get(contacts.size()-1);
					// Each further row of the same contact overwrites the name with that row's
					// display name.
					info.setName(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
					info.getPhones().add(normalizePhone(cursor.getString(cursor.getColumnIndex(Phone.NUMBER))));
				}
				
				tempContactId = contactId;
			}
			cursor.close();
		}

		return contacts;
	}
	/**
	 * Removes every "+86" and every dash, then trims the ends; inner spaces stay. For example,
	 * "+86 138-0013-8000" gives "13800138000". The phone must not be null.
	 */
	public String normalizePhone(String phone){
		return phone.replace("+86", "").replace("-", "").trim();
	}

	/**
	 * 读取SIM卡上联系人
	 * @return
	 */
	public List<ContactInfo> readSimContacts() {
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();

		TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		System.out.println("---------SIM--------");
		// The icc/adn provider exposes the SIM's stored entries with "name" and "number" columns.
		// Numbers are kept raw, not normalized, so in syncContacts a SIM number matches a customer
		// phone only if it already equals the normalized form.
		Uri uri = Uri.parse("content://icc/adn");
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		// A null cursor, when no SIM provider answers, gives an empty list.
		while (cursor != null && cursor.moveToNext()) {
			ContactInfo info = new ContactInfo();
			info.setName(cursor.getString(cursor.getColumnIndex("name")));
			List<String> phones = new ArrayList<String>();
			phones.add(cursor.getString(cursor.getColumnIndex("number")));
			info.setPhones(phones);
			contacts.add(info);
		}
		if (cursor != null) {
			cursor.close();
		}

		return contacts;
	}
	
	/**
	 * Adds one mobile-type phone row to an existing raw contact. A null phone is ignored.
	 */
	public void insertPhone(String phone,long rawContactId){
		if (phone != null) {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(android.provider.ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		}
	}

	/**
	 * Returns the first raw contact found for the contact, or -1 when there is none or the query
	 * returns null. A contact joined from several raw contacts gets new phones only on that first
	 * one.
	 */
	private long getRawContactId(long contactId){
		long rawContactId = -1;
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rawContactId = cursor.getLong(0);
			}
			cursor.close();
		}
		return rawContactId;
	}
	

	/**
	 * Builds one batch: a raw contact with no account, then name, phone and email data rows that
	 * point back to it through index 0. Phones are stored as given, not normalized. Both getPhones
	 * and getEmails must be non-null; syncContacts checks only the phones.
	 */
	public void insertContact(CustomerListContent.CustomerItemContent customerItemContent){
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// 创建插入联系人 每插入一个新联系人 RawContacts.CONTENT_URI都会建立一个新联系人索引 这里索引值为0
		int CONTACT_INSERT_INDEX = operations.size();

		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());

		// 向RawContacts.CONTENT_URI 执行一个加入联系人名字的操作
		// withValueBackReference(); 建立一个反向引用，使用它让操作成为该索引支持的URI的一部分
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, CONTACT_INSERT_INDEX)// 在上面已经加入了RawContacts.CONTENT_URI
																																											// 现在是引用该操作返回的结果索引
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, customerItemContent.getName()) // 插入的名称
				.build());
		// 插入电话 和上面一样的步骤操作
		for (int i = 0; i < customerItemContent.getPhones().size(); i++) {
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)

			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, CONTACT_INSERT_INDEX).withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, customerItemContent.getPhones().get(i)).withValue(Phone.TYPE, Phone.TYPE_MOBILE).withValue(Phone.LABEL, "手机号").build());
		}
		// 插入邮箱，类型为work（工作）
		for (int i = 0; i < customerItemContent.getEmails().size(); i++) {
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, CONTACT_INSERT_INDEX).withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, customerItemContent.getEmails().get(i)).withValue(Email.TYPE, Email.TYPE_WORK).build());

		}
		// Failures are only printed, so callers such as syncContacts carry on as if the contact
		// was added.
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 同步通讯录
	 * 
	 */
	public void syncContacts(List<ContactInfo> contacts , ArrayList<CustomerListContent.CustomerItemContent> customerList){
		// A null list of either kind makes the whole sync a no-op.
		if(customerList==null||contacts==null){
			return;
		}
		
		// With a duplicate name or phone, the contact put last wins.
		Map<String,ContactInfo> nameMap = new HashMap<String, ContactInfo>();
		Map<String,ContactInfo> phoneMap = new HashMap<String, ContactInfo>();
		
		for(ContactInfo info : contacts){
			if(!info.getName().equals("")){
				nameMap.put(info.getName(), info);
			}else{
				Log.d("tuishiben", "getContactsName empty");
			}
			
			if(info.getPhones()!=null){
				for(String phone : info.getPhones()){
					if(phone!=null&&!phone.equals("")){
						phoneMap.put(phone, info);
					}else{
						Log.d("tuishiben", "getContactsPhone empty");
					}
				}
			}
		}
		
		for(int i=0;i< customerList.size();i++){
			CustomerListContent.CustomerItemContent customerItemContent = customerList.get(i);
			
			// Customers with no phones are skipped entirely, even if their name is new.
			if(customerItemContent!=null&&customerItemContent.getPhones()!=null&&!customerItemContent.getPhones().isEmpty()){
				List<String> newPhones = new ArrayList<String>();
				//判断姓名是否相同
				ContactInfo contactInfo = nameMap.get(customerItemContent.getName());
				if(contactInfo==null){
					//同步第一种情况 名字不同，直接添加
					insertContact(customerItemContent);
					continue;
				}
				
				//判断电话是否相同
				for(String phone : customerItemContent.getPhones()){
					// A phone counts as present only if its normalized form maps to the very
					// contact matched by name. For example, if customer "Li" has phones A and B,
					// and B belongs to another contact, only B is added to Li.
					ContactInfo contact = phoneMap.get(normalizePhone(phone));
					if(contact!=null&&contact==contactInfo){
						//同步第三种情况 名字和电话相同均跳过
					}else{
						//电话不同，需要添加电话
						newPhones.add(phone);
					}
				}
				
				
				// The raw contact is looked up only when there is something to add. A result of -1
				// stops the loop before any insert.
				long rawContactId = newPhones.isEmpty() ? -1 : getRawContactId(contactInfo.getContactId());
				for(int j=0;rawContactId!=-1&&j<newPhones.size();j++){
					insertPhone(newPhones.get(j),rawContactId);
				}
				
				
			}
		}
		
	}
	
}
