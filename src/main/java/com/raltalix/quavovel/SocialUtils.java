/*
 * Launches external apps from an activity: a chat in the app named by WHATSAPP_PACKAGE_NAME, or a
 * Facebook share dialog for a bitmap or a link. Each path first asks PackageManager for the target
 * package and shows an alert when it is not installed. For a chat with a number, the device
 * contacts are searched off the UI thread under a progress dialog for a stored number ending with
 * the given digits. The result is then handled back on the UI thread. instance builds a new object
 * per call that holds only the application context.
 */
package com.raltalix.quavovel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.utils.PermissionsUtils;

public class SocialUtils {

    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private Context context;

    private SocialUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A null or empty number only opens the app's share screen with fixed plain text. Otherwise
     * the contact search runs only when checkForPermissionsContacts returns true; when it returns
     * false, this method does nothing more.
     */
    public void startWhatsappWithNumber(final Activity act, final String contactNumber) {
        if (contactNumber == null || contactNumber.isEmpty()) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "??");
            sendIntent.setType("text/plain");
            sendIntent.setPackage(WHATSAPP_PACKAGE_NAME);
            act.startActivity(sendIntent);
        } else {
            if (PermissionsUtils.checkForPermissionsContacts(act)) {
                startWhatsapp(act, contactNumber);
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so that catch and
     * the null branch both show the same not-installed alert. The callback is registered on the
     * manager from createFbCallbackManager, and AUTOMATIC lets the SDK choose how the dialog is
     * shown.
     */
    public void sharePictureOnFacebook(DeaActivity act, Bitmap picture) {
        try {
            PackageInfo info = act.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_META_DATA);

            if (info != null) {
                SharePhoto.Builder spBuilder = new SharePhoto.Builder();
                spBuilder.setBitmap(picture);

                SharePhotoContent.Builder spcBuilder = new SharePhotoContent.Builder();
                spcBuilder.addPhoto(spBuilder.build());

                CallbackManager cm = act.createFbCallbackManager();
                ShareDialog shareDialog = new ShareDialog(act);

                shareDialog.registerCallback(cm, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });

                shareDialog.show(spcBuilder.build(), ShareDialog.Mode.AUTOMATIC);
            } else {
                Utility.showAlert(act, R.string.facebook_not_installed);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utility.showAlert(act, R.string.facebook_not_installed);
        }
    }

    /**
     * Same flow as sharePictureOnFacebook but with link content. contentUrl is parsed as given,
     * with no check.
     */
    public void shareLinkOnFacebook(DeaActivity act, String contentUrl) {
        try {
            PackageInfo info = act.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_META_DATA);

            if (info != null) {
                ShareLinkContent.Builder slcBuilder = new ShareLinkContent.Builder();
                slcBuilder.setContentUrl(Uri.parse(contentUrl));
                CallbackManager cm = act.createFbCallbackManager();
                ShareDialog shareDialog = new ShareDialog(act);

                shareDialog.registerCallback(cm, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });

                shareDialog.show(slcBuilder.build(), ShareDialog.Mode.AUTOMATIC);
            } else {
                Utility.showAlert(act, R.string.facebook_not_installed);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utility.showAlert(act, R.string.facebook_not_installed);
        }
    }

    private void startWhatsapp(final Activity act, final String contactNumber) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE_NAME, PackageManager.GET_META_DATA);

            if (info != null) {
                // The dialog is dismissed on the UI thread in both branches below, once the search
                // has ended.
                final ProgressDialog pd = ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.please_wait));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the text after the last ")", so "(+39)3331234567" becomes
                        // "3331234567". With no ")", lastIndexOf gives -1 and the whole string is
                        // kept.
                        String cNumber = contactNumber.substring(contactNumber.lastIndexOf(")") + 1, contactNumber.length());
                        final String phoneNumber = findContactNumber(cNumber);

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // phoneNumber cannot be null here, since findContactNumber starts
                                // from "" and only assigns numbers read from the contacts.
                                if (!phoneNumber.isEmpty()) {
                                    pd.dismiss();
                                    Uri uri = Uri.parse("smsto:" + phoneNumber);
                                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                                    i.setPackage(SocialUtils.WHATSAPP_PACKAGE_NAME);
                                    i.putExtra("chat", true);
                                    act.startActivity(i);
                                } else {
                                    pd.dismiss();
                                    String strPhoneNumber = act.getString(R.string.contact_number_not_found);
                                    // The toast shows the original contactNumber, prefix included,
                                    // not the trimmed digits.
                                    strPhoneNumber = strPhoneNumber.replace("${phone_number}", contactNumber);
                                    Utility.showToast(act, strPhoneNumber);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                Utility.showAlert(act, R.string.whatsapp_not_installed);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utility.showAlert(act, R.string.whatsapp_not_installed);
        }
    }

    /**
     * Scans every contact that has a phone number, strips spaces from each stored number and keeps
     * one ending with contactNumber. For example, "+39 333 1234567" becomes "+393331234567", which
     * ends with "3331234567". Spaces are removed only from stored numbers, so a search string
     * containing spaces cannot match. Returns "" when nothing matches.
     */
    private String findContactNumber(String contactNumber) {
        String phoneNumber = "";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    // Within one contact the last matching number wins, and the outer loop stops
                    // after the first contact with a match.
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");

                        if (phoneNo.endsWith(contactNumber)) {
                            phoneNumber = phoneNo;
                        }
                    }

                    // Each per-contact cursor is closed before moving on; the outer cursor is
                    // closed after the loop.
                    pCur.close();

                    if (!phoneNumber.isEmpty()) {
                        break;
                    }
                }
            }
        }

        cur.close();
        return phoneNumber;
    }

    /**
     * Returns a fresh object on every call; nothing is kept between calls beyond the application
     * context.
     */
    public static SocialUtils instance(Context context) {
        return new SocialUtils(context);
    }

}
