/*
 * Base screen for showing the signed-in user's profile and changing its picture. onCreateView
 * reads the stored profile, registers two broadcast receivers, fills the shared views and then
 * hands the root view to the subclass through initViews. Each receiver reloads the profile,
 * refreshes the same views and calls onUserReloaded. A tap on the picture checks the storage
 * permission, offers camera or gallery, crops the image to a square, decodes a downsampled bitmap
 * and uploads it. A successful upload saves the new picture in the stored profile and broadcasts a
 * profile update. Subclasses supply the layout, extra views, a reload hook and a log tag.
 */
package com.pririlin.fragments.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.activities.base.EditProfileActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.util.ImageLoader;
import com.pririlin.util.NetworkUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The lifecycle and result callbacks are final, so subclasses extend this screen only through the
 * four abstract hooks.
 */
public abstract class AbstractProfileFragment extends Fragment {

    /**
     * Request codes must differ so onActivityResult can tell camera and gallery results apart.
     */
    private static final int REQ_CAMERA = 1888;
    /**
     * The gallery code comes from the crop library because Crop.pickImage starts that activity
     * itself and its result must be matched here.
     */
    private static final int REQ_GALLERY = Crop.REQUEST_PICK;
    private static final int REQUEST_APP_SETTINGS = 2;

    /**
     * Null until onCreateView runs; updateProfileViews returns early while it is null.
     */
    private View rootView;
    private ImageButton profileImageButton;
    private ImageView organizationLogoImageView;
    private RelativeLayout organizationLogoLayout;
    private ProgressDialog uploadDialog;

    /**
     * Replaced on every broadcast-driven reload and updated in place after a successful upload.
     */
    private MyProfile user;
    private TextView likesTextView;
    private ImageView likeIcon;
    /**
     * Absolute path of the temp file the camera writes into; set just before the camera is
     * launched and read when its result arrives.
     */
    private String photoPath;
    /**
     * Kept so the list item listener can close the chooser that builder.show() returned.
     */
    AlertDialog pictureDialog;
    private RelativeLayout profileLayout;
    private Snackbar snackbar;

    /**
     * The inflated layout must hold every view id looked up in this class; all lookups except
     * nameTextView are used without a null check.
     */
    protected abstract int getLayoutId();

    /**
     * Called after each broadcast reload, once the shared views have been refreshed.
     */
    protected abstract void onUserReloaded(Context context);

    /**
     * Called last in onCreateView, after the shared views are bound and filled.
     */
    protected abstract void initViews(View rootView);

    protected abstract String getLogTag();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(getLayoutId(), parent, false);
        // The profile is read before any view is filled, since every step below reads its fields.
        user = PririlinProviderDao.getProfile(rootView.getContext());
        if (savedInstanceState != null) {
            // Restores the camera file path when the screen is rebuilt, for example after rotation
            // while the camera app is open.
            photoPath = savedInstanceState.getString("photoPath");
        }

        profileLayout = (RelativeLayout) rootView.findViewById(R.id.profileLayout);

        // Both receivers are registered here and unregistered in onDestroyView(); the two lists must stay
        // matched, since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(syncFinishedReceiver, new IntentFilter("com.pririlin.ACTION_FINISHED_SYNC"));
        getActivity().registerReceiver(profileUpdateReceiver, new IntentFilter("com.pririlin.ON_PROFILE_UPDATE_RECEIVED"));

        // Initialize like icon and likes count
        likeIcon = (ImageView) profileLayout.findViewById(R.id.ic_like_profile);
        // A count of zero or below shows the unliked icon; any positive count shows the liked one.
        if (user.lovesCount <= 0) {
            likeIcon.setImageResource(R.drawable.ic_unlike);
        } else {
            likeIcon.setImageResource(R.drawable.ic_like);
        }

        likesTextView = (TextView) profileLayout.findViewById(R.id.txt_number_likes);
        // Appending an empty string turns the int into text, e.g. 3 becomes "3"; passing the int
        // alone would call setText(int), which takes a string resource id.
        likesTextView.setText(user.lovesCount + "");

        profileImageButton = (ImageButton) rootView.findViewById(R.id.profileImageButton);
        profileImageButton.setOnClickListener(new ProfilePictureClickListener());

        organizationLogoImageView = (ImageView) rootView.findViewById(R.id.organizationLogoImageView);
        organizationLogoLayout = (RelativeLayout) rootView.findViewById(R.id.organizationLogoLayout);

        Button editNameButton = (Button) rootView.findViewById(R.id.editNameButton);
        editNameButton.setOnClickListener(new EditProfileClickListener());

        // The shared views are filled from the profile before the subclass sees the root view.
        updateProfileViews();
        updateProfileImage();

        initViews(rootView);
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may be in front while this screen is rebuilt; its result reads this path.
        outState.putString("photoPath", photoPath);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Closes a progress dialog that is still showing, so it does not outlive the view it
        // belongs to.
        dismissUploadDialog();
        getActivity().unregisterReceiver(syncFinishedReceiver);
        getActivity().unregisterReceiver(profileUpdateReceiver);
    }

    public BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLogTag();
            // Reloads from the content provider; when no profile is stored the views keep their
            // old values and the subclass hook is skipped.
            user = PririlinProviderDao.getProfile(context);

            if (user == null) {
                return;
            }

            // Update name, country and accept new connection
            updateProfileViews();

            // Update profile image
            updateProfileImage();

            onUserReloaded(context);
        }
    };

    public BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver also fires after this fragment's own upload, since PictureUploadTask
            // sends the same action.
            user = PririlinProviderDao.getProfile(context);
            updateProfileViews();
            updateProfileImage();
            onUserReloaded(context);
        }
    };

    private void updateProfileViews() {
        // Receivers can fire before the view exists or after the layout lacks a name view; both
        // cases leave the screen untouched.
        if (rootView == null) {
            return;
        }
        TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        if (nameTextView == null) {
            return;
        }

        // Updates user name
        nameTextView.setText(user.getFirstName() + " " + user.getLastName());

        // The organization logo row shows only for a non-student with a non-empty logo value;
        // otherwise the whole row is hidden.
        if (!user.isStudent() && !user.getOrganizationLogo().isEmpty()) {
            organizationLogoLayout.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(getContext(), user.getOrganizationLogo(), organizationLogoImageView);
        } else {
            organizationLogoLayout.setVisibility(View.GONE);
        }

        // Updates user country
        String location = user.getLocation(MyApplication.isArabicLocale());
        // A location made of two parts separated by three spaces shows only the second part
        String[] split = location.split("   ");
        // For example "North   South" shows "South", while a value with no separator or with three
        // parts is shown whole.
        if (split.length == 2) {
            location = split[1];
        }

        TextView countryTextView = (TextView) rootView.findViewById(R.id.countryTextView);
        countryTextView.setText(location);
        // An empty location hides the row instead of leaving a blank line.
        if (location.isEmpty()) {
            countryTextView.setVisibility(View.GONE);
        } else {
            countryTextView.setVisibility(View.VISIBLE);
        }

        TextView acceptNewTextView = (TextView) rootView.findViewById(R.id.acceptNewTextView);
        // Zero means the user does not accept new connections; any other value counts as
        // accepting. The text also differs by student or tutor, giving four messages.
        if (user.acceptsNew == 0) {
            acceptNewTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.doesnt_accept_new_connection_text));
            if (user.isStudent()) {
                acceptNewTextView.setText(getString(R.string.student_doesnt_accept_new_connection));
            } else {
                acceptNewTextView.setText(getString(R.string.tutor_doesnt_accept_new_connection));
            }
        } else {
            acceptNewTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.accept_new_connection_text));
            if (user.isStudent()) {
                acceptNewTextView.setText(getString(R.string.student_accept_new_connection));
            } else {
                acceptNewTextView.setText(getString(R.string.tutor_accept_new_connection));
            }

        }
    }

    private void updateProfileImage() {
        // An empty picture value loads the default image; any other value is passed to the loader
        // as the picture source.
        if (user.getPicture().isEmpty()) {
            ImageLoader.loadDefaultProfileImage(getContext(), profileImageButton);
        } else {
            ImageLoader.loadProfileImage(getContext(), user.getPicture(), profileImageButton);
        }
    }

    final class EditProfileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // No result is requested, so changes made there reach this screen only through the two
            // receivers.
            Intent intent = new Intent(getContext(), EditProfileActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Asks for the storage permission if needed, otherwise shows the picture chooser.
     */
    final class ProfilePictureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Checks if app has WRITE_EXTERNAL_STORAGE permission or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M /* Version 23*/) {
                // Runtime permission checks apply only from API 23; older versions get the
                // permission at install time and open the chooser directly.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Request permission
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // Request code 1 is the one handled in onRequestPermissionsResult.
                    requestPermissions(permissions, 1);
                } else {
                    // If it is already granted
                    showPictureChooser();
                }
            } else {
                // If android version is less than Marshmallow
                showPictureChooser();
            }
        }
    }

    private void showPictureChooser() {
        // Returns when the fragment is detached, since the dialog needs an activity.
        if (getActivity() == null) {
            return;
        }

        // The array order fixes the list positions: 0 opens the camera, 1 the gallery.
        final String[] choice = {getString(R.string.capture_image), getString(R.string.choose_from_gallery)};
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate the custom view
        View listviewLayout = inflater.inflate(R.layout.listview_profile_picture, null);

        // Create dialog builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(listviewLayout);

        // Setup adapter
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, choice);
        final ListView listView = (ListView) listviewLayout.findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Create the File where the photo should go
                        File photoFile;
                        try {
                            SimpleDateFormat.getDateInstance();
                            // Fourteen digits from year to second; Locale.US keeps the digits
                            // ASCII whatever the device language is.
                            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                                    .format(new Date());
                            String imageFileName = "PRIRILIN_" + timeStamp;
                            File storageDir = getActivity().getApplicationContext()
                                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            // createTempFile adds a unique part between prefix and suffix, so two
                            // photos taken within the same second still get different files.
                            photoFile = File.createTempFile(imageFileName,  /* prefix */
                                    ".jpg",         /* suffix */
                                    storageDir      /* directory */);

                            // Remember the path for the camera result
                            photoPath = photoFile.getAbsolutePath();

                        } catch (IOException e) {
                            Toast.makeText(getContext(), "Photo file can't be created, please try again", Toast.LENGTH_SHORT).show();
                            // The chooser stays open in this case, because the return skips the
                            // dismiss below.
                            return;
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The authority string must match the FileProvider declared for the
                            // app; the camera app gets a content URI rather than a raw file path.
                            Uri photoUri = FileProvider.getUriForFile(getContext(),
                                    "com.pririlin.fileprovider",
                                    photoFile);
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            // With EXTRA_OUTPUT set, the camera writes the image into the file,
                            // which is why onActivityResult reads photoPath instead of the
                            // returned intent.
                            startActivityForResult(cameraIntent, REQ_CAMERA);
                        }
                        break;
                    case 1:
                        getLogTag();
                        final Context context = getActivity().getApplicationContext();
                        // The library starts the gallery picker on behalf of this fragment, so the
                        // result comes back to onActivityResult under REQ_GALLERY.
                        Crop.pickImage(context, AbstractProfileFragment.this);
                        break;
                    default:
                        break;
                }
                // Closes the chooser after a camera or gallery launch has been started.
                if (pictureDialog != null) {
                    pictureDialog.dismiss();
                }
            }
        });

        // Show dialog
        pictureDialog = builder.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and nothing is shown.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        showPictureChooser();
                    } else {
                        // When a rationale is due, the user gets an explanation and the request is
                        // made again; otherwise the dialog offers the app's settings page, where
                        // the permission can still be granted.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showChoiceDialog(getString(R.string.external_storage_permission_rational), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        } else {
                            showChoiceDialog(getString(R.string.explain_why_we_need_external_storage_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the app detail settings page
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getActivity().getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Starts the settings screen as a new task, so it opens apart
                                    // from this app's back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // REQUEST_APP_SETTINGS is not handled in onActivityResult,
                                    // so returning from settings does not reopen the picture
                                    // chooser.
                                    AbstractProfileFragment.this.startActivityForResult(intent, REQUEST_APP_SETTINGS);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shared two-button dialog for the permission paths; the positive button runs setListener and
     * the negative one runs cancelListener.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener setListener, DialogInterface.OnClickListener cancelListener) {
        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_set), setListener)
                .setNegativeButton(getString(R.string.dialog_cancel), cancelListener)
                .create()
                .show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getLogTag();
        // Choose image from camera
        if (requestCode == REQ_CAMERA && resultCode == Activity.RESULT_OK) {
            // photoPath was set before the camera started, or restored from saved state if the
            // screen was rebuilt meanwhile.
            File imgFile = new File(photoPath);
            // If the camera reported success but no file exists, nothing further happens.
            if (imgFile.exists()) {
                getLogTag();
                startCrop(Uri.fromFile(imgFile));
            }
            return;
        }

        // Choose image from gallery
        if (requestCode == REQ_GALLERY && resultCode == Activity.RESULT_OK) {
            getLogTag();
            // The gallery returns the chosen image's URI in the result intent.
            startCrop(data.getData());
            return;
        }

        // Result of the crop screen
        if (requestCode == Crop.REQUEST_CROP) {
            // Success decodes, checks the network and uploads; a crop error shows its message; any
            // other result, such as cancel, does nothing.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = Crop.getOutput(data);
                // Decode a downsampled bitmap from the cropped image
                Bitmap bitmap;
                try {
                    bitmap = decodeSampledBitmap(getActivity(), uri);
                } catch (IOException e) {
                    // A decode failure is only logged; the user sees no message.
                    e.printStackTrace();
                    return;
                }

                // The network check runs after decoding, so an offline user sees the error only
                // after choosing and cropping.
                if (!NetworkUtils.isConnected(getContext())) {
                    showError(getString(R.string.no_connection));
                    return;
                }

                // The stored user's id and API key travel with the bitmap to the upload task.
                new PictureUploadTask(getActivity(), bitmap, user.id, user.apiKey).execute((Void) null);
            } else if (resultCode == Crop.RESULT_ERROR) {
                Toast.makeText(getActivity(), Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startCrop(Uri uri) {
        // The crop always writes to the same "cropped" file in the cache directory, so each crop
        // replaces the last; asSquare fixes a 1:1 frame.
        Crop.of(uri, Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"))).asSquare()
                .start(getActivity().getApplicationContext(), AbstractProfileFragment.this);
    }

    /////////////////////
    // ASYNC TASK HERE //
    /////////////////////

    public final class PictureUploadTask extends com.pririlin.tasks.ProfilePictureUploadTask {
        // The upload can outlast the screen, so the result is stored and broadcast through the
        // context the task was started with.
        private final Context startContext;

        /**
         * Keeps the starting context so the result can still be saved and broadcast if the
         * fragment is later detached.
         */
        public PictureUploadTask(Context context, Bitmap bitmap, int userId, String apiKey) {
            super(context, bitmap, userId, apiKey);
            startContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is created once and reused by later uploads.
            if (uploadDialog == null) {
                uploadDialog = new ProgressDialog(getActivity());
                uploadDialog.setMessage(getString(R.string.uploading_picture));
                uploadDialog.setIndeterminate(true);
                uploadDialog.setCancelable(false);
            }
            uploadDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task result is the new picture value as a String; null means the upload failed.
            String picture = (String) result;
            super.onPostExecute(picture);

            dismissUploadDialog();

            if (picture != null) {
                user.picture = picture;
                // The profile is written through the start context even if the fragment has been
                // detached.
                PririlinProviderDao.updateProfile(startContext, user);

                // Refresh image
                if (isAdded()) {
                    updateProfileImage();
                }

                // Sending broadcast so that all activities know that the profile image is updated,
                // so they update their views.
                Intent intent = new Intent("com.pririlin.ON_PROFILE_UPDATE_RECEIVED");
                // Every registered receiver of this action, this fragment's own
                // profileUpdateReceiver included, reloads the profile.
                startContext.sendBroadcast(intent);
            } else if (isAdded()) {
                // This means upload failed
                // Show unknown error
                showError(getString(R.string.error_unknown));
            }
        }
    }

    //////////////
    // UTILITES //
    //////////////

    /**
     * Decodes a bitmap downsampled by a power of two while both sides stay at least 400 px.
     */
    private static Bitmap decodeSampledBitmap(Context context, Uri imageUri) throws IOException {
        final int REQUIRED_SIZE = 400;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and returns no bitmap; the stream is then
        // reopened because this pass consumed it.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        int scale = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Each loop halves both sides and doubles the scale while both halves stay at least 400.
        // Example: 1600x1200 halves to 800x600 (scale 2), then 400x300 breaks, so the image is
        // decoded at 800x600. A side under 800 keeps scale 1.
        while (true) {
            width /= 2;
            height /= 2;

            if (width < REQUIRED_SIZE || height < REQUIRED_SIZE)
                break;

            scale *= 2;
        }
        options = new BitmapFactory.Options();
        // inSampleSize takes every scale-th pixel on each side, so memory falls by the square of
        // the scale.
        options.inSampleSize = scale;

        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void dismissUploadDialog() {
        // Safe to call when no upload has run or the dialog is already closed.
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    public final void showError(String message) {
        int duration = Snackbar.LENGTH_LONG;
        String text = getString(R.string.error_unknown);
        // The snackbar is attached to profileLayout and created with the generic error text, which
        // setText then replaces with the given message.
        snackbar = Snackbar.make(profileLayout, text, duration);
        snackbar.setText(message);
        snackbar.show();
    }
}
