/*
 * Loads the edition list in the background and passes it to a callback on the UI thread. With no
 * editions stored it requests them all; otherwise it sends the newest stored id and puts any newer
 * editions in front of the stored ones. Parsed editions are saved in one transaction before being
 * returned. onPostExecute sends the list to the handler unless Utility.isNullorEmty rejects it, in
 * which case it reports an error.
 */
package com.evlevia.tales.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.evlevia.tales.interfaces.EditionItemsCallbackHandler;
import com.evlevia.tales.model.database.EditionItem;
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

public class FetchEditionItemsTask extends AsyncTask<Void, Void, List<EditionItem>> {

    EditionItemsCallbackHandler mCallbackHandler;

    public FetchEditionItemsTask(EditionItemsCallbackHandler callbackhandler){

        mCallbackHandler = callbackhandler;
    }

    @Override
    protected List<EditionItem> doInBackground(Void... arg0) {

        List<EditionItem>  editions = null;
        List<EditionItem>  newEditionItems;

        editions = EditionItem.listAll(EditionItem.class, "edition_id");
        String result;

        // An empty store sends -1 as the last id, and the parsed reply alone becomes the result,
        // so a failed parse gives null and the error callback.
        if(editions.isEmpty()){
            result = sendRequest(-1);
            editions = deserializeJSONStringAndSaveResultToDatabase(result);
        }
        else{
            //Newest edition first, its id is sent as the last fetched one
            Collections.reverse(editions);
            result =sendRequest(editions.get(0).getEditionId());

            newEditionItems = deserializeJSONStringAndSaveResultToDatabase(result);

            // If Utility.isNullorEmty rejects the new list (the parser gives null for nothing new
            // or a failed parse), the stored list is returned as is; otherwise new items in
            // EditionItem's natural order come before stored items, newest first.
            if( !Utility.isNullorEmty(newEditionItems) ) {
                newEditionItems.addAll(editions);
                editions = newEditionItems;
            }
        }

        return editions;
    }

    @Override
    protected void onPostExecute(final List<EditionItem> editionItems) {
        // Without a handler the result is dropped.
        if(mCallbackHandler!=null){
            if(Utility.isNullorEmty(editionItems)){
                mCallbackHandler.onLoadingEditionsErrorOccurred();
            }
            else{
                mCallbackHandler.onEditionsRecieved(editionItems);
            }
        }
    }

    /**
     * Posts the last fetched id as parameter t and returns the unzipped response as text.
     */
    private String sendRequest(long lastFectchedRowID){
        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("t", "" + lastFectchedRowID));

        String action = "get_tale_editions.php";

        return HttpService.doHttpPostUnzip("http://storyhost.example/tales/scriptsV2/" + action, postParams);
    }

    private List<EditionItem> deserializeJSONStringAndSaveResultToDatabase(String jsonResult){
        List<EditionItem> editionItems = null;

        //"-2" from the server means there is nothing new
        if(jsonResult.replaceAll("\\s+","").equals("-2")) {
            editionItems = null;
        }else {
            editionItems = new ArrayList<>();
            try {
                // A missing id, name or poster field throws into the catch, so one bad entry
                // discards the whole batch, and nothing is saved because saveInTx comes after the
                // loop.
                JSONArray jArray = new JSONArray(jsonResult);

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject jsonObject = jArray.getJSONObject(i);

                    int editionID = jsonObject.getInt("id");
                    String editionName = jsonObject.getString("name");
                    int posterID = jsonObject.getInt("poster");

                    EditionItem editionItem = new EditionItem(editionID, posterID, editionName);

                    editionItems.add(editionItem);
                }

                SugarRecord.saveInTx(editionItems);

            } catch (Exception e) {
                // The message needs an Activity and is posted to the UI thread, since this runs in
                // the background.
                if(mCallbackHandler!=null && mCallbackHandler instanceof Activity){
                    ((Activity)mCallbackHandler).runOnUiThread(new Runnable() {
                            @Override
                        public void run() {
                            Utility.showMessage(((Activity)mCallbackHandler).getApplicationContext(), "Error while loading ...");
                        }
                    });
                }
                return null;
            }

            Collections.sort(editionItems);
        }

        return editionItems;
    }
}
