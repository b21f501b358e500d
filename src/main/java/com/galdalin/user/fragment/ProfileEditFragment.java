/*
 * Lets the signed-in user edit first name, last name and email, view the phone number and country
 * code, and replace the profile picture. onCreateView fills the form from the profile cached in
 * DbManager under "profile", and it detaches the save button so that showActionBar can place it in
 * the activity's action bar. Saving checks the fields in a fixed order and posts them to the
 * EditProfile API; on success the fragment pops itself off the back stack. The picture button
 * offers camera or gallery; onActivityResult turns the result into a Bitmap, and uploadPicture
 * sends it as JPEG, then writes the returned picture URL back into the cached profile so other
 * screens can refresh.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.UploadSingleImageResponse;
import com.galdalin.user.model.ViewProfileResponse.Profile;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * onClick handles the save button and the picture-edit button by view id, plus the country-code
 * view if a click on it reaches this listener.
 */
public class ProfileEditFragment extends DefaultFragment implements
        View.OnClickListener {

    /**
     * This button is never shown inside the form: onCreateView removes it from the inflated
     * layout, and showActionBar adds it to the action bar container.
     */
    private View mBtnSave;
    private RoundedImageView mImgUser;
    private EditText mTxtFirstName;
    private EditText mTxtLastName;
    private EditText mTxtEmail;
    private AutoCompleteTextView mTxtMobile;
    private TextView mTxtCountryCode;

    /**
     * Becomes true once showActionBar has placed the save button. If it is still false when the
     * activity is created, onActivityCreated asks the activity to recheck the fragment so that
     * showActionBar runs.
     */
    boolean mIsNavBarUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_edit, container,
                false);
        mBtnSave = v.findViewById(R.id.btn_save);
        ((ViewManager) mBtnSave.getParent()).removeView(mBtnSave);
        mBtnSave.setOnClickListener(this);

        mImgUser = (RoundedImageView) v.findViewById(R.id.img_user);
        mTxtFirstName = (EditText) v.findViewById(R.id.txt_firstname);
        mTxtLastName = (EditText) v.findViewById(R.id.txt_lastname);
        mTxtEmail = (EditText) v.findViewById(R.id.txt_email);
        mTxtMobile = (AutoCompleteTextView) v.findViewById(R.id.txt_mobile);
        mTxtCountryCode = (TextView) v.findViewById(R.id.txt_countrycode);
        // The hint and the default country code come from static values in Util; a cached profile
        // loaded below replaces the country code.
        mTxtMobile.setHint(Util.mTxtMobileHint);
        mTxtCountryCode.setText(Util.mCountryCode);

        // The number field is disabled, so the stored number is shown but cannot be typed over
        // here. It is still read and checked on save.
        mTxtMobile.setEnabled(false);
        v.findViewById(R.id.btn_edit).setOnClickListener(this);

        // Any failure while reading or parsing the cached profile is swallowed, which leaves the
        // form empty until the user types.
        try {
            Profile p = DbManager.getInstance()
                    .getDbKeyObject("profile", Profile.class);
            updateUI(p);
        } catch (Exception ex) {
        }

        prepareAutocomplete();

        return v;
    }

    /**
     * Fills the phone field's suggestions from Util.getListPhone and opens the full list on a
     * click or when the field gains focus, so suggestions appear without typing. Nothing is set up
     * when the fragment is not attached, because the adapter needs a context.
     */
    private void prepareAutocomplete() {
        if(getActivity() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), R.layout.list_autocomplete, Util.getListPhone(getActivity()));
            mTxtMobile.setAdapter(adapter);

            mTxtMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTxtMobile.showDropDown();
                }
            });

            mTxtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        mTxtMobile.showDropDown();
                    }
                }
            });
        }
    }

    /**
     * When showActionBar has not yet run for this instance, the host is asked to recheck the
     * current fragment. A host that is not a DefaultActivity throws, and that exception is
     * ignored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mIsNavBarUpdated) {
            try {
                ((DefaultActivity) getActivity()).forceCheckFragment();
            } catch (Exception e) {
            }
        }
    }

    /**
     * On the first call the button was already detached in onCreateView, so getParent() returns
     * null; removeView on it throws, and the catch ignores that. On later calls the button is
     * taken off its old container before it is added to the new one. Returns true in every case.
     */
    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        if (mBtnSave != null) {
            try {
                ((ViewManager) mBtnSave.getParent()).removeView(mBtnSave);
            } catch (Exception ex) {
            }
            right.addView(mBtnSave);
            txtTitle.setText("MY PROFILE");
            mIsNavBarUpdated = true;
        } else
            mIsNavBarUpdated = false;
        return true;
    }

    /**
     * Does nothing when the profile is null or the views are not created yet. It also records the
     * first name in mFirstName, which uploadPicture sends as the file name.
     */
    private void updateUI(Profile profile) {
        if (profile != null && mTxtFirstName != null) {
            mImgUser.setImageUrl(profile.PictureUrl, VolleyImageCacheManager
                    .getInstance().getImageLoader());
            mTxtFirstName.setText(profile.FirstName);
            mFirstName = profile.FirstName;
            mTxtLastName.setText(profile.LastName);
            mTxtEmail.setText(profile.Email);
            mTxtMobile.setText(profile.PhoneNumber);
            mTxtCountryCode.setText(profile.CountryCode);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save: {
                // First and last names are trimmed; email and mobile are used exactly as typed.
                String fname = mTxtFirstName.getText().toString().trim();
                String lname = mTxtLastName.getText().toString().trim();
                String email = mTxtEmail.getText().toString();
                String countryCode = mTxtCountryCode.getText().toString(), mobile = mTxtMobile
                        .getText().toString();

                // The checks run in this order and stop at the first failure, so the user sees a
                // single alert and nothing is sent. Only the first name has an explicit empty
                // check; an empty last name is judged by Util.isValidName alone.
                if (fname.length() == 0) {
                    showAlert("Please input your first name");
                    break;
                }

                if(!Util.isValidName(fname)) {
                    showAlert("Please input a valid first name (only alphabet)");
                    break;
                }

                if(!Util.isValidName(lname)) {
                    showAlert("Please input a valid last name (only alphabet)");
                    break;
                }

                if (email.length() == 0) {
                    showAlert("Please input your email");
                    break;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showAlert("Please input valid email");
                    break;
                }

                if (mobile.length() == 0) {
                    showAlert("Please input your mobile number");
                    break;
                }

                // The length is counted on the raw text, so an 8-character entry such as 81234567
                // is rejected, while 812345678 passes.
                if (mobile.length() < 9) {
                    showAlert("Please input valid mobile number");
                    break;
                }


                try {
                    JSONObject param = new JSONObject();
                    param.put("Email", email);
                    param.put("CountryCode", countryCode);
                    param.put("PhoneNumber", mobile);
                    param.put("FirstName", fname);
                    param.put("LastName", lname);

                    // Each network callback below pairs this call with a hideWait.
                    showWait();
                    NetworkManager.getApi("EditProfile", param,
                            DefaultResponse.class,
                            new DefaultListener<DefaultResponse>() {
                                @Override
                                public void onSuccess(Response body,
                                                      Response rawResponse) {
                                    super.onSuccess(body, rawResponse);
                                    try {
                                        DefaultResponse resp = Converter
                                                .toDefaultResponse(body);
                                        // The parsed body wraps the actual result in its
                                        // EditProfile member, which carries the validity flag and
                                        // the message.
                                        resp = resp.EditProfile;
                                        if (resp.isValid()) {
                                            // On success the user must dismiss the alert, and its
                                            // click pops this fragment off the back stack,
                                            // returning to the previous screen.
                                            DefaultFragment.showAlert(
                                                    getActivity(),
                                                    resp.Message,
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                View paramView) {
                                                            getFragmentManager()
                                                                    .popBackStack();
                                                        }
                                                    });
                                        } else {
                                            showAlert(resp.Message);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // This call comes after the try, so the indicator is hidden
                                    // even when parsing the response throws.
                                    hideWait();
                                }

                                @Override
                                public void onFailure(RetrofitError error) {
                                    super.onFailure(error);
                                    showErrorAlert(error);
                                    hideWait();
                                }
                            });
                } catch (Exception ex) {
                }
                break;
            }
            // Opens the country list. A result carrying that fragment's REQ_CODE_COUNTRYID is
            // handled in onActivityResult, which reads the "countryCode" extra.
            case R.id.txt_countrycode: {
                CountryCodeListFragment f = new CountryCodeListFragment();
                ((HomeActivity) getActivity()).showFragment(f, true);
                break;
            }
            case R.id.btn_edit: {
                // The dialog offers three choices: Camera and Photo Library each start an activity
                // for a result, and Cancel only closes the dialog.
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle("Please select source");
                b.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cameraIntent = new Intent(
                                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the
                        // intent
                        if (cameraIntent
                                .resolveActivity(getActivity().getPackageManager()) != null) {
                            File f = null;
                            // Create the File where the photo should go
                            try {
                                f = createImageFile();
                            } catch (IOException ex) {
                            }

                            // The camera is started only when a target file was created; otherwise
                            // the tap does nothing.
                            if (f != null) {
                                // EXTRA_OUTPUT makes the camera write the photo into this file.
                                // onActivityResult then loads the photo from mCurrentPhotoPath,
                                // not from the result Intent.
                                cameraIntent.putExtra(
                                        android.provider.MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(f));
                                startActivityForResult(cameraIntent,
                                        REQUEST_CODE_CAMERA);
                            }
                        }
                    }
                });

                b.setNegativeButton("Photo Library", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(
                                photoPickerIntent, "Select Picture"),
                                REQUEST_CODE_GALLERY);
                    }
                });
                b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                b.create().show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Set by createImageFile with a "file:" prefix and read back when the camera result arrives.
     */
    String mCurrentPhotoPath;
    /**
     * onActivityResult uses these request codes to tell camera results from gallery results.
     */
    public final static int REQUEST_CODE_GALLERY = 1339;
    public final static int REQUEST_CODE_CAMERA = 1337;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                    // Dropping the five characters of "file:" turns "file:/x/JPEG_1.jpg" into
                    // "/x/JPEG_1.jpg". Any failure, such as a null path or an image that cannot be
                    // decoded, shows the generic request error.
                    try {
                        // Strip the "file:" prefix to get the plain path
                        Bitmap bitmap = EmailSignupFragment.getBitmap(mCurrentPhotoPath.substring(5));
                        // Besides logging, this line dereferences the bitmap, so a null result
                        // from getBitmap throws here and leads to the error alert instead of an
                        // upload.
                        Log.d("xxx", "bitmap "+bitmap.getWidth()+"x"+bitmap.getHeight());

                        uploadPicture(bitmap);
                    } catch (Exception ex) {
                        showAlert(getResourceString(R.string.default_request_error));
                    }
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            // A cancelled pick, or an OK result with a null Intent, does nothing.
            if (resultCode == Activity.RESULT_OK) {
                // galery Image is in Data
                if (data != null) {
                    try {
                        // Resolve the picked content URI to a file path through the DATA column. A
                        // null cursor or missing column throws, and that shows an error, so nothing
                        // is uploaded.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                        String picturePath;
                        try {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        // Set only when the content had to be copied, so that only a temporary
                        // copy is deleted after decoding.
                        File copy = null;
                        if (picturePath == null) {
                            // A provider without a file path: its content is read into a file.
                            copy = File.createTempFile("picked", ".jpg", getActivity().getCacheDir());
                            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                            OutputStream out = new FileOutputStream(copy);
                            byte[] buffer = new byte[8192];
                            // The loop copies in 8 KB chunks and stops at the first read that
                            // returns 0 or less.
                            for (int n; (n = in.read(buffer)) > 0; )
                                out.write(buffer, 0, n);
                            in.close();
                            out.close();
                            // From here on, both cases are handled alike through a plain file
                            // path.
                            picturePath = copy.getAbsolutePath();
                        }

                        Bitmap bitmap = EmailSignupFragment.getBitmap(picturePath);
                        // The temporary copy is deleted once it has been decoded, because the
                        // Bitmap no longer needs the file.
                        if (copy != null)
                            copy.delete();
                        Log.d("xxx", "bitmap "+bitmap.getWidth()+"x"+bitmap.getHeight());

                        uploadPicture(bitmap);
                    } catch (Exception ex) {
                        showAlert(getResourceString(R.string.default_request_error));
                    }
                }
            }
        } else if (requestCode == CountryCodeListFragment.REQ_CODE_COUNTRYID && resultCode == Activity.RESULT_OK) {
            mTxtCountryCode.setText(data.getStringExtra("countryCode"));
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 80 and posts the bytes to ImageUploadForMobile.ashx
     * under NetworkManager.URL_ROOT. The string parameters go separately and carry the session
     * token stored under "token", the module name and fixed metadata.
     */
    private void uploadPicture(final Bitmap bitmap) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Method", "POST");
            params.put("LoginSessionKey", DbManager.getInstance().getDbKeyValue("token"));
            // The first name recorded by updateUI is sent as the file name; it stays null when no
            // cached profile was loaded.
            params.put("FileName", mFirstName);
            params.put("ModuleName", "profilepic");
            params.put("Latitude", "0");
            params.put("Logitude", "0");
            params.put("Description", "profile_image");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bo);

            showWait();
            NetworkManager.httpPost(NetworkManager.URL_ROOT+"ImageUploadForMobile.ashx", params, bo.toByteArray(), UploadSingleImageResponse.class, new DefaultListener<UploadSingleImageResponse>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    showAlert(error.getLocalizedMessage());
                    hideWait();
                }

                @Override
                public void onResponse(final UploadSingleImageResponse response) {
                    super.onResponse(response);

                    // Only a valid response updates the image, the cached profile and the menu
                    // header. Both branches show the server's message and then hide the wait
                    // indicator.
                    if(response.UploadSingleImage.isValid()) {
                        try {
                            // The uploaded bitmap is shown at once, without waiting for the new
                            // URL to load.
                            mImgUser.setImageBitmap(bitmap);
                        } catch (Exception ex) {
                        }

                        try {
                            // The cached profile is read as JSON, given the new PictureUrl and
                            // stored again, so the next updateUI on either profile screen loads
                            // the new image. Util.notifyToUpdateProfile then signals the change
                            // through the activity.
                            Profile profile = new Gson().fromJson(DbManager.getInstance().getDbKeyValue("profile"), Profile.class);
                            profile.PictureUrl = response.UploadSingleImage.Data.PictureUrl;

                            DbManager.getInstance().setDbKeyValue("profile", profile);
                            Util.notifyToUpdateProfile(getActivity());
                        } catch (Exception ex) {
                        }

                        // Refreshes the activity's menu header; the exception is ignored when the
                        // host is not a HomeActivity.
                        try {
                            ((HomeActivity)getActivity()).updateMenuHeader();
                        } catch (Exception ex) {
                        }

                        showAlert(response.UploadSingleImage.Message);

                    } else {
                        showAlert(response.UploadSingleImage.Message);
                    }

                    hideWait();
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an empty JPEG in the public Pictures directory for the camera to fill. Its name is
     * "JPEG_" plus a yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile adds a unique
     * part before ".jpg", so two shots in the same second still get different files. An
     * IOException here means the camera is not started.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );
        // Keep a file: path to load the captured photo later
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Holds the first name from the last profile passed to updateUI; edits typed into the form do
     * not change it.
     */
    String mFirstName;
}
