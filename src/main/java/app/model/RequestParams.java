/*
 * Carries nine public request fields, eight Strings and one String map, which callers can write
 * directly. The private setters store values unchanged. Each private String getter returns its
 * field passed through a_2.f, and getExtras substitutes an empty map for null.
 */
package app.model;

import com.alipay.security.mobile.module.commonutils.a_2;

import java.util.HashMap;
import java.util.Map;

public final class RequestParams {
    public String userId;
    public String sessionKey;
    public String token;
    public String deviceId;
    public String imei;
    public String mac;
    public String brand;
    public String model;
    public Map<String, String> extras;

    /**
     * Every String getter here follows this pattern, so reads go through a_2.f while writes bypass
     * it; sessionKey has a getter but no setter.
     */
    private String getUserId() {
        return a_2.f(userId);
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    private void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    private String getSessionKey() {
        return a_2.f(sessionKey);
    }

    private void setToken(String token) {
      this.token = token;
    }

    private String getToken() {
        return a_2.f(token);
    }

    private void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
    }

    private String getDeviceId() {
        return a_2.f(deviceId);
    }

    private void setImei(String imei) {
      this.imei = imei;
    }

    private String getImei() {
        return a_2.f(imei);
    }

    private void setMac(String mac) {
      this.mac = mac;
    }

    private String getMac() {
        return a_2.f(mac);
    }

    private void setBrand(String brand) {
      this.brand = brand;
    }

    private String getBrand() {
        return a_2.f(brand);
    }

    private void setModel(String model) {
      this.model = model;
    }

    private String getModel() {
        return a_2.f(model);
    }

    private Map<String, String>  getExtras() {
        // The empty map returned for a null field is not stored in extras, so entries put into it
        // are lost and each call returns a new map.
        return extras == null? new HashMap<String, String>(): extras;
    }
}
