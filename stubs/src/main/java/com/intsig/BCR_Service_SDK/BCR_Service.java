// Stand-in for the business-card recognition SDK (com.intsig.BCR_Service_SDK), which no registry
// serves: the fields that a scan yields.
package com.intsig.BCR_Service_SDK;

public class BCR_Service {
    /** One recognised field of a card: b() its label (such as 姓名, 手机, 邮件), a() its value. */
    public static class b_2 {
        private final String label;
        private final String value;

        public b_2(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String a() {
            return value;
        }

        public String b() {
            return label;
        }
    }
}
