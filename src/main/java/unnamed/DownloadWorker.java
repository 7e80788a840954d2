package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

/**
 * Runs queued jobs on one worker thread. The jobs list is also the lock and the wait/notify
 * monitor for worker and for every change to the queue.
 */
public final class DownloadWorker implements Runnable{

	private final ArrayList jobs;
	private boolean stopped;
	/**
	 * When false, only jobs whose type is Integer.MIN_VALUE are picked; finishing such a job sets it
	 * back to true unless an equal one is queued.
	 */
	private boolean startupDone;
	
	private Thread worker;
	
	private Downloader downloader;
	
	public DownloadWorker(final Downloader downloader){
		this.downloader = downloader;
		this.jobs = new ArrayList();
		startupDone = Downloader.getSettings() != null;
	}
	
	public void resume(){
		stopped = false;
	}
	
	public void stop(){
		// Clears every queued job and wakes the worker, which then finds the list empty and exits.
		// enqueue ignores jobs until resume is called.
		stopped = true;
		synchronized(jobs){
			jobs.clear();
			jobs.notifyAll();
		}
	}
	
	public void run(){
		try {
				while(true){
					if(stopped){
						break;
					}
					
					while(hasReadyJob()){
						final DownloadJob job = nextReadyJob();
						if(null != job){
							OutputStream os = null;
							InputStream is = null;
							HttpURLConnection con = null;
							try {
								// A job whose attempts is 4 or more sends no request and is removed in
								// the finally block.
								if(job.attempts < 4){
									StringBuilder sb = new StringBuilder(job.url);
									if(null != downloader && null != Downloader.getYmkVersion() &&
										sb.indexOf("?")>0){
										sb.append("&api_key=").append(Downloader.getYmkVersion());
									}
									URL url = new URL(sb.toString());
									con = (HttpURLConnection)url.openConnection();
									con.setConnectTimeout(30000);
									con.setReadTimeout(30000);
									
									// multipart POST body
									if(job.flags == 1 && null != job.body && job.body.length > 0){
										con.setDoOutput(true);
										// The bytes in job.body must already be framed with this
										// fixed boundary.
										con.setRequestProperty("Content-Type","multipart/form-data; boundary=edge_here");
										os = new BufferedOutputStream(con.getOutputStream(), job.body.length);
										os.write(job.body);
										os.flush();
									}
									
									job.state = con.getResponseCode();
									// A 500 response leaves job.response as it was, because the body is
									// not read.
									if(job.state != 500){
										is = new BufferedInputStream(con.getInputStream(), 0x1F40);
										job.response = MapUtils.readStreamBytes(is);
									}
								}
							} catch (final Throwable e) {
								// failures are handled by the retry logic below
							} finally {
								if(null != os){
									try {os.close();} catch (final IOException e) {/*ignore*/}
								}
								if(null != is){
									try {is.close();} catch (final IOException e) {/*ignore*/}
								}
								if(null != con){
									con.disconnect();
								}
								
								try {
									// An unfinished job stays queued and becomes due again timeout
									// milliseconds from now; any other job leaves the list.
									if(job.attempts < 4 && !job.attempt()){
										// schedule the next attempt
										job.startTime = System.currentTimeMillis() + job.timeout;
										
										try{Thread.sleep(10);} catch(final Exception e){/*ignore*/}
									}else{
										synchronized(jobs){
											for(int i = 0; i < jobs.size(); i++){
												if(jobs.get(i) == job){
													jobs.remove(i);
													break;
												}
											}
											// A startup job queued again while this one ran keeps the
											// queue to startup jobs.
											if(job.type == Integer.MIN_VALUE){
												startupDone = !jobs.contains(job);
											}
										}
									}
								} catch (final Throwable e) {
									//ignore
								}
								
								try{Thread.sleep(10);} catch(final Exception e){/*ignore*/}
							}
						}
					}
					
					synchronized(jobs){
						if(!hasReadyJob() && !stopped){
							try{
								// Waits up to 60 s on an empty list, or 500 ms while queued jobs
								// are not yet due. enqueue, stop and getWorker cut the wait short.
								jobs.wait(jobs.isEmpty()?60000:500);
							}catch(final Exception e){
								//ignore
							}
						}
						
						// stop the thread when no jobs are left
						if(jobs.isEmpty()){
							// An empty list ends the thread. worker is cleared under the lock, so
							// the next enqueue starts a new thread.
							worker = null;
							break;
						}
					}
				}
		} catch (final Exception e){
			synchronized(jobs){
				worker = null;
			}
			return;
		} catch (final Error e) {
			synchronized(jobs){
				worker = null;
			}
			return;
		}
		
		synchronized(jobs){
			// A thread that an enqueue started after the empty list ended this one is kept.
			if(worker == Thread.currentThread()){
				worker = null;
			}
		}
	}

	private DownloadJob nextReadyJob(){
		synchronized(jobs){
			final long currentTime = System.currentTimeMillis();
			DownloadJob job = null;
			if(!jobs.isEmpty()){
				if(startupDone){
					for(int i=0, l = jobs.size(); i<l; i++){
						job = (DownloadJob)jobs.get(i);
						if(job.startTime < currentTime){
							return job;
						}
					}
					return null;
				}else{
					// only jobs of type Integer.MIN_VALUE are taken in this mode
					for(final Iterator it = jobs.iterator(); it.hasNext(); ){
						job = (DownloadJob)it.next();
						if(job.type == Integer.MIN_VALUE && job.startTime < currentTime){
							return job;
						}
					}
					return null;
				}
			}
			return null;
		}
	}
	
	private boolean hasReadyJob(){
		synchronized(jobs){
			return null != nextReadyJob();
		}
	}
	
	public void enqueue(final DownloadJob job){
		if(stopped){
			return;
		}
		
		synchronized(jobs){
			if(job.type == Integer.MIN_VALUE){
				startupDone = false;
			}
			
			// A queued job is moved to its new place unless job.isCancelled() is true, in which case it gets
			// a second entry.
			if(jobs.contains(job) && !job.isCancelled()){
				jobs.remove(job);
			}
			
			// startTime of 0 makes the job due at once.
			job.startTime = 0L;
			
			// Priority 1 jumps to the head of the queue; once startupDone, the scan takes the first due job.
			if (job.getPriority() == 1){
				jobs.add(0, job);
			}else{
				jobs.add(job);
			}
			
			// Wakes a live worker, or else starts a new one.
			if(null != worker && worker.isAlive()){
				jobs.notifyAll();
			}else{
				worker = new Thread(this);
				worker.setName("ymm-downloader-data");
				worker.start();
			}
		}
	}
	
	public Thread getWorker(){
		synchronized(jobs){
			// Wakes the worker so it rescans the queue.
			jobs.notifyAll();
		}
		return worker;
	}
}
