// Stand-in for the vCard library (com.android.vcard, served by no registry): a contact built from
// the properties of a card. Only its display name is kept: FN when the card has one, else the
// structured name N (family;given;middle;prefix;suffix) as "prefix given middle family suffix".
package com.android.vcard;

import java.util.List;

public class VCardEntry {
    private String formattedName;
    private String structuredName;

    public void addProperty(VCardProperty property) {
        List<String> v = property.getValueList();
        if ("FN".equals(property.getName()) && !v.isEmpty()) {
            formattedName = String.join(";", v).trim();
        } else if ("N".equals(property.getName())) {
            StringBuilder sb = new StringBuilder();
            for (int i : new int[] { 3, 1, 2, 0, 4 }) {
                if (i < v.size() && !v.get(i).trim().isEmpty())
                    sb.append(sb.length() == 0 ? "" : " ").append(v.get(i).trim());
            }
            structuredName = sb.toString();
        }
    }

    public String getDisplayName() {
        if (formattedName != null && !formattedName.isEmpty())
            return formattedName;
        return structuredName;
    }
}
