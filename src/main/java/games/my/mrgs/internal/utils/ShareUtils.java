/*
 * Prepares system share intents. It locates the app's own FileProvider authority among the
 * package's declared providers, turns option fields into intent extras and file paths into content
 * URIs, and picks a MIME type from the files. getFileProviderAuthority caches the authority in a
 * static field that CreateShareIntent reads directly, so that lookup must have succeeded before a
 * share with files is built.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShareUtils
{
    /**
     * Set only by a successful lookup; it stays null while no matching provider has been found, so
     * later calls search again.
     */
    private static String fileProviderAuthority;

    private ShareUtils() {}

    /**
     * Scans the providers declared by this package for one whose class name is exactly
     * FileProvider's, owned by this package and with a non-empty authority, and caches the first
     * match. Because class names are compared exactly, a subclass of FileProvider does not match.
     * Returns null when there are no providers, no match, or the lookup throws.
     */
    public static String getFileProviderAuthority(Context applicationContext) {
        if (fileProviderAuthority == null) {
            try {
                String packageName = applicationContext.getPackageName();
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
                ProviderInfo[] providers = packageInfo.providers;
                if (providers == null) {
                    MRGSLog.d(
                            "MRGSApplication#getFileProviderAuthority failed, cause: there are no providers.");
                    return null;
                }
                for (ProviderInfo curInfo : packageInfo.providers) {
                    if (curInfo.name == null) {
                        continue;
                    }
                    if (curInfo.packageName == null) {
                        continue;
                    }
                    if (!curInfo.name.equals(FileProvider.class.getName())) {
                        continue;
                    }
                    if (!curInfo.packageName.equals(applicationContext.getPackageName())) {
                        continue;
                    }
                    if (!MRGSStringUtils.isNotEmpty(curInfo.authority)) {
                        continue;
                    }
                    fileProviderAuthority = curInfo.authority;
                    MRGSLog.d("MRGSApplication#getFileProviderAuthority FileProvider was found: " + fileProviderAuthority);
                    break;
                }
            } catch (Exception e) {
                MRGSLog.d("MRGSApplication#getFileProviderAuthority failed, cause: " + e);
                return null;
            }
        }
        return fileProviderAuthority;
    }

    /**
     * Maps each non-empty option to its standard extra; recipients are copied into a String array
     * because EXTRA_EMAIL takes one. With one file, the intent uses ACTION_SEND and a single
     * stream; with two or more, it uses ACTION_SEND_MULTIPLE and a URI list, and both grant read
     * permission. Without files, it is a plain-text ACTION_SEND.
     */
    public static Intent CreateShareIntent(Context context, MRGSShareOptions options) {
        Intent intent = new Intent();
        if (MRGSStringUtils.isNotEmpty(options.getTitle())) {
            intent.putExtra(Intent.EXTRA_TITLE, options.getTitle());
        }

        if (MRGSStringUtils.isNotEmpty(options.getSubject())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, options.getSubject());
        }

        if (MRGSStringUtils.isNotEmpty(options.getText())) {
            intent.putExtra(Intent.EXTRA_TEXT, options.getText());
        }

        if (options.getEmailRecipients().size() > 0) {
            String[] recipients = new String[options.getEmailRecipients().size()];
            options.getEmailRecipients().toArray(recipients);
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        List<String> filesPath = options.getFiles();
        if (!filesPath.isEmpty()) {
            ArrayList<Uri> contentUris = new ArrayList<>();
            for (String filePath: filesPath) {
                // Uses the cached authority; getUriForFile throws if the file lies outside the
                // paths that the provider exposes.
                Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filePath));
                contentUris.add(uri);
            }
            if (contentUris.size() == 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, contentUris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
            }
            String mimeType = calculateMimeType(contentUris);
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        return intent;
    }

    private static String calculateMimeType(List<Uri> contentUris) {
        String result = null;
        for (Uri uri: contentUris) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (MRGSStringUtils.isEmpty(extension)) {
                continue;
            }
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (MRGSStringUtils.isNotEmpty(result)) {
                break;
            }
        }
        if (!MRGSStringUtils.isNotEmpty(result)) {
            result = "*/*";
        }
        return result;
    }

    /**
     * The title is not checked, so options that carry only a title count as empty.
     */
    public static boolean isShareConfigEmpty(MRGSShareOptions options) {
        return MRGSStringUtils.isEmpty(options.getSubject()) &&
                MRGSStringUtils.isEmpty(options.getText()) &&
                options.getFiles().isEmpty() &&
                options.getEmailRecipients().isEmpty();
    }
}
