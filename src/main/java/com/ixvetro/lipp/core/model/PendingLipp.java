/*
 * Persists a lipp that is queued for upload as an ORMLite row plus a private directory of copied
 * media named after the row's generated id. newInstance inserts an empty row first so the id
 * exists. fromLipp then copies the voice tracks and mixed video into that directory, extracts a
 * PNG thumbnail and records text, track and hashtag data, and save writes the filled fields back.
 * addTextFrames and addMusicFrame turn the stored fields into JSON frame objects appended to a
 * caller's list, and delete removes both the directory and the row.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.utils.LippUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "PendingLipp")
public class PendingLipp {
  /**
   * Upload lifecycle values kept in the state column; new instances start at STATE_IDLE.
   */
  public static final int STATE_IDLE = 0;
  public static final int STATE_UPLOADING = 1;
  public static final int STATE_ERROR = 2;
  public static final int STATE_SUCCESS = 3;

  /**
   * Assigned by the database on create; it names the media directory and is the sole basis of
   * equals and hashCode, so it must be set before any directory path is built.
   */
  @DatabaseField(generatedId = true)
  public int id;

  @DatabaseField
  public int state = STATE_IDLE;

  @DatabaseField
  public String hash;

  @DatabaseField
  public String lippVideoId;

  @DatabaseField
  public long lippDuration;

  @DatabaseField
  public String trackSource;

  @DatabaseField
  public String trackId;

  @DatabaseField
  public long trackStartTime;

  @DatabaseField
  public long trackDuration;

  @DatabaseField
  public String textTop;

  @DatabaseField
  public String textBottom;

  /**
   * Stored as a serialized blob, so the column holds one Java-serialized ArrayList rather than one
   * row per path.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<String> audioPaths;

  @DatabaseField
  public String videoMixedPath;

  @DatabaseField
  public String thumbnail;
  
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<String> hashtags;
  
  /**
   * Builds filesDir/PendingLipp/<id>, for example filesDir/PendingLipp/7 for id 7; it does not
   * create the directory.
   */
  private static File getPendingLippDirectory(Context context, int uniquePendingLippId) {
    return new File(new File(context.getFilesDir(), PendingLipp.class.getSimpleName()), "" + uniquePendingLippId);
  }

  public static RuntimeExceptionDao<PendingLipp, Integer> getDAO(Context context) {
    return LippApplication.dbHelper.getPendingLippDao();
  }

  public static PendingLipp newInstance(Context context, Lipp lipp) {
    PendingLipp pendingLipp = new PendingLipp();

    // need to save to be able to access directory below
    getDAO(context).create(pendingLipp);

    // The row already exists at this point, so save's createOrUpdate updates it with the copied
    // data.
    pendingLipp.fromLipp(context, lipp);
    pendingLipp.save(context);
    return pendingLipp;
  }

  private PendingLipp() {
    // do nothing
  }

  public void fromLipp(Context context, Lipp lipp) {
    File pendingLippDir = getPendingLippDirectory(context, id);

    // Upload key made of the current user's id and the time in milliseconds, so user id 42 at
    // 123456 ms gives "42:123456".
    this.hash = LippUser.load(context).id + ":" + System.currentTimeMillis();

    if (!pendingLippDir.exists()) {
      pendingLippDir.mkdirs();
    }
    
    this.lippVideoId = lipp.lippable.getId();
    this.lippDuration = lipp.getLippDuration();
    this.textTop = lipp.textTop;
    this.textBottom = lipp.textBottom;

    // Local music has no catalogue id, so the placeholder "unknown" is stored; it still makes
    // hasMusic true, and the track is treated as spanning the whole lipp duration.
    if (lipp.localMusic != null) {
      this.trackId = "unknown";
      this.trackSource = "local";
      this.trackStartTime = lipp.trackStartTime;
      this.trackDuration = lippDuration;
    }

    // Each voice file is copied to audio-<key>.wav, so key 3 becomes audio-3.wav in the pending
    // directory; audioPaths stays null when there is no voice, which hasVoice treats as no voice.
    if (lipp.hasVoice()) {
      audioPaths = new ArrayList<String>();
      for (Integer key: lipp.getOriginalVoiceKeys()) {
        File audioFile = new File(pendingLippDir, "audio-" + key + ".wav");

        // copy audio to pending lipp folder
        LippUtils.Media.copyFile(lipp.getVoiceFile(key), audioFile);
        
        audioPaths.add(audioFile.getPath());
      }
    }

    File videoMixed = new File(pendingLippDir, "videoMixed.mp4");

    // copy mixed video to pending lipp folder
    LippUtils.Media.copyFile(lipp.mixedVideo, videoMixed);
    videoMixedPath = videoMixed.getPath();
    
    hashtags = lipp.getHashtags();
    
    // Extract thumbnail
    FileOutputStream fos = null;
    try
    {
      // Writes a micro thumbnail of the copied video as a PNG at the path getFilePathAs derives
      // from the video file and ".png"; any exception, including one from a null bitmap, leaves
      // thumbnail null without undoing the copies above.
      Bitmap  bitmap = ThumbnailUtils.createVideoThumbnail(videoMixedPath, MediaStore.Images.Thumbnails.MICRO_KIND);
      thumbnail = LippUtils.Media.getFilePathAs(videoMixed, ".png");
      fos = new FileOutputStream(thumbnail);
      
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      thumbnail = null;
    }
    finally
    {
      // Closed in finally so the stream is released whether compress succeeded or threw.
      if(fos != null)
      {
        try{fos.close();}
        catch(IOException ignore){}
      }
    }

  }

  public void save(Context context) {
    getDAO(context).createOrUpdate(this);
  }

  /**
   * The directory's contents go first because File.delete only removes an empty directory; the row
   * is deleted last.
   */
  public void delete(Context context) {
    File localDir = getPendingLippDirectory(context, id);

    LippUtils.Media.deleteDirectoryContents(localDir);
    localDir.delete();
    
    getDAO(context).delete(this);
  }

  public boolean hasVoice() {
    return audioPaths != null && !audioPaths.isEmpty();
  }

  /**
   * True for any non-empty trackId, including the "unknown" placeholder set for local music.
   */
  public boolean hasMusic() {
    return !TextUtils.isEmpty(trackId);
  }
  
  public boolean hasText() {
    return !TextUtils.isEmpty(textTop) || !TextUtils.isEmpty(textBottom);
  }
  
  /**
   * Appends up to two text frames, top before bottom, skipping empty strings; on a JSONException
   * the trace is printed and any frame already added stays in the list.
   */
  public void addTextFrames(ArrayList<JSONObject> framesList) {
    if (hasText()) {
      try {
        if (!TextUtils.isEmpty(textTop)) {
          JSONObject frame = new JSONObject();
          frame.put("type", CloudLippFrame.TYPE_TEXT);
          frame.put("position", "top");
          frame.put("value", textTop);
          
          framesList.add(frame);
        }

        if (!TextUtils.isEmpty(textBottom)) {
          JSONObject frame = new JSONObject();
          frame.put("type", CloudLippFrame.TYPE_TEXT);
          frame.put("position", "bottom");
          frame.put("value", textBottom);
          
          framesList.add(frame);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Adds one music frame with the track id, start time, duration and source; nothing is added when
   * hasMusic is false.
   */
  public void addMusicFrame(ArrayList<JSONObject> framesList) {
    if (hasMusic()) {
      try {
        JSONObject frame = new JSONObject();
        frame.put("type", CloudLippFrame.TYPE_MUSIC);
        frame.put("id", trackId);
        frame.put("startTime", trackStartTime);
        frame.put("duration", trackDuration);
        frame.put("from", trackSource);
        
        framesList.add(frame);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Two instances are equal when their database ids match, consistent with hashCode returning the
   * id.
   */
  @Override
  public boolean equals(Object obj) {
    boolean sameSame = false;

    if (obj != null && obj instanceof PendingLipp)
    {
      sameSame = this.id == ((PendingLipp) obj).id;
    }

    return sameSame;
  }

  @Override
  public int hashCode() {
    return id;
  }

  /**
   * Appends .wav to the mixed video path, so .../videoMixed.mp4 gives .../videoMixed.mp4.wav;
   * nothing in this class creates that file.
   */
  public String getMixedVoicesPath() {
    return videoMixedPath + ".wav";
  }
}
