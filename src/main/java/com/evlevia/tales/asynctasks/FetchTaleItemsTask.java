/*
 * Loads the content items of one edition in the background and hands them to the handler's
 * fetchedInitialItemsCallback. It first rebuilds the static list of installed sharing apps in
 * AppSharingDialog, which requires the handler to be an Activity. Stored items of mEditionID are
 * read ordered by content_id. With none it requests all of them; otherwise it sends the highest
 * stored content id and prepends whatever newer items the server returns. A -2 reply sets
 * noMoreRecordsFromServer and keeps the stored list.
 */
package com.evlevia.tales.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.evlevia.tales.dialog.AppSharingDialog;
import com.evlevia.tales.interfaces.ContentItemTaskCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.model.database.SharingApp;
import com.evlevia.tales.services.HttpService;
import com.evlevia.tales.utils.Utility;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Task class is responsible for fetching initial items list from
 * the server and update database to current context.
 */
public class FetchTaleItemsTask extends AsyncTask<Void, Void, List<ContentItem>> {

    long lastFectchedRowID = 0L;
    boolean noMoreRecordsFromServer = false;
    /**
     * Edition whose items are read, requested as parameter e, and stamped on every parsed item.
     */
    int mEditionID = -1;

    ContentItemTaskCallbackHandler mCallbackHandler;

    public FetchTaleItemsTask(ContentItemTaskCallbackHandler callbackhandler, int editionID){

        mCallbackHandler = callbackhandler;
        mEditionID = editionID;
    }

    @Override
    protected List<ContentItem>  doInBackground(Void... arg0) {

        //Initialize the sharing apps
        initializeSharingApps();

        List<ContentItem>  contentItems = null;
        List<ContentItem>  newContentItems;

        //Fetch from local database
        contentItems = ContentItem.find(ContentItem.class, "edition_id=?", new String[]{mEditionID + ""}, null ,"content_id" , null);

        String result;

        // On this path any reply that is not a JSON array, -2 included, makes the parser return
        // null.
        if(contentItems==null || contentItems.isEmpty()){
            result = sendRequest(-1);
            contentItems = deserializeJSONStringAndSaveResultToDatabase(result);
        }
        else{
            // Reversal puts the highest content_id first; that id is sent as the last one fetched.
            Collections.reverse(contentItems);
            result =sendRequest(contentItems.get(0).getContentID());

            if(result.replaceAll("\\s+","").equalsIgnoreCase("-2"))
                noMoreRecordsFromServer = true;
            else {
                newContentItems = deserializeJSONStringAndSaveResultToDatabase(result);

                // On a failed parse the stored list is kept; an empty array prepends nothing.
                if( newContentItems != null ) {
                    newContentItems.addAll(contentItems);
                    contentItems = newContentItems;
                }
            }

        }

        return contentItems;
    }

    @Override
    protected void onPostExecute(final List<ContentItem> contentItems) {

        // The list passed on may be null when the first load fails.
        mCallbackHandler.fetchedInitialItemsCallback(contentItems);
    }

    private String sendRequest(long lastFectchedRowID){

        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("t", "" + lastFectchedRowID));
        postParams.add(new BasicNameValuePair("e", "" + mEditionID));


        String action = "get_tale_items.php";

        return HttpService.doHttpPostUnzip("http://storyhost.example/tales/scriptsV2/" + action, postParams);
    }

    /**
     * Parses the JSON array into ContentItems of mEditionID, saves them in one transaction and
     * sorts them; the image field is the content id as text, so id 17 gives "17". Any missing
     * field discards the whole batch.
     */
    private List<ContentItem> deserializeJSONStringAndSaveResultToDatabase(String jsonResult){

        List<ContentItem> contentItems = null;
        long contentID;
        int itemType;
        String name;
        String desc;
        String image;

        try {
            contentItems = new ArrayList<>();

            JSONArray jArray = new JSONArray(jsonResult);

            for(int i = 0; i < jArray.length(); i++) {

                JSONObject jsonObject = jArray.getJSONObject(i);

                contentID = jsonObject.getLong("id");
                itemType = jsonObject.getInt("type");
                name = jsonObject.getString("name");
                desc = jsonObject.getString("desc");
                image = ""+   contentID;

                ContentItem contentItem = new ContentItem(contentID, itemType, image, name, desc, mEditionID);
                contentItems.add(contentItem);
            }

            SugarRecord.saveInTx(contentItems);
        }
        catch (Exception e) {
            // Without an Activity there is no UI thread to post the message to, so null is
            // returned at once.
            if(!(mCallbackHandler instanceof Activity)){
                return null;
            }
            ((Activity)mCallbackHandler).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utility.showMessage(((Activity)mCallbackHandler).getApplicationContext(), "Error while loading ...");
                }
            });
            return null;
        }

        Collections.sort(contentItems);
        return contentItems;
    }

    /**
     * Fills the static supported list once with four fixed apps, then clears and rebuilds the
     * installed list on every run, giving each installed app its icon. It runs on the background
     * thread and writes static lists held by AppSharingDialog.
     */
    private void initializeSharingApps(){
        if(AppSharingDialog.supportedSharingApps.isEmpty()) {
            AppSharingDialog.supportedSharingApps.add(new SharingApp("WhatsApp", "com.whatsapp"));
            AppSharingDialog.supportedSharingApps.add(new SharingApp("Gmail", "com.google.android.gm"));
            AppSharingDialog.supportedSharingApps.add(new SharingApp("Facebook", "com.facebook.katana"));
            AppSharingDialog.supportedSharingApps.add(new SharingApp("Facebook Messenger", "com.facebook.orca"));
        }
        AppSharingDialog.sharingAppsInstalled.clear();

        for(SharingApp sharingApp : AppSharingDialog.supportedSharingApps){
            if(Utility.isPackageInstalled((Activity)mCallbackHandler, sharingApp.appPackage)){
                sharingApp.appIcon = Utility.packageIcon((Activity)mCallbackHandler, sharingApp.appPackage);
                AppSharingDialog.sharingAppsInstalled.add(sharingApp);
            }
        }
    }
}
