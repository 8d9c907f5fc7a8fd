/*
 * Runs a camera preview with live text recognition, draws boxes for recognized text on an overlay
 * and collects distinct words into a tappable list. onResume checks the camera permission,
 * building a fresh engine and camera source when granted, then starts the preview; frames flow
 * from CameraSource through the engine to TextBlockProcessor, which updates the overlay and feeds
 * words to WordListAdapter. Tapping a listed word opens MainActivity with a search for it and
 * closes this screen. A denial that comes back within 600 ms of the request switches the activity
 * to a settings dialog instead of asking again.
 */
package com.fenlerel.ixbeto.ocr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.device2.DensityUtils;
import app.ocr.bridge.OcrEngine;

import com.fenlerel.ixbeto.ocr.ui.camera.CameraSource;
import com.fenlerel.ixbeto.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.ixbeto.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that recognizes words with the camera, draws their bounding boxes on an overlay
 * and lists them so that one can be looked up.
 */
public final class OcrCaptureActivity extends AppCompatActivity {
   private static final String TAG = "OcrCaptureActivity";

   /**
    * Matched in onRequestPermissionsResult; results with any other code are passed to the
    * superclass.
    */
   private static final int RC_HANDLE_CAMERA_PERM = 2;

   // Constants used to pass extra data in the intent
   private static final String AutoFocus = "AutoFocus";
   private static final String UseFlash = "UseFlash";
   /**
    * Window in milliseconds: a request at time t denied at t + 200 is under 600, so the settings
    * dialog appears; denied at t + 2000 it is over, so the activity finishes.
    */
   private static final long PERMISSION_REQUEST_BLOCK_TIME = 600L;

   /**
    * Set from the screen size in onCreate and used as the preview width in startCameraSource.
    */
   private static int screenWidth;

   private CameraSource cameraSource;
   private AlertDialog permissionDialog;
   private GestureDetector gestureDetector;
   private ScaleGestureDetector scaleDetector;
   private WordListAdapter wordAdapter;
   private OcrEngine textEngine;
   /**
    * Zero means no request is outstanding; set right after requesting and reset to zero on grant,
    * so a later denial is never timed against an old request.
    */
   private long permissionRequestTime;
   /**
    * Updated only by wasPermissionRecentlyDenied; once true, checkCameraPermission shows the
    * settings dialog rather than requesting the permission again.
    */
   private boolean rationaleShown;

   private CameraSourcePreview preview;
   /**
    * Its checked state is read in onWordDetected for each word, so unchecking it stops new words
    * from being added without clearing the list.
    */
   private CompoundButton collectWordsToggle;
   private CompoundButton autoFocusToggle;
   private CompoundButton flashToggle;
   private Button clearButton;
   private ListView wordList;
   private GraphicOverlay<TextGraphic> overlay;


   /**
    * Initializes the UI, the word list and the gesture detectors.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      DensityUtils.setupWindow(getWindow());
      DensityUtils.setupActivity(this);
      setContentView(R.layout.d0);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      preview = findViewById(R.id.o2);
      overlay = findViewById(R.id.D0);
      collectWordsToggle = findViewById(R.id.X);
      autoFocusToggle = findViewById(R.id.Z);
      flashToggle = findViewById(R.id.Y);
      clearButton = findViewById(R.id.v);
      wordList = findViewById(R.id.H1);

      wordAdapter = new WordListAdapter();
      wordList.setAdapter(wordAdapter);
      // The word is read from the tapped row's TextView, then sent as a search query to
      // MainActivity; this activity finishes so going back does not return to the camera.
      wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LinearLayout row = (LinearLayout) view;
            TextView word = row.findViewById(R.id.p5);
            String selectedWord = word.getText().toString();
            Intent intent = new Intent(OcrCaptureActivity.this, MainActivity.class);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, selectedWord);
            startActivity(intent);
            OcrCaptureActivity.this.finish();
         }
      });

      collectWordsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         }
      });

      clearButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                           wordAdapter.clearWords();
                                        }
                                     }
      );

      autoFocusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (cameraSource != null) {
               // Continuous picture focus when checked, single auto focus otherwise; ignored while
               // no camera source exists.
               cameraSource.setFocusMode(isChecked ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
            }
         }
      });

      flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (cameraSource != null) {
               cameraSource.setFlashMode(flashToggle.isChecked() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
         }
      });

      Point screenSize = DensityUtils.getScreenSize(this);
      screenWidth = screenSize.x;

      gestureDetector = new GestureDetector(this, new TapListener());
      scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

   }

   /**
    * Restarts the camera.
    */
   @Override
   protected void onResume() {
      super.onResume();

      // Order matters: the permission check creates the camera source when granted, and
      // startCameraPreview only starts a source that exists, so without permission no preview is
      // started.
      checkCameraPermission();
      startCameraPreview();
   }

   private void checkCameraPermission() {
      int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
      if (rc == PackageManager.PERMISSION_GRANTED) {
         // This path always starts with autofocus on and flash off, unlike the grant path, which
         // reads both from the intent extras.
         startCameraSource(true, false);
      } else {
         if (rationaleShown)
            showPermissionDialog();
         else
            requestCameraPermission();
      }
   }

   /**
    * Releases any previous camera source, then replaces it and the engine.
    */
   private void startCameraSource(boolean autoFocus, boolean useFlash) {
      // The old source is released before a new one is built so the camera is free to be opened
      // again.
      if (cameraSource != null) {
         cameraSource.release();
         cameraSource = null;
      }

      // Each call builds a new engine whose results go to a TextBlockProcessor drawing on the
      // overlay and feeding the word list.
      textEngine = new TextRecognizerImpl(getApplicationContext());
      textEngine.setResultListener(new TextBlockProcessor(overlay, wordAdapter));

      // Check if the TextRecognizer is operational.
      textEngine.checkSupport(this);

      // Creates the camera source, sized to the screen width and the overlay height.
      int height = GraphicOverlay.dpToPx(this, 100);
      // The preview is the screen width wide and 100 dp high at 2 frames per second; a null flash
      // or focus mode leaves that setting unchanged.
      cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), textEngine)
              .setFacing(0)
              .setPreviewSize(screenWidth, height)
              .setFrameRate(2.0f)
              .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
              .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
              .build();
   }

   /**
    * The dialog cannot be cancelled, so the user either opens this app's settings page in a new
    * task or closes the activity.
    */
   private void createPermissionDialog() {
      DialogInterface.OnClickListener listener;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
         }
      };

      builder.setMessage(getString(R.string.x1))
              .setPositiveButton(R.string.x, listener)
              .setNegativeButton(R.string.w, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                    finish();
                 }
              });

      builder.setCancelable(false);
      permissionDialog = builder.create();
   }

   /**
    * Resets the flag on every call, then sets it only when a request is outstanding and its answer
    * came in under 600 ms.
    */
   private boolean wasPermissionRecentlyDenied() {
      rationaleShown = false;
      long now = System.currentTimeMillis();
      if (permissionRequestTime != 0 && now - permissionRequestTime < PERMISSION_REQUEST_BLOCK_TIME) {
         rationaleShown = true;
      }
      return rationaleShown;
   }

   private void requestCameraPermission() {
      final String[] permissions = new String[]{Manifest.permission.CAMERA};
      ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
      // The time is recorded after the call because the answer arrives later through
      // onRequestPermissionsResult.
      permissionRequestTime = System.currentTimeMillis();
   }

   /**
    * The dialog is built once and reused; the isShowing check keeps repeated onResume calls from
    * showing it twice.
    */
   private void showPermissionDialog() {
      if (permissionDialog == null)
         createPermissionDialog();

      if (!permissionDialog.isShowing())
         permissionDialog.show();
   }

   /**
    * Attaching the engine checks Play services before the preview starts; if starting throws
    * IOException the source is released and nulled, so later calls skip it until a new one is
    * built.
    */
   private void startCameraPreview() throws SecurityException {
      if (textEngine != null)
         textEngine.attach(this);

      if (cameraSource != null) {
         try {
            preview.start(cameraSource, overlay);
         } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            cameraSource.release();
            cameraSource = null;
         }
      }
   }

   /**
    * Stops the camera.
    */
   @Override
   protected void onPause() {
      super.onPause();
      if (preview != null)
         preview.stop();
   }

   /**
    * Releases the camera preview.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (preview != null)
         preview.release();
   }

   /**
    * Creates the camera source once the camera permission is granted; otherwise shows the
    * settings dialog if the request was answered right away, or closes the activity.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      if (requestCode != RC_HANDLE_CAMERA_PERM) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }

      if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         // Clearing the request time keeps a later denial from being measured against this
         // request.
         permissionRequestTime = 0L;
         boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
         boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
         startCameraSource(autoFocus, useFlash);
         return;
      }

      if (wasPermissionRecentlyDenied())
         showPermissionDialog();
      else
         finish();
   }

   /**
    * Touch event for the entire screen. Here we pass the touch event to
    * the gesture and scale detectors.
    */
   @Override
   public boolean onTouchEvent(MotionEvent e) {
      // Both detectors are called in separate statements so each sees every event; a single
      // short-circuit expression would skip the gesture detector whenever the scale detector
      // returned true.
      boolean b = scaleDetector.onTouchEvent(e);

      boolean c = gestureDetector.onTouchEvent(e);

      return b || c || super.onTouchEvent(e);
   }

   /**
    * Handles a tap at the given raw position.
    *
    * @param rawX - the raw position of the tap
    * @param rawY - the raw position of the tap.
    * @return always true.
    */
   private boolean handleTapAt(float rawX, float rawY) {
      return true;
   }

   /**
    * Backs the word list and receives words from the text processor; changes to the list are
    * posted to the UI thread, where the ListView reads it.
    */
   private class WordListAdapter extends BaseAdapter implements OcrTextProcessor.WordListener {
      private List<String> words = new ArrayList<>();

      @Override
      public void onWordDetected(String word) {
         if (!collectWordsToggle.isChecked()) {
            return;
         }
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Duplicates are found case-insensitively by a linear scan, so "Word" arriving
               // after "word" is not added.
               boolean found = false;
               for (String s : words) {
                  if (s.toLowerCase().equals(word.toLowerCase())) {
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  words.add(word);
                  notifyDataSetChanged();
                  // Scrolls to the word just appended at the end of the list.
                  wordList.smoothScrollToPosition(words.size() - 1);
               }
            }
         });
      }

      public void clearWords() {
         words.clear();
         notifyDataSetChanged();
      }

      @Override
      public int getCount() {
         return words.size();
      }

      @Override
      public Object getItem(int position) {
         return words.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Ids are positions, so they change when the list is cleared.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         // A recycled row view is reused when the ListView supplies one.
         if (view == null) {
            view = getLayoutInflater().inflate(R.layout.e0, parent, false);
         }
         LinearLayout row = (LinearLayout) view;
         TextView word = row.findViewById(R.id.p5);
         word.setText(words.get(position));
         return row;
      }

   }

   private class TapListener extends GestureDetector.SimpleOnGestureListener {

      /**
       * Passes a single tap to handleTapAt.
       *
       * @param e - the MotionEvent of the tap.
       * @return true if the listener has consumed the event, false otherwise.
       */
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
         // handleTapAt always returns true, so the superclass handler is never reached.
         return handleTapAt(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
      }
   }

   private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

      /**
       * Returning false keeps the detector measuring from the gesture start, so at the end
       * getScaleFactor is the whole pinch: fingers spreading from 200 to 300 pixels apart give a
       * factor of 1.5.
       */
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
         return false;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
         return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
         if (cameraSource != null) {
            cameraSource.zoom(detector.getScaleFactor());
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // The density helper's back handling runs after the normal back handling.
      if (DensityUtils.needsBackHandling(this)) {
         DensityUtils.handleBack(this);
      }
   }
}
