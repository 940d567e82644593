// Stand-in for the vCard library (com.android.vcard, not in the platform jar and served by no
// registry): receives what a VCardParser reads.
package com.android.vcard;

public interface VCardInterpreter {
    /** Before the first card of a stream. */
    void onVCardStarted();

    /** After the last card of a stream. */
    void onVCardEnded();

    /** At each BEGIN:VCARD, nested cards included. */
    void onEntryStarted();

    /** At each END:VCARD. */
    void onEntryEnded();

    void onPropertyCreated(VCardProperty property);
}
