/*
 * Wraps a single CheckinSettingContent as its data payload.
 */
package com.jalvenix.content;

public class CheckinSettingExContent extends BaseContent{
    private CheckinSettingContent data;

    public CheckinSettingContent getData() {
        return data;
    }

    public void setData(CheckinSettingContent data) {
        this.data = data;
    }
}
