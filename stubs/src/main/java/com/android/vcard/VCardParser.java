// Stand-in for the vCard library (com.android.vcard, served by no registry): reads a vCard stream
// and tells each added interpreter what it finds.
package com.android.vcard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class VCardParser {
    protected final List<VCardInterpreter> interpreters = new ArrayList<VCardInterpreter>();

    public void addInterpreter(VCardInterpreter interpreter) {
        interpreters.add(interpreter);
    }

    public abstract void parse(InputStream is) throws IOException;
}
