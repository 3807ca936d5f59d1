package com.pririlin.sync_adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.FullChatRoom;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server_side.ChatMessageClient;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.model.ChatRoomListResponse;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;
import com.pririlin.util.BadgeUpdater;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.util.DateUtils;
import com.pririlin.util.OfflineLessonStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Runs on the sync thread. It first uploads lessons stored offline, then pulls the data chosen by
 * sync_extras. It broadcasts when a sync starts and when it finishes, and broadcasts a failure
 * only for a failed full sync.
 */
public final class AppSyncAdapter extends AbstractThreadedSyncAdapter {

  private final String tag = "mySyncAdapter";
  private boolean cancelled = false;

  public AppSyncAdapter(Context context) {
    // true asks the framework to auto-initialize this adapter.
    super(context, true);
    cancelled = false;
  }

  @Override public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {

    ChatMessageClient chatMessageClient = new ChatMessageClient(getContext());

    // sync_extras picks the mode: 1 full, 2 profile plus incremental, 3 connections only, 4 lessons
    // only. Any other value only uploads lessons.
    int syncType = extras.getInt("sync_extras", 0);
    MyProfile profile = PririlinProviderDao.getProfile(getContext());
    if (profile == null) {
      return;
    }

    // A request whose profile_id differs from the stored profile is ignored. A missing profile_id
    // reads as 0.
    int profileId = extras.getInt("profile_id", 0);
    if (profile.id != profileId) {
      return;
    }
    // The flag set by onSyncCanceled skips exactly one sync and is then cleared.
    if (cancelled) {
      cancelled = false;
      return;
    }

    Intent broadcastIntent = new Intent("com.pririlin.ACTION_STARTED_SYNC");
    getContext().sendBroadcast(broadcastIntent);
    try {
      // Offline lessons are uploaded first in every mode, including the default: type 1 for
      // type-one users, otherwise type 2.
      if (profile.isTutor()) {
        uploadLessons(profile, 1);
      } else {
        uploadLessons(profile, 2);
      }

      MyProfile myProfile = null;
      switch (syncType) {
        case 1: // full sync
          // A full sync wipes the local connections and lessons, then refetches everything with an
          // empty lastSynced.
          PririlinProviderDao.deleteConnections(getContext());
          PririlinProviderDao.clearLessons(getContext());

          // The profile is read again and its id rechecked after the wipe.
          myProfile = PririlinProviderDao.getProfile(getContext());
          if (myProfile == null) {
            return;
          }

          if (myProfile.id != profileId) {
            return;
          }

          // Second try when the counts differ from the server's. Only its result decides whether
          // chat rooms are synced.
          boolean verified = syncConnections(myProfile, true);

          if (!verified) {
            verified = syncConnections(myProfile, true);
          }

          if (myProfile.isTutor()) {
            syncStudentLessons(myProfile, true);
          } else {
            syncOwnLessons(myProfile, true);
          }

          if (verified) {
            // Chat rooms are only synced when the stats matched the server.
            syncChatRooms(chatMessageClient, myProfile);
          }

          BadgeUpdater.updateBadgeCount(getContext(), myProfile);
          break;
        case 2: // profile, connections and lessons since the last sync
          // Stores the server's profile if it changed and returns the stored copy.
          myProfile = fetchProfile(profile);
          if (myProfile == null) {
            return;
          }
          syncConnections(myProfile, false);

          if (myProfile.isTutor()) {
            syncStudentLessons(myProfile, false);
          } else {
            syncOwnLessons(myProfile, false);
          }
          break;
        case 3: // connections only
          syncConnections(profile, false);
          break;
        case 4: // lessons only
          if (profile.isTutor()) {
            syncStudentLessons(profile, false);
          } else {
            syncOwnLessons(profile, false);
          }
          break;
        default:
          break;
      }
    } catch (AppException e1) {
      return;
    } catch (Exception e) {
      // Only a full sync reports failure. The other modes stop without a finished broadcast.
      if (syncType == 1) {
        Crashlytics.logException(e);
        broadcastIntent = new Intent("com.pririlin.ACTION_FAILED_FULL_SYNC");
        getContext().sendBroadcast(broadcastIntent);
      }
      return;
    }

    broadcastIntent = new Intent("com.pririlin.ACTION_FINISHED_SYNC");
    getContext().sendBroadcast(broadcastIntent);
    this.cancelled = false;
  }

  /**
   * Pulls the profile from the server, keeps the local lastSynced and saves it only when it
   * differs. Errors other than AppException are printed, and the stored profile is returned either
   * way.
   */
  private MyProfile fetchProfile(MyProfile profile) throws AppException {
    try {
      MyProfile myProfile =
          ServerSideApi.getMyProfile(getContext(), profile.id, profile.apiKey);

      //Update local last sync on the newly fetched profile.
      myProfile.lastSynced = profile.getLastSynced();
      if (!myProfile.equals(profile)) {
        PririlinProviderDao.updateProfile(getContext(), myProfile);
      }
    } catch (AppException e1) {
      throw new AppException();
    } catch (Exception e) {
      e.printStackTrace();
    }
    profile = PririlinProviderDao.getProfile(getContext());
    return profile;
  }

  /**
   * Fetches approved and pending connections and saves them: all of them when fullSync is true,
   * otherwise those since lastSynced. With fullSync it asks the server for counts and returns
   * true only when both match, and only then advances lastSynced. Without it, lastSynced always
   * advances.
   */
  private boolean syncConnections(MyProfile myProfile, boolean fullSync) throws Exception {
    String lastSynced = "";
    if (!fullSync) {
      lastSynced = myProfile.getLastSynced();
    }
    try {
      List<User> myConnections = fetchPagedConnections(myProfile, lastSynced, ConnectionStatus.APPROVED);
      final List<User> pendingConnections =
          fetchPagedConnections(myProfile, lastSynced, ConnectionStatus.PENDING);

      //Save the approved connections locally
      for (User connection : myConnections) {
        if (connection.connectionStatus == ConnectionStatus.APPROVED) {
          saveConnection(myProfile, connection);
        }
      }

      //Save pending connections for which isSelf() holds with the REQUESTED status
      for (User connection : pendingConnections) {
        if (connection.connectionStatus == ConnectionStatus.PENDING
            && connection.isSelf()) {
          // Pending entries where isSelf() holds are stored as REQUESTED. Other pending entries
          // are not saved.
          connection.connectionStatus = ConnectionStatus.REQUESTED;
          saveConnection(myProfile, connection);
        }
      }

      //On a full sync, compare the fetched counts with the server's stats.
      if (fullSync) {
        Context context = getContext();
        int id = myProfile.id;
        String apiKey = myProfile.apiKey;
        String url = context.getString(R.string.server_url) + "v0/stats";
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("stats", ""));
        params.add(new Pair<>("id", Integer.toString(id)));
        params.add(new Pair<>("apikey", apiKey));
        JSONObject response = JsonParser.postForm(url, params);
        if (response == null) {
          throw new Exception(context.getString(R.string.error_unknown));
        }
        // A missing "success" key throws JSONException, which is rethrown as a plain Exception.
        if (response.getString("success") != null) {
          if (Integer.parseInt(response.getString("success")) == 1) {
            JSONObject stats = response.getJSONObject("stats");
            int approved = stats.getInt("approved");
            int pending = stats.getInt("pending");
            if (approved == myConnections.size() && pending == pendingConnections.size()) {
              myProfile.lastSynced = DateUtils.getCurrentTimestamp();
              PririlinProviderDao.updateProfile(getContext(), myProfile);
              return true;
            }
            return false;
          }
          // Error code 50 goes to broadcastInvalidAuthentication and ends the sync as an AppException. Any other
          // failure becomes a plain Exception.
          if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
            ServerSideApi.broadcastInvalidAuthentication(context);
            throw new AppException();
          }
        }
        throw new Exception(context.getString(R.string.error_unknown));
      } else {
        myProfile.lastSynced = DateUtils.getCurrentTimestamp();
        PririlinProviderDao.updateProfile(getContext(), myProfile);
        return true;
      }
    } catch (AppException e1) {
      throw new AppException();
    } catch (Exception e) {
      throw new Exception(e);
    }
  }

  /**
   * Pages through connections 15 at a time. The next page starts after the last id; for example, a
   * page ending at id 40 asks for index 41. A page of exactly 15 always costs one more request,
   * even if that request comes back empty.
   */
  private List<User> fetchPagedConnections(MyProfile myProfile, String lastSynced, int connectionStatus) throws Exception {

    List<User> items = new ArrayList<>();
    boolean finished = false;

    int index = 0;
    while (!finished) {
      List<User> itemsBuffer = null;
      if (connectionStatus == ConnectionStatus.APPROVED) {
        itemsBuffer = ServerSideApi.getMyConnections(
            getContext(), myProfile.id, index, lastSynced, myProfile.apiKey);
      } else if (connectionStatus == ConnectionStatus.PENDING) {
        itemsBuffer = ServerSideApi.getPendingConnections(
            getContext(), myProfile.id, index, lastSynced, myProfile.apiKey);
      }
      items.addAll(itemsBuffer);
      // A page with fewer than 15 entries is the last one
      if (itemsBuffer.size() < 15) {
        finished = true;
      } else {
        //Add 1 to index so IDs are not duplicated
        index = itemsBuffer.get(itemsBuffer.size() - 1).id + 1;
      }
    }
    return items;
  }

  /**
   * Updates or inserts by connection id, so a refetched connection is not stored twice.
   */
  private void saveConnection(MyProfile myProfile, User connection) {
    if (PririlinProviderDao.hasConnection(getContext(), connection.id)) {
      PririlinProviderDao.updateConnection(getContext(), myProfile, connection);
    } else {
      PririlinProviderDao.addConnection(getContext(), myProfile, connection);
    }
  }

  /**
   * Sends each offline lesson of the given type: type 1 through ServerSideApi.addLesson, other
   * types as a lessonviewed POST. The store is emptied first and only the lessons that failed, or
   * were not tried after a refused key, are saved back.
   */
  private void uploadLessons(MyProfile myProfile, int type) throws AppException {
    List<FullLesson> lessons = OfflineLessonStore.loadLessons(getContext(), type);

    // Check if the lesson store can be read and contains an entry, otherwise abort.
    if (lessons == null || lessons.size() == 0) {
      return;
    }

    // Clear the lesson store now; lessons that fail to upload are saved again below. A store that
    // cannot be cleared keeps them for the next sync, which would send them again.
    if (!OfflineLessonStore.clearLessons(getContext(), type)) {
      return;
    }

    List<FullLesson> failedToUploadLessons = new ArrayList<>();
    //Upload each lesson, collecting the ones that fail.
    for (int i = 0; i < lessons.size(); i++) {
      boolean uploaded = false;
      FullLesson lesson = lessons.get(i);
      try {
        if (type != 1) {
          Context context = getContext();
          String apiKey = myProfile.apiKey;
          String url = context.getString(R.string.server_url) + "v0/lessonviewed";
          List<Pair<String, String>> params = new ArrayList<>();
          params.add(new Pair<>("lessonviewed", ""));
          params.add(new Pair<>("lessonid", Integer.toString(lesson.lessonId)));
          params.add(new Pair<>("tutorid", Integer.toString(lesson.tutorId)));
          params.add(new Pair<>("studentid", Integer.toString(lesson.studentId)));
          params.add(new Pair<>("apikey", apiKey));
          JSONObject response = JsonParser.postForm(url, params);
          if (response == null) {
            throw new Exception(context.getString(R.string.error_unknown));
          }
          if (response.getString("success") != null) {
            if (Integer.parseInt(response.getString("success")) == 1) {
              uploaded = true;
            } else if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
              ServerSideApi.broadcastInvalidAuthentication(context);
              throw new AppException();
            }
          }
          if (!uploaded) {
            throw new Exception(context.getString(R.string.error_unknown));
          }
        } else {
          uploaded =
              ServerSideApi.addLesson(
                  getContext(), lesson, lesson.getStatusCode(), myProfile.apiKey);
        }
      } catch (AppException e1) {
        // The lessons that failed and the ones not tried yet go back to the store.
        failedToUploadLessons.addAll(lessons.subList(i, lessons.size()));
        OfflineLessonStore.saveLessons(getContext(), failedToUploadLessons, type);
        throw new AppException();
      } catch (Exception e) {
      }
      if (!uploaded) {
        failedToUploadLessons.add(lessons.get(i));
      }
    }

    if (failedToUploadLessons.size() > 0) {
      OfflineLessonStore.saveLessons(getContext(), failedToUploadLessons, type);
    }
  }

  /**
   * Fetches lessons for each approved connection, starting from that connection's latest stored
   * lesson id, or from 0 on a full sync.
   */
  private boolean syncStudentLessons(MyProfile myProfile, boolean fullSync) throws Exception {
    boolean finished = false;
    ArrayList<User> connections =
        PririlinProviderDao.getConnectionsByStatus(getContext(), Integer.toString(ConnectionStatus.APPROVED));

    try {
      for (final User connection : connections) {
        int lessonID = 0;
        if (!fullSync) {
          lessonID = PririlinProviderDao
              .getLatestLessonId(getContext(), connection.id);
        }
        final List<FullLesson> connectionsLessons =
            fetchPagedLessons(myProfile, connection.id, lessonID);

        PririlinProviderDao.saveLessons(getContext(), myProfile, connectionsLessons);
      }
      finished = true;
    } catch (AppException e1) {
      throw new AppException();
    } catch (Exception e) {
      throw new Exception(e);
    }
    return finished;
  }

  /**
   * Fetches the user's own lessons, starting from the latest stored lesson id, or from 0 on a full
   * sync.
   */
  private boolean syncOwnLessons(MyProfile myProfile, boolean fullSync) throws Exception {
    boolean finished = false;
    int lessonID = 0;
    if (!fullSync) {
      lessonID = PririlinProviderDao
          .getLatestLessonId(getContext(), myProfile.id);
    }
    try {
      final List<FullLesson> userLessons = fetchPagedLessons(myProfile, 0, lessonID);

      PririlinProviderDao.saveLessons(getContext(), myProfile, userLessons);

      finished = true;
    } catch (AppException e1) {
      throw new AppException();
    } catch (Exception e) {
      throw new Exception(e);
    }
    return finished;
  }

  /**
   * Pages 15 lessons at a time, continuing from the last lessonId of each full page. studentId is
   * a connection id and is only sent for type-one users.
   */
  private List<FullLesson> fetchPagedLessons(MyProfile myProfile,
      int studentId, int lessonID) throws Exception {

    final List<FullLesson> userLessons = new ArrayList<>();

    boolean finished = false;
    while (!finished) {

      List<FullLesson> itemsBuffer;
      if (myProfile.isTutor()) {
        itemsBuffer = ServerSideApi.getMyStudentLessons(getContext(), myProfile.id, studentId,
            lessonID, myProfile.apiKey
        );
      } else {
        itemsBuffer =
            ServerSideApi.getMyLessons(getContext(), myProfile.id, lessonID, myProfile.apiKey);
      }
      userLessons.addAll(itemsBuffer);

      // A page with fewer than 15 entries is the last one
      if (itemsBuffer.size() < 15) {
        finished = true;
      } else {
        lessonID = itemsBuffer.get(itemsBuffer.size() - 1).lessonId;
      }
    }
    return userLessons;
  }

  /**
   * Fetch all available chat rooms and add them and save their lastChatMessage to the content provider.
   */
  private void syncChatRooms(ChatMessageClient chatMessageClient, MyProfile myProfile)
      throws AppException {

    try {
      Response<ChatRoomListResponse> response =
          chatMessageClient.chatApi.getChatRoomList(
              myProfile.id,
              TimeZone.getDefault().getID().replace("/", "*"),
              myProfile.apiKey).execute();

      // A non-2xx reply skips the chat rooms without error. I/O errors are printed, not rethrown.
      if (response.isSuccessful()) {

        ArrayList<FullChatRoom> chatRooms = response.body().chatRoomList;

        for (int i = 0; i < chatRooms.size(); i++) {

          PririlinProviderDao.saveChatRoom(getContext(), myProfile, chatRooms.get(i).chatRoom);

          ChatMessage chatMessage = chatRooms.get(i).lastChatMessage;
          PririlinProviderDao.insertChatMessage(getContext(), myProfile, chatMessage);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The flag is checked only at the start of onPerformSync and is reset after a sync that
   * completes.
   */
  @Override public void onSyncCanceled() {
    super.onSyncCanceled();
    cancelled = true;
  }
}
