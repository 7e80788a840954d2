package ru.yandex.yandexmapkit.net;

/**
 * Supplies a job per type and takes its result; completed is true on the final try.
 */
public interface DownloadHandler {
  
  /**
   * Creates instance of DownLoadJob.
   *
   */
  DownloadJob getJob(int type);
  
  /**
   * Process downloaded DownLoadJob.
   */
  boolean onJobResult(DownloadJob job, boolean completed);
}
