/*
 * Parses a raw vCard 2.1 resource when the activity is created and shows the parsed display name
 * in a text view. The parser reports each property to one interpreter, which adds it to a single
 * entry. Any exception during parsing is printed and leaves the name null. The input stream is
 * closed in the finally block whether or not parsing succeeded.
 */
package com.android.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardInterpreter;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardProperty;
import com.android.vcard.tests.VCardParserTests;

import lijie.android.com.R;

public class TestVCardActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VCardParserTests tests = new VCardParserTests();


        // The layout must be set before findViewById below, which otherwise finds no view.
        setContentView(R.layout.main);
        String name = null;
        InputStream in = null;

        try {
            VCardParser vCardParser = new VCardParser_V21();
            MockVCardInterpreter mockVCardInterpreter = new MockVCardInterpreter();
            // The interpreter has to be registered before parse, because it only gets callbacks
            // from the parse that follows.
            vCardParser.addInterpreter(mockVCardInterpreter);
            in = this.getResources().openRawResource(R.raw.v21_simple_1);
            vCardParser.parse(in);
            name = mockVCardInterpreter.getCardEntry().getDisplayName();
            System.out.println("name:" + name);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is still null if opening the resource threw, so close is skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        TextView tv = (TextView) this.findViewById(R.id.text);
        tv.setText(name);

    }

    /**
     * The start and end callbacks do nothing, so properties from several cards or entries in one
     * file all land in the same entry.
     */
    private class MockVCardInterpreter implements VCardInterpreter {
        /**
         * The entry is created once in the constructor and is shared across the whole parse.
         */
        VCardEntry mvCardEntry;

        public MockVCardInterpreter() {
            mvCardEntry = new VCardEntry();
        }

        public VCardEntry getCardEntry() {
            return mvCardEntry;
        }

        public void onVCardStarted() {
        }

        public void onVCardEnded() {
        }

        public void onEntryStarted() {
        }

        public void onEntryEnded() {
        }

        /** Collects every parsed property into a single entry. */
        public void onPropertyCreated(VCardProperty vcardProperty) {
            mvCardEntry.addProperty(vcardProperty);
        }

    }
}
