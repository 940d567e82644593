// Stand-in for the mail-client library's LocalSearch: which accounts, folders and conditions a
// mail list shows. Allowed folders are joined by OR, the result by AND with the other conditions.
package com.melletix.k9.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.SearchField;

import java.util.ArrayList;
import java.util.List;

public class LocalSearch implements Parcelable {
    private String name;
    private ArrayList<String> accountUuids = new ArrayList<String>();
    private ArrayList<String> folderNames = new ArrayList<String>();
    private ConditionsTreeNode folders;
    private ConditionsTreeNode conditions;

    public LocalSearch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAccountUuid(String uuid) {
        if (!accountUuids.contains(uuid)) {
            accountUuids.add(uuid);
        }
    }

    public String[] getAccountUuids() {
        return accountUuids.toArray(new String[0]);
    }

    /** No account added means every account. */
    public boolean searchAllAccounts() {
        return accountUuids.isEmpty();
    }

    public void addAllowedFolder(String folderName) {
        folderNames.add(folderName);
        SearchCondition condition = new SearchCondition(SearchField.FOLDER, Attribute.EQUALS, folderName);
        folders = folders == null ? new ConditionsTreeNode(condition) : folders.or(condition);
    }

    public List<String> getFolderNames() {
        return folderNames;
    }

    public void and(ConditionsTreeNode node) {
        conditions = conditions == null ? node : conditions.and(node);
    }

    public ConditionsTreeNode getConditions() {
        if (folders == null) {
            return conditions;
        }
        return conditions == null ? folders : folders.and(conditions);
    }

    @Override
    public LocalSearch clone() {
        LocalSearch copy = new LocalSearch(name);
        copy.accountUuids.addAll(accountUuids);
        copy.folderNames.addAll(folderNames);
        copy.folders = folders;
        copy.conditions = conditions;
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(accountUuids);
        dest.writeStringList(folderNames);
        dest.writeSerializable(folders);
        dest.writeSerializable(conditions);
    }

    public static final Creator<LocalSearch> CREATOR = new Creator<LocalSearch>() {
        @Override
        public LocalSearch createFromParcel(Parcel source) {
            LocalSearch search = new LocalSearch(source.readString());
            source.readStringList(search.accountUuids);
            source.readStringList(search.folderNames);
            search.folders = (ConditionsTreeNode) source.readSerializable();
            search.conditions = (ConditionsTreeNode) source.readSerializable();
            return search;
        }

        @Override
        public LocalSearch[] newArray(int size) {
            return new LocalSearch[size];
        }
    };
}
