// Stand-in for the mail-client library's WebDavStore (Exchange over WebDAV). No account setup
// here makes one, so it adds nothing to RemoteStore.
package com.melletix.k9.mail.store.webdav;

import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.RemoteStore;

public class WebDavStore extends RemoteStore {
    public WebDavStore(ServerSettings settings) {
        super(settings);
    }
}
