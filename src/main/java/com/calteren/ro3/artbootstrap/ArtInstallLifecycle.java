package com.calteren.ro3.artbootstrap;

/**
 * Lifecycle hooks for the game-file installer.
 *
 * Policy:
 *   - onPause:   never touches the install.
 *   - onResume:  no-op.
 *   - onDestroy: asks the installer to stop and waits a bounded time
 *                for it to wind down.
 */
public final class ArtInstallLifecycle {
    /** Longest onDestroy may block, in milliseconds. */
    public static final long UI_BOUND_MS = 2500L;

    /** Activity/service paused: deliberately leave the install running. */
    public static void onPause() {
    }

    /** Activity/service resumed: deliberately no-op. */
    public static void onResume() {
    }

    /**
     * Bounded drain for process death or an explicit finish: signal the
     * installer to stop, and wait at most UI_BOUND_MS for it to wind
     * down. Returns whether it quiesced inside the budget.
     */
    public static boolean onDestroy() {
        return onDestroy(UI_BOUND_MS);
    }

    /**
     * Drain with an explicit budget. Budgets at or below zero never
     * wait.
     */
    public static boolean onDestroy(long maxWaitMs) {
        // Signal first, so the wait below has a stop to wait for.
        RangeDownloader.cancel();
        // The deadline uses the monotonic clock, so wall-clock changes do not stretch or cut the
        // wait. A budget of 2500 ms becomes 2_500_000_000 ns. A budget at or below zero puts the
        // deadline in the past, so the loop never runs.
        long deadline = System.nanoTime() + maxWaitMs * 1_000_000L;
        while (RangeDownloader.isRunning()
                && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException exception) {
                // Restore the interrupt flag so the caller still sees it, then stop waiting and
                // report the current state.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Check again after the loop, so an installer that stops right at the deadline still
        // counts as quiesced.
        return !RangeDownloader.isRunning();
    }

    /** Explicit cancellation; same bounded wind-down as onDestroy. */
    public static boolean cancel() {
        return onDestroy();
    }
}
