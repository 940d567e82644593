// Stand-in for the vCard library's test suite class (com.android.vcard.tests, served by no
// registry). The screen that makes one never runs it, so it holds no tests.
package com.android.vcard.tests;

public class VCardParserTests {
}
