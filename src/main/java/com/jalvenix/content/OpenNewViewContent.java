/*
 * Holds four strings (baseUrl, flow_id, operation_key, name) on top of BaseContent. Each starts as
 * "" and has no null guard, so a setter given null makes its getter return null.
 */
package com.jalvenix.content;

public class OpenNewViewContent extends BaseContent {
    private String baseUrl = "";
    private String flow_id = "";
    private String operation_key = "";
    private String name = "";
    
    public String getBaseUrl() {
        return baseUrl;
    }
    public String getFlow_id() {
        return flow_id;
    }
    public String getName() {
        return name;
    }
    public String getOperation_key() {
        return operation_key;
    }
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setOperation_key(String operation_key) {
        this.operation_key = operation_key;
    }
}
