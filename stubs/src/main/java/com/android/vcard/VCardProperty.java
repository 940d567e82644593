// Stand-in for the vCard library (com.android.vcard, served by no registry): one property line of
// a card, such as N;CHARSET=UTF-8:Family;Given, with its value split at unescaped semicolons.
package com.android.vcard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VCardProperty {
    private String name;
    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
    private List<String> values = new ArrayList<String>();

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /** The values of a parameter such as TYPE or CHARSET, upper case names; empty when absent. */
    public List<String> getParameters(String type) {
        List<String> list = parameters.get(type);
        return list == null ? new ArrayList<String>() : list;
    }

    void addParameter(String type, String value) {
        List<String> list = parameters.get(type);
        if (list == null) {
            list = new ArrayList<String>();
            parameters.put(type, list);
        }
        list.add(value);
    }

    public List<String> getValueList() {
        return values;
    }

    void setValues(List<String> values) {
        this.values = values;
    }
}
