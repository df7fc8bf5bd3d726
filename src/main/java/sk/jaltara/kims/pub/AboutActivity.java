/*
 * Shows the app's name, version and credits, then checks a remote JSON file for a newer build and
 * offers to install it. onCreate registers a download-complete receiver and starts an OkHttp
 * fetch, and the reply is parsed on the UI thread. checkUpdate then compares version codes and
 * shows a link and possibly a dialog, either of which queues the APK with DownloadManager. The
 * receiver passes the finished file to installApk, which checks the package name and signatures;
 * if install permission is missing, it parks the file and onResume retries after the settings
 * screen.
 */
package sk.jaltara.kims.pub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import sk.jaltara.kims.common.BackendConfiguration;
import sk.jaltara.kims.data.UpdateInfo;

import timber.log.Timber;

public class AboutActivity extends Activity {
	
	// Pomocná premenná – keď navigujeme do nastavení, nastavíme ju na true, aby sme ju neskôr spracovali v onResume
    private boolean isWaitingForInstallPermission = false;
    /**
     * Holds the file while the user visits the install-sources settings, so that onResume can
     * install it once permission is granted.
     */
    private File pendingApkFile;
    /**
     * Kept so installApk can dismiss the dialog before leaving for the settings screen.
     */
    private AlertDialog updateDialog;
    
    /**
     * Last parsed update info, written by checkUpdate.
     */
    private UpdateInfo latestUpdateInfo;
    
    
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registration in onCreate; the catch covers a receiver that is not
		// registered.
		try {
            unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e) {
            // Ignorujeme, ak sa nepodarilo odregistrovať
        }
	}

    
    /**
     * Fetches the update JSON asynchronously. The callbacks run on an OkHttp worker thread, so the
     * body is read there and only parsing and UI work are posted to the UI thread, unless the
     * screen is gone by then. A failed request is only logged, and a reply that is not successful
     * is ignored, so the screen shows no update info.
     */
    private void downloadUpdateJson(String jsonUrl){

        OkHttpClient client = new OkHttpClient();

        Request.Builder builder = new Request.Builder(); // od tohto volim request
        builder.url(jsonUrl); //nastavujem adresu url

        Request request = builder.build(); // zostavenie requestu
        // The call is queued on the client's dispatcher, so this method returns before any reply
        // arrives.
        Call call = client.newCall(request);
        call.enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e("Error get updateInfo : %s", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) { // správna odpoved
                    // Reads the whole body on the worker thread; an IOException here leaves the
                    // check without a result.
                    String result = response.body().string(); // navratenie string response
                    // Spracovanie odpovede v hlavnom vlákne Androidu; a screen left meanwhile
                    // can't show the dialog any more.
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            handleUpdateJson(AboutActivity.this, result);
                        }
                    });
                }
                response.close();

            }
        });
    }
    
    /**
     * Stores the offered versionCode under ignored_version in app_settings. checkUpdate then skips
     * the dialog for exactly that version but still shows the link, and a later, higher code
     * brings the dialog back.
     */
    public static void ignoreUpdateVersion(Context ctx, UpdateInfo info, DialogInterface dlg, int which){
    		SharedPreferences prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            prefs.edit().putInt("ignored_version", info.versionCode).apply();
            dlg.dismiss(); // Zavrieme dialóg
    }
    
	/**
	 * Either button closes the dialog: Install starts the download and Later records the version
	 * as ignored. Cancelling by touching outside records nothing, so the dialog appears again the
	 * next time this screen checks.
	 */
	private void showUpdateDialog(Context context, UpdateInfo info) {
       updateDialog = new AlertDialog.Builder(context)
            .setTitle("Dostupná aktualizácia (" + info.versionName + ")")
            .setMessage(info.releaseNotes)
            .setPositiveButton("Inštalovať", (dialog, which) -> {
                startDownload(context, info.apkUrl);
            })
            .setNegativeButton("Neskôr", (dialog, which) -> ignoreUpdateVersion(context, info, dialog, which))
            .setCancelable(true) // Nastaví, či sa dialóg môže zavrieť gestom mimo dialógu
            .show();
	}
	
	/**
	 * Accepts the file only if the APK's package name equals this app's and its set of signatures
	 * equals the installed app's set. An unreadable archive, an archive with no signatures or a
	 * failed lookup gives false. GET_SIGNATURES is a deprecated flag, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private boolean isSameAppAndSigner(Context context, File file) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !context.getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			Signature[] own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Comparing sets ignores order and duplicates, so the same signers listed in a
			// different order still match.
			return own != null && new HashSet<>(Arrays.asList(own)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Proceeds only after the package and signature check passes. Without install permission, it
	 * saves the file, dismisses the dialog and opens this app's unknown-sources settings, and
	 * onResume comes back here. With permission, it exposes the file through the
	 * "<package>.fileprovider" authority and launches the system installer.
	 */
	private void installApk(Context context, File file){
        if (!isSameAppAndSigner(context, file)) {
            Timber.e("Downloaded file is not a valid update: %s", file.getPath());
            Toast.makeText(context, "Stiahnutý súbor nie je platnou aktualizáciou aplikácie.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            
            // Set before startActivity so that onResume, which runs on return, knows it should
            // retry.
            isWaitingForInstallPermission = true;
            pendingApkFile = file;
            
            if (updateDialog != null && updateDialog.isShowing()) { 
            	 updateDialog.dismiss();
            }
            
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getPackageName()));

            startActivity(intent);
            return;
        }
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	
	/**
	 * Every field is required: a missing versionCode, versionName, apkUrl or releaseNotes throws
	 * JSONException, which is logged and ends the check with no UI change.
	 */
	private void parseAndCheckUpdate(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);

            UpdateInfo info = new UpdateInfo();
            info.versionCode = root.getInt("versionCode");
            info.versionName = root.getString("versionName");
            info.apkUrl = root.getString("apkUrl");
            info.releaseNotes = root.getString("releaseNotes");

            // Spustiť kontrolu dialógu
            checkUpdate(this, info);

        } catch (JSONException e) {
            Timber.e("Error get updateInfo : %s", e.getMessage());
        }
    }
	
	 /**
	  * Uses the URL's last path segment as the file name, so a path ending in /files/app.apk gives
	  * app.apk. Null, empty or unparsable input, or input with no path segment, falls back to
	  * update.apk.
	  */
	 private String getFileNameFromUrl(String urlString) {
	        // Zabezpečíme, aby sme nemali prázdny reťazec alebo null
	        if (urlString == null || urlString.isEmpty()) {
	            return "update.apk"; // predvolený názov
	        }

	        String fileName = null;
	        try {
	            // 1. URL objekt pre jednoduchšie spracovanie
	            Uri uri = Uri.parse(urlString);
	            
	            // 2. Získame poslednú časť cesty (segment), ktorý by mal byť názov súboru
	            fileName = uri.getLastPathSegment(); 
	        } catch (Exception e) {
	            // V prípade chyby vypíšeme chybu a použijeme predvolený názov
	            e.printStackTrace();
	        }
	        // Vrátime získaný názov alebo predvolený
	        return (fileName != null && !fileName.isEmpty()) ? fileName : "update.apk";
	    }
	
	/**
	 * Queues the APK with the system DownloadManager into the public Downloads folder under the
	 * derived name, and completion arrives later through onDownloadComplete. If the service is
	 * unavailable, nothing happens and no message is shown.
	 */
	private void startDownload(Context context, String urlString) {
	        // 1. Získame názov súboru z URL adresy
		String validFileName = getFileNameFromUrl(urlString);
		
	        // 1. Príprava požiadavky
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
	        
	        // Povolíme stiahnutie cez WiFi aj mobilnú sieť
	        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
	        
	        request.setTitle(validFileName); // Zobrazí sa v notifikácii
	        request.setDescription("Aktualizácia pre KIMS Public"); // Zobrazí sa v notifikácii
	        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	        // Sťahovanie súboru do verejného adresára "Download" v zariadení.
	        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, validFileName);
	        
	        // 2. Zahájenie sťahovania
	        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	        if (manager != null) {
	            manager.enqueue(request);
	        }
    }
    
    /**
     * Decides what to show. With a remote code of 15, an installed code of 12 and ignored_version
     * 15, the link appears but the dialog does not; with 15 against an installed 15, nothing
     * appears. If the installed code cannot be read it stays 0, so any positive remote code counts
     * as newer.
     */
    public void checkUpdate(Context context, UpdateInfo info) {
        this.latestUpdateInfo = info; // uloz si latest

        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // -1 when no version has been ignored yet.
        int ignoredVersion=prefs.getInt("ignored_version", -1);

        // Získame aktuálne versionCode aplikácie
        int currentVersionCode = 0;
        String appID = context.getPackageName();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(appID, 0);
            currentVersionCode = pInfo.versionCode;
        } catch (Exception e) {
            Timber.e("Error getting current version: %s", e.getMessage());
        }

        Timber.i("Actual version: %d, Current version: %d, ignored version: %d", info.versionCode, currentVersionCode, ignoredVersion);

        // Ak je dostupná novšia verzia, zobrazíme ju a prípadne aj dialóg
        if (info.versionCode > currentVersionCode) {
            showUpdateAvailableInUI(info);

            if(info.versionCode!=ignoredVersion)
                showUpdateDialog(context, info);

        } else {
            Timber.i("No update available");
        }
    }
    /**
     * Turns the txtManualUpdateLink view into an underlined, clickable prompt. A tap starts the
     * same download as the dialog's Install button, even when this version was ignored.
     */
    private void showUpdateAvailableInUI(UpdateInfo info) {
        TextView infoTextView = findViewById(R.id.txtManualUpdateLink); // nájdeme view

        infoTextView.setVisibility(View.VISIBLE); // zviditeľníme
        infoTextView.setText("Je dostupná nová verzia:  "+info.versionName+". Inštalovať?"); // nastavíme link
        
        infoTextView.setPaintFlags(infoTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // podčiarkneme text

        infoTextView.setOnClickListener(v -> {
            // Použijeme toto okno ako kontext pre stiahnutie
           Toast.makeText(this, "Sťahujem aktualizáciu...", Toast.LENGTH_LONG).show(); // Oznám to loading
           startDownload(this, info.apkUrl);
        });
    }
    
    
    /**
     * Handles every download-complete broadcast by looking up its id. Only a successful download
     * with a local URI goes on to installation; a failed one shows its reason code in a toast and
     * removes the entry. A query with no row does nothing.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the broadcast carries no id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    // STIAHNUTIE ÚSPEŠNÉ
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uriString != null) {
                        // Prevod URI stiahnutého súboru na File objekt
                        Uri fileUri = Uri.parse(uriString);
                        // Only the path part of the URI is used to build the File.
                        File file = new File(fileUri.getPath());
                        
                        // Goes through the static helper to reach the outer activity's installApk,
                        // using the receiver's context.
                        installApkFrom(AboutActivity.this, context, file);
                    }
                } else if(c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                    int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    Toast.makeText(context, "Aktualizáciu sa nepodarilo stiahnuť (Chyba: " + reason + ")", Toast.LENGTH_LONG).show();
                     downloadManager.remove(id);
                }
            }
            // Reached on every path, including when no row matched.
            c.close();
        }
    };
    
    /**
     * Static bridges through which the network callback and the receiver reach this activity's
     * instance methods.
     */
    public static void handleUpdateJson(AboutActivity activity, String result){

        activity.parseAndCheckUpdate(result);

    }

    public static void installApkFrom(AboutActivity activity, Context context, File apkFile){

        activity.installApk(context, apkFile);
    }
	
	/**
	 * Fills the about texts and falls back to error texts if package info cannot be read. It
	 * registers the receiver before starting the update check, so a download started from this
	 * screen is heard.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.about_activity);
		  
		    TextView appNameTextView = findViewById(R.id.about_appname);
		    TextView appVersionTextView = findViewById(R.id.about_appversion);
		    TextView appCopyrightTextView = findViewById(R.id.about_appcopy);

		    PackageManager pm = getPackageManager();
		    PackageInfo pInfo;
		    try {
		        pInfo = pm.getPackageInfo(getPackageName(), 0);
		        String appName = getResources().getString(R.string.app_name);
		        String appCopyrightValues = "(C)2013 Example Company, a.s. - <a href=\"http://www.company.example\">www.company.example</a>.<br>"
		        		+ "(C)2026 Example Agency  - <a href=\"http://www.agency.example\">www.agency.example</a>.";
		        
		        appNameTextView.setText(appName);
		        appVersionTextView.setText(pInfo.versionName);
		        appCopyrightTextView.setText(Html.fromHtml(appCopyrightValues));
		    } catch (PackageManager.NameNotFoundException e) {
		        appNameTextView.setText("Error obtaining packageInfo");
		        appVersionTextView.setText("Error obtaining packageInfo");
		        e.printStackTrace();
		    }
		    
		    // Registrácia prijímača
	        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	        
	        // Riešenie pre pôsobenie na Android 13 (API 33) a novšie
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // TIRAMISU = API 33
	            // On API 33 and later, the overload that takes a flag is used; the receiver is
	            // exported so the download service's broadcast reaches it.
	            registerReceiver(onDownloadComplete, filter, RECEIVER_EXPORTED);
	        } else {
	            registerReceiver(onDownloadComplete, filter);
	        }
	        
	        Timber.i("Start checking update");
	        // Runs on every creation, so each visit to this screen checks again.
	        downloadUpdateJson(BackendConfiguration.obtain().UpdateUrl);
        
	}
	
	// Po návrate z nastavení skontrolujeme povolenie a znova spustíme inštaláciu
    @Override
    public void onResume() {
        // The flag is cleared first so a later resume does not retry. If permission is still
        // missing, the parked file stays unused until another install attempt.
        super.onResume();
        if (isWaitingForInstallPermission) {
        	isWaitingForInstallPermission = false;
            // Skontroluj, či sme povolenie získali
            if (getPackageManager().canRequestPackageInstalls()) {
                if (pendingApkFile != null) {                	
                    installApk(this, pendingApkFile);
                }
            }
        }
    }
}
