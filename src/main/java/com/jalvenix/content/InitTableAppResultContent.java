/*
 * Carries a single ApplicationConfigItem as its data, which is null until setData is called.
 */
package com.jalvenix.content;

public class InitTableAppResultContent extends BaseContent {
    private ApplicationConfigContent.ApplicationConfigItem data = null;

    public ApplicationConfigContent.ApplicationConfigItem getData() {
        return data;
    }

    public void setData(ApplicationConfigContent.ApplicationConfigItem data) {
        this.data = data;
    }
}
