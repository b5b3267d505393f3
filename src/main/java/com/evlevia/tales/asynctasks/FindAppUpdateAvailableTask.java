/*
 * Checks for a newer app release: the background step reads a version number from the server, and
 * the UI step compares it with the installed versionCode and opens the update dialog through the
 * given FragmentManager when the server's number is higher.
 */
package com.evlevia.tales.asynctasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.evlevia.tales.services.HttpService;
import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.Utility;

public class FindAppUpdateAvailableTask extends AsyncTask <Void, Void, Integer> {

    Context context;
    FragmentManager mFragmentManager;

    public FindAppUpdateAvailableTask(Context context, FragmentManager fm){

        this.context=context;

        mFragmentManager = fm;
    }

    @Override
    protected Integer doInBackground(Void... arg0) {

        String url = "http://storyhost.example/tales/app_version.html";
        String res = HttpService.doHttpGet(url);
        return Utility.parseInt(res);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A result of zero or less skips the check; otherwise server 12 against installed 10 shows
        // the dialog, while 10 against 10 does not.
        if (result>0) {

            try{
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int verCode = pInfo.versionCode;

                if(result>verCode) //available update
                    Utility.showAppUpdateDialog(mFragmentManager);
            }
            catch (Exception e){
                Log.d(Constants.TAG, "Error occurred while parsing the package version code." + e.toString());
            }
        }
    }
}
