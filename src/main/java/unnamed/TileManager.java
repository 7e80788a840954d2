package unnamed;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

/**
 * Downloads tiles one at a time through the controller's Downloader, whose queue keeps one job
 * per type and handler. Its thread hands the Downloader the next queued tile once the one before
 * has its result, and holds the queue while the Downloader waits for startup (mode 0).
 */
public final class TileManager implements DownloadHandler, Runnable {
   private final MapController controller;
   private final LinkedList queue = new LinkedList(); // tiles waiting for their turn
   private Tile current; // the tile being downloaded
   private DownloadJob job; // its job, null until the Downloader asks for it
   private Thread worker;

   public TileManager(MapController controller, String apiKey) {
      // DownloadWorker appends the API key to the URL, so it is not kept here.
      this.controller = controller;
   }

   public synchronized void start() {
      if (this.worker == null) {
         this.worker = new Thread(this);
         this.worker.setName("ymm-tile-manager");
         this.worker.start();
      }
   }

   /**
    * Ends the thread and drops every tile, the one in flight too, back to status 0 so the map asks
    * for it again.
    */
   public synchronized void stop() {
      this.worker = null;
      if (this.current != null) {
         this.current.status = 0;
         this.current = null;
         this.job = null;
      }
      while (!this.queue.isEmpty()) {
         ((Tile) this.queue.removeFirst()).status = 0;
      }
      this.notifyAll();
   }

   /**
    * Drops the queued tiles of other zooms back to status 0.
    */
   public synchronized void setZoom(int zoom) {
      for (Iterator it = this.queue.iterator(); it.hasNext();) {
         Tile tile = (Tile) it.next();
         if (tile.zoom != zoom) {
            tile.status = 0;
            it.remove();
         }
      }
   }

   public synchronized void requestTile(Tile tile) {
      if (tile != this.current && !this.queue.contains(tile)) {
         this.queue.add(tile);
         this.notifyAll();
      }
   }

   public void run() {
      while (true) {
         synchronized (this) {
            if (this.worker != Thread.currentThread()) {
               return;
            }
            // Before startup the Downloader would only answer at once with an empty job, so the
            // queue is looked at again every 500 ms until the mode changes.
            if (this.current != null || this.queue.isEmpty() || Downloader.getMode() == 0) {
               try {
                  this.wait(Downloader.getMode() == 0 ? 500L : 0L);
               } catch (InterruptedException ignored) {
               }
               continue;
            }
            this.current = (Tile) this.queue.removeFirst();
            this.job = null;
         }
         this.controller.getDownloader().downloadProccess(this, 1);
      }
   }

   public synchronized DownloadJob getJob(int type) {
      Tile tile = this.current;
      if (tile == null) {
         return null;
      }
      String url = Downloader.getServer(1) + "/tiles?l=" + tile.requestName + "&x=" + tile.tileX
         + "&y=" + tile.tileY + "&z=" + tile.zoom;
      this.job = new DownloadJob(type, url, 0, null, this, tile, 1000L);
      // The job that just ended is still queued when this one comes: an equal job must not
      // replace it.
      this.job.setCancelled(true);
      return this.job;
   }

   public boolean onJobResult(DownloadJob job, boolean completed) {
      boolean ok = job.state == HttpURLConnection.HTTP_OK && job.response != null;
      synchronized (this) {
         if (job != this.job) {
            // The empty job of mode 0: the tile goes back to the head of the queue. Any other
            // job is one that stop dropped.
            if (job.url == null && this.current != null) {
               this.queue.addFirst(this.current);
               this.current = null;
            }
            return true;
         }
         if (!ok && !completed) {
            return false;
         }
         this.current = null;
         this.job = null;
         this.notifyAll();
      }
      Tile tile = (Tile) job.tag;
      if (ok) {
         tile.setPureData(job.response);
         TileCache.instance.requestTile(tile, false);
      } else {
         tile.status = 4;
      }
      return true;
   }
}
