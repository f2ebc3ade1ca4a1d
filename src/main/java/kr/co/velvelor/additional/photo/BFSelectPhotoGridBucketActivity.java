/*
 * Lets the user pick photos from the device's image store in two steps on one GridView: first a
 * grid of folders (buckets) built from MediaStore, then the photos of the tapped bucket, each grid
 * with an optional camera tile first. showingBuckets and currentBucketId record which grid is up
 * and steer taps, back presses and reloads. Tapping photos checks them and numbers them in pick
 * order, up to maxSelectCount. Confirm sorts the checked photos by that number and returns their
 * paths, ids and orientations to the caller. The camera tile asks for permission, captures into a
 * fixed temp file, saves a copy under public Pictures, and reloads the current grid once the media
 * scanner has indexed it; buckets load only once storage permission is held.
 */
package kr.co.velvelor.additional.photo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.AppUtils;
import kr.co.velvelor.R;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.ui.base.ActionListener;
import kr.co.velvelor.ui.base.BaseActivity;
import kr.co.velvelor.dialog.MessageDialog;
import kr.co.velvelor.dialog.OnButtonClickListener;
import kr.co.velvelor.m.layout.ViewFactory;

public class BFSelectPhotoGridBucketActivity
extends BaseActivity
implements ActionListener, AdapterView.OnItemClickListener
{
    /**
     * Buckets shown in folder mode, rebuilt by each loadBuckets call; the camera tile, when
     * enabled, sits at index 0.
     */
    private List<PhotoBucket> buckets;
    /**
     * Cells of the open bucket, newest first, with the camera tile at index 0 when enabled;
     * onItemClick walks this list to renumber and clear checks.
     */
    private List<PhotoItem> photos;
    private PhotoAdapter photoAdapter;
    private BucketAdapter bucketAdapter;
    private GridView gridView;
    /**
     * True while the grid holds the bucket adapter; onItemClick, onBackPressed and the view casts
     * in refreshItem all depend on it matching what gridView shows.
     */
    private boolean showingBuckets;
    /**
     * Limit on checked photos, 10 unless the caller passes a positive maximumSelectCount; a limit
     * of 1 turns a tap at the limit into a replace.
     */
    private int maxSelectCount;
    /**
     * Offset added to every pick number, so with 3 the first pick is numbered 4; stays 0 unless
     * the caller passes a positive startSelectIndex.
     */
    private int startSelectIndex;
    /**
     * Number of checked photos in the open bucket; reset to 0 whenever a bucket's list is rebuilt,
     * since the new items start unchecked.
     */
    private int selectedCount;
    /**
     * Cell size in dp, turned into pixels when set as the grid's column width.
     */
    private int columnWidth;
    private boolean cameraEnabled;
    /**
     * 0 means the bucket list is showing; onSetup uses it to choose which grid to reload after a
     * camera photo is scanned.
     */
    private long currentBucketId;
    private String currentBucketName;
    private File cameraTempFile;
    /**
     * Request code that marks the camera app's result in onActivityResult.
     */
    private int cameraRequestCode = 300;
	
	/**
	 * Loads buckets at once when both storage permissions are already held, or granted at install
	 * below M. Otherwise it asks for both under request code 1, and loading continues in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStoragePermissions()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // 권한 체크
			if ( checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
                loadBuckets();
            }
            else
            {
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            }
        }
		else
		{
			loadBuckets();
		}
	}
	
	/**
	 * Gives the same CameraTemp.jpg path in the documents directory on every call, so each capture
	 * overwrites the last; mkdirs makes any missing parent levels, and its false result for an
	 * existing folder is ignored.
	 */
	private File createCameraTempFile()
	{
		// 찍은 사진을 저장할 디렉토리 생성
		// 파일명은 CameraTemp.jpg 로 하고 한 파일에서 계속해서 사진을 찍을 수 있게 한다.

		String dir = AppUtils.getDocumentsDir();
		new File(dir).mkdirs();

		return new File(dir, "CameraTemp.jpg");
	}

    //------------------------------------------------------------------------------------------------
    // ActionListener Methods

    @Override
    public void onButtonClick(int id)
    {
        // Back
        if ( id == 0)
        {
            // The toolbar's back button takes the same path as the system back key, so in photo
            // mode it returns to the bucket list.
            onBackPressed();
        }
        // Confirm Button
        else if ( id == 1)
		{
			// Walks the adapter in grid order, newest first; the camera tile is never checked, so
			// it is never collected.
			List<PhotoItem> selList = new ArrayList<>();

			// Before any bucket is opened there is no photo list, and nothing is checked.
			for ( int i = 0; photoAdapter != null && i < photoAdapter.getCount(); i++)
			{
				PhotoItem item = photoAdapter.getItem(i);

				if (item.checked)
				{
					selList.add(item);
				}
			}

			// With nothing checked, confirm does nothing and the screen stays open.
			if ( selList.size() == 0)
            {
                return;
            }

			// selectionOrder 의 오름차순으로 정렬 (숫자가 작을수록 먼저 선택되었기 때문에)
            Collections.sort(selList, new Comparator<PhotoItem>()
            {
				// Collections.sort is stable, so equal numbers keep grid order. Example: picking C
				// and then A with startSelectIndex 0 gives C=1 and A=2, so C is returned first.
				public int compare( PhotoItem a, PhotoItem b)
				{
					if ( a.selectionOrder < b.selectionOrder )
					{
						return -1;
					}
					else if ( a.selectionOrder > b.selectionOrder)
					{
						return 1;
					}
                    else
                    {
						return 0;
					}
				}
			} );

			returnSelectedPhotos( selList);
		}
	}

    //------------------------------------------------------------------------------------------------
    // Custom Methods

    public void loadBucketPhotos( long bucketId, String bucketName)
    {
        // A fresh list each time, so checks from an earlier visit to this or another bucket are
        // not carried over.
        photos = new ArrayList<>();
        showingBuckets = false;

        // Remembered so onSetup can rebuild this same bucket after a new camera photo has been
        // scanned.
        currentBucketId = bucketId;
        currentBucketName = bucketName;

        // 버킷에 해당하는 사진들을 읽기
        String [] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION,
        };

        // bucket_id 값이 지정된 것과 일치하는 것만 찾기
        String whereClause = MediaStore.Images.ImageColumns.BUCKET_ID + "= ?";
        // The id is bound as a selection argument rather than written into the clause text.
        String [] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(bucketId);

        // 지정된 개체의 정보를 읽기 위해 쿼리문 구성
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,     // Projection to return
                whereClause,    // Bucket selection clause
                whereArgs,      // Bucket id argument
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC" );   // 촬영 순

        // Matches the new list, whose items all start unchecked.
        selectedCount = 0;

        // An empty result skips the loop, leaving only the camera tile when it is enabled.
        if ( cursor.moveToFirst() == true)
        {
            // 각 컬럼 위치 지정
            int _id = cursor.getColumnIndex( MediaStore.Images.ImageColumns._ID);
            int _data = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA);
            int _orientation = cursor.getColumnIndex( MediaStore.Images.ImageColumns.ORIENTATION);

            do
            {
                // 파일정보 읽기
                long id = cursor.getLong(_id);
                String filePath = cursor.getString(_data);
                // The orientation goes to the thumbnail loader and is returned to the caller with
                // the path.
                int orientation = cursor.getInt(_orientation);

                // 버킷 사진 정보 추가
                PhotoItem item = new PhotoItem();
                item.type = PhotoItem.PHOTO_TYPE_IMAGE;
                item.id = id;
                item.path = filePath;
                item.orientation = orientation;
                item.selectionOrder = 0;

                photos.add(item);
            }
            while ( cursor.moveToNext() == true);
        }

        // 커서 닫기
        cursor.close();

        // Inserted at index 0 after the query, so every photo's grid position is one higher than
        // its cursor row.
        if ( cameraEnabled == true)
        {
            PhotoItem item = new PhotoItem();
            item.type = PhotoItem.PHOTO_TYPE_CAMERA;
            photos.add(0, item);
        }

        // A new adapter replaces whichever one the grid held, which is what swaps the bucket grid
        // for the photo grid.
        photoAdapter = new PhotoAdapter(this, photos);
        gridView.setAdapter(photoAdapter);
    }

    /**
     * Puts the chosen photos on the launching intent and returns it with RESULT_OK, keys numbered
     * 0 to count-1 in list order. Example: two photos give ImageFileCount 2, then ImageFilePath0,
     * ImageFileId0 and ImageOrientation0, and the same three with suffix 1.
     */
    public void returnSelectedPhotos( List<PhotoItem> selList)
    {
        // 이 Activity 를 호출했던 Activity 에 사용자가 선택한 사진 목록을 전달
        Intent intent = this.getIntent();

        intent.putExtra("ImageFileCount", selList.size());

        for ( int i = 0; i < selList.size(); i++)
        {
            PhotoItem item = selList.get(i);

            intent.putExtra(String.format("ImageFilePath%d", i), item.path);
            intent.putExtra(String.format("ImageFileId%d", i), item.id);
            intent.putExtra(String.format("ImageOrientation%d", i), item.orientation);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the children currently laid out are touched; photos scrolled off screen pick up their
     * state when the adapter binds them again. The cast holds only while the photo grid is
     * showing.
     */
    public void refreshItem( PhotoItem item)
    {
        for ( int i = 0; i < gridView.getChildCount(); i++)
        {
            PhotoItemView view = (PhotoItemView)gridView.getChildAt(i);

            // PhotoItem does not override equals, so this is an identity match against the item
            // each view is bound to.
            if ( view.data.equals(item) == true)
            {
                // setCheck reads the item's selectionOrder, so a renumbered photo shows its new
                // number as well.
                view.setCheck(item.checked);
            }
        }
    }

	//------------------------------------------------------------------------------------------------
	// BaseActivity Methods

	@Override
	protected void onSetup() 
	{ super.onSetup();

		// runOnUiThread runs the reload at once when already on the UI thread and posts it
		// otherwise, so the grid is only touched on the UI thread even when called from the scan
		// callback.
		runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				// 0 is the bucket-list marker set by loadBuckets and onCreate.
				if (currentBucketId == 0)
				{
					loadBuckets();
				}
				else
				{
					loadBucketPhotos( currentBucketId, currentBucketName);
				}
			}
		});
	}
	
	/**
	 * Permission code 2 continues in onRequestPermissionsResult, which launches the camera on a
	 * grant.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void openCameraWithPermission()
	{
		// 카메라 실행
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if ( checkSelfPermission( Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions( new String[] { Manifest.permission.CAMERA}, 2);
			}
			else
			{
				launchCamera();
			}
		}
		else
		{
			launchCamera();
		}
	}

    /**
     * Groups every image in the external store by BUCKET_ID in one pass. Rows come newest first,
     * so each bucket keeps its newest image as its thumbnail, and buckets are ordered by their
     * newest photo. Example: rows (bucket 7, image 30), (bucket 9, image 28), (bucket 7, image 25)
     * give bucket 7 with count 2 and image 30, then bucket 9 with count 1 and image 28.
     */
    public void loadBuckets()
    {
        // 버킷 정보 설정
        buckets = new ArrayList<PhotoBucket>();

        if ( cameraEnabled == true)
        {
            PhotoBucket bucket = new PhotoBucket();
            bucket.type = PhotoBucket.BUCKET_TYPE_CAMERA;

            buckets.add(bucket);
        }

        // Set before the grid switches, so taps and back presses are read against the bucket list.
        showingBuckets = true;

        // Clearing the open bucket makes onSetup reload this list rather than a bucket.
        currentBucketId = 0;
        currentBucketName = null;

        // 버킷 필드 컬럼들 지정
        String [] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, };

        // 지정된 개체의 정보를 읽기 위해 쿼리문 구성
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,     // Projection to return
                null,           // All items
                null,           // No selection arguments
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC" );   // 촬영 순

        // 저장된 버킷 정보 순차 처리
        if ( cursor.moveToFirst() == true)
        {
            // 각 컬럼 위치 지정
            int _id = cursor.getColumnIndex( MediaStore.Images.ImageColumns._ID);
            int _orientation = cursor.getColumnIndex( MediaStore.Images.ImageColumns.ORIENTATION);
            int _bucketId = cursor.getColumnIndex( MediaStore.Images.ImageColumns.BUCKET_ID);
            int _bucketName = cursor.getColumnIndex( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            do
            {
                // 버킷 정보 읽기
                long imageId = cursor.getLong(_id);
                long bucketId = cursor.getLong(_bucketId);
                String bucketName = cursor.getString(_bucketName);
                int orientation = cursor.getInt(_orientation);

                // bucketId 와 동일한 버킷 정보를 내부 목록에서 찾기
                PhotoBucket matchBucket = null;
                boolean matched = false;

                // Linear search over the buckets built so far, so the pass costs rows times
                // buckets.
                for ( int i = 0; i < buckets.size(); i++)
                {
                    PhotoBucket bucket = buckets.get(i);

                    if ( bucket.bucketId == bucketId)
                    {
                        matched = true;
                        matchBucket = bucket;
                        break;
                    }
                }

                // 같은 버킷이 없다면 버킷 정보 추가
                if (matched == false)
                {
                    PhotoBucket bucket = new PhotoBucket();
                    bucket.type = PhotoBucket.BUCKET_TYPE_PHOTO;
                    bucket.bucketId = bucketId;
                    bucket.name = bucketName;
                    bucket.imageId = imageId;
                    bucket.orientation = orientation;
                    bucket.count = 1;

                    // The first row seen for a bucket is its newest, so its image id and
                    // orientation become the bucket's thumbnail.
                    buckets.add(bucket);
                }
                // 같은 버킷이 이미 목록에 있다면
                else
                {
                    // 테이터 개수만 증가
                    matchBucket.count++;
                }
            }
            while ( cursor.moveToNext() == true);
        }

        // 커서 닫기
        cursor.close();

        bucketAdapter = new BucketAdapter(this, buckets);
        gridView.setAdapter( bucketAdapter);
    }
	
	public void launchCamera()
	{
		// Recreated before each launch; onActivityResult rebuilds the same path itself, so it does
		// not read this field.
		cameraTempFile = createCameraTempFile();
		
		if ( cameraTempFile == null)
		{
			return;
		}
		
		// 설치된 카메라 앱에 따라 인텐트 정보를 구성
		Intent intent = null;
		boolean intentReady = false;
		
		// Tries two specific camera packages first, then any app that handles
		// ACTION_IMAGE_CAPTURE; when none applies, the method returns without any message.
		if ( isPackageInstalled("com.google.android.camera") == true)
		{
			// 카메라 앱 호출용 인텐트 생성
			intent = new Intent();
			intent.setPackage("com.google.android.camera");
			intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			intentReady = true;
		}
		else if ( isPackageInstalled("com.google.android.GoogleCamera") == true)
		{
			// 카메라 앱 호출용 인텐트 생성
			intent = new Intent();
			intent.setPackage("com.google.android.GoogleCamera");
			intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			intentReady = true;
		}
		else
		{
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// resolveActivity returns null when no installed app accepts the intent, in which case
			// starting it would throw ActivityNotFoundException.
			if ( intent.resolveActivity(getPackageManager()) != null)
			{
				intentReady = true;
			}
		}

		if ( intentReady == false)
		{
			return;
		}
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Lets the camera app write to the content URI passed as EXTRA_OUTPUT.
			intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		
		// 지정된 파일쓰기 설정
		Uri uri = FileProvider.getUriForFile( this, "kr.co.velvelor.cameraProvider", cameraTempFile);
		// The camera app writes the full-size image to this content URI; getUriForFile builds it
		// only when the authority's configured paths cover the temp file, and throws
		// IllegalArgumentException otherwise.
		intent.putExtra( MediaStore.EXTRA_OUTPUT, uri);
		
		// 카메라 앱 실행
		startActivityForResult( intent, cameraRequestCode);
	}
	
	/**
	 * Ignores every result that is not OK, so a cancelled capture leaves the grid and the temp
	 * file as they were; only the camera request code is handled.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}
		
		if ( requestCode == cameraRequestCode)
		{
			// 카메라 앱이 설정으로 찍은 사진을 읽기
			// The name is fixed, so the file is found again when this screen was recreated meanwhile.
			Bitmap originalBitmap = BitmapFactory.decodeFile(createCameraTempFile().getAbsolutePath());

			// 이미지 로딩 실패시
			if ( originalBitmap == null)
			{
				// 아무런 변화 없음
				return;
			}

			// The photo is kept in Pictures/VelveLor. mkdir creates only this last folder level.
			File file = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "VelveLor");

			// A failed mkdir is not checked; opening the output stream then throws into the catch
			// below, and nothing is saved.
			if (file.exists() == false)
			{
				file.mkdir();
			}

			try
			{
				// get file
				String timestamp = Long.toString(System.currentTimeMillis());
				String name = timestamp + ".jpg";
				File saveFile = new File( file.getAbsoluteFile(), name);

				// save bitmap to file
				OutputStream outStream = new FileOutputStream( saveFile);
				// The decoded bitmap is re-encoded as JPEG at quality 100 rather than the temp
				// file being copied.
				originalBitmap.compress( Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				outStream.close();

				// set MediaScanner
				Intent scanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData( Uri.fromFile( saveFile));

				new MediaScanListener( this, saveFile);

				sendBroadcast(scanIntent);
			}
			catch (Exception e)
			{ e.printStackTrace();}
		}
	}
	
    /**
     * Scans one file over its own MediaScannerConnection: the constructor connects,
     * onMediaScannerConnected starts the scan with a null MIME type so the scanner goes by the
     * extension, and onScanCompleted reloads the current grid and disconnects.
     */
    private class MediaScanListener
            implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private MediaScannerConnection connection;
        private File file;

        public MediaScanListener( Context context, File file)
        {
            this.file = file;

            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected()
        {
            // 파일 미디어 스캔
            connection.scanFile( file.getPath(), null);
        }

        @Override
        public void onScanCompleted( String s, Uri contentUri)
        {
            // Reloading rebuilds whatever is showing, so bucket counts include the new photo; if a
            // bucket was open, its list is rebuilt and any checks made before the capture are
            // cleared.
            onSetup();
            connection.disconnect();
        }
    }
    
    //------------------------------------------------------------------------------------------------
    // ACtivity Method

    @Override
    public void onBackPressed()
    {
        // In photo mode back returns to the bucket list; only from the bucket list does it leave
        // the screen.
        if ( showingBuckets == false)
        {
            loadBuckets();
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState)
    { super.onCreate(savedInstanceState);

        // 카메라 버킷 표시 여부 설정 읽기
        cameraEnabled = getIntent().getBooleanExtra("isCameraEnabled", true);

		// 화면 설정
        screenLayout.setBackgroundColor(Color.WHITE);

        // 툴바 설정
        showToolbar( this, "Select Photo Grid Bucket");
        // Tag 1 is the id that onButtonClick treats as confirm.
        topbar.addButton(getString(R.string.common_confirm), R.drawable.btn_150, R.drawable.btn_150_f, 1, 75, 50, 5, 0, false);
        topbar.findButtonByTag(1).setTextColor(Color.BLACK);

        // 그리드 뷰 초기화
        ScreenHelper.initGrid(this);
        columnWidth = ScreenHelper.getCellSize(1);

        RelativeLayout.LayoutParams p = ViewFactory.matchParentRelativeParams();
		p.topMargin = ScreenHelper.dpToPx(50);

        gridView = new GridView(this);
        gridView.setLayoutParams(p);
        gridView.setColumnWidth( ScreenHelper.dpToPx(columnWidth));
        // AUTO_FIT makes as many columns as the column width allows across the screen.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setOnItemClickListener(this);
        // A transparent selector leaves the item views' own tint as the only mark of a check.
        gridView.setSelector(android.R.color.transparent);
        screenLayout.addView(gridView);

        // 최대 선택 데이터 개수 설정
        maxSelectCount = 10;

        // Zero or negative values leave the default of 10.
        if ( this.getIntent().getIntExtra("maximumSelectCount", 0) > 0)
        {
            maxSelectCount = this.getIntent().getIntExtra("maximumSelectCount", 0);
        }

        // 시작 선택 번호 설정
        if ( this.getIntent().getIntExtra("startSelectIndex", 0) > 0)
        {
            startSelectIndex = this.getIntent().getIntExtra("startSelectIndex", 0);
        }

        // Starts in bucket mode before the grid has any adapter; requestStoragePermissions, called
        // last, fills it once the grid exists.
        showingBuckets = true;

        currentBucketId = 0;
        currentBucketName = null;

        selectedCount = 0;

        // 버킷 정보 읽기
        requestStoragePermissions();
    }

	//------------------------------------------------------------------------------------------------
	// AdapterView.OnItemClickListener Methods

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
	{
		if ( showingBuckets)
		{
			// The camera bucket opens the camera; any other bucket replaces the grid with its
			// photos.
			PhotoBucket item = bucketAdapter.getItem(index);

			if (item.type == PhotoBucket.BUCKET_TYPE_CAMERA)
            {
				openCameraWithPermission();
			}
            else
            {
				loadBucketPhotos( item.bucketId, item.name);
			}
		}
		else
		{
			PhotoItem item = photoAdapter.getItem(index);

			// 카메라 선택
			if ( item.type == PhotoItem.PHOTO_TYPE_CAMERA)
            {
                // 카메라 호출
				openCameraWithPermission();
				// The camera tile is never toggled or counted.
				return;
			}

            // 사진 선택
            if ( selectedCount >= maxSelectCount && item.checked == false)
            {
                // 최대 개수까지 선택된 경우 더 이상 선택하지 않음 (1 개인 경우 기존 선택을 해제)
                if ( maxSelectCount != 1)
                {
                    return;
                }
                else
                {
                    for( int i = 0; i < photos.size(); i++)
                    {
                        photos.get(i).checked = false;
                        refreshItem( photos.get(i));
                    }

                    selectedCount = 0;
                }
			}

            // 선택 상태 반전
            item.checked = ( item.checked == false);

            // The tapped view is updated at once rather than waiting for the adapter to rebind it.
            PhotoItemView itemView = (PhotoItemView)view;
            itemView.setCheck( item.checked);

            // 선택됨
			if ( item.checked == true)
            {
                // Numbers follow the count, so picks are numbered 1, 2, 3 and so on, each shifted
                // by startSelectIndex.
                selectedCount++;

                // 선택 순서는 선택된 개수를 설정해주면 된다.
                item.selectionOrder = selectedCount + startSelectIndex;

                refreshItem(item);
            }
            else
            {
                // 선택 취소된 개수만큼 감소
                selectedCount--;

                // Photos numbered after the removed one move down by one to close the gap.
                // Example: with picks numbered 1, 2 and 3, unchecking 2 turns 3 into 2.
                for ( int i = 0; i < photos.size(); i++)
                {
                    PhotoItem photoItem = photos.get(i);

                    if ( photoItem.equals(item) == false)
                    {
                        if ( photoItem.selectionOrder > item.selectionOrder)
                        {
                            photoItem.selectionOrder--;

                            refreshItem(photoItem);
                        }
                    }
                }

                // Reset only after the loop, because the loop compares against the old number; 0
                // marks an unpicked photo.
                item.selectionOrder = 0;
            }

            // Redraws the grid; getView rebinds only views whose item changed, so the visible
            // marks come from setCheck and refreshItem above.
            photoAdapter.notifyDataSetChanged();
		}
	}

    //------------------------------------------------------------------------------------------------
    // 액티비티의 비동기방식 권한 요청 콜백 메소드

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    { super.onRequestPermissionsResult( requestCode, permissions, grantResults);

        // Any denied permission counts as a refusal for the whole request, and so does an
        // interrupted request, which has no results.
        boolean allGranted = grantResults.length > 0;

        for ( int i = 0; i < grantResults.length; i++)
        {
            if ( grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                allGranted = false;
                break;
            }
        }

        // Code 1 comes from requestStoragePermissions and code 2 from openCameraWithPermission.
        if ( requestCode == 1)
        {
            // 권한 부여된 경우
            if ( allGranted == true)
            {
                loadBuckets();
            }
            // 권한 부여되지 않은 경우
            else
            {
                // Without storage access the screen cannot list photos, so the dialog's button
                // closes it without setting a result.
                MessageDialog.showMessage( this, new OnButtonClickListener()
                {
                    @Override
                    public void onButtonClick( MessageDialog dialog, int which)
                    {
                        finish();
                    }

                }, getString(R.string.alert_cannnot_access_externalstorage), getString(R.string.common_confirm));
            }
        }
        else if ( requestCode == 2)
        {
            // 권한 부여된 경우
            if ( allGranted == true)
            {
                launchCamera();
            }
            else
            {
                // A camera refusal only shows a message; the grid stays usable.
                MessageDialog.showMessage( this, null, getString(R.string.alert_cannnot_access_camera), getString(R.string.common_confirm));
            }
        }
    }
}
