/*
 * Holds process-wide download state in static fields shared by every instance: config settings,
 * working mode, device UUID and kit version. It turns requests into DownloadJobs for a
 * per-instance DownloadWorker queue. Handlers supply jobs through getJob and get results through
 * onJobResult; in mode 0 nothing is queued and the handler is answered at once. getServer resolves
 * endpoint URLs from the settings, and the static helpers build multipart bodies and
 * XOR-plus-CRC32 checksums for payloads.
 */
package ru.yandex.yandexmapkit.net;

import java.io.ByteArrayOutputStream;

import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.DownloadWorker;
import unnamed.GeoCodeJobHandler;
import unnamed.MapServerConfig;
import unnamed.MapUtils;
import unnamed.MapsConfigHandler;

public final class Downloader {
  public static final byte[] boundary = new byte[]{'e', 'd', 'g', 'e', '_', 'h', 'e', 'r', 'e'};
  public static MapsConfigHandler settings;
  protected static int mode = 0;
  private static String uuid;
  private static byte[] uuidBytes;
  private static String ymkVersion;
  private final DownloadWorker downloadQueue = new DownloadWorker(this);

  public Downloader() {
    this(null);
  }

  /**
   * Constructor.
   *
   * @param ymkVersion - YMapKit version or null
   */
  public Downloader(final String ymkVersion) {
    // The field is static, so each new instance overwrites it for all of them; the no-arg
    // constructor resets it to null, which selects the app_version parameter and drops the /mapkit
    // suffix.
    Downloader.ymkVersion = ymkVersion;
  }

  public void cancelAll() {
    this.downloadQueue.resume();
  }

  public static String getUUID() {
    return uuid;
  }

  public static byte[] getUUIDBytes() {
    return uuidBytes;
  }

  public static void setUUID(final String uuid) {
    // Null, or four or fewer characters after trimming, is ignored and any earlier UUID is kept;
    // the stored bytes use the platform default charset.
    if ((uuid != null) && (uuid.trim().length() > 4)) {
      Downloader.uuid = uuid.trim();
      uuidBytes = Downloader.uuid.getBytes();
    }
  }

  public static void setSettings(final MapsConfigHandler settings) {
    if (settings != null) {
      Downloader.settings = settings;
      // A UUID set explicitly before the settings arrive wins over the one the settings carry.
      if (getUUID() == null) {
        setUUID(settings.uuid);
      }
    }
  }

  public static boolean isAvailable() {
    return (Downloader.settings != null) && !Downloader.settings.hasError;
  }

  public static String getDefaultServer() {
    return getServer(1);
  }

  /**
   * Server URL for the given index, falling back to index 0 and then to the default server.
   *
   */
  public static String getServer(final int type) {
    if (Downloader.settings != null) {
      // type must be a valid index into endpointNames. Values of four or fewer characters count as
      // unset, so lookup falls back to index 0 and then to the built-in server URL; only
      // settings-derived URLs get the /mapkit suffix.
      String url = (String) Downloader.settings.properties.get(MapsConfigHandler.endpointNames[type]);
      if ((url != null) && (url.length() > 4)) {
        if (Downloader.ymkVersion != null) {
          url += "/mapkit";
        }
        return url;
      }

      url = (String) Downloader.settings.properties.get(MapsConfigHandler.endpointNames[0]);
      if ((url != null) && (url.length() > 4)) {
        if (Downloader.ymkVersion != null) {
          url += "/mapkit";
        }
        return url;
      }
    }
    return MapServerConfig.getServerUrl();
  }

  /**
   * Set working mode.
   *
   */
  public void setMode(final int mode) {
    Downloader.mode = mode;
    final DownloadWorker dqueue = this.downloadQueue;
    if (dqueue != null) {
      dqueue.getWorker();
    }
  }

  /**
   * Start DownloadJob.
   */
  public void downloadProccess(final DownloadHandler handler, final int type) {
    final DownloadWorker dqueue = this.downloadQueue;
    final int mode = Downloader.mode;

    // Mode 0 skips the queue: the handler is immediately given a bare job with completed=true.
    if ((dqueue == null) || (mode == 0)) {
      handler.onJobResult(new DownloadJob(type, handler), true);

    } else {
      final DownloadJob job = handler.getJob(type);

      // A null job from the handler means there is nothing to download.
      if (job != null) {
        dqueue.enqueue(job);
        dqueue.getWorker();
      }

    }
  }

  public void requestStartup(final DownloadHandler handler, final String appVersion, final int scrWidth, final int scrHeight) {
    final StringBuilder url = new StringBuilder();
    url.append(MapServerConfig.getServerUrl());
    url.append("/startup/?");
    if (Downloader.ymkVersion == null) {
      url.append("app_version=");
    } else {
      url.append("ymk_version=");
    }
    url.append(appVersion);
    url.append("&app_platform=android");
    url.append("&screen_w=");
    url.append(scrWidth);
    url.append("&screen_h=");
    url.append(scrHeight);
    if (Downloader.uuid != null) {
      url.append("&uuid=");
      url.append(Downloader.uuid);
    }
    url.append("&manufacturer=");
    url.append(MapUtils.urlEncode(MapUtils.getManufacturer()));
    url.append("&model=");
    url.append(MapUtils.urlEncode(android.os.Build.MODEL));
    url.append("&os_version=");
    url.append(MapUtils.urlEncode(android.os.Build.VERSION.RELEASE));
    url.append("&utf");
    final DownloadWorker dqueue = this.downloadQueue;
    if (dqueue != null) {
      // Integer.MIN_VALUE is the startup job type; appVersion and the UUID go in as-is, while the
      // device strings are URL-encoded.
      dqueue.enqueue(new DownloadJob(Integer.MIN_VALUE, url.toString(), 0, null, handler, null, 4000L));
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Request to Geocode Server.
   */
  public void requestGeoCode(final GeoCodeListener listener, final GeoPoint point) {
    downloadProccess(new GeoCodeJobHandler(listener, point), 1);
  }

  /**
   * Builds a multipart form-data body. Each part opens with two dashes and the boundary, then a
   * Content-Disposition name, an optional Content-Type (skipped when ctArr is null or the entry is
   * empty), a blank line, the data and CRLF. Two dashes, the boundary and two more dashes close
   * it. nameArr sets the part count, so ctArr and dataArr need at least as many entries; any
   * exception, such as a short array or a null name, returns null.
   */
  public static byte[] buildMultipartBody(final String[] nameArr, final String[] ctArr, final byte[][] dataArr) {
    if (dataArr == null) {
      return null;
    }

    try {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      for (int i = 0; i < nameArr.length; i++) {
        bos.write('-');
        bos.write('-');
        bos.write(boundary);
        bos.write("\r\nContent-Disposition: form-data; name=\"".getBytes());
        bos.write(nameArr[i].getBytes());
        bos.write('"');
        if ((ctArr != null) && !ctArr[i].equals("")) {
          bos.write("\r\nContent-Type: ".getBytes());
          bos.write(ctArr[i].getBytes());
        }
        bos.write("\r\n\r\n".getBytes());
        bos.write(dataArr[i]);
        bos.write("\r\n".getBytes());
      }
      bos.write('-');
      bos.write('-');
      bos.write(boundary);
      bos.write("--\r\n".getBytes());
      return bos.toByteArray();

    } catch (final Exception e) {
    }
    return null;
  }

  /**
   * XORs the body in place with the repeating key and returns the checksum of the result.
   */
  public static long xorChecksum(final byte[] body, final byte[] key) {
    // Mutates body in place. The key index wraps, so a 3-byte key covers body bytes 0 to 4 with
    // key bytes 0,1,2,0,1, and the CRC32 is then taken over the XORed bytes.
    final int length = body.length;
    final int endKey = key.length - 1;

    for (int i = 0, p = 0; i < length; i++) {
      body[i] = (byte) (body[i] ^ (key[p]));
      if (p == endKey) {
        p = 0;
      } else {
        p++;
      }
    }
    return MapUtils.crc32(body);
  }

  public static MapsConfigHandler getSettings() {
    return Downloader.settings;
  }

  public static int getMode() {
    return Downloader.mode;
  }

  public void startQueue() {
    if (this.downloadQueue != null) {
      this.downloadQueue.stop();
    }
  }

  public static String getYmkVersion() {
    return Downloader.ymkVersion;
  }
}
