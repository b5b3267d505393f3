/*
 * Shares a content item to another app in two steps. The instance method share writes the bitmap
 * shown in an ImageView to files/images/image.jpg and then opens AppSharingDialog for the item.
 * The static shareContent, called with the chosen SharingApp, works by exact app name. For
 * WhatsApp and Gmail it attaches that same file through FileProvider, so share must have written
 * it first. For Facebook and Messenger it builds ShareLinkContent that points to a server-hosted
 * image instead. Any other app name does nothing.
 */
package com.evlevia.tales.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.evlevia.tales.dialog.AppSharingDialog;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.model.database.SharingApp;

import java.io.File;
import java.io.FileOutputStream;

public class SharingHelper {

    private ContentItem contentItem;
    private AppCompatActivity mActivity;

    public SharingHelper(AppCompatActivity activity, ContentItem contentItem) {
        mActivity = activity;
        this.contentItem = contentItem;
    }

    public void share(ImageView imageView) {
        // Each failure path shows the same message and never opens the dialog.
        if(imageView == null || imageView.getDrawable() == null) {
            Utility.showMessage(mActivity, "Oops! something went wrong");
        } else {
            // Precondition: the drawable must be a BitmapDrawable, or this cast throws
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if(bitmap == null) {
                Utility.showMessage(mActivity, "Oops! something went wrong");
            } else {
                // The file is written before the dialog opens, so the file-based share targets
                // find it in place.
                File newFile = copyBitmapToInternalDir(bitmap);
                if(newFile == null)
                    Utility.showMessage(mActivity, "Oops! something went wrong");
                else
                    showAppSharingDialog(contentItem);
            }
        }
    }

    public void showAppSharingDialog(ContentItem contentItem) {
        AppSharingDialog dialog = new AppSharingDialog();
        dialog.setContentItemToShare(contentItem);
        dialog.show(mActivity.getSupportFragmentManager(), "AppSharingDialog");
    }

    /**
     * For type 1 the non-Facebook text starts with the title. The Facebook text leaves it out,
     * because shareContent passes the title separately through setContentTitle. For other types
     * both branches produce the same text.
     */
    private static String prepareShareText(ContentItem contentItem, boolean forFacebook) {
        String shareText;
        if(forFacebook) {
            if (contentItem.getContentType() == 1)
                shareText = contentItem.getContentDescription() + "\nRead Complete Story in Panchatanra app. \nDownload app " + Constants.FCM_APP_SHARE_URL;
            else
                shareText = contentItem.getContentDescription() + "\nRead more in Panchatanra app. \nDownload app " + Constants.FCM_APP_SHARE_URL;
        } else {
            if (contentItem.getContentType() == 1)
                shareText = contentItem.getContentTitle() + "\n" + contentItem.getContentDescription() + "\nRead Complete Story in Panchatanra app. \nDownload app " + Constants.FCM_APP_SHARE_URL;
            else
                shareText = contentItem.getContentDescription() + "\nRead more in Panchatanra app. \nDownload app " + Constants.FCM_APP_SHARE_URL;
        }
        return shareText;
    }

    public static String prepareContentTitle(ContentItem contentItem) {
        // Type 1 uses the item's own title; any other type uses the description ContentItem gives
        // for that type number.
        return (contentItem.getContentType() == 1) ? contentItem.getContentTitle() : ContentItem.getContentItemDescription(contentItem.getContentType());
    }

    public static void shareContent(ContentItem contentItem, SharingApp sharingApp, Activity activity) {
        // Matching is by exact, case-sensitive app name.
        if (sharingApp.appName.equals("WhatsApp") || sharingApp.appName.equals("Gmail")) {
            // shares the image previously written by copyBitmapToInternalDir
            File imageDirectory = new File(activity.getFilesDir() + File.separator + "images");
            String internalDir = imageDirectory.getAbsolutePath();
            File file = new File(internalDir, "image.jpg");
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(activity, "com.evlevia.tales", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, prepareShareText(contentItem, false));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage(sharingApp.appPackage);
            // The wildcard type allows both the text and the stream extras to be sent.
            shareIntent.setType("*/*");
            activity.startActivity(shareIntent);
        } else if (sharingApp.appName.equals("Facebook")) {
            String imageURL;
            // For content ID 42: type 1 gives TALE_RESOURCES_URL/42/hdpi/1.jpg, and any other type
            // gives TALE_RESOURCES_URL/42/1.jpg.
            if(contentItem.getContentType() == 1)
                imageURL = String.format("%s/%s/%s/%d.jpg", Constants.TALE_RESOURCES_URL, contentItem.getContentID() + "", Constants.serverImageDir, 1);
            else
                imageURL = String.format("%s/%s/%d.jpg", Constants.TALE_RESOURCES_URL, contentItem.getContentID() + "", 1);

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(Constants.FCM_APP_SHARE_URL))
                    .setContentTitle(prepareContentTitle(contentItem))
                    .setImageUrl(Uri.parse(imageURL))
                    .setContentDescription(prepareShareText(contentItem, true))
                    .build();

            ShareDialog.show(activity, content);
        } else if(sharingApp.appName.equals("Facebook Messenger")) {
            String imageURL;
            if(contentItem.getContentType() == 1)
                imageURL = String.format("%s/%s/%s/%d.jpg", Constants.TALE_RESOURCES_URL, contentItem.getContentID() + "", Constants.serverImageDir, 1);
            else
                imageURL = String.format("%s/%s/%d.jpg", Constants.TALE_RESOURCES_URL, contentItem.getContentID() + "", 1);

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(Constants.GOOGLE_PLAY_APP_URL))
                    .setContentTitle(prepareContentTitle(contentItem))
                    .setImageUrl(Uri.parse(imageURL))
                    .setContentDescription(prepareShareText(contentItem, true))
                    .build();

            MessageDialog.show(activity, content);
        }
    }

    /**
     * Always writes to the same path, overwriting the previous image, as a JPEG at quality 100. On
     * any exception it closes the stream and returns null, which share reports as an error. If
     * mkdirs fails, opening the stream throws and the same null path is taken.
     */
    private File copyBitmapToInternalDir(Bitmap bmp) {
        File imageDirectory = new File(mActivity.getFilesDir() + File.separator + "images");
        imageDirectory.mkdirs();
        String internalDir = imageDirectory.getAbsolutePath();
        File file = new File(internalDir, "image.jpg");
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            try {
                if (outStream != null) outStream.close();
            } catch (Exception ignored) { }
            return null;
        }
        return file;
    }
}
