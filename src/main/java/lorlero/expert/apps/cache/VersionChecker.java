/*
 * check() starts one BackgroundTask. Its doInBackground fetches the JSON and keeps the number in
 * the task's own newestCode field. Its onPostExecute then compares that number with the installed
 * versionCode and calls offerUpdate() when it is higher. Set url and userAgent before check(),
 * because the task reads them only when it runs.
 */
package lorlero.expert.apps.cache;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reads the newest version code, {"versionCode": N}, from the update address and offers the
 * update on the screen it was made with when N is newer than the installed app. Errors are only
 * logged.
 */
public final class VersionChecker {
   /**
    * Used to look up the package, to build the dialog and to start the market activity, so it must
    * be a context that can show a dialog.
    */
   private final Context context;
   private String url;
   private String userAgent;

   public VersionChecker(Context context) {
      this.context = context;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   public void check() {
      new BackgroundTask<Void, Void, Void>() {
         // Stays 0 when the request throws, the status isn't 200, or the body has no integer
         // versionCode. An installed code of 0 or more is never below 0, so then no offer follows.
         int newestCode;

         @Override
         public Void doInBackground(Void... params) {
            try {
               HttpGet request = new HttpGet(url);
               request.setHeader("User-Agent", userAgent);
               HttpParams httpParameters = new BasicHttpParams();
               // Only the connect step is bounded, at 15 seconds.
               HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
               HttpResponse res = new DefaultHttpClient(httpParameters).execute(request);
               if (res.getStatusLine().getStatusCode() == 200) {
                  newestCode = new JSONObject(EntityUtils.toString(res.getEntity(), "UTF-8")).getInt("versionCode");
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            return null;
         }

         @Override
         public void onPostExecute() {
            try {
               int installedCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
               // Example: a reply of {"versionCode": 2} with version 1 installed shows the dialog,
               // while 1 against 1 shows nothing.
               if (newestCode > installedCode) {
                  offerUpdate();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }.execute();
   }

   private void offerUpdate() {
      // The dialog is built on the checker's context. "Later" has a null listener, which only
      // closes the dialog, since AlertDialog buttons dismiss it when pressed.
      new AlertDialog.Builder(context)
            .setTitle("Update available")
            .setMessage("A new version of the app is available.")
            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Opens this package's store page. If no app handles the market scheme,
                  // startActivity throws and the toast shows instead.
                  Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                  try {
                     context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
                  }
               }
            })
            .setNegativeButton("Later", null)
            .show();
   }
}
