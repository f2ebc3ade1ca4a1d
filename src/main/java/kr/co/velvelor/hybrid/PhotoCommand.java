/*
 * Starts the camera or one of two in-app pickers with startActivityForResult and turns what comes
 * back into a callback. The camera's result becomes one Base64 image, and the three-photo picker's
 * result becomes thumbnails plus full images. The other picker's result is the string it returns.
 * launchCamera sets photoFile and the camera result reads it, so the same instance must receive
 * both calls. The request code tells onActivityResult which branch handles a result.
 */
package kr.co.velvelor.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import app.util.AppUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kr.co.velvelor.SelectPhotoNEditActivity;
import kr.co.velvelor.additional.photo.BFSelectPhotoGridBucketActivity;
import kr.co.velvelor.m.image.BitmapListener;
import kr.co.velvelor.m.image.BitmapLoadTask;
import kr.co.velvelor.m.image.ThumbnailLoadTask;

/**
 * Launches photo pickers and the camera. execute returns true for these so the dispatcher keeps
 * this instance to receive the activity result.
 */
public class PhotoCommand extends HybridCommand {
    /**
     * Request codes shared by execute and onActivityResult to match each launch with its result.
     */
    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_PICK_PHOTO_THREE = 102;
    private static final int REQUEST_CODE_PICKUP_PHOTO = 103;

    /**
     * Set by launchCamera. The camera writes its image here through EXTRA_OUTPUT.
     */
    private File photoFile;
    PhotoCommand(Activity activity, WebView webView, String command, List<Object> args, String callbackId) {
        super(activity, webView, command, args, callbackId);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning true claims the result for this command. For each of its codes it returns true
        // even on cancel, when no callback is sent.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if(resultCode == Activity.RESULT_OK) {
                if (photoFile != null) {
                    try {
                        // The image is read from the file passed as EXTRA_OUTPUT, not from the
                        // returned intent, which the camera app may leave null.
                        Bitmap firstBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                        sendCallback(0, "[" + JSONObject.quote(AppUtils.bitmapToBase64(firstBitmap, false)) + "]");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A decode or encode failure still answers, with [], so the page is not
                        // left waiting.
                        sendCallback(0, "[]");
                    }
                }
            }
            return true;
        } else if (requestCode == REQUEST_CODE_PICK_PHOTO_THREE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The picker reports how many files it returned, and a count of 0 answers []
                    // at once.
                    final int count = data.getIntExtra("ImageFileCount", 0);
                    if (count == 0) {
                        sendCallback(0, "[]");
                        return true;
                    }
                    // Both lists fill from the load tasks' callbacks, and sendPhotos runs once
                    // each list holds count entries. Entries land in the order the tasks finish.
                    // E.g. count 2 with one file id of 0 starts with thumbnails [""] and then
                    // waits for one more thumbnail and two images.
                    final List<String> images = new ArrayList<String>();
                    final List<String> thumbnails = new ArrayList<String>();
                    for (int i = 0; i < count && i < 3; i++) {
                        // Per-file extras are keyed by index, e.g. ImageFilePath0, ImageFileId0
                        // and ImageOrientation0 for the first file.
                        String origin = data.getStringExtra(String.format("ImageFilePath%d", i));
                        BitmapLoadTask task = new BitmapLoadTask(activity, new BitmapListener() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {
                                images.add(AppUtils.bitmapToBase64(bitmap, false));
                                if (images.size() >= count && thumbnails.size() >= count) {
                                    sendPhotos(thumbnails, images);
                                }
                            }
                        }, origin);
                        task.execute();
                        long fileId = data.getLongExtra(String.format("ImageFileId%d", i), 0);
                        int orientation = data.getIntExtra(String.format("ImageOrientation%d", i), 0);
                        // Without a media-store id no thumbnail is loaded. An empty string takes
                        // its place so that the thumbnail list can still reach count.
                        if (fileId != 0) {
                            new ThumbnailLoadTask(activity, new BitmapListener() {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    thumbnails.add(AppUtils.bitmapToBase64(bitmap, true));
                                    if (images.size() >= count && thumbnails.size() >= count) {
                                        sendPhotos(thumbnails, images);
                                    }
                                }
                            }, orientation).execute(fileId);
                        } else {
                            thumbnails.add("");
                        }
                    }
                }
            }
            return true;
        } else if (requestCode == REQUEST_CODE_PICKUP_PHOTO) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return true;
            }
            String resultValue = data.getStringExtra("Result_upload_files");
            // An empty result answers [] with code 0. Otherwise the picker's string is passed on
            // as the raw result with code 1, so it must already be valid JSON for the script.
            if (resultValue == null || resultValue.isEmpty()) {
                sendCallback(0, "[]");
                return true;
            }
            sendCallback(1, resultValue);
            return true;
        }
        // Codes other than these three are not claimed.
        return false;
    }

    /**
     * Serializes to an object with "thumbnails" and "images" arrays through Jackson and sends it
     * with code 1. A serialization failure sends nothing.
     */
    void sendPhotos(List<String> thumbnails, List<String> images) {
        Map<String, Object> respMap = new HashMap<String, Object>();
        respMap.put("thumbnails", thumbnails);
        respMap.put("images", images);
        ObjectMapper mapper = new ObjectMapper();
        try {
            sendCallback(1, mapper.writeValueAsString(respMap));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean execute() {
        // Each matched command returns true so that the dispatcher registers this instance for the
        // result.
        if (command.equals("Camera")) {
            launchCamera();
            return true;
        } else if (command.equals("PickupThree")) {
            Intent intent = new Intent(activity, BFSelectPhotoGridBucketActivity.class);
            intent.putExtra("maximumSelectCount", 3);
            activity.startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO_THREE);
            return true;
        } else if (command.equals("PickupMulti")){
            Intent intent = new Intent(activity, SelectPhotoNEditActivity.class);
            // PickupMulti and PickupPhoto differ only in withVideo and share one request code, so
            // both answer through the same branch. getInt gives 0 for missing arguments.
            intent.putExtra("startSelectIndex", getInt(0));
            intent.putExtra("maximumSelectCount", getInt(1));
            intent.putExtra("withVideo", true);
            activity.startActivityForResult(intent, REQUEST_CODE_PICKUP_PHOTO);
            return true;
        } else if (command.equals("PickupPhoto")) {
            Intent intent = new Intent(activity, SelectPhotoNEditActivity.class);
            intent.putExtra("startSelectIndex", getInt(0));
            intent.putExtra("maximumSelectCount", getInt(1));
            intent.putExtra("withVideo", false);
            activity.startActivityForResult(intent, REQUEST_CODE_PICKUP_PHOTO);
            return true;
        }
        return false;
    }

    /**
     * Reuses one fixed file name, so each capture overwrites the previous image.
     */
    private File createCameraFile() {
        String path = AppUtils.getDocumentsDir();
        new File(path).mkdirs();
        return new File(path, "CameraTemp.jpg");
    }

    public void launchCamera() {
        photoFile = createCameraFile();
        if (photoFile == null) {
            return;
        }

        // Tries two fixed camera packages in turn and targets the first one installed with
        // setPackage. Only when neither is installed does it ask the system for any capture
        // activity.
        String cameraPackageName = "com.google.android.camera";
        Intent takePhotoIntent;
        if (isAppInstalled(cameraPackageName)) {
            takePhotoIntent = new Intent();
        } else {
            cameraPackageName = "com.google.android.GoogleCamera";
            if (isAppInstalled(cameraPackageName)) {
                takePhotoIntent = new Intent();
            } else {
                takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app handles the capture intent, nothing starts and no callback comes.
                if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    activity.startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA);
                }
                return;
            }
        }

        takePhotoIntent.setPackage(cameraPackageName);
        takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        activity.startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA);
    }

    /**
     * Scans the installed applications for an exact package-name match.
     */
    protected boolean isAppInstalled(String packageName) {
        boolean isInstalled = false;
        PackageManager packageManager = activity.getPackageManager();
        List<ApplicationInfo> packageInfos = packageManager.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equals(packageName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }
}
