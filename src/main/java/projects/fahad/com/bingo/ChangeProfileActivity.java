/*
 * Lets the signed-in user change their password and profile photo, starting from the id, username,
 * email and photo URL stored in the "USERPREFERENCE" preferences. The floating button opens a
 * chooser of gallery and camera apps. onActivityResult settles on the picked URI, LoadImageTask
 * decodes a downscaled bitmap and offers it in a confirm dialog, and confirming saves it as a JPEG
 * and asks ResponseService to upload that file's path. The submit button validates the three
 * password fields, encrypts both passwords and sends a change request through the same service.
 * Replies come back as local "response_intent" broadcasts to a receiver registered only between
 * onResume and onPause, which updates preferences, the friends database row and the shown photo.
 */
package projects.fahad.com.bingo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.AddToDatabaseService;
import projects.fahad.com.bingo.Services.ResponseService;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.AesEncryptor;

public class ChangeProfileActivity extends BaseActivity {
  private static final String TAG = ChangeProfileActivity.class.getSimpleName();
  /**
   * Handles every ResponseService reply; it is created in onCreate and registered in onResume, so
   * it exists before it is first registered.
   */
  BroadcastReceiver responseReceiver;
  /**
   * Read from preferences in onCreate and 0 when no id is stored; it is sent as the "id" field of
   * both requests and builds the friends row URI after an upload.
   */
  int userId;
  String username, email;
  SharedPreferences preferences;
  TextView nameText, emailText;
  ImageView profileImage;
  ProgressBar loadingBar;
  ScrollView mainScroll;
  EditText currentPasswordField, newPasswordField, confirmPasswordField;
  ProgressDialog progressDialog;
  /**
   * cameraImageUri is set each time the floating button builds the chooser and is the file camera
   * apps are told to write to; selectedImageUri is whichever URI onActivityResult decides the
   * picture came from.
   */
  Uri selectedImageUri, cameraImageUri = null;
  /**
   * Created once in onCreate with empty text and an "Ok" action that dismisses it; showSnackbar
   * reuses this one instance for every message.
   */
  Snackbar snackbar;

  /**
   * Returns a power-of-two downscale factor that keeps both halved dimensions above 100 pixels,
   * using outHeight and outWidth from a bounds-only decode. For 1000 by 800 the halves are 500 and
   * 400; the factor goes 1 to 2, then 2 to 4, then stops because 400/4 is 100, not above it, so
   * the image decodes at 250 by 200. When both sides are 100 or less the factor stays 1.
   */
  private int calculateInSampleSize(BitmapFactory.Options options) {
    int inSampleSize = 1;

    try {
      int height = options.outHeight;
      int width = options.outWidth;

      if (height > 100 || width > 100) {
        int halfHeight = height / 2;
        int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / inSampleSize) > 100
                && (halfWidth / inSampleSize) > 100) {
          inSampleSize *= 2;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      showSnackbar("Something went wrong! Please try again");
    }

    return inSampleSize;
  }

  /**
   * Decodes the picked image off the main thread in two passes, then in onPostExecute on the main
   * thread offers it for upload in a dialog; a null bitmap from a failed decode gives a toast and
   * no dialog.
   */
  private class LoadImageTask extends AsyncTask<Uri, Integer, Bitmap>{

    @Override
    protected Bitmap doInBackground(Uri... imageUri) {
      InputStream inputStream = null;
      Bitmap bitmap = null;

      Uri uri = imageUri[0];

      try {
        inputStream = getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated before the
        // sample size is known.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);

        options.inSampleSize = calculateInSampleSize(options);

        options.inJustDecodeBounds = false;
        // The bounds pass consumed the stream, so it is closed and opened again for the real decode.
        inputStream.close();
        inputStream = getContentResolver().openInputStream(uri);
        // decodeStream returns null when the data is not a decodable image, which is the case the
        // toast below reports.
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (bitmap == null) {
          // Toasts are shown on the main thread, so the message is posted there from this
          // background thread.
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(getBaseContext(), "Image is not Loaded", Toast.LENGTH_SHORT)
                      .show();
            }
          });
        }
      } catch (Exception e) {
        e.printStackTrace();
        showSnackbar("Something went wrong! Please try again");
      } finally {
        try {
          if (inputStream != null) {
            inputStream.close();
          }
        } catch (Exception e) {
          showSnackbar("Something went wrong! Please try again");
        }
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap mBitmap) {
      super.onPostExecute(mBitmap);

      if (mBitmap != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChangeProfileActivity.this);
        View inflatedView = LayoutInflater.from(ChangeProfileActivity.this)
                .inflate(R.layout.change_photo_layout, null);
        final ImageView photoImage = (ImageView) inflatedView.findViewById(R.id.newphoto);

        photoImage.setBackgroundColor(ContextCompat.getColor(ChangeProfileActivity.this,
                android.R.color.black));
        photoImage.setImageBitmap(mBitmap);
        builder.setView(inflatedView).setTitle("Upload Photo")
                .setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    // Enable caching on this image view.
                    photoImage.setDrawingCacheEnabled(true);
                    loadingBar.setVisibility(View.VISIBLE);

                    // The upload sends the image view's drawing cache, not the decoded bitmap,
                    // written by saveBitmap to ".Bingo/<username>.jpg"; the "image" value is that
                    // file's absolute path, or null if saving failed. "gcmtoken" falls back to an
                    // empty string when no token is stored.
                    ContentValues values = MultipartRequest.buildContentValues(new String[]{"tag", "id",
                                    "username", "gcmtoken", "image"},
                            new String[]{"uploadimage", String.valueOf(userId),
                                    username,
                                    preferences.getString("tokenreceived", ""),
                                    saveBitmap(photoImage.getDrawingCache(), username + ".jpg")});
                    // ResponseService performs the request; its reply arrives later through
                    // responseReceiver with request tag "uploadimage", and that branch hides
                    // loadingBar again.
                    Intent intent = new Intent(ChangeProfileActivity.this,
                            ResponseService.class);
                    intent.putExtra("request_content_values", values);
                    intent.putExtra("request_tag", "uploadimage");
                    startService(intent);
                  }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Cancelling, like tapping outside the cancelable dialog, only closes it, so
                    // nothing is saved or uploaded.
                    dialog.dismiss();
                  }
                })
                .setCancelable(true);
        builder.create().show();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    try {
      super.onActivityResult(requestCode, resultCode, data);

      // Only request code 1, the chooser started by the floating button, with a RESULT_OK outcome
      // leads to loading an image; a cancelled pick does nothing.
      if (resultCode == RESULT_OK) {
        if (requestCode == 1) {

          // A camera app writing to EXTRA_OUTPUT may return no Intent at all, so null data or an
          // ACTION_IMAGE_CAPTURE action counts as a camera shot whose picture is at
          // cameraImageUri; any other result is a gallery pick whose URI is data.getData().
          final boolean isCamera;
          if (data == null) {
            isCamera = true;
          } else {
            final String action = data.getAction();
            if (action == null) {
              isCamera = false;
            } else {
              isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
          }

          if (isCamera) {
            selectedImageUri = cameraImageUri;
          } else {
            selectedImageUri = data == null ? null : data.getData();
          }

          // A new task is created for each result because an AsyncTask instance can be executed
          // only once.
          LoadImageTask loadImageTask = new LoadImageTask();
          loadImageTask.execute(selectedImageUri);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      showSnackbar("Something went wrong! Please try again");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_change_profile);
    getWindow().setBackgroundDrawable(null);
    mainScroll = (ScrollView) findViewById(R.id.main);
    // Anchored to the main scroll view; the "Ok" action refers to the field, which is assigned
    // before any click can happen.
    snackbar = Snackbar.make(mainScroll, "", Snackbar.LENGTH_SHORT).setAction("Ok", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        snackbar.dismiss();
      }
    });

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().show();
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    // The same "USERPREFERENCE" file gets the new image after a successful upload.
    preferences = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
    // Defaults of 0 and empty strings are used when nothing is stored for these keys.
    userId = preferences.getInt("id", 0);
    username = preferences.getString("username", "");
    email = preferences.getString("email", "");

    // Null when no photo URL is stored; the default photo drawable is shown while loading and when
    // the load fails.
    String imageUrl = preferences.getString("image", null);

    nameText = (TextView) findViewById(R.id.name);
    emailText = (TextView) findViewById(R.id.email);
    profileImage = (ImageView) findViewById(R.id.image);

    nameText.setText(username);
    emailText.setText(email);
    Picasso.with(this).load(imageUrl).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into
            (profileImage, null);

    // Shown while a password change is pending and not cancelable, so it stays until
    // responseReceiver or onDestroy dismisses it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Updating...");
    progressDialog.setIndeterminate(false);
    progressDialog.setCancelable(false);

    loadingBar = (ProgressBar) findViewById(R.id.loading);

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The gallery intent is the chooser's main choice; camera apps are added as extra choices
        // below.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // The camera output goes to a fixed file, so each capture replaces the previous one; it
        // sits in the same ".Bingo" folder that saveBitmap writes to, made here if missing.
        final File root = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath() + "/.Bingo");
        root.mkdirs();
        final File myFile = new File(root, "myphoto" + ".jpg");
        cameraImageUri = Uri.fromFile(myFile);

        // One explicit capture intent is built for each installed activity that handles
        // ACTION_IMAGE_CAPTURE, each told to write to cameraImageUri; with no camera app the
        // chooser offers only the gallery intent.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo res : listCam) {
          final String packageName = res.activityInfo.packageName;
          final Intent iCamera = new Intent(captureIntent);
          iCamera.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo
                  .name));
          iCamera.setPackage(packageName);
          iCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
          cameraIntents.add(iCamera);
        }

        final Intent chooserIntent = Intent.createChooser(intent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new
                Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, 1);
      }
    });

    currentPasswordField = (EditText) findViewById(R.id.currentpass);
    newPasswordField = (EditText) findViewById(R.id.newpass);
    confirmPasswordField = (EditText) findViewById(R.id.confirmpass);
    // The password variation masks the typed text; setting the default typeface afterwards
    // replaces the monospace font that password input types switch to.
    currentPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType
            .TYPE_CLASS_TEXT);
    newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType
            .TYPE_CLASS_TEXT);
    confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType
            .TYPE_CLASS_TEXT);
    currentPasswordField.setTypeface(Typeface.DEFAULT);
    newPasswordField.setTypeface(Typeface.DEFAULT);
    confirmPasswordField.setTypeface(Typeface.DEFAULT);

    // Every reply first dismisses the progress dialog, and while the "appdeprecated" flag is set
    // only the logged-on-elsewhere dialog is shown. Otherwise the broadcast's "request_tag"
    // selects one of two branches, and each parses the JSON reply and dispatches on the reply's
    // own "tag"; a "success" of 500 shows the logged-on-elsewhere dialog before the tag is looked
    // at.
    responseReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        dismissProgressDialog();

        if (!preferences.getBoolean("appdeprecated", false)) {
          if (intent.getStringExtra("request_tag").equals("changepassword")) {
            String response;

            response = intent.getStringExtra("response_string");

            try {
              if (!preferences.getBoolean("appdeprecated", false)) {
                // A null "response_string" leaves the screen unchanged apart from the dismissed
                // dialog.
                if (response != null) {
                  JSONObject responseJson = new JSONObject(response);
                  String tag = responseJson.getString("tag"),
                          image;
                  int serverresponse = responseJson.getInt("success");

                  if (serverresponse == 500)
                  {
                    showLoggedOnElsewhereDialog();
                  } else if (tag.equals("changepassword")) {
                    // For a password change, 0 confirms and closes the screen, 200 and 300 get
                    // their own messages, and any other code gets the generic one.
                    if (serverresponse == 0) {
                      Toast.makeText(ChangeProfileActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
                      ChangeProfileActivity.this.finish();
                    } else if (serverresponse == 200) {
                      showSnackbar("Your current password seems to be wrong");
                    } else if (serverresponse == 300) {
                      showSnackbar("New password cannot be same as current password");
                    } else {
                      showSnackbar("Something went wrong! Please try again");
                    }
                  } else if (tag.equals("uploadimage")) {
                    if (serverresponse == 0) {
                      image = responseJson.getString("image");
                      // The new URL is stored under "image" in the preferences onCreate reads, so
                      // reopening this screen shows it; AddToDatabaseService is then asked to
                      // update ("update_db" true) the friends row for this user's id with the same
                      // URL.
                      SharedPreferences.Editor editor = getSharedPreferences
                              ("USERPREFERENCE", MODE_PRIVATE).edit();
                      editor.putString("image", image);
                      editor.apply();

                      Intent addIntent = new Intent(ChangeProfileActivity.this,
                              AddToDatabaseService.class);
                      Uri friendUri = BingoContract.FriendsContract.buildFriendUri(userId);
                      ContentValues values = new ContentValues();
                      values.put("image", image);
                      addIntent.putExtra("add_values", values);
                      addIntent.putExtra("add_uri", friendUri);
                      addIntent.putExtra("update_db", true);
                      startService(addIntent);

                      // Reload the new photo while bypassing memory and network caches
                      RequestCreator imageRequest = Picasso.with(ChangeProfileActivity.this).load(image);
                      imageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                      imageRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                      imageRequest.placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo)
                              .into(profileImage, null);
                    } else {
                      showSnackbar("Image couldn't be uploaded. Please try again.");
                    }
                  }
                }
              } else {
                showLoggedOnElsewhereDialog();
              }
            } catch (Exception e) {
              // Malformed JSON or a missing "tag", "success" or "image" field throws a
              // JSONException and ends here with the generic message.
              showSnackbar("Something went wrong! Please try again");
            }
          } else {
            if (intent.getStringExtra("request_tag").equals("uploadimage")) {
              String response;

              // The upload branch hides the loading bar for every reply, including a null
              // response, after which nothing else changes.
              loadingBar.setVisibility(View.GONE);
              response = intent.getStringExtra("response_string");

              try {
                if (!preferences.getBoolean("appdeprecated", false)) {
                  if (response != null) {
                    JSONObject responseJson = new JSONObject(response);
                    String tag = responseJson.getString("tag"),
                            image;
                    int serverresponse = responseJson.getInt("success");

                    if (serverresponse == 500)
                    {
                      showLoggedOnElsewhereDialog();
                    } else if (tag.equals("changepassword")) {
                      if (serverresponse == 0) {
                        Toast.makeText(ChangeProfileActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
                        ChangeProfileActivity.this.finish();
                      } else if (serverresponse == 200) {
                        showSnackbar("Your current password seems to be wrong");
                      } else if (serverresponse == 300) {
                        showSnackbar("New password cannot be same as current password");
                      } else {
                        showSnackbar("Something went wrong! Please try again");
                      }
                    } else if (tag.equals("uploadimage")) {
                      if (serverresponse == 0) {
                        image = responseJson.getString("image");
                        SharedPreferences.Editor editor = getSharedPreferences
                                ("USERPREFERENCE", MODE_PRIVATE).edit();
                        editor.putString("image", image);
                        editor.apply();

                        Intent addIntent = new Intent(ChangeProfileActivity.this,
                                AddToDatabaseService.class);
                        Uri friendUri = BingoContract.FriendsContract.buildFriendUri(userId);
                        ContentValues values = new ContentValues();
                        values.put("image", image);
                        addIntent.putExtra("add_values", values);
                        addIntent.putExtra("add_uri", friendUri);
                        addIntent.putExtra("update_db", true);
                        startService(addIntent);

                        // Reload the new photo while bypassing memory and network caches
                        RequestCreator imageRequest = Picasso.with(ChangeProfileActivity.this).load(image);
                        imageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                        imageRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                        imageRequest.placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo)
                                .into(profileImage, null);
                      } else {
                        showSnackbar("Image couldn't be uploaded. Please try again.");
                      }
                    }
                  }
                } else {
                  showLoggedOnElsewhereDialog();
                }
              } catch (Exception e) {
                // Parse failures in the upload branch end here with the generic message, as in the
                // password branch.
                showSnackbar("Something went wrong! Please try again");
              }
            }
          }
        } else {
          showLoggedOnElsewhereDialog();
        }
      }
    };

    // Validation runs first and marks the first bad field; only then are the trimmed new and
    // confirm passwords compared. Both passwords are encrypted with AesEncryptor and hex-encoded
    // before going into the request, and the progress dialog stays up until responseReceiver
    // dismisses it.
    Button submitPasswords = (Button) findViewById(R.id.submit);
    submitPasswords.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          if (validateFields(currentPasswordField, newPasswordField, confirmPasswordField)) {
            if (newPasswordField.getText().toString().trim().equals(confirmPasswordField
                    .getText().toString().trim())) {
              dismissSnackbar();
              AesEncryptor encryptor = new AesEncryptor();
              String currentPassword = AesEncryptor.toHex(encryptor.encrypt(
                      currentPasswordField.getText().toString().trim()));
              String newPassword = AesEncryptor.toHex(encryptor.encrypt(newPasswordField
                      .getText().toString().trim()));
              ContentValues values = MultipartRequest.buildContentValues(new String[]{"tag",
                              "id", "gcmtoken", "password", "newpassword"},
                      new String[]{"changepassword", String.valueOf(userId),
                              preferences.getString("tokenreceived", ""),
                              currentPassword, newPassword});
              progressDialog.show();
              Intent intent = new Intent(ChangeProfileActivity.this, ResponseService.class);
              intent.putExtra("request_content_values", values);
              intent.putExtra("request_tag", "changepassword");
              startService(intent);
            } else {
              showSnackbar("New and Confirm passwords do not match");
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          showSnackbar("Something went wrong! Please try again");
        }
      }
    });
  }

  /**
   * Checks fields in the given order and stops at the first failure, setting an error on that
   * field only. Each EditText must be non-empty after trimming, have no space anywhere in its raw
   * text, and, when its tag equals one of the three password string resources, be 6 to 15
   * characters long; other views are skipped. For example "abc" fails the length rule, while "ab
   * cdefg" fails the space rule before length is checked.
   */
  private boolean validateFields(View... fields) {
    boolean validated;

    try {
      validated = true;

      for (int i = 0; i < fields.length; i++) {
        if (fields[i] instanceof EditText) {
          if (((EditText) fields[i]).getText().toString().trim().length() == 0) {
            ((EditText) fields[i]).setError("cannot be empty");
            validated = false;
            break;
          } else {
            if (((EditText) fields[i]).getText().toString().contains(" ")) {
              ((EditText) fields[i]).setError("no spaces allowed");
              validated = false;
              break;
            } else {
              if (((EditText) fields[i]).getTag().equals(getString(R.string.currentpass)) ||
                      (((EditText) fields[i]).getTag().equals(getString(R.string.newpass))||
                              ((EditText) fields[i]).getTag().equals(getString(R.string.confirmpass)))) {
                // Length is measured on the raw text, which holds no spaces by this point; 6 and
                // 15 themselves pass.
                if (((EditText) fields[i]).getText().toString().length() < 6 ||
                        ((EditText) fields[i]).getText().toString().length() > 15) {
                  ((EditText) fields[i]).setError("password should be between 6 and 15 characters");
                  validated = false;
                  break;
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // A field with no tag makes getTag() return null, so the equals call throws and validation
      // fails here.
      e.printStackTrace();
      validated = false;
      showSnackbar("Something went wrong! Please try again");
    }

    return validated;
  }

  /**
   * Dismisses any visible message before reusing the single snackbar, so only the latest message
   * shows; the snackbar is created in onCreate, so this relies on onCreate having run.
   */
  private void showSnackbar(String message) {
    dismissSnackbar();
    snackbar.setText(message);
    snackbar.show();
  }

  /**
   * Writes the bitmap as a full-quality JPEG named name in the hidden ".Bingo" folder of the
   * public Pictures directory, creating the folder when missing and overwriting any file of the
   * same name. Returns the absolute path, or null if any step throws, including when bitmap is
   * null.
   */
  private String saveBitmap(Bitmap bitmap, String name) {
    String path = null;
    FileOutputStream fileOutputStream = null;
    try {
      File dest = new File(Environment.getExternalStoragePublicDirectory(Environment
              .DIRECTORY_PICTURES), ".Bingo");
      if (!dest.exists()) {
        dest.mkdirs();
      }

      File file = new File(Environment.getExternalStoragePublicDirectory(Environment
              .DIRECTORY_PICTURES).getPath() + "/.Bingo", name);
      fileOutputStream = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      // get absolute path
      path = file.getAbsolutePath();
      fileOutputStream.flush();
      fileOutputStream.close();
    } catch (Exception e) {
      showSnackbar("Something went wrong! Please try again");
    } finally {
      // Closes the stream when an exception skipped the close above; closing it again after a
      // successful close has no effect.
      try {
        if (fileOutputStream != null) {
          fileOutputStream.close();
        }
      } catch (Exception e) {
      }
    }
    return path;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismissing both here keeps the snackbar and dialog from outliving the activity's window.
    dismissSnackbar();
    dismissProgressDialog();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's up arrow returns to this activity's parent instead of just finishing.
        NavUtils.navigateUpFromSameTask(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void dismissSnackbar() {
    // The null check lets this run even when onCreate has not created the snackbar.
    if (snackbar != null) {
      if (snackbar.isShown()) {
        snackbar.dismiss();
      }
    }
  }

  private void dismissProgressDialog() {
    // Called from responseReceiver and onDestroy; the checks make it a no-op when the dialog is
    // absent or already hidden.
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }

  @Override
  protected void onPause() {
    // Responses broadcast while the activity is paused reach no receiver here, since it listens
    // only between onResume and onPause.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered after super.onResume, matching the unregister in onPause, so each resume
    // registers the receiver once.
    LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver,
            new IntentFilter("response_intent"));
  }
}
