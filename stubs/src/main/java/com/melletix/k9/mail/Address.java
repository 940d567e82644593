// Stand-in for the mail-client library's Address: one mailbox, an address with an optional
// display name. Lists are kept as header text ("Name <a@b>, c@d"), parsed by Jakarta Mail.
package com.melletix.k9.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;

public class Address {
    private final String address;
    private final String personal;

    public Address(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /** Header text to addresses; text that does not parse gives none. */
    public static Address[] unpack(String list) {
        if (list == null || list.isEmpty()) {
            return new Address[0];
        }
        try {
            return from(InternetAddress.parseHeader(list, false));
        } catch (AddressException e) {
            return new Address[0];
        }
    }

    /** Addresses to header text, display names as they read, so searches match them. */
    public static String pack(Address[] addresses) {
        StringBuilder list = new StringBuilder();
        for (InternetAddress address : toInternetAddresses(addresses)) {
            list.append(list.length() > 0 ? ", " : "").append(address.toUnicodeString());
        }
        return list.toString();
    }

    public static Address[] from(jakarta.mail.Address[] list) {
        if (list == null) {
            return new Address[0];
        }
        Address[] result = new Address[list.length];
        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) list[i];
                result[i] = new Address(ia.getAddress(), ia.getPersonal());
            } else {
                result[i] = new Address(list[i].toString(), null);
            }
        }
        return result;
    }

    public static InternetAddress[] toInternetAddresses(Address[] addresses) {
        if (addresses == null) {
            return new InternetAddress[0];
        }
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            try {
                result[i] = new InternetAddress(addresses[i].address, addresses[i].personal, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return InternetAddress.toString(toInternetAddresses(new Address[] { this }));
    }
}
