// Stand-in for the mail-client library's loader that readies a message for the reader (the
// screens knew it as e_2): its HTML body, or its plain text as HTML, and its attachments saved to
// files under the cache folder.
package com.melletix.k9.view.messageview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.melletix.k9.mail.internet.MimeParts;
import com.melletix.k9.mailstore.AttachmentViewInfo;
import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.MessageViewInfo;
import com.melletix.k9.ui.crypto.MessageCryptoAnnotations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DecodeMessageLoader extends AsyncTaskLoader<MessageViewInfo> {
    private final LocalMessage message;
    private MessageViewInfo messageViewInfo;

    /** The annotations are not read: no OpenPGP provider changes what is shown. */
    public DecodeMessageLoader(Context context, LocalMessage message, MessageCryptoAnnotations annotations) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onStartLoading() {
        if (messageViewInfo != null) {
            deliverResult(messageViewInfo);
        } else {
            forceLoad();
        }
    }

    @Override
    public MessageViewInfo loadInBackground() {
        String html = MimeParts.findText(message.getMimeMessage(), "html");
        if (html == null) {
            String text = MimeParts.findText(message.getMimeMessage(), "plain");
            html = text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br>");
        }
        List<AttachmentViewInfo> attachments = new ArrayList<AttachmentViewInfo>();
        File folder = new File(getContext().getCacheDir(), "attachments/" + message.getId());
        folder.mkdirs();
        int index = 0;
        for (jakarta.mail.Part part : MimeParts.findAttachments(message.getMimeMessage())) {
            try {
                String name = part.getFileName() != null ? part.getFileName() : "attachment" + index;
                File file = new File(folder, (index++) + "-" + new File(name).getName());
                InputStream in = part.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                attachments.add(new AttachmentViewInfo(name, file.length(), Uri.fromFile(file)));
            } catch (IOException | jakarta.mail.MessagingException e) {
                Log.e("DecodeMessageLoader", "attachment " + index, e);
            }
        }
        return new MessageViewInfo(message, html, attachments);
    }

    @Override
    public void deliverResult(MessageViewInfo data) {
        messageViewInfo = data;
        super.deliverResult(data);
    }
}
