// Stand-in for the business-card recognition SDK (com.intsig.BCR_Service_SDK), which no registry
// serves: the fields that a scan yields. It reads no printed text; it finds a QR code in the card's
// picture (zxing core) and, when the code holds a vCard or MECARD, answers that card's fields.
package com.intsig.BCR_Service_SDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    /**
     * The fields of the card in the picture file: 姓名, 手机 (a phone typed CELL), 电话, 邮件, 公司
     * and 职称. Empty when the file is no picture or holds no QR code of a vCard or MECARD.
     */
    public static List<b_2> recognize(String imagePath) {
        List<b_2> fields = new ArrayList<b_2>();
        Bitmap picture = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (picture == null)
            return fields;
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        ParsedResult parsed;
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            parsed = ResultParser.parseResult(new QRCodeReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)));
        } catch (ReaderException e) {
            return fields;
        }
        if (!(parsed instanceof AddressBookParsedResult))
            return fields;
        AddressBookParsedResult card = (AddressBookParsedResult) parsed;
        add(fields, "姓名", card.getNames());
        String[] phones = card.getPhoneNumbers();
        String[] types = card.getPhoneTypes();
        for (int i = 0; phones != null && i < phones.length; i++) {
            String type = types == null || types[i] == null ? "" : types[i].toUpperCase(Locale.US);
            fields.add(new b_2(type.contains("CELL") ? "手机" : "电话", phones[i]));
        }
        add(fields, "邮件", card.getEmails());
        add(fields, "公司", new String[] { card.getOrg() });
        add(fields, "职称", new String[] { card.getTitle() });
        return fields;
    }

    private static void add(List<b_2> fields, String label, String[] values) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty())
                fields.add(new b_2(label, values[i]));
        }
    }
}
