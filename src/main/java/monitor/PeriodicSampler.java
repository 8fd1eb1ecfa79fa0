/*
 * Schedules sample on the core's timer executor at a fixed rate while started, computing used heap
 * in MB and CPU percent over the last interval, and pushes each through addTrace only when it
 * differs from the previous sample. start, stop and sample share the task and baseline fields
 * under the instance lock. The interval is read at start, so configure takes effect at the next
 * start.
 */
package monitor;

import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import utils.Logger;

/**
 * The resource monitor: while recording, samples the used heap ("memory", MB) and the process's
 * CPU use ("cpu", percent since the last sample) and records each as a trace when it changes.
 */
public class PeriodicSampler {
    private static final String TAG = "PeriodicSampler";

    public static final class Settings {
        public long intervalMs = 1000;
    }

    private long mIntervalMs = new Settings().intervalMs;
    private ScheduledFuture<?> mTask;
    private long mLastCpu;
    private long mLastWall;
    private Long mLastMemoryMb;
    private Long mLastCpuPercent;

    public void configure(@Nullable Settings settings) {
        if (settings != null) mIntervalMs = settings.intervalMs;
    }

    public synchronized void start() {
        if (mTask != null) return;
        mLastCpu = Process.getElapsedCpuTime();
        mLastWall = SystemClock.elapsedRealtime();
        mTask = JalvibexCore.getInstance().getTimerExecutor()
                .scheduleAtFixedRate(this::sample, mIntervalMs, mIntervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (mTask == null) return;
        mTask.cancel(false);
        mTask = null;
    }

    private synchronized void sample() {
        // A run that waited for the lock while stop() cancelled it records nothing.
        if (mTask == null) return;
        // A throwing task would never run again.
        try {
            Runtime runtime = Runtime.getRuntime();
            // Free first: a heap that grows after it only adds to the total.
            long free = runtime.freeMemory();
            // Shifting by 20 turns bytes into MB, rounding down: 52,428,800 used bytes gives 50.
            long memoryMb = Math.max(0, runtime.totalMemory() - free) >> 20;
            long cpu = Process.getElapsedCpuTime();
            long wall = SystemClock.elapsedRealtime();
            // Both clocks are in milliseconds: 250 ms of CPU over 1000 ms of wall time gives 25;
            // with several threads busy the result can exceed 100.
            long cpuPercent = wall > mLastWall ? (cpu - mLastCpu) * 100 / (wall - mLastWall) : 0;
            mLastCpu = cpu;
            mLastWall = wall;
            // The last values are not reset by stop, so after a restart an unchanged value is not
            // pushed again.
            if (!Long.valueOf(memoryMb).equals(mLastMemoryMb)) push("memory", mLastMemoryMb = memoryMb);
            if (!Long.valueOf(cpuPercent).equals(mLastCpuPercent)) push("cpu", mLastCpuPercent = cpuPercent);
        } catch (Exception e) {
            Logger.error(TAG, "Sampling failed", e);
        }
    }

    private static void push(String name, long value) {
        JalvibexCore.getInstance().getLogger().addTrace(name, new TraceEvent().withValue(value));
    }
}
