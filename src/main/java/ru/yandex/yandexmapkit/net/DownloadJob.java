/*
 * Describes one network request (type, URL, flags, optional body, timeout and retry count)
 * together with the handler that builds and consumes it. attempt() reports each try to that
 * handler, and equality by type and handler makes two jobs for the same purpose compare equal.
 */
package ru.yandex.yandexmapkit.net;

public final class DownloadJob {

	public int type;
	public int flags;
	public byte[] body;
	public byte[] response;
	public int state;
	public long startTime;
	public long timeout;
	public int attempts;
	public String url;
	public DownloadHandler handler;
	private boolean cancelled = false;
	public final Object tag;
	private int priority;

	public DownloadJob(final int type, final String url, final int flags, final byte[] body, final DownloadHandler handler, final Object tag, final long timeout) {
		this.type = type;
		this.url = url;
		this.flags = flags;
		this.body = body;
		this.handler = handler;
		this.tag = tag;
		this.attempts = 0;
		// Timeouts are clamped to at least 500 ms, so a requested 200 becomes 500.
		this.timeout = Math.max(500L, timeout);
		this.priority = 0;

	}

	DownloadJob(final int type, final DownloadHandler handler) {
		this(type, null, 0, null, handler, null, 1000L);
	}

	public void setPriority(final int priority) {
		this.priority = priority;

	}

	public int getPriority() {
		return this.priority;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void setCancelled(final boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean attempt() {
		this.attempts++;
		if (this.handler != null) {
			try {
				// Attempts 1 to 3 pass completed=false and attempt 4 onward passes true; a
				// throwable from the handler, or having no handler, yields true.
				return this.handler.onJobResult(this, this.attempts >= 4);

			} catch (final Throwable e) {
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final Object oth) {
		return (oth != null) && (this.getClass() == oth.getClass()) && (this.type == ((DownloadJob) oth).type) && this.handler.equals(((DownloadJob) oth).handler);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal jobs hash alike.
		return (115 + this.type) * 23 + ((this.handler != null) ? this.handler.hashCode() : 0);
	}

}
