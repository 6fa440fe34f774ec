// Stand-in for the GNSS engine server (gpsplus.rtklib.RtkServer wraps a native RTK engine that
// cannot be had here). It keeps its settings and run state; the solution it reports is the one a
// run hands it with setSolution (the engine's output), and an empty one while it is stopped.
package gpsplus.rtklib;

import gpsplus.rtklib.constants.SolutionStatus;

public class RtkServer {

    private static volatile Solution sSolution;

    private RtkServerSettings mSettings;
    private volatile int mStatus;

    /** What the engine computes next; read by every running server's getRtkStatus. */
    public static void setSolution(Solution solution) {
        sSolution = solution;
    }

    public void setServerSettings(RtkServerSettings settings) {
        mSettings = settings;
    }

    public RtkServerSettings getServerSettings() {
        return mSettings;
    }

    /** Fails without settings or rover input, as the engine does. */
    public boolean start() {
        if (mSettings == null || mSettings.getInputRover() == null) {
            return false;
        }
        // Only a flag changes; the engine's start also opens the streams and starts its processing
        // thread.
        mStatus = 1;
        return true;
    }

    public void stop() {
        // Unlike the engine's stop, no shutdown commands are sent.
        mStatus = 0;
    }

    /** 0 stopped, 1 running. */
    public int getStatus() {
        return mStatus;
    }

    /** The stand-in holds no receiver streams, so there is nothing to send the commands to. */
    public void sendStartupCommands(int stream) {
    }

    public RtkControlResult getRtkStatus(RtkControlResult dst) {
        RtkControlResult result = dst != null ? dst : new RtkControlResult();
        Solution solution = sSolution;
        if (mStatus == 0 || solution == null) {
            solution = new Solution(SolutionStatus.NONE, new RtkCommon.Position3d(0.0, 0.0, 0.0), 0L);
        }
        result.setSolution(solution);
        return result;
    }
}
