package com.pririlin.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.pririlin.R;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The task result is the new picture location from the server's "user" object. It is null on any
 * failure, and also when the bitmap could not be cached.
 */
public class ProfilePictureUploadTask extends AsyncTask{

    Context context;
    FileInputStream imageStream;
    String userId;
    String apiKey;

    @Override
    protected Object doInBackground(Object[] params) {
        return uploadPicture();
    }

    public ProfilePictureUploadTask(Context context, Bitmap image, int userId, String apiKey){
        this.context = context;
        this.userId = Integer.toString(userId);
        this.apiKey = apiKey; // for authorization to the server
        // cacheBitmap reads context and userId, so both must be assigned before this call.
        this.imageStream = cacheBitmap(image);
    }

    /**
     * Every exception thrown inside the try block ends in a null result. This includes the
     * AppException raised after an authentication failure, so the caller cannot tell one failure
     * from another.
     */
    private String uploadPicture(){
        String apiStatusCheck;
        String pictureLocation = null;
        try{
            // if image is valid
            if(imageStream != null){
                String urlString = context.getString(R.string.server_url) + "v0/uploadpicture";
                apiStatusCheck = "Request url: "+urlString+", apiKey: "+apiKey;

                JSONObject jsonObject = JsonParser.uploadPicture(urlString, userId, apiKey, imageStream);
                // not valid response
                if(jsonObject == null) throw new Exception();
                // success arrives as text and is parsed, so a non-numeric value throws and the
                // method returns null.
                if(jsonObject.getString("success") != null){
                    if(Integer.parseInt(jsonObject.getString("success")) == 1) {
                        String userString = jsonObject.getJSONObject("user").toString();

                        Gson gson = new Gson();
                        MyProfile myProfile = gson.fromJson(userString, MyProfile.class);
                        pictureLocation = myProfile.getPicture();
                        apiStatusCheck = "Return new image: " + pictureLocation;

                    }else{  // valid response and failed

                        //check api response error
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(jsonObject.toString(), ErrorResponse.class);

                        // Error code 50 sends the invalid-authentication broadcast before the
                        // upload is abandoned.
                        if( (errorResponse.error == 50)){
                            ServerSideApi.broadcastInvalidAuthentication(context);
                            // throw exception to be handled and end execution
                            throw new AppException();
                        }
                        throw new Exception();
                    }

                }else{
                    // valid json response and failure so throw exception
                    throw new Exception();
                }

            }
        }catch(Exception e){
            // something went wrong !!
            return null;
        }

        return pictureLocation;
    }


    /**
     * Writes the PNG to profile<userId>.png in the cache directory, replacing an earlier file
     * for the same id, then reopens it for reading. Returns null if writing or reopening fails.
     */
    private FileInputStream cacheBitmap(Bitmap image){
        // cache image locally
        File imageFile = new File(context.getCacheDir(), "profile"+userId+".png");
        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 0.
        image.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapData = bos.toByteArray();

        //write the bytes in file
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(bitmapData);
            fos.flush();

            return new FileInputStream(imageFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
