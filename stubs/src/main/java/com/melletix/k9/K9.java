// Stand-in for the mail-client library's application class (the library is renamed and no
// registry serves it): keeps the application for the library's code and the sort order of lists
// that span accounts.
package com.melletix.k9;

import android.app.Application;

public class K9 extends Application {
    public static Application app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Account.SortType getSortType() {
        return Account.SortType.SORT_DATE;
    }

    public static boolean isSortAscending(Account.SortType sortType) {
        return sortType.ascendingByDefault;
    }
}
