/*
 * Drives frame rendering for a NativeManager's engine. Each tick runs on the calling thread or a
 * single-thread scheduled executor, and it posts a render call to the main thread. The delay
 * before the next frame comes from the layer manager's reported FPS when that is positive,
 * otherwise from a fixed or caller-supplied interval. A counter shared under a lock blocks new
 * requests while a posted frame has not yet run. Frame counts also feed an optional
 * once-per-second FPS listener and a manual start/stop measurement.
 */
package com.kt.maps.internal;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.kt.maps.internal.util.Logger;
import com.kt.maps.util.AndroidUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RenderScheduler {

	private static final String TAG = "RenderScheduler";

	/**
	 * 60,000,000 ns, that is a 60 ms gap between frames in normal mode.
	 */
	private static final long RENDER_INTERVAL_IN_NANOS = 60000000L;
	private static final long ACCELERATED_INTERVAL_IN_NANOS = 50000000L;
	private final NativeManager nativeManager;

	private Activity activity;
	private Context context;
	private ScheduledExecutorService executor;

	private boolean started;
	private boolean paused;

	private OnFpsListener fpsListener;
	/**
	 * Frames rendered since the last FPS event. It is incremented on the main thread and read and
	 * reset when the listener fires.
	 */
	private final AtomicInteger renderedCountPerSecond = new AtomicInteger();
	private long lastFpsEventTime;
	private static final int FPS_EVENT_PERIOD_IN_MILLIS = 1000;
	/**
	 * This counts frames posted to the main thread that have not run yet. schedule() refuses to
	 * queue more while it is above zero, and a newer request replaces a frame still delayed in the
	 * executor, so at most one frame waits.
	 */
	public int runnerCount = 0;
	private ScheduledFuture<?> delayedRunner;
	private final Object runnerCountLockObj = new Object();
	/**
	 * Set on the main thread each time a frame is about to render; schedule() measures elapsed
	 * time from it.
	 */
	public long lastTickInNanos;
	/**
	 * Frame interval in nanoseconds used for full-speed scheduling when no positive FPS is
	 * reported.
	 */
	private long renderTick;

	public RenderScheduler(final Activity activity, final NativeManager nativeManager, long renderTick) {
		this.renderTick = renderTick;
		this.activity = activity;
		this.nativeManager = nativeManager;
		this.executor = Executors.newSingleThreadScheduledExecutor();
		// Registers with the native side using the handle as it is now, so the NativeManager
		// should already be initialised.
		initJni(nativeManager.getNativeHandle());
	}

	public RenderScheduler(final Context context, final NativeManager nativeManager, long renderTick) {
		this.renderTick = renderTick;
		this.context = context;
		this.nativeManager = nativeManager;
		this.executor = Executors.newSingleThreadScheduledExecutor();
		initJni(nativeManager.getNativeHandle());
	}

	public void start() {
		this.started = true;
		// Starts the first tick immediately; later ticks come only from schedule() or resume().
		this.runner.run();
	}

	public void schedule() {
		schedule(false);
	}

	public void schedule(boolean fullSpeed) {

		// Returns while a posted frame is still waiting for the main thread, so frames do not pile
		// up in its queue.
		synchronized (this.runnerCountLockObj){
			if(this.runnerCount > 0){
				Log.i(TAG, "runner counter : " + runnerCount + "UI Thread queue");
				return;
			}
		}

		long intervalInNanos;
		float realTimeFps = this.nativeManager.getLayerManager().getFPS();
		if(realTimeFps > 0) {
			// For example, a reported 20 fps gives 1e9 / 20 = 50,000,000 ns between frames.
			intervalInNanos = (long) ((float) 1e9 / realTimeFps);
		}else{
			intervalInNanos = fullSpeed ? this.renderTick : RENDER_INTERVAL_IN_NANOS;

		}

		// For example, with a 60 ms interval and a last frame 45 ms ago, the next tick is due in
		// 15 ms. If the last frame was 70 ms ago, nextTickIn is -10 ms and the tick runs at once.
		final long now = System.nanoTime();
		final long elapsed = now - this.lastTickInNanos;
		final long nextTickIn = intervalInNanos - elapsed;

		// While paused, a delayed tick that is not yet due is neither cancelled nor replaced. A
		// due tick still runs, because pausing only blocks delayed scheduling.
		if (this.delayedRunner != null && (nextTickIn <= 0 || !paused)) {
			this.delayedRunner.cancel(false);
		}
		if (nextTickIn <= 0) {
			runner.run();
		} else if (!paused) {
			this.delayedRunner = this.executor.schedule(this.runner, nextTickIn, TimeUnit.NANOSECONDS);
		}
	}
	
	public void pause() {
		this.paused = true;
	}
	
	public void resume() {
		// A resume only triggers a tick after start() has been called, so resuming before start
		// renders nothing.
		if (this.paused == true) {
			this.paused = false;
			if (started) {
				runner.run();
			}
		}
	}

    private Runnable runnerOnUiThread = new Runnable() {

		@Override
		public void run() {
			synchronized (runnerCountLockObj){
				runnerCount--;
			}
			// The timestamp is taken even when nothing is drawn, so the next interval counts from
			// this attempt.
			lastTickInNanos = System.nanoTime();

			final long handle = nativeManager.getNativeHandle();
			// Skips drawing while the handle is 0 before init or -1 after release.
			if (handle > 0) {
				onRenderFrame(handle);
			}

			renderedCount++;
			renderedCountPerSecond.incrementAndGet();
		}
	};

	private Runnable runner = new Runnable() {

		@Override
		public void run() {

			synchronized (runnerCountLockObj){
				// The counter is raised before posting, so schedule() sees the pending frame as
				// soon as it is queued.
				runnerCount++;
			}

			AndroidUtil.runOnMainThread(runnerOnUiThread);

			if (fpsListener != null) {
				final long now = SystemClock.uptimeMillis();
				final long elapsed = now - lastFpsEventTime;
				if (elapsed >= FPS_EVENT_PERIOD_IN_MILLIS) {

					// For example, 18 frames counted over 1,200 ms gives 18 / 1.2 = 15 fps. The
					// count resets to 0 for the next period.
					float fps = (float)((double)renderedCountPerSecond.getAndSet(0) / ((double)elapsed / 1000));
					RenderScheduler.this.fpsListener.fps(fps);

					lastFpsEventTime = now;
				}
			}
		}
	};

	private native void onRenderFrame(long nativeHandle);

	private native void initJni(long nativeHandle);

	private native void destroyJni(long nativeHandle);

	public interface OnRenderTickListener {
		public void renderFrameTick();
	}

	public void destroy() {
		try {
			// The executor is stopped and given up to one second to finish before the native side
			// is released. An interrupt is only logged, and teardown continues.
			this.executor.shutdownNow();
			this.executor.awaitTermination(1, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Logger.e(TAG, "failed to terminate executor", e);
		}

		destroyJni(nativeManager.getNativeHandle());

		this.activity = null;
		this.context = null;
		this.fpsListener = null;
	}
	
	//측정을 시작한다.
	private int renderedCount;
	private long measureStartTime;
	public void startMeasureFps(){
		this.renderedCount = 0;
		this.measureStartTime = SystemClock.uptimeMillis();
	}
	
	//측정을 중지하고, 결과를 return한다.
	public float stopMeasureFps(){
		// For example, 90 frames over 3,000 ms gives 30 fps. The count keeps growing until
		// startMeasureFps resets it.
		return  (float)((double)renderedCount / ((double)(SystemClock.uptimeMillis() - measureStartTime) / 1000));
	}

	public interface OnFpsListener {
		/**
		 * Called at most once per second with the measured frame rate.
		 *
		 * @param fps The frames rendered per second since the previous call.
		 */
		void fps(float fps);
	}
	
	public void setOnFpsListener(final OnFpsListener fpsListener) {
		this.fpsListener = fpsListener;
	}
}
