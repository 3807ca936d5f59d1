/*
 * Synchronous client for the server's form-based JSON endpoints. Each static method builds a list
 * of name/value pairs, posts it with JsonParser.postForm to the server_url resource plus an
 * endpoint path, and hands the decoded result straight back to the caller. Every reply passes the
 * same check. A "success" value of 1 yields the result. Otherwise the body is read as
 * ErrorResponse, and error code 50 broadcasts ACTION_INVALID_AUTHENTICATION and then throws
 * AppException. Any other outcome, including a null reply, throws a plain Exception. The methods
 * share no state, so they can be called in any order.
 */
package com.pririlin.server_side;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.google.gson.Gson;
import com.pririlin.R;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.data.model.Werd;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerSideApi {

    /* Constants */
    public static final String ACTION_INVALID_AUTHENTICATION = "com.pririlin.INVALID_AUTHENTICATION";

    /* Fields */
    private final String logTag;

    /* Methods */
    // Constructor
    public ServerSideApi() {
        logTag = "ServerSide";
    }

    /**
     * Returns the profile that Gson decodes from the "user" object of a successful reply. It never
     * returns null, because every other path throws.
     */
    public static MyProfile getMyProfile(Context ctx, int id, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v0/myprofile";

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("myprofile", ""));
        params.add(new Pair<>("id", Integer.toString(id)));
        params.add(new Pair<>("apikey", apiKey));

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        // A null reply ends the call with the localized unknown-error message before any key is
        // read.
        if(json == null)
            throw new Exception(ctx.getString(R.string.error_unknown));

        // org.json's getString throws JSONException when "success" is absent, so such a reply
        // escapes as JSONException instead of reaching the final throw. A numeric value is turned
        // into text and parsed back, so 1 becomes "1" and then 1. Text that is not a number throws
        // NumberFormatException.
        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                // The "user" object is turned back into JSON text so Gson can map it onto
                // MyProfile.
                String myProfileJson = json.getJSONObject("user").toString();
                Gson gson = new Gson();
                MyProfile myProfile = gson.fromJson(myProfileJson, MyProfile.class);
                new StringBuilder("Return myProfile: ").append(myProfile.toString());
                return myProfile;
            }
            else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                // Only error code 50 is singled out. Any other code falls through to the generic
                // exception at the end.
                if(error.error == 50) {
                    // The broadcast goes out before the throw, so listeners learn of the rejected
                    // key even if the caller swallows AppException.
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        // Reached when "success" is not 1 and the error code is not 50.
        throw new Exception(ctx.getString(R.string.error_unknown));
    }

    /**
     * Searches one user type from offset start, 50 records per request. A tag t posts to
     * server_url + "v1/" + t and is also the name of the first form field.
     */
    public static ArrayList<User> searchUsers(Context ctx, String userTypeTag, int id, String name, String gender, String filterByCountry, String city, int start, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v1/" + userTypeTag;

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(userTypeTag, ""));
        params.add(new Pair<>("id", Integer.toString(id)));
        params.add(new Pair<>("start", Integer.toString(start)));
        // The page size is fixed at 50 here, but at 15 in the connection and lesson calls.
        params.add(new Pair<>("limit", Integer.toString(50)));

        // Add client criteria for querying the server
        params.add(new Pair<>("name", name));
        params.add(new Pair<>("gender", gender));
        params.add(new Pair<>("country", filterByCountry));
        params.add(new Pair<>("city", city));
        params.add(new Pair<>("apikey", apiKey));

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        // Unlike getMyProfile, the exceptions here carry no message, so getMessage() gives the
        // caller nothing to show.
        if(json == null)
            throw new Exception();

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                String r = json.getJSONArray("users").toString();

                Gson gson = new Gson();
                // Gson maps the "users" array onto User[]. An empty array gives an empty list
                // rather than an exception.
                User users[] = gson.fromJson(r, User[].class);
                ArrayList<User> myUsers = new ArrayList<User>();
                // The results are copied into an ArrayList, so the caller gets a list it can
                // change.
                for(User user : users) {
                    myUsers.add(user);
                }

                return myUsers;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception();
    }

    /**
     * lastUpdate must not be null, because isEmpty is called on it. Apart from the endpoint, the
     * page size and the optional fields, the request and its parsing match searchUsers.
     */
    public static List<User> getMyConnections(Context ctx, int id, int start, String lastUpdate, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v0/myconnections";

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("myconnections", ""));
        params.add(new Pair<>("id", Integer.toString(id)));
        params.add(new Pair<>("start", Integer.toString(start)));
        // Up to 15 connections are returned per call, starting at offset start.
        params.add(new Pair<>("limit", Integer.toString(15)));
        params.add(new Pair<>("apikey", apiKey));
        // An empty lastUpdate sends only the paging fields. Any other value sends it as
        // lastupdate, together with the device's time zone ID.
        if(!lastUpdate.isEmpty()) {
            params.add(new Pair<>("lastupdate", lastUpdate));
            params.add(new Pair<>("timezone", TimeZone.getDefault().getID()));
        }

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        if(json == null)
            throw new Exception();

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                String r = json.getJSONArray("users").toString();

                Gson gson = new Gson();
                User users[] = gson.fromJson(r, User[].class);
                ArrayList<User> myUsers = new ArrayList<>();
                for(User user : users) {
                    myUsers.add(user);
                }

                return myUsers;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception();
    }

    /**
     * Same parameters, paging and parsing as getMyConnections; only the endpoint path and tag
     * differ. A change to the request or the parsing of one is therefore not carried over to the
     * other.
     */
    public static List<User> getPendingConnections(Context ctx, int id, int start, String lastUpdate, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v0/pendingconnections";

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("pendingconnections", ""));
        params.add(new Pair<>("id", Integer.toString(id)));
        params.add(new Pair<>("start", Integer.toString(start)));
        params.add(new Pair<>("limit", Integer.toString(15)));
        params.add(new Pair<>("apikey", apiKey));
        if(!lastUpdate.isEmpty()) {
            params.add(new Pair<>("lastupdate", lastUpdate));
            params.add(new Pair<>("timezone", TimeZone.getDefault().getID()));
        }

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        if(json == null)
            throw new Exception();

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                String r = json.getJSONArray("users").toString();

                Gson gson = new Gson();
                User users[] = gson.fromJson(r, User[].class);
                ArrayList<User> myUsers = new ArrayList<>();
                for(User user : users) {
                    myUsers.add(user);
                }

                return myUsers;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception();
    }

    /**
     * Fetches up to 15 lessons from offset start and keeps only those whose studentId equals id.
     * The list can therefore hold fewer than 15 entries even when the server sent a full page.
     */
    public static List<FullLesson> getMyLessons(Context ctx, int id, int start, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v0/mylessons";

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("mylessons", ""));
        params.add(new Pair<>("id", Integer.toString(id)));
        params.add(new Pair<>("start", Integer.toString(start)));
        params.add(new Pair<>("limit", Integer.toString(15)));
        // Lesson requests always carry the time zone, unlike the connection calls, which send it
        // only together with lastupdate.
        params.add(new Pair<>("timezone", TimeZone.getDefault().getID()));
        params.add(new Pair<>("apikey", apiKey));

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        if(json == null)
            throw new Exception();

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                // Each element is decoded twice: once as a whole into FullLesson, then once for
                // each key lesson1 to lesson5 into the five Werd slots.
                JSONArray r = json.getJSONArray("lessons");

                Gson gson = new Gson();
                ArrayList<FullLesson> myLessons = new ArrayList<>();
                for(int i = 0; i < r.length(); i++) {
                    // JSONArray.getString returns an object element as its JSON text, which Gson
                    // then parses.
                    String lessonJson = r.getString(i);
                    FullLesson fullLesson = gson.fromJson(lessonJson, FullLesson.class);
                    // A missing lessonN key throws JSONException, which is swallowed, so that slot
                    // keeps whatever Gson set from the whole object. For example, an element
                    // holding only lesson1 and lesson3 overrides reciteWerd and reviseWerd and
                    // leaves the other three slots as Gson left them.
                    try {
                        String reciteWerd = r.getJSONObject(i).getString("lesson1");
                        fullLesson.reciteWerd = gson.fromJson(reciteWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String memorizeWerd = r.getJSONObject(i).getString("lesson2");
                        fullLesson.memorizeWerd = gson.fromJson(memorizeWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String reviseWerd = r.getJSONObject(i).getString("lesson3");
                        fullLesson.reviseWerd = gson.fromJson(reviseWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String nextMemorizeWerd = r.getJSONObject(i).getString("lesson4");
                        fullLesson.nextMemorizeWerd = gson.fromJson(nextMemorizeWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String nextReviseWerd = r.getJSONObject(i).getString("lesson5");
                        fullLesson.nextReviseWerd = gson.fromJson(nextReviseWerd, Werd.class);
                    }catch(JSONException ignored){}
                    // Lessons for any other student are dropped silently. If the server returned
                    // 15 and 3 belong to someone else, the caller gets 12.
                    if(fullLesson.studentId == id)
                        myLessons.add(fullLesson);
                }

                return myLessons;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception();
    }

    /**
     * Uses the same request and decoding as getMyLessons for studentId's lessons with the tutor
     * tutorId. The tutor's id is the one sent in the "id" field.
     */
    public static List<FullLesson> getMyStudentLessons(Context ctx, int tutorId, int studentId, int start, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v0/mystulessons";

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("mystulessons", ""));
        params.add(new Pair<>("id", Integer.toString(tutorId)));
        params.add(new Pair<>("studentid", Integer.toString(studentId)));
        params.add(new Pair<>("start", Integer.toString(start)));
        params.add(new Pair<>("limit", Integer.toString(15)));
        params.add(new Pair<>("timezone", TimeZone.getDefault().getID()));
        params.add(new Pair<>("apikey", apiKey));

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        if(json == null)
            throw new Exception();

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                JSONArray r = json.getJSONArray("lessons");

                Gson gson = new Gson();
                ArrayList<FullLesson> myLessons = new ArrayList<>();
                for(int i = 0; i < r.length(); i++) {
                    String lessonJson = r.getString(i);
                    FullLesson fullLesson = gson.fromJson(lessonJson, FullLesson.class);
                    try {
                        String reciteWerd = r.getJSONObject(i).getString("lesson1");
                        fullLesson.reciteWerd = gson.fromJson(reciteWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String memorizeWerd = r.getJSONObject(i).getString("lesson2");
                        fullLesson.memorizeWerd = gson.fromJson(memorizeWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String reviseWerd = r.getJSONObject(i).getString("lesson3");
                        fullLesson.reviseWerd = gson.fromJson(reviseWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String nextMemorizeWerd = r.getJSONObject(i).getString("lesson4");
                        fullLesson.nextMemorizeWerd = gson.fromJson(nextMemorizeWerd, Werd.class);
                    }catch(JSONException ignored){}

                    try{
                        String nextReviseWerd = r.getJSONObject(i).getString("lesson5");
                        fullLesson.nextReviseWerd = gson.fromJson(nextReviseWerd, Werd.class);
                    }catch(JSONException ignored){}
                    // Both ids must match. With tutorId 3 and studentId 8, a lesson of student 8
                    // with tutor 5 is dropped, even though the server returned it.
                    if(fullLesson.studentId == studentId && fullLesson.tutorId == tutorId )
                        myLessons.add(fullLesson);
                }

                return myLessons;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception();
    }


    /**
     * Sends one lesson as flat form fields. It returns true on success and throws otherwise, so it
     * never returns false.
     */
    public static boolean addLesson(Context ctx, FullLesson lesson, String lessonType, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v1/addlesson";

        // All five Werd slots must be non-null. Each one is dereferenced while the parameters are
        // built, so a missing slot throws NullPointerException before any request is sent.
        Werd reciteWerd = lesson.reciteWerd;
        Werd memorizeWerd = lesson.memorizeWerd;
        Werd reviseWerd = lesson.reviseWerd;
        Werd nextMemorizeWerd = lesson.nextMemorizeWerd;
        Werd nextReviseWerd = lesson.nextReviseWerd;

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("addlesson", ""));
        params.add(new Pair<>("lessontype", lessonType));
        // createdAt is sent as text, and the device's time zone ID goes in the next field.
        params.add(new Pair<>("createdate", lesson.createdAt));
        params.add(new Pair<>("timezone", TimeZone.getDefault().getID()));
        // The numeric suffix ties each group of fields to a slot: 1 recite, 2 memorize, 3 revise,
        // 4 next memorize, 5 next revise. This is the same numbering that getMyLessons reads back
        // from the lessonN keys.
        params.add(new Pair<>("fromsurah1", Integer.toString(reciteWerd.fromSurah)));
        params.add(new Pair<>("fromayah1", Integer.toString(reciteWerd.fromAyah)));
        params.add(new Pair<>("tosurah1", Integer.toString(reciteWerd.toSurah)));
        params.add(new Pair<>("toayah1", Integer.toString(reciteWerd.toAyah)));
        // grade and remarks are sent as the strings the Werd holds. Surah and ayah bounds are sent
        // as decimal text.
        params.add(new Pair<>("grade1", reciteWerd.grade));
        params.add(new Pair<>("remarks1", reciteWerd.remarks));

        params.add(new Pair<>("fromsurah2", Integer.toString(memorizeWerd.fromSurah)));
        params.add(new Pair<>("fromayah2", Integer.toString(memorizeWerd.fromAyah)));
        params.add(new Pair<>("tosurah2", Integer.toString(memorizeWerd.toSurah)));
        params.add(new Pair<>("toayah2", Integer.toString(memorizeWerd.toAyah)));
        params.add(new Pair<>("grade2", memorizeWerd.grade));
        params.add(new Pair<>("remarks2", memorizeWerd.remarks));

        params.add(new Pair<>("fromsurah3", Integer.toString(reviseWerd.fromSurah)));
        params.add(new Pair<>("fromayah3", Integer.toString(reviseWerd.fromAyah)));
        params.add(new Pair<>("tosurah3", Integer.toString(reviseWerd.toSurah)));
        params.add(new Pair<>("toayah3", Integer.toString(reviseWerd.toAyah)));
        params.add(new Pair<>("grade3", reviseWerd.grade));
        params.add(new Pair<>("remarks3", reviseWerd.remarks));

        params.add(new Pair<>("fromsurah4", Integer.toString(nextMemorizeWerd.fromSurah)));
        params.add(new Pair<>("fromayah4", Integer.toString(nextMemorizeWerd.fromAyah)));
        params.add(new Pair<>("tosurah4", Integer.toString(nextMemorizeWerd.toSurah)));
        params.add(new Pair<>("toayah4", Integer.toString(nextMemorizeWerd.toAyah)));
        params.add(new Pair<>("grade4", nextMemorizeWerd.grade));
        params.add(new Pair<>("remarks4", nextMemorizeWerd.remarks));

        params.add(new Pair<>("fromsurah5", Integer.toString(nextReviseWerd.fromSurah)));
        params.add(new Pair<>("fromayah5", Integer.toString(nextReviseWerd.fromAyah)));
        params.add(new Pair<>("tosurah5", Integer.toString(nextReviseWerd.toSurah)));
        params.add(new Pair<>("toayah5", Integer.toString(nextReviseWerd.toAyah)));
        params.add(new Pair<>("grade5", nextReviseWerd.grade));
        params.add(new Pair<>("remarks5", nextReviseWerd.remarks));

        // The lesson's own tutor and student ids are sent last, before the key, whatever the
        // caller is logged in as.
        params.add(new Pair<>("tutorid", Integer.toString(lesson.tutorId)));
        params.add(new Pair<>("studentid", Integer.toString(lesson.studentId)));

        params.add(new Pair<>("apikey", apiKey));

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        if(json == null)
            throw new Exception(ctx.getString(R.string.error_unknown));

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                return true;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception(ctx.getString(R.string.error_unknown));
    }

    /**
     * Posts one log record. The id is a String here, unlike the int ids of the other calls. Like
     * addLesson, it returns true or throws.
     */
    public static boolean sendLog(Context ctx, String id, String tag, String message, String device, String apiKey) throws Exception {
        String REQUEST_URL = ctx.getString(R.string.server_url) + "v0/log";

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("log", ""));
        params.add(new Pair<>("id", id));
        params.add(new Pair<>("tag", tag));
        params.add(new Pair<>("message", message));
        params.add(new Pair<>("device", device));
        params.add(new Pair<>("apikey", apiKey));

        // getting JSON string from URL
        JSONObject json = JsonParser.postForm(REQUEST_URL, params);

        // A null reply throws with the localized unknown-error message, as in getMyProfile and
        // addLesson.
        if(json == null)
            throw new Exception(ctx.getString(R.string.error_unknown));

        if(json.getString("success") != null) {
            if (Integer.parseInt(json.getString("success")) == 1) {
                return true;
            } else {
                Gson gson = new Gson();
                ErrorResponse error = gson.fromJson(json.toString(), ErrorResponse.class);
                if(error.error == 50) {
                    broadcastInvalidAuthentication(ctx);
                    throw new AppException();
                }
            }
        }
        throw new Exception(ctx.getString(R.string.error_unknown));
    }

    /* Helper functions */
    public static void broadcastInvalidAuthentication(Context ctx) {
        // The Intent carries only the action, with no extras, so receivers registered for
        // ACTION_INVALID_AUTHENTICATION learn that a key was rejected but not which call it was.
        ctx.sendBroadcast(new Intent(ACTION_INVALID_AUTHENTICATION));
    }
}
