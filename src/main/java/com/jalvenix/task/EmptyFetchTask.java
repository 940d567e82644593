package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * A one-shot task to fetch the list of companies
 */
public class EmptyFetchTask extends NetTask {
    @Override
    protected BaseContent buildContent() {
        // Whatever getAllCompanies returns is passed on unchanged, including null.
        return GroupApi.getAllCompanies("", "");
    }
}
