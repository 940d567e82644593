// Stand-in for the mail-client library's ServerSettings: where and how to reach one mail server.
// Accounts keep them as a URI: "<type>+<security>+<auth>://<user>:<password>@<host>:<port>",
// user and password URL-encoded.
package com.melletix.k9.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ServerSettings {
    public enum Type {
        IMAP, SMTP
    }

    public final Type type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;

    /**
     * No client certificate is offered, and the IMAP extras (namespace detection, path prefix) are
     * left to Jakarta Mail, which finds the namespace itself.
     */
    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
            AuthType authenticationType, String username, String password, String clientCertificateAlias,
            Map<String, String> extra) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity == null ? ConnectionSecurity.NONE : connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
    }

    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
            AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this(type, host, port, connectionSecurity, authenticationType, username, password, clientCertificateAlias, null);
    }

    public String toUri() {
        return (type + "+" + connectionSecurity + "+" + authenticationType).toLowerCase(Locale.ROOT) + "://"
                + encode(username) + ":" + encode(password) + "@" + host + ":" + port;
    }

    public static ServerSettings fromUri(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("No server URI");
        }
        int schemeEnd = uri.indexOf("://");
        String[] scheme = uri.substring(0, schemeEnd).toUpperCase(Locale.ROOT).split("\\+");
        String rest = uri.substring(schemeEnd + 3);
        int at = rest.lastIndexOf('@');
        String credentials = rest.substring(0, at);
        String hostPort = rest.substring(at + 1);
        int colon = credentials.indexOf(':');
        int portColon = hostPort.lastIndexOf(':');
        return new ServerSettings(Type.valueOf(scheme[0]), hostPort.substring(0, portColon),
                Integer.parseInt(hostPort.substring(portColon + 1)), ConnectionSecurity.valueOf(scheme[1]),
                AuthType.valueOf(scheme[2]), decode(credentials.substring(0, colon)),
                decode(credentials.substring(colon + 1)), null);
    }

    /** The Jakarta Mail protocol: imap or smtp, with an "s" for TLS from the first byte. */
    public String protocol() {
        return type.name().toLowerCase(Locale.ROOT) + (connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "s" : "");
    }

    /** Jakarta Mail session properties for this server: time limits, and login for SMTP. */
    public Properties sessionProperties() {
        String prefix = "mail." + protocol() + ".";
        Properties properties = new Properties();
        properties.setProperty(prefix + "connectiontimeout", "30000");
        properties.setProperty(prefix + "timeout", "60000");
        properties.setProperty(prefix + "auth", "true");
        properties.setProperty(prefix + "ssl.checkserveridentity", "true");
        return properties;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
