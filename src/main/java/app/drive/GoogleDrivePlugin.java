/*
 * Connects a Flutter method channel named "google_drive" to the Google Drive API, keeping the
 * app's files in Drive's hidden app data folder. Sign-in goes through Google Sign-In. After
 * sign-in, the drive.file, drive.appdata and email scopes are requested, and a Drive client is
 * built from the last signed-in account. Drive operations run on new threads and reply through
 * MainThreadResult, while signIn and signOut answer later from callbacks through pendingResult.
 * The engine must attach before the activity, because onAttachedToActivity reads the context from
 * the stored plugin binding.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import d.b.b.b.i.c_2;
import d.b.b.b.i.f_2;
import d.b.c.a.c.d_2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDrivePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.ActivityResultListener {

    /**
     * Created in onAttachedToEngine; onDetachedFromActivity unregisters its handler and sets it to
     * null, which makes a repeated detach a no-op.
     */
    private MethodChannel channel;

    private Context context;
    /**
     * Kept only so onAttachedToActivity can read the application context; it is set to null on
     * either detach.
     */
    private FlutterPluginBinding pluginBinding;

    private Activity activity;
    /**
     * Null until initDriveService runs; every Drive operation calls initDriveService first when
     * this is still null.
     */
    Drive driveService;
    GoogleSignInClient signInClient;
    /**
     * The two request codes must differ, because onActivityResult uses them to tell the sign-in
     * screen's result apart from the permission consent result.
     */
    int signInRequestCode = 0;
    int permissionRequestCode = 1;

    /**
     * Holds the reply for the latest signIn or signOut call, to be answered from a later callback;
     * each new call overwrites it.
     */
    private MethodChannel.Result pendingResult;

    /**
     * Scratch directory for the temporary downloads made by readFileAsText, chosen in
     * onAttachedToEngine.
     */
    String storagePath;

    /**
     * Used both as the page size when listing files and as the number of newest files that
     * clearOldFiles keeps.
     */
    int maxFiles = 7;

    /**
     * Uses integer division, so values truncate rather than round: 1536 gives "1 KB" and 5000000
     * gives "4 MB" (5000000 / 1048576 is about 4.77). Only negative sizes reach the final "Bytes"
     * return.
     */
    private String formatSize(long size) {
        if (size >= 0L && size < 1024L) {
            return size + " B";
        }
        if (size >= 1024L && size < 1048576L) {
            return size / 1024L + " KB";
        }
        if (size >= 1048576L && size < 1073741824L) {
            return size / 1048576L + " MB";
        }
        if (size >= 1073741824L && size < 1099511627776L) {
            return size / 1073741824L + " GB";
        }
        if (size >= 1099511627776L) {
            return size / 1099511627776L + " TB";
        }
        return size + " Bytes";
    }

    /**
     * If the last signed-in account lacks any of the three scopes, this opens the consent screen
     * with permissionRequestCode, and onActivityResult builds the client once consent is granted;
     * otherwise the client is built at once.
     */
    private void requestDrivePermission(){
        Scope scopeEmail = new Scope("email");
        Scope scopeFile = new Scope("https://www.googleapis.com/auth/drive.file");
        Scope scopeData = new Scope("https://www.googleapis.com/auth/drive.appdata");

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (!GoogleSignIn.hasPermissions(account, scopeFile, scopeData, scopeEmail)) {
            GoogleSignIn.requestPermissions(
                    activity,
                    permissionRequestCode,
                    GoogleSignIn.getLastSignedInAccount(context),
                    scopeFile,
                    scopeData,
                    scopeEmail
            );
        } else {
            Log.i("GoogleDrive", "Permission to access has been granted");
            initDriveService();
        }
    }

    /**
     * Lists the app data folder newest first and deletes every file after the first maxFiles;
     * uploadFile calls it after each upload.
     */
    private void clearOldFiles(){
        if(driveService == null){
            initDriveService();
        }

        FileList result = null;
        try {
            result = driveService.files().list().setSpaces("appDataFolder")
                    .setFields("nextPageToken, files")
                    .setOrderBy("createdTime desc")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If listing failed, result is null, so the size lookup throws and is caught; total then
        // stays 0 and nothing is deleted.
        int total = 0;
        try{
            total = result.getFiles().size();
        }catch (Exception e){
            e.printStackTrace();
        }

        String log = "No old file found for clear";
        if(total > maxFiles){
            int index = 0;
            // Files are newest first; everything past the limit is deleted
            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                // Positions 0 to maxFiles-1 are kept. With 10 files and a limit of 7, positions 7,
                // 8 and 9 (the three oldest) are deleted, and the log reports 3.
                if(index>maxFiles-1){
                    String id = file.getId();
                    try {
                        driveService.files().delete(id).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                index++;
            }
            log = "total: "+total+" limit: "+maxFiles+" cleared old item: "+(total-maxFiles);
        }
        Log.i("GoogleDrive",log);
    }

    /**
     * Returns true only when the delete request finished without an IOException.
     */
    private boolean deleteFile(String fileId){
        boolean result = false;
        if(driveService == null){
            initDriveService();
        }

        try {
            driveService.files().delete(fileId).execute();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Streams the file's content into destPath. The try-with-resources closes the stream whether
     * or not the download succeeds, and the method returns false on an IOException.
     */
    private boolean downloadFile(String fileId,String destPath){
        boolean result = false;
        if (driveService == null) {
            initDriveService();
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(destPath)) {
            driveService.files().get(fileId).executeMediaAndDownloadTo(fileOutputStream);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Needs a non-null activity and a signed-in account. The credential is created from the
     * application context and a set holding only the drive.file scope, and the client is named
     * after the application's label.
     */
    private void initDriveService() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        d.b.c.a.b.d.a.b.a.a_2 credential =
                d.b.c.a.b.d.a.b.a.a_2.d(
                        activity.getApplicationContext(),
                        Collections.singleton("https://www.googleapis.com/auth/drive.file")
                );
        credential.c(account.h());
        driveService = new Drive.Builder(d.b.c.a.a.a.b.a_2.a(), new d.b.c.a.d.j.a_2(), credential)
                .setApplicationName(activity.getApplicationInfo().name)
                .build();
    }

    /**
     * Produces the account JSON (name, email, id, photo_url) that signIn and handleSignInResult
     * send back to Flutter.
     */
    private JSONObject accountToJson(GoogleSignInAccount account) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("name", account.o0());
        result.put("email", account.p0());
        result.put("id", account.t0());
        result.put("photo_url", account.v0());
        return result;
    }

    /**
     * Returns a JSON array string of up to maxFiles files from the app data folder, newest first,
     * each with id, name, size, a readable size, extension and creation time. It returns "[]" if
     * the listing fails.
     */
    private String listFilesJson(){
        if(driveService == null){
            Log.i("GoogleDrive","googleDriveService is null, driveSetUp called");
            initDriveService();
        }

        JSONArray jsonArray = new JSONArray();

        FileList result = null;
        try {
            result = driveService.files().list().setSpaces("appDataFolder")
                    .setFields("nextPageToken, files")
                    .setOrderBy("createdTime desc")
                    .setPageSize(maxFiles)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A JSONException stops the loop, so the array keeps only the files added before it.
        if (result != null) {
            try{
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        JSONObject fileJson = new JSONObject();
                        fileJson.put("id", file.getId());
                        fileJson.put("name", file.getName());
                        fileJson.put("size", file.getSize());
                        fileJson.put("sizeReadable", formatSize(file.getSize()));
                        fileJson.put("fileExtension", file.getFileExtension());
                        fileJson.put("createdTime", file.getCreatedTime());
                        jsonArray.put(fileJson);
                    }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        Log.i("GoogleDrive","File found: "+jsonArray.length());

        return jsonArray.toString();
    }

    /**
     * Called from onActivityResult with the sign-in task; a failed sign-in surfaces as an
     * ApiException from the task and is sent to Flutter as a "sign_in" error.
     */
    private void handleSignInResult(f_2<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.h(ApiException.class);

            JSONObject jsonObject = accountToJson(account);
            Log.i("GoogleDrive",jsonObject.getString("name"));

            // Permission is requested before the reply is sent, but any consent screen finishes
            // later, so Flutter can receive the account before the Drive client exists.
            requestDrivePermission();

            pendingResult.success(jsonObject.toString());

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.i("GoogleDrive","signInResult:failed code=" + e.b());
            pendingResult.error("sign_in","signInResult:failed code=" + e.b(),null);
        } catch (JSONException e) {
            Log.i("GoogleDrive",e.getMessage());
            pendingResult.error("sign_in",e.getMessage(),null);
        }
    }

    /**
     * Downloads the file to a temporary local copy, reads it as text, then deletes the copy;
     * returns "" if the download or read throws.
     */
    private String readFileAsText(String fileId){
        String result = "";
        if(driveService == null){
            initDriveService();
        }

        // For example, fileId "abc" gives "<storagePath>/abc.txt".
        String destinationPath = storagePath +"/"+fileId+".txt";

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(destinationPath);
            driveService.files().get(fileId).executeMediaAndDownloadTo(fileOutputStream);
            fileOutputStream.close();

            result = readLocalText(destinationPath);
            deleteLocalFile(destinationPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the file line by line, adding '\n' after each line, then strips the trailing newline.
     * A file holding "a", a line break and "b" returns "a\nb". A missing or unreadable file
     * returns "".
     */
    private String readLocalText(String filePath){
        java.io.File file = new java.io.File(filePath);

        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Removes the newline that the loop appended after the last line.
        return stringBuilder.toString().replaceAll("[\n\r]$", "");
    }

    /**
     * Replaces the content of an existing file and leaves its name, because the metadata object is
     * empty. Returns the file id, or "" if anything throws.
     */
    private String updateFile(String fileId,String body,boolean isBinary){
        if(driveService == null){
            initDriveService();
        }

        Log.i("GoogleDrive","IsBinary: " + isBinary);

        String result = "";

        try {
            // When isBinary is true, body is Base64 text and is decoded to bytes; otherwise it is
            // encoded with the platform default charset. The channel handlers here always pass
            // false.
            byte[] fileData = isBinary ? Base64.decode(body, Base64.DEFAULT) : body.getBytes(Charset.defaultCharset());
            d_2 mediaContent = new d_2("",fileData);

            File metadata = new File();
            File googleFile = driveService.files().update(fileId, metadata,mediaContent).execute();
            Log.i("GoogleDrive","file ID: " + googleFile.getId());

            result = googleFile.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Creates a new file under the app data folder, asking the response to carry only the id.
     * Returns that id, or "" if anything throws.
     */
    private String uploadFile(String name,String body,boolean isBinary){
        if(driveService == null){
            initDriveService();
        }

        Log.i("GoogleDrive","IsBinary: " + isBinary);

        String result = "";

        try {
            byte[] fileData = isBinary ? Base64.decode(body, Base64.DEFAULT) : body.getBytes(Charset.defaultCharset());
            d_2 mediaContent = new d_2("",fileData);

            File newFile = new File();
            newFile.setName(name);
            newFile.setParents(Collections.singletonList("appDataFolder"));

            File googleFile = driveService.files().create(newFile, mediaContent).setFields("id").execute();

            Log.i("GoogleDrive","file ID: " + googleFile.getId());

            // Pruning runs after the create, so the new file counts toward maxFiles and, as the
            // newest, is always among those kept.
            clearOldFiles();

            result = googleFile.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns false when the file does not exist, and otherwise whatever File.delete reports.
     */
    public boolean deleteLocalFile(String filePath){
        java.io.File file = new java.io.File(filePath);
        if(file.exists()){
            return file.delete();
        }
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every sign-in result carrying data is handled, so a cancelled screen answers with its failure.
        if (requestCode == signInRequestCode && data != null) {
            Log.i("GoogleDrive","Success Request Code: "+requestCode);
            f_2<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == permissionRequestCode && resultCode == Activity.RESULT_OK) {
            // Granted consent builds the Drive client.
            initDriveService();
        }
        // Returns false even for the codes handled here.
        return false;
    }

    /**
     * Relies on pluginBinding from onAttachedToEngine for the context. It registers for activity
     * results and builds the sign-in client. If an account is already signed in, it builds the
     * Drive client right away, so later calls need no sign-in first.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        context = pluginBinding.getApplicationContext();
        binding.addActivityResultListener(this);
        //Sign in client
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.l);
        builder.e();
        builder.b();

        GoogleSignInOptions gso = builder.a();
        signInClient = GoogleSignIn.getClient(activity,gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null){
            try {
                JSONObject jsonObject = accountToJson(account);
                Log.i("GoogleDrive","Plugin initialized");
                Log.i("GoogleDrive",jsonObject.getString("name"));
                if(driveService==null){
                    initDriveService();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The channel name must match the one used on the Dart side.
        channel = new MethodChannel(binding.getBinaryMessenger(), "google_drive");
        channel.setMethodCallHandler(this);

        context = binding.getApplicationContext();

        pluginBinding = binding;
        // Uses the app's external files directory when external storage is mounted, and the
        // internal files directory otherwise.
        storagePath = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? context.getExternalFilesDir(null) : context.getFilesDir()).getAbsolutePath();

    }

    @Override
    public void onDetachedFromActivity() {
        Log.i("GoogleDrive","GoogleDrive - Activity cleared");

        if (channel == null) {
            return;
        }
        channel.setMethodCallHandler(null);
        channel = null;
        pluginBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The channel and the engine binding stay for onReattachedToActivityForConfigChanges.
    }

    /**
     * Only the handler is removed here; the channel field itself is left set.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.i("GoogleDrive","GoogleDrive - Engine cleared");
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        pluginBinding = null;
    }

    @Override
    public void onMethodCall(final MethodCall call, MethodChannel.Result result) {
        // Calls arriving before an activity is attached are rejected, because sign-in and the
        // Drive client both need the activity.
        if (activity == null) {
            result.error("no_activity", "GoogleDrive plugin requires a foreground activity.", null);
            return;
        }
        // Each worker thread replies through its own call's wrapper; only signIn and signOut, answered
        // later from callbacks, keep theirs in pendingResult. The wrapper posts every reply to the main
        // thread, so a reply made from a background Runnable reaches Flutter on the platform thread.
        final MethodChannel.Result reply = new MainThreadResult(result);
        Thread newThread;
        switch (call.method) {
            // Expects "name" and "data" arguments and uploads the data as text; replies with the
            // new file id, or "" on failure.
            case "upload":
                newThread =  new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String name = call.<String>argument("name");
                        String body = call.<String>argument("data");
                        String fileId = uploadFile(name,body,false);
                        reply.success(fileId);
                        if(Thread.currentThread().isAlive()){
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                newThread.start();
                break;
            // Expects "fileId" and "destPath"; replies true or false.
            case "download":
                 newThread =  new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String fileId = call.<String>argument("fileId");
                        String destPath = call.<String>argument("destPath");
                        boolean downloaded = downloadFile(fileId,destPath);
                        reply.success(downloaded);
                        if(Thread.currentThread().isAlive()){
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                newThread.start();
                break;
            // Replies with the JSON array string from listFilesJson.
            case "getFiles":

                newThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String jsonFiles = listFilesJson();
                        reply.success(jsonFiles);
                        if(Thread.currentThread().isAlive()){
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                newThread.start();
                break;
            // Expects "fileId"; replies with the file's text, or "" on failure.
            case "readAsText":
                newThread =  new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String fileId = call.<String>argument("fileId");
                        String text = readFileAsText(fileId);
                        reply.success(text);
                        if(Thread.currentThread().isAlive()){
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                newThread.start();
                break;
            // Expects "fileId" and "data"; replies with the updated file's id, or "" on failure.
            case "update":
                newThread =  new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String fileId = call.<String>argument("fileId");
                        String body = call.<String>argument("data");
                        String updatedId = updateFile(fileId,body,false);
                        reply.success(updatedId);
                        if(Thread.currentThread().isAlive()){
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                newThread.start();
                break;
            // Expects "fileId"; replies true or false.
            case "deleteFile":
                newThread =  new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String fileId = call.<String>argument("fileId");
                        boolean deleted = deleteFile(fileId);
                        reply.success(deleted);
                        if(Thread.currentThread().isAlive()){
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                newThread.start();
                break;
            case "signIn":
                pendingResult = reply;
                signIn();
                break;
            case "signOut":
                pendingResult = reply;
                signOut();
                break;
            default:
                // Unknown methods are answered through the raw result, since this code already
                // runs on the platform thread.
                result.notImplemented();
        }
    }

    /**
     * Repeats the full attach, so the sign-in client is rebuilt and this plugin registers for
     * activity results again.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    /**
     * With a cached account, the reply is sent at once and permissions are not rechecked.
     * Otherwise the sign-in screen opens with signInRequestCode, and handleSignInResult answers
     * through onActivityResult.
     */
    public void signIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            try {
                JSONObject jsonObject = accountToJson(account);
                Log.i("GoogleDrive",jsonObject.getString("name"));
                Log.i("GoogleDrive",jsonObject.toString());
                pendingResult.success(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                pendingResult.error("sign_in",e.getMessage(),null);
            }
        }else {
            Intent signInIntent = signInClient.t();
            activity.startActivityForResult(signInIntent, signInRequestCode);
        }
    }

    /**
     * Copies pendingResult into a final local, so a later signIn or signOut that replaces the
     * field cannot take this reply. Replies "Sign out success" when the task completes, without
     * reading the task's outcome.
     */
    public void signOut() {

        Log.i("GoogleDrive","Sign out hit");
        final MethodChannel.Result result = pendingResult;

        signInClient.v()
                .a(activity, new c_2<Void>() {
                    @Override
                    public void onComplete(f_2<Void> task) {
                        result.success("Sign out success");
                    }
                });
    }

}
