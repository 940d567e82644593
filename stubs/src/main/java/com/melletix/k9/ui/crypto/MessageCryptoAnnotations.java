// Stand-in for the mail-client library's MessageCryptoAnnotations: the decryption and signature
// results for a message's parts. No OpenPGP provider is used here, so it holds none.
package com.melletix.k9.ui.crypto;

public class MessageCryptoAnnotations {
}
