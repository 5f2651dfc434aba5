package com.fendatro.android.assetcontrol.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Builds e-mail intents that carry a file.
 */
public class MailHelper {

    /**
     * Must match android:authorities of GenericFileProvider in the manifest: the package name
     * followed by this suffix.
     */
    private static final String PROVIDER_SUFFIX = ".provider";

    /**
     * The file is attached through GenericFileProvider as a content:// Uri that the chosen mail
     * app may read, so the file must lie under a path of res/xml/file_paths.xml.
     */
    public static Intent getMailIntent(Context context, String subject, File attachment) {
        Uri uri = GenericFileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, attachment);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
