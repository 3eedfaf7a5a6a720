/*
 * Gives cloud video objects a per-object cache directory and chooses which video quality to
 * download or play. Files live under filesDir/<concrete class simple name>/<id>/<QUALITY>.mp4, and
 * the directory helpers create missing folders whenever they are asked for a path.
 * getQualityToDownloadOrLoad combines the quality that the active network and screen width allow
 * with the best quality already cached, preferring the higher one, and getURLVideoForQuality maps
 * the chosen quality to the subclass's URL getter. Static helpers clear a whole class's cache,
 * optionally sparing one object's directory.
 */
package com.ixvetro.lipp.core.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;

public abstract class QualitableCloudObject extends Lippable {
  private static final long serialVersionUID = -7392152434091850570L;

  /**
   * Declaration order runs from lowest to highest, and the ordinal comparisons and reverse scans
   * below rely on LD coming before MD; width is used as the minimum screen width a quality needs.
   */
  public enum Quality {
    LD(280, 280),
    MD(480, 480);

    private int width;
    private int height;

    Quality(int w, int h) {
      width = w;
      height = h;
    }

    public int width() {
      return width;
    }

    public int height() {
      return height;
    }
  }

  public boolean downloadTried;
  
  protected abstract String getUrl_ld();
  protected abstract String getUrl_md();

  public abstract void save();

  /**
   * Static variant keyed by class so deleteAll and deleteAllBut can reach the same folder without
   * an instance; it creates the folder if missing.
   */
  private static File getLocalBaseDir(Context context, Class<? extends QualitableCloudObject> clazz) {
    File baseDir = new File(context.getFilesDir(), clazz.getSimpleName() + "/");

    if (!baseDir.exists()) {
      baseDir.mkdirs();
    }

    return baseDir;
  }

  /**
   * Walks the values from last to first, so MD is checked before LD, and returns null when no
   * quality file exists.
   */
  public Quality getBestQualityInCache(Context context) {
    Quality qualityInCache = null;

    Quality[] qualities = Quality.values();

    for (int i = qualities.length - 1; i >= 0; i--) {
      Quality quality = qualities[i];

      if (isVideoQualityInCache(context, quality)) {
        qualityInCache = quality;
        break;
      }
    }

    return qualityInCache;
  }

  public boolean isVideoQualityInCache(Context context, Quality quality) {
    return getLocalVideoForQuality(context, quality).exists();
  }

  @Override
  public File getLocalVideoForQuality(Context context, Quality quality) {
    // The file name is the enum name, so MD gives MD.mp4 inside the object's directory, which
    // getLocalBaseDir creates if needed.
    return new File(getLocalBaseDir(context), quality.name() + ".mp4");
  }

  public File getLocalBaseDir(Context context) {
    File baseDir = new File(getLocalBaseDir(context, getClass()), getId() + "/");

    if (!baseDir.exists()) {
      baseDir.mkdirs();
    }

    return baseDir;
  }

  public static boolean deleteAll(Context context, Class<? extends QualitableCloudObject> clazz) {
    File qualitableCloudObjectBaseDir = getLocalBaseDir(context, clazz);
    return LippUtils.Media.deleteDirectoryContents(qualitableCloudObjectBaseDir);
  }

  /**
   * Returns false right away for a null context; otherwise it deletes every subdirectory whose
   * name differs from qualitableId and every plain file, and any failed deletion makes the result
   * false while the loop continues.
   */
  public static boolean deleteAllBut(Context context, Class<? extends QualitableCloudObject> clazz, String qualitableId) {
    boolean success = false;

    if (context != null) {
      success = true;

      File qualitableCloudObjectBaseDir = getLocalBaseDir(context, clazz);
      File[] qualitableCloudObjectDirs = qualitableCloudObjectBaseDir.listFiles();

      if (qualitableCloudObjectDirs != null) {
        for (File qualitableCloudObjectDir : qualitableCloudObjectDirs) {
          if (qualitableCloudObjectDir.isDirectory()) {
            if (!qualitableCloudObjectDir.getName().equals(qualitableId)) {
              success &= LippUtils.Media.deleteDirectoryContents(qualitableCloudObjectDir)
                  && qualitableCloudObjectDir.delete();
            }
          } else {
            success &= qualitableCloudObjectDir.delete();
          }
        }
      }
    }

    return success;
  }

  /**
   * Removes only plain files in this object's directory, leaving subdirectories; calling delete
   * before reading success keeps the loop deleting after a failure.
   */
  public boolean deleteFiles(Context context) {
    boolean success = true;

    File[] files = getLocalBaseDir(context).listFiles();

    for (File file:files) {
      if (!file.isDirectory()) {
        success = file.delete() && success;
      }
    }

    return success;
  }

  public String getURLVideoForQuality(Quality quality) {
    String url = null;

    switch (quality) {
    case LD:
      url = getUrl_ld();
      break;
    case MD:
      url = getUrl_md();
      break;
    }

    return url;
  }

  /**
   * Takes the higher of the network-based and cached qualities, so network LD with MD cached
   * yields MD and the cached file is reused; with no network the cached quality is used, and null
   * means neither is available.
   */
  public Quality getQualityToDownloadOrLoad(Context context) {
    Quality quality = getQualityForCurrentNetwork(context);
    Quality qualityLocal = getBestQualityInCache(context);

    if (qualityLocal != null && quality != null) {
      if (qualityLocal.ordinal() > quality.ordinal()) {
        quality = qualityLocal;
      }
    } else if (quality == null && qualityLocal == null) {
      quality = null;
    } else if (quality == null){
      quality = qualityLocal;
    }

    return quality;
  }

  /**
   * Returns the video quality to download according to the network type and
   * the screen size.
   */
  public static Quality getQualityForCurrentNetwork(Context context) {
    Quality quality = null;

    int deviceScreenWidth = LippUtils.Device.getScreenWidth(context);

    // Fetching connection information
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();

    // With no connected network quality stays null, which skips the screen check and returns null.
    if (info != null && info.isConnected()) {
      int type = info.getType();

      switch (type) {
      // Mobile quality depends on the subtype; Ethernet, Wi-Fi, WiMAX and unlisted types get MD,
      // and Bluetooth gets LD.
      case ConnectivityManager.TYPE_MOBILE:
        quality = getQualityForNetworkSubtype(info.getSubtype());
        break;
      case ConnectivityManager.TYPE_ETHERNET:
      case ConnectivityManager.TYPE_WIFI:
      case ConnectivityManager.TYPE_WIMAX:
        quality = Quality.MD;
        break;
      case ConnectivityManager.TYPE_BLUETOOTH:
        quality = Quality.LD;
        break;
      default:
        quality = Quality.MD;
        break;
      }
    }

    // Find the best suited quality for the size of the screen
    if (quality != null) {
      // Steps down while the screen is narrower than the quality's width and stops at LD even if
      // still narrower: a 320-pixel screen on Wi-Fi goes from MD (480) to LD, and a 200-pixel
      // screen also ends at LD.
      while (true) {
        if (deviceScreenWidth >= quality.width()) {
          break;
        }

        switch (quality) {
        case MD:
          quality = Quality.LD;
          break;
        }

        if (quality == Quality.LD) {
          break;
        }
      }
    }

    return quality;
  }

  @SuppressLint("InlinedApi")
  public static Quality getQualityForNetworkSubtype(int subtype) {
    Quality quality;

    // 2G-class subtypes and unknown or unlisted ones map to LD; 3G-class, EVDO_B and LTE subtypes
    // map to MD.
    switch (subtype) {
    case TelephonyManager.NETWORK_TYPE_1xRTT:
    case TelephonyManager.NETWORK_TYPE_CDMA:
    case TelephonyManager.NETWORK_TYPE_EDGE:
    case TelephonyManager.NETWORK_TYPE_GPRS:
    case TelephonyManager.NETWORK_TYPE_IDEN:
      quality = Quality.LD;
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_0:
    case TelephonyManager.NETWORK_TYPE_EVDO_A:
    case TelephonyManager.NETWORK_TYPE_HSDPA:
    case TelephonyManager.NETWORK_TYPE_HSPA:
    case TelephonyManager.NETWORK_TYPE_HSUPA:
    case TelephonyManager.NETWORK_TYPE_UMTS:
    case TelephonyManager.NETWORK_TYPE_EHRPD:
    case TelephonyManager.NETWORK_TYPE_HSPAP:
      quality = Quality.MD;
      break;
    case TelephonyManager.NETWORK_TYPE_LTE:
    case TelephonyManager.NETWORK_TYPE_EVDO_B:
      quality = Quality.MD;
      break;
    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
    default:
      quality = Quality.LD;
      break;

    }

    return quality;
  }
}
