package app.device;

/**
 * Receives the app id that UtdidHelper.fetchAid asks for.
 */
public interface AidCallback {
    void onAid(String aid);
}
