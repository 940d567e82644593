/*
 * Configures an account's incoming or outgoing server from the given settings, then tests the
 * connection in the background and reports the result to the callback when one is set.
 * applySettingsAndCheck writes a store or transport URI into the account, creating the account
 * first when none was given, then starts CheckSettingsTask. The task shows a progress dialog, runs
 * the check for the chosen direction off the main thread, and on completion dismisses the dialog
 * and calls onCheckSucceeded or onCheckFailed. The outcome passes through the task's success
 * field, which is written in the background and read afterwards on the main thread.
 */
package com.melletix.k9.groups;

import android.os.AsyncTask;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mail.store.webdav.WebDavStore;
import com.jalvenix.base.SessionManager;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.HashMap;
import java.util.Map;

public class GroupAccountChecker {
    /**
     * Both methods run on the main thread after the progress dialog is dismissed. Neither receives
     * the exception behind a failure.
     */
    public interface CheckCallback {
        public void onCheckSucceeded(Account account, Account.CheckDirection checkDirection);
        public void onCheckFailed(Account account, Account.CheckDirection checkDirection);
    };
    private GroupsBaseActivity activity;
    private Account account;
    private ServerSettings.Type serverType;
    private Account.CheckDirection checkDirection;
    private ConnectionSecurity security;
    private String username;
    private String password;
    private int port;
    private String host;

    private CheckCallback callback;

    public GroupAccountChecker(
            GroupsBaseActivity activity,
            Account account,
            ServerSettings.Type serverType,
            Account.CheckDirection checkDirection,
            ConnectionSecurity security,
            String username,
            String password,
            String host,
            int port,
            CheckCallback checkCallback
    ){
        this.activity = activity;
        this.account = account;
        this.serverType = serverType;
        this.checkDirection = checkDirection;
        this.security = security;
        this.username = username;
        this.password = password;
        this.port = port;
        this.host = host;
        this.callback = checkCallback;
    }
    private String[] splitUserAndDomain(String user){
        String[] value = new String[2];

        String[] splitStr = user.split("@");
        value[0] = (splitStr.length > 0) ? splitStr[0] : "";
        value[1] = (splitStr.length > 1) ? splitStr[1] : "";
        return value;
    }
    /**
     * Writes only the settings for checkDirection, so an incoming check leaves any transport URI
     * untouched and vice versa. Authentication is always PLAIN. A missing account is created under
     * a key made of the session's user cache key plus the username.
     */
    public void applySettingsAndCheck(){
        AuthType authenticationType = AuthType.PLAIN;
        String[] splittedUserAndDomain = splitUserAndDomain(username);
        String localPart = splittedUserAndDomain[0];
        if(account == null){
            String key = SessionManager.getUserCacheKey() + username;
            account = Preferences.getPreferences(activity).newAccount(key);
        }
        if(this.checkDirection == Account.CheckDirection.INCOMING){
            account.setName(localPart);
            account.setEmail(username);
        }
        Map<String, String> extra = null;
        // Only IMAP gets the extra map, which turns on namespace auto-detection; other incoming
        // types pass null.
        if(ServerSettings.Type.IMAP == serverType){
            extra = new HashMap<String, String>();
            extra.put("autoDetectNamespace", Boolean.toString(true));
            extra.put("pathPrefix", "");
        }
        // Any certificate stored for this host, port and direction is deleted before the new URI
        // is written and checked.
        account.deleteCertificate(host, port, this.checkDirection);
        if(this.checkDirection == Account.CheckDirection.INCOMING){
            ServerSettings incomingS = new ServerSettings(serverType, host, port, security, authenticationType, username, password, null, extra);
            account.setStoreUri(RemoteStore.createStoreUri(incomingS));
            account.setCompression(NetworkType.MOBILE, true);
            account.setCompression(NetworkType.WIFI, true);
            account.setCompression(NetworkType.OTHER, true);
            account.setSubscribedFoldersOnly(true);
        } else {
            // The outgoing side is always built as SMTP, whatever serverType says, and without the
            // extra map.
            ServerSettings outgoingS = new ServerSettings(ServerSettings.Type.SMTP, host, port, security, authenticationType, username, password, null);
            account.setTransportUri(Transport.createTransportUri(outgoingS));
        }

        // Runs on the NetTask executor rather than AsyncTask's default one. The account must be
        // fully configured before this line because the task reads it directly.
        new CheckSettingsTask().executeOnExecutor(NetTask.executor);
    }
    private class CheckSettingsTask extends AsyncTask<Void, Integer, Void> {
        boolean success = false;
        private void checkIncoming() throws MessagingException {
            System.out.println("验证incomeing start");
            account.getRemoteStore().checkSettings();
            System.out.println("验证收件箱成功 ");
        }

        /**
         * The transport is closed, opened and closed again; a completed open() is what counts as
         * success.
         */
        private void checkOutgoing() throws MessagingException {
            if (!(account.getRemoteStore() instanceof WebDavStore)) {
                publishProgress(R.string.account_setup_check_settings_check_outgoing_msg);
            }
            System.out.println("验证outcomeing start");
            Transport transport = Transport.getInstance(K9.app, account);
            transport.close();
            transport.open();
            transport.close();
            System.out.println("验证发件箱成功 ");
        }

        /**
         * A direction other than INCOMING or OUTGOING runs no check and so ends as success in
         * doInBackground.
         */
        private void checkByDirection(Account.CheckDirection direction) throws MessagingException {
            switch (direction) {
                case INCOMING: {
                    checkIncoming();
                    break;
                }
                case OUTGOING: {
                    checkOutgoing();
                    break;
                }
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Every throwable, errors included, ends as success = false; the separate catches
            // differ only in the log line.
            try{
                checkByDirection(checkDirection);
                success = true;
            } catch (AuthenticationFailedException afe) {
                System.out.println("验证失败  AuthenticationFailedException");
                success = false;
            } catch (CertificateValidationException cve) {
                success = false;
                System.out.println("验证失败  CertificateValidationException");
            } catch (Throwable t) {
                success = false;
                System.out.println("验证失败  Throwable");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgressDialog("验证中...");
            success = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            activity.dismissProgressDialog();
            if(callback != null) {
                if(success)
                    callback.onCheckSucceeded(account, checkDirection);
                else
                    callback.onCheckFailed(account, checkDirection);
            }
        }
    }
}
