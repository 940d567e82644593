// Stand-in for the mail-client library's SearchSpecification: what a message search compares.
package com.melletix.k9.search;

import java.io.Serializable;

public interface SearchSpecification {
    enum Attribute {
        CONTAINS, EQUALS
    }

    /** Each field names its column in the message rows; FOLDER is the folder's name. */
    enum SearchField {
        SUBJECT("subject"), PREVIEW("preview"), SENDER("sender_list"), TO("to_list"), CC("cc_list"), FOLDER("name");

        final String column;

        SearchField(String column) {
            this.column = column;
        }
    }

    class SearchCondition implements Serializable {
        public final SearchField field;
        public final Attribute attribute;
        public final String value;

        public SearchCondition(SearchField field, Attribute attribute, String value) {
            this.field = field;
            this.attribute = attribute;
            this.value = value;
        }
    }
}
