// Stand-in for the mail-client library's PgpData: what OpenPGP found in a shown message, handed
// to reply and forward. No OpenPGP provider is used here, so it holds nothing.
package com.melletix.k9.crypto;

public class PgpData {
}
