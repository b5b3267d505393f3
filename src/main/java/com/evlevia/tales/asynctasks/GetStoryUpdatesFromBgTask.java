/*
 * Fetches content items of all editions in the background and passes them to the handler's
 * fetchedInitialItemsCallback. With nothing stored it downloads every item. Otherwise it sends the
 * highest stored content id and returns only the newer items, without the stored ones. Each parsed
 * item takes the edition named in its JSON and is saved in one transaction before being returned.
 */
package com.evlevia.tales.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.evlevia.tales.interfaces.ContentItemTaskCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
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

public class GetStoryUpdatesFromBgTask extends AsyncTask<Void, Void, List<ContentItem>> {

    ContentItemTaskCallbackHandler mCallbackHandler;

    public GetStoryUpdatesFromBgTask(ContentItemTaskCallbackHandler callbackhandler) {

        mCallbackHandler = callbackhandler;
    }

    @Override
    protected List<ContentItem> doInBackground(Void... arg0) {

        List<ContentItem>  contentItems;

        //Fetch from local database
        contentItems =  ContentItem.listAll(ContentItem.class, "content_id");

        String result;

        boolean fetchAllRecords = Utility.isNullorEmty(contentItems);
        if(fetchAllRecords){
            result = sendRequest(-1);
            contentItems = deserializeJSONStringAndSaveResultToDatabase(result);
        }
        else{

            // Reversal puts the highest content_id first, which is sent as the last one fetched.
            Collections.reverse(contentItems);
            result = sendRequest(contentItems.get(0).getContentID());

            // A -2 reply, like a failed parse, hands the callback null rather than the stored
            // items.
            if(result.replaceAll("\\s+","").equalsIgnoreCase("-2"))
                contentItems = null;
            else {
                contentItems = deserializeJSONStringAndSaveResultToDatabase(result);
            }

        }

        return contentItems;
    }

    @Override
    protected void onPostExecute(final List<ContentItem> contentItems) {

        mCallbackHandler.fetchedInitialItemsCallback(contentItems);
    }

    /**
     * Sends only the last fetched id as t, with no edition filter.
     */
    private String sendRequest(long lastFectchedRowID){

        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("t", "" + lastFectchedRowID));


        String action = "get_latest_tale_items.php";

        return HttpService.doHttpPostUnzip("http://storyhost.example/tales/scriptsV2/" + action, postParams);
    }

    /**
     * Parses the JSON array into ContentItems, saves them in one transaction and sorts them; image
     * is the content id as text. A missing id, type, name, desc or edition field discards the
     * whole batch before anything is saved.
     */
    private List<ContentItem> deserializeJSONStringAndSaveResultToDatabase(String jsonResult){

        List<ContentItem> contentItems = null;
        long contentID;
        int itemType;
        String name;
        String desc;
        String image;
        int editionID;

        try {
            contentItems = new ArrayList<>();

            JSONArray jArray = new JSONArray(jsonResult);

            for(int i = 0; i < jArray.length(); i++) {

                JSONObject jsonObject = jArray.getJSONObject(i);

                contentID = jsonObject.getLong("id");
                itemType = jsonObject.getInt("type");
                name = jsonObject.getString("name");
                desc = jsonObject.getString("desc");
                image = "" +   contentID;
                editionID = jsonObject.getInt("edition");

                ContentItem contentItem = new ContentItem(contentID, itemType, image, name, desc, editionID);
                contentItems.add(contentItem);
            }

            SugarRecord.saveInTx(contentItems);
        }
        catch (Exception e) {
            // The error message can only be posted through an Activity; any other handler just
            // gets null.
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
}
