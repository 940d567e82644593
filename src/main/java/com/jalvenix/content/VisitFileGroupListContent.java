/*
 * Holds a tree of file folders with their documents, plus a last-modified stamp, and answers
 * queries over it: lookups by id, visibility filtering, the newest modification time, counts of
 * files needing download, and the URLs to fetch. The outer list holds top-level
 * VisitFileGroupContent folders. Each folder holds FileTypeContent documents and child folders,
 * and most queries recurse depth-first through folder_subs. A document counts as present when
 * every item URL, mapped to a cache path by formatLocalFilePath, exists on disk; the download
 * queries combine that check with the isModify flag, which getLatelyFileModifyDate(true) sets to
 * "1" across the whole tree. Both nested types are Parcelable, and writeToParcel and CREATOR must
 * use the same field order.
 */
package com.jalvenix.content;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.jalvenix.base.FileIntentFactory;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FolderFileTask;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.DownloadManager;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VisitFileGroupListContent extends BaseContent implements
		Serializable {

	/**
	 * Stored and returned as given; no other method here reads it.
	 */
	private String last_modified_stamp = "";// 文件最后修改时间
	/**
	 * Top-level folders only; null means nothing has been set, and the query methods treat it like
	 * an empty list.
	 */
	private ArrayList<VisitFileGroupContent> data = null;

	/**
	 * Returns the largest numeric stamp among the folder's file_modified, each document's
	 * modified_stamp and, recursively, each subfolder; unparsable stamps count as 0. Example:
	 * file_modified "100", documents "250" and "abc", subfolder maximum 180 gives 250. The loops
	 * never stop early, so with isModify true every document in the subtree is marked "1".
	 */
	private long getLatelyDate(VisitFileGroupContent from, boolean isModify) {
		if (from == null)
			return 0;

		long date = GroupsHelper.parseLongOr(from.getFile_modified(), 0);

		if (from.getDocuments() != null) {
			for (FileTypeContent doc : from.getDocuments()) {
				long temp = GroupsHelper.parseLongOr(doc.getModified_stamp(), 0);
				if (date < temp) {
					date = temp;
				}
				if (isModify) {
					doc.setIsModify("1");
				}
			}
		}

		if (from.getFolder_subs() != null) {
			for (VisitFileGroupContent folder : from.getFolder_subs()) {
				long tempDate = getLatelyDate(folder, isModify);
				if (date < tempDate) {
					date = tempDate;
				}
			}
		}

		return date;
	}

	/**
	 * Only top-level folders are checked, and only can_view exactly "1" passes. Returns null when
	 * data is null or empty, but an empty list when nothing matches.
	 */
	public ArrayList<VisitFileGroupContent> getCanViewFolder() {
		if (data == null || data.isEmpty())
			return null;

		ArrayList<VisitFileGroupContent> files = new ArrayList<VisitFileGroupContent>();
		for (VisitFileGroupContent folder : data) {
			if (folder.getCan_view().equals("1")) {
				files.add(folder);
			}
		}

		return files;
	}

	/**
	 * Returns the first top-level folder whose folder_special equals the CRM folder type constant;
	 * subfolders are not searched.
	 */
	public VisitFileGroupContent getCrmFolder() {
		if (data == null || data.isEmpty())
			return null;

		for (VisitFileGroupContent folder : data) {
			if (folder.getFolder_special().equals(GlobalDefine.crmFolderType)) {
				return folder;
			}
		}

		return null;
	}

	/**
	 * Never returns null; when data is unset it returns a new empty list, so anything added to it
	 * is not kept.
	 */
	public ArrayList<VisitFileGroupContent> getData() {
		if (data == null) {
			return new ArrayList<VisitFileGroupContent>();
		}
		return data;
	}

	/**
	 * Top-level folders are searched in list order, each through its whole subtree, and the first
	 * match wins.
	 */
	public FileTypeContent getDocmentWithId(String docId) {
		if (data == null || data.isEmpty()) {
			return null;
		}
		for (VisitFileGroupContent folder : data) {
			FileTypeContent doc = folder.getDocmentWithId(docId);
			if (doc != null) {
				return doc;
			}
		}

		return null;
	}

	public VisitFileGroupContent getFolderWithId(String folderId) {
		if (data == null || data.isEmpty()) {
			return null;
		}

		// Each top-level folder is matched by its own id first; otherwise its whole subtree is
		// searched before the next top-level folder.
		for (VisitFileGroupContent folder : data) {
			if (folder.getId().equals(folderId)) {
				return folder;
			}
			folder = folder.getFolderWithId(folderId);
			if (folder != null) {
				return folder;
			}
		}

		return null;
	}

	public String getLast_modified_stamp() {
		return last_modified_stamp;
	}

	/**
	 * Returns the newest stamp across all folders as a decimal string, "0" when there are no
	 * folders. With isModify true, every document in the tree is marked "1" along the way.
	 */
	public String getLatelyFileModifyDate(boolean isModify) {
		if (getData() == null) {
			return "0";
		}
		long resault = 0;
		for (VisitFileGroupContent folder : getData()) {
			long date = getLatelyDate(folder, isModify);
			if (resault < date) {
				resault = date;
			}
		}

		return resault + "";
	}

	public void setData(ArrayList<VisitFileGroupContent> data) {
		this.data = data;
	}

	public void setLast_modified_stamp(String last_modified_stamp) {
		this.last_modified_stamp = last_modified_stamp;
	}

	public static class FileTypeContent implements Parcelable, Serializable {

		private static final long serialVersionUID = 8476800498070707267L;

		/**
		 * Needs an exact match against an item's file_url; a null or empty URL, or a null item
		 * list, gives false.
		 */
		public boolean exsitFileUrl(String fileUrl) {
			if (fileUrl == null || fileUrl.equals("")) {
				return false;
			}

			if (document_info == null) {
				return false;
			}
			boolean resault = false;
			for (FileItemContent fileItem : document_info) {
				if (fileItem.getFile_url().equals(fileUrl)) {
					resault = true;
					break;
				}
			}

			return resault;
		}

		/**
		 * A link has no local file, so it counts as present only while isModify is "0". Other
		 * types need every item's cache path to exist on disk: a null item list gives false, an
		 * empty list gives true.
		 */
		public boolean exsitFiles() {
			if (getDocument_type().equals("link")) {
				if (getIsModify().equals("0")) {
					return true;
				} else {
					return false;
				}
			}
			if (getDocument_info() == null) {
				return false;
			}
			boolean resault = true;
			for (FileItemContent fileItem : getDocument_info()) {
				String fileUrl = formatLocalFilePath(fileItem.getFile_url());
				File file = new File(fileUrl);
				if (!file.exists()) {
					resault = false;
					break;
				}
			}
			return resault;
		}

		/**
		 * pic_list items use the truncated cache path of the URL. Other types keep the URL's
		 * directory and replace the file name with the document id plus the URL's extension.
		 * Example: "a/b/report.pdf" builds the cache path from "a/b/" + id + ".pdf". If the URL
		 * has no "/", the directory part is empty.
		 */
		public String formatLocalFilePath(String fileUrl) {
			String fileLoaclPath = "";
			if (fileUrl == null || fileUrl.equals("")) {
				return fileLoaclPath;
			}
			if (getDocument_type().equals("pic_list")) {
				fileLoaclPath = GroupsHelper
						.getCachePathTruncated(fileUrl);
			} else {
				String sourceDir = fileUrl.substring(0,
						fileUrl.lastIndexOf("/") + 1);
				// The "!normal" suffix is removed before the extension lookup so that it does not
				// end up in the extension; sourceDir was already taken, so it is unaffected.
				if (fileUrl.endsWith("!normal")) {
					fileUrl = fileUrl.replace("!normal", "");
				}
				String fileEx = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
				if (fileEx != null && !fileEx.equals("")) {
					fileLoaclPath = GroupsHelper
							.buildCachePath(sourceDir + id + "." + fileEx);
				} else {
					fileLoaclPath = GroupsHelper.buildCachePath(sourceDir + id);
				}
			}
			return fileLoaclPath;
		}

		/**
		 * Picks the icon by type: pic_list, then link, then by the first item's URL; with no items
		 * it falls back to the unknown icon.
		 */
		public int getDocmentFileTypeRes() {
			if (getDocument_type().equals("pic_list")) {
				return R.drawable.btn_img;
			} else if (getDocument_type().equals("link")) {
				return R.drawable.btn_link;
			} else {
				if (getDocument_info() == null || getDocument_info().isEmpty()) {
					return R.drawable.btn_unknow;
				} else {
					return GlobalDefine.getFileIconRes(getDocument_info().get(0)
							.getFile_url());
				}
			}
		}

		private String id = "";// 文件ID
		private String folder_id = "";// 所属文件夹ID
		private String creator_id = "";// 创建者ID
		private String document_name = "";// 文件名称
		private String document_type = "";// pic_list,link等
		private ArrayList<FileItemContent> document_info;// 详细信息
		private String modified = "";// 修改时间
		private String modified_stamp = "";// 修改时间戳
		private String created = "";// 创建时间
		/**
		 * "1" marks the document as needing download. For a link, "0" means it has been handled
		 * (see getNeedDownFileUrl_Id).
		 */
		private String isModify = "";// 存储到本地时，判断是否需要更新
		private String enable = "";// 记录生效

		public String getCreated() {
			return created;
		}

		public String getCreator_id() {
			return creator_id;
		}

		public ArrayList<FileItemContent> getDocument_info() {
			return document_info;
		}

		public String getDocument_name() {
			return document_name;
		}

		public String getDocument_type() {
			return document_type;
		}

		public String getEnable() {
			if (enable == null) {
				return "";
			}
			return enable;
		}

		public String getFolder_id() {
			return folder_id;
		}

		public String getId() {
			return id;
		}

		public String getIsModify() {
			if (isModify == null) {
				return "";
			}
			return isModify;
		}

		public String getModified() {
			return modified;
		}

		public String getModified_stamp() {
			return modified_stamp;
		}

		/**
		 * True as soon as any item URL has a download task registered under that same URL.
		 */
		public boolean isDownloading() {
			if (getDocument_info() != null) {
				for (FileItemContent doc : getDocument_info()) {
					if (DownloadManager.findTask(doc.getFile_url()) != null) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Compares the two documents as sets of URLs: sizes must match and every old URL must
		 * appear among the new ones, in any order. A null item list on either side gives false.
		 */
		public boolean isSameDocumentFile(FileTypeContent newFileType) {
			if (getDocument_info() == null) {
				return false;
			}
			if (newFileType == null || newFileType.getDocument_info() == null) {
				return false;
			}
			if (newFileType.getDocument_info().size() != getDocument_info()
					.size()) {
				return false;
			}
			for (FileItemContent oldItem : getDocument_info()) {
				boolean resault = false;
				for (FileItemContent newItem : newFileType.getDocument_info()) {
					if (oldItem.getFile_url().equals(newItem.getFile_url())) {
						resault = true;
						break;
					}
				}
				if (!resault) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Opens the local copy of the first item only. FolderFileTask for this document id starts
		 * on the shared executor only after startActivity returns. An exception from either call
		 * shows the toast. With no items, nothing happens.
		 */
		public void openFile() {
			if (getDocument_info() != null && !getDocument_info().isEmpty()) {
				String fileUrl = formatLocalFilePath(getDocument_info().get(0)
						.getFile_url());
				Intent intent = FileIntentFactory.createOpenIntent(fileUrl);
				if (intent != null) {
					try {
						IKanApplication.appContext.startActivity(intent);
						new FolderFileTask(getId())
								.executeOnExecutor(NetTask.executor, new Void[0]);
					} catch (Exception e) {
						GroupsHelper.showToast("没有找到可以打开该文件的应用", 1);
					}
				} else {
					GroupsHelper.showToast("未知文件，无法打开", 10);
				}
			}
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public void setCreator_id(String creator_id) {
			this.creator_id = creator_id;
		}

		public void setDocument_info(ArrayList<FileItemContent> document_info) {
			this.document_info = document_info;
		}

		public void setDocument_name(String document_name) {
			this.document_name = document_name;
		}

		public void setDocument_type(String document_type) {
			this.document_type = document_type;
		}

		public void setEnable(String enable) {
			this.enable = enable;
		}

		public void setFolder_id(String folder_id) {
			this.folder_id = folder_id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setIsModify(String isModify) {
			this.isModify = isModify;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		public void setModified_stamp(String modified_stamp) {
			this.modified_stamp = modified_stamp;
		}

		/**
		 * The fields written here must be read back in the same order by CREATOR below.
		 */
		@Override
		public void writeToParcel(Parcel out, int i) {
			out.writeString(id);
			out.writeString(folder_id);
			out.writeString(creator_id);
			out.writeString(document_name);
			out.writeString(document_type);
			out.writeTypedList(document_info);
			out.writeString(modified);
			out.writeString(modified_stamp);
			out.writeString(created);
			out.writeString(enable);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them. The item list is always
		 * non-null afterwards, even if it was null when written.
		 */
		public static final Parcelable.Creator<FileTypeContent> CREATOR = new Creator<FileTypeContent>() {

			@Override
			public FileTypeContent createFromParcel(Parcel source) {
				FileTypeContent fileType = new FileTypeContent();
				fileType.setId(source.readString());
				fileType.setFolder_id(source.readString());
				fileType.setCreator_id(source.readString());
				fileType.setDocument_name(source.readString());
				fileType.setDocument_type(source.readString());

				ArrayList<FileItemContent> file_item = new ArrayList<FileItemContent>();
				source.readTypedList(file_item, FileItemContent.CREATOR);
				fileType.setDocument_info(file_item);
				fileType.setModified(source.readString());
				fileType.setModified_stamp(source.readString());
				fileType.setCreated(source.readString());
				fileType.setEnable(source.readString());

				return fileType;
			}

			@Override
			public FileTypeContent[] newArray(int size) {
				return new FileTypeContent[size];
			}

		};

	}

	public static class VisitFileGroupContent implements Parcelable,
			Serializable {

		private static final long serialVersionUID = -1073938794049229508L;

		// 未设置查看权限时可见，否则当前用户在viewers中或属于group_ids中的某个组时可见
		public boolean isCanViewFolder() {
			if ((viewers == null || viewers.isEmpty())
					&& (group_ids == null || group_ids.isEmpty())) {
				return true;
			}

			if (viewers != null && !viewers.isEmpty()) {
				String userId = UserSession.getUserId();
				for (String id : viewers) {
					if (id.equals(userId)) {
						return true;
					}
				}
			}

			// Group membership is looked up for the current user only when the viewers list did
			// not already grant access. Any listed group that the user belongs to is enough.
			if (group_ids != null && !group_ids.isEmpty()) {
				ArrayList<GroupInfo> belongGroups = GroupDataService
						.getInstance().getCompanyGroupInfo()
						.getBelongGroups(UserSession.getUserId());
				if (belongGroups != null && !belongGroups.isEmpty()) {
					for (String id : group_ids) {
						for (GroupInfo group : belongGroups) {
							if (id.equals(group.getGroup_id())) {
								return true;
							}
						}
					}
				}
			}

			return false;
		}

		/**
		 * Filters direct children only, by isCanViewFolder; never returns null.
		 */
		public ArrayList<VisitFileGroupContent> getCanViewFolder_subs() {
			ArrayList<VisitFileGroupContent> folders = new ArrayList<VisitFileGroupContent>();
			if (folder_subs != null) {
				for (VisitFileGroupContent folder : folder_subs) {
					if (folder.isCanViewFolder()) {
						folders.add(folder);
					}
				}
			}
			return folders;
		}

		public String getCan_view() {
			if (can_view == null) {
				return "";
			}
			return can_view;
		}

		public String getCreated() {
			return created;
		}

		public String getCreator_id() {
			if (creator_id == null) {
				return "";
			}
			return creator_id;
		}

		/**
		 * Looks at this folder's own documents before going into subfolders, so a shallower match
		 * wins over a deeper one.
		 */
		public FileTypeContent getDocmentWithId(String docId) {

			if (getDocuments() != null) {
				for (FileTypeContent doc : getDocuments()) {
					if (doc.getId().equals(docId)) {
						return doc;
					}
				}
			}

			if (folder_subs != null) {
				for (VisitFileGroupContent folder : folder_subs) {
					FileTypeContent doc = folder.getDocmentWithId(docId);
					if (doc != null) {
						return doc;
					}
				}
			}

			return null;
		}

		public ArrayList<FileTypeContent> getDocuments() {
			if (documents == null) {
				return new ArrayList<VisitFileGroupListContent.FileTypeContent>();
			}
			return documents;
		}

		public String getEnable() {
			if (enable == null) {
				return "";
			}
			return enable;
		}

		/**
		 * Counts documents whose enable is not "0", so an empty enable counts, here and
		 * recursively in visible subfolders. A folder the user cannot view contributes 0 for its
		 * whole subtree.
		 */
		public int getFileCount() {
			int count = 0;
			if (isCanViewFolder()) {
				if (getDocuments() != null && !getDocuments().isEmpty()) {
					for (FileTypeContent doc : getDocuments()) {
						if (!doc.getEnable().equals("0")) {
							count++;
						}
					}
				}
				ArrayList<VisitFileGroupContent> folders = getCanViewFolder_subs();
				if (folders != null) {
					for (VisitFileGroupContent folder : folders) {
						count += folder.getFileCount();
					}
				}
			}
			return count;
		}

		public String getFile_modified() {
			return file_modified;
		}

		// 根据文件夹id获取文件夹
		public VisitFileGroupContent getFolderWithId(String folderId) {
			if (getId().equals(folderId)) {
				return this;
			}
			if (folder_subs != null) {
				for (VisitFileGroupContent folder : folder_subs) {
					VisitFileGroupContent tempFolder = folder
							.getFolderWithId(folderId);
					if (tempFolder != null) {
						return tempFolder;
					}
				}
			}
			return null;
		}

		public String getFolder_name() {
			if (folder_name == null) {
				return "";
			}
			return folder_name;
		}

		public String getFolder_special() {
			if (folder_special == null) {
				return "";
			}
			return folder_special;
		}

		/**
		 * 当前文件夹下的子文件夹
		 */
		private ArrayList<VisitFileGroupContent> folder_subs;

		public ArrayList<VisitFileGroupContent> getFolder_subs() {
			if (folder_subs == null) {
				return new ArrayList<VisitFileGroupContent>();
			}
			return folder_subs;
		}

		public ArrayList<String> getGroup_ids() {
			return group_ids;
		}

		public String getId() {
			return id;
		}

		public String getModified() {
			return modified;
		}

		/**
		 * Returns {count, totalSize}, counted only if this folder is visible. A document counts
		 * when it is marked "1" or its local files are missing. Its size is the sum of its items'
		 * sizes, with unparsable sizes as 0. Example: two such documents with sizes "100", "50"
		 * and "x" give {2, 150}.
		 */
		public int[] getModifyCount() {
			int[] modyfyFiles = new int[] { 0, 0 };
			if (isCanViewFolder()) {
				// 计算当前文件夹下需要更新的文件数量和文件大小
				if (getDocuments() != null) {
					for (FileTypeContent fileType : getDocuments()) {
						if (!fileType.getIsModify().equals("1")
								&& fileType.exsitFiles()) {
							continue;
						}
						modyfyFiles[0]++;
						if (fileType.getDocument_info() != null) {
							for (FileItemContent fileItem : fileType
									.getDocument_info()) {
								int size = GroupsHelper.parseIntOr(
										fileItem.getSize(), 0);
								modyfyFiles[1] += size;
							}
						}
					}
				}
				// 获取子文件夹文件数量和文件大小
				ArrayList<VisitFileGroupContent> folders = getCanViewFolder_subs();
				if (folders != null) {
					for (VisitFileGroupContent folder : folders) {
						modyfyFiles[0] += folder.getModifyCount()[0];
						modyfyFiles[1] += folder.getModifyCount()[1];
					}
				}
			}
			return modyfyFiles;
		}

		/**
		 * Each entry maps "url" to all item URLs, each followed by "|", and "id" to the document
		 * id. Example: items "a/1.jpg" and "a/2.jpg" give "a/1.jpg|a/2.jpg|". Visibility is
		 * checked for subfolders but not for this folder itself.
		 */
		public ArrayList<Map<String, String>> getNeedDownFileUrl_Id(
				boolean isChanege) {
			ArrayList<Map<String, String>> files = new ArrayList<Map<String, String>>();

			if (getDocuments() != null) {
				for (FileTypeContent fileType : getDocuments()) {
					Map<String, String> map = new HashMap<String, String>();

					// Documents that are present and not marked are skipped. A link that gets past
					// this check is never listed; with isChanege true it is set to "0", so
					// exsitFiles reports it present afterwards.
					if (!fileType.getIsModify().equals("1") && fileType.exsitFiles()) {
						continue;
					} else if (fileType.getDocument_type().equals("link")) {
						if (isChanege) {
							fileType.setIsModify("0");
						}
						continue;
					}

					// A document with a null item list yields no entry, even when it needs
					// updating.
					if (fileType.getDocument_info() != null) {
						String fileUrl = "";
						for (FileItemContent fileItem : fileType
								.getDocument_info()) {
							fileUrl += (fileItem.getFile_url() + "|");
						}

						map.put("url", fileUrl);
						map.put("id", fileType.getId());
						files.add(map);
					}

				}
			}

			ArrayList<VisitFileGroupContent> folders = getCanViewFolder_subs();
			if (folders != null) {
				for (VisitFileGroupContent folder : folders) {
					files.addAll(folder.getNeedDownFileUrl_Id(isChanege));
				}
			}

			return files;
		}

		public String getParent_id() {
			if (parent_id == null) {
				return "";
			}
			return parent_id;
		}

		public ArrayList<String> getViewers() {
			return viewers;
		}

		/**
		 * Returns false as soon as any document here, or in a visible subfolder, has all its local
		 * files present. Returns true when none do, including for empty folders.
		 */
		public boolean isFolderAllFileExitNoDownload() {
			if (getDocuments() != null && !getDocuments().isEmpty()) {
				for (FileTypeContent doc : getDocuments()) {
					if (doc.exsitFiles()) {
						return false;
					}
				}
			}
			ArrayList<VisitFileGroupContent> folders = getCanViewFolder_subs();
			if (folders != null && !folders.isEmpty()) {
				for (VisitFileGroupContent folder : folders) {
					if (!folder.isFolderAllFileExitNoDownload()) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Scratch flag belonging to the instance whose isHaveNoDownloadFile was called. The
		 * recursion writes here rather than into the child folders, and each isHaveNoDownloadFile
		 * call resets it first.
		 */
		boolean isMdifyFile = false;

		/**
		 * Sets the flag at the first document that is marked "1" or missing local files, then
		 * stops the walk through the remaining visible subfolders.
		 */
		private void isDocumentMdofy(VisitFileGroupContent group) {
			if (group.getDocuments() != null
					&& !group.getDocuments().isEmpty()) {
				for (FileTypeContent tempType : group.getDocuments()) {
					if (tempType.getIsModify().equals("1")
							|| !tempType.exsitFiles()) {
						isMdifyFile = true;
						return;
					}
				}
			}
			ArrayList<VisitFileGroupContent> folders = group
					.getCanViewFolder_subs();
			if (folders != null && !folders.isEmpty()) {
				for (VisitFileGroupContent folder : folders) {
					if (isMdifyFile)
						return;
					isDocumentMdofy(folder);
				}
			}
		}

		/**
		 * The answer concerns the group passed in, which need not be this folder; only this
		 * instance's flag is used as scratch.
		 */
		public boolean isHaveNoDownloadFile(VisitFileGroupContent group) {
			isMdifyFile = false;
			isDocumentMdofy(group);
			if (isMdifyFile) {
				return true;
			}

			return false;
		}

		/**
		 * Case-insensitive substring match over the folder name, document names and all
		 * subfolders, including ones the user cannot view. A null searchKey throws
		 * NullPointerException at toLowerCase.
		 */
		public boolean isNameContain(String searchKey) {
			String filterKey = searchKey.toLowerCase();
			if (getFolder_name().toLowerCase().contains(filterKey)) {
				return true;
			}
			if (getDocuments() != null) {
				for (FileTypeContent doc : getDocuments()) {
					if (doc.getDocument_name().toLowerCase()
							.contains(filterKey)) {
						return true;
					}
				}
			}
			if (getFolder_subs() != null) {
				for (VisitFileGroupContent folder : getFolder_subs()) {
					if (folder.isNameContain(filterKey)) {
						return true;
					}
				}
			}
			return false;
		}

		public void setCan_view(String can_view) {
			this.can_view = can_view;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public void setCreator_id(String creator_id) {
			this.creator_id = creator_id;
		}

		public void setDocuments(ArrayList<FileTypeContent> documents) {
			this.documents = documents;
		}

		public void setEnable(String enable) {
			this.enable = enable;
		}

		public void setFile_modified(String file_modified) {
			this.file_modified = file_modified;
		}

		public void setFolder_name(String folder_name) {
			this.folder_name = folder_name;
		}

		public void setFolder_special(String folder_special) {
			this.folder_special = folder_special;
		}

		public void setFolder_subs(ArrayList<VisitFileGroupContent> folder_subs) {
			this.folder_subs = folder_subs;
		}

		public void setGroup_ids(ArrayList<String> group_ids) {
			this.group_ids = group_ids;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setModified(String modified) {
			this.modified = modified;
		}

		public void setParent_id(String parent_id) {
			this.parent_id = parent_id;
		}

		public void setViewers(ArrayList<String> viewers) {
			this.viewers = viewers;
		}

		/**
		 * Subfolders are written recursively through writeTypedList. The order here must match the
		 * reads in CREATOR.
		 */
		@Override
		public void writeToParcel(Parcel out, int i) {
			out.writeString(id);
			out.writeString(creator_id);
			out.writeString(folder_name);
			out.writeString(file_modified);
			out.writeString(created);
			out.writeString(modified);
			out.writeTypedList(documents);
			out.writeTypedList(folder_subs);
			out.writeString(enable);
			out.writeString(folder_special);
			out.writeString(can_view);
			out.writeString(parent_id);
			out.writeStringList(viewers);
			out.writeStringList(group_ids);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<VisitFileGroupContent> CREATOR = new Creator<VisitFileGroupContent>() {

			@Override
			public VisitFileGroupContent createFromParcel(Parcel source) {
				VisitFileGroupContent folder = new VisitFileGroupContent();
				folder.setId(source.readString());
				folder.setCreator_id(source.readString());
				folder.setFolder_name(source.readString());
				folder.setFile_modified(source.readString());
				folder.setCreated(source.readString());
				folder.setModified(source.readString());

				// The same list type and CREATOR used when writing keep nested documents in step
				// with the parcel.
				ArrayList<FileTypeContent> documents = new ArrayList<VisitFileGroupListContent.FileTypeContent>();
				source.readTypedList(documents, FileTypeContent.CREATOR);
				folder.setDocuments(documents);

				// Reading subfolders recurses back into this CREATOR, one level per nesting depth.
				ArrayList<VisitFileGroupContent> subs = new ArrayList<VisitFileGroupContent>();
				source.readTypedList(subs, VisitFileGroupContent.CREATOR);
				folder.setFolder_subs(subs);

				folder.setEnable(source.readString());
				folder.setFolder_special(source.readString());
				folder.setCan_view(source.readString());
				folder.setParent_id(source.readString());

				// Fills the viewers and group_ids lists that the field initializers created on the
				// new folder.
				source.readStringList(folder.getViewers());
				source.readStringList(folder.getGroup_ids());

				return folder;
			}

			@Override
			public VisitFileGroupContent[] newArray(int size) {
				return new VisitFileGroupContent[size];
			}
		};

		/**
		 * 文件夹下的文件
		 */
		private ArrayList<FileTypeContent> documents = new ArrayList<FileTypeContent>();
		/**
		 * 文件夹id
		 */
		private String id = "";
		/**
		 * 文件夹名称
		 */
		private String folder_name = "";
		/**
		 * 创建者id
		 */
		private String creator_id = "";
		/**
		 * 父文件夹id
		 */
		private String parent_id = "";
		/**
		 * 有查看权限的用户
		 */
		private ArrayList<String> viewers = new ArrayList<String>();
		/**
		 * 有查看权限的组
		 */
		private ArrayList<String> group_ids = new ArrayList<String>();
		/**
		 * 创建时间
		 */
		private String created = "";
		/**
		 * 修改时间
		 */
		private String modified = "";
		/**
		 * 最后文件修改时间
		 */
		private String file_modified = "";
		/**
		 * 文件夹是否生效
		 */
		private String enable = "";
		/**
		 * 文件夹特殊标示
		 */
		private String folder_special = "";
		/**
		 * 是否可以浏览该目录,1:显示
		 */
		private String can_view = "";

	}

}
