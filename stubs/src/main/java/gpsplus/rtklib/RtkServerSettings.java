// Stand-in for the GNSS engine server's settings (gpsplus.rtklib, a wrapper of a native engine that
// cannot be had here): the input and output streams and processing options the SDK sets.
package gpsplus.rtklib;

import gpsplus.rtklib.constants.SolutionFormat;
import gpsplus.rtklib.constants.StationPositionType;
import gpsplus.rtklib.constants.StreamFormat;
import gpsplus.rtklib.constants.StreamType;

/**
 * Apart from getInputRover and getTransportSettings, nothing reads these settings back and nothing
 * starts a server with them, so streams set here open no connection; in the library, these
 * settings are what the native engine's server is started with.
 */
public class RtkServerSettings {

    /** Where a stream goes: its kind and the engine's path for it. */
    public interface TransportSettings {
        StreamType getType();

        String getPath();
    }

    public static class InputStream {
        private StreamFormat mFormat;
        private boolean mStartupEnabled;
        private String mStartupCommands;
        private boolean mShutdownEnabled;
        private String mShutdownCommands;
        private String mReceiverOption;
        private TransportSettings mTransportSettings;
        private StationPositionType mStationPosType;
        private RtkCommon.Position3d mStationPos;
        private int mNmeaRequestType;
        private RtkCommon.Position3d mNmeaPosition;

        public void setFormat(StreamFormat format) { mFormat = format; }

        public void setCommandsAtStartup(boolean enabled, String commands) {
            mStartupEnabled = enabled;
            mStartupCommands = commands;
        }

        public void setCommandsAtShutdown(boolean enabled, String commands) {
            mShutdownEnabled = enabled;
            mShutdownCommands = commands;
        }

        public void setReceiverOption(String option) { mReceiverOption = option; }

        public void setTransportSettings(TransportSettings settings) { mTransportSettings = settings; }

        public TransportSettings getTransportSettings() { return mTransportSettings; }

        public void setStationPos(StationPositionType type, RtkCommon.Position3d pos) {
            mStationPosType = type;
            mStationPos = pos;
        }

        /** type 1: send this ECEF position as NMEA GGA on the stream. */
        public void setTransmitNmeaPosition(int type, RtkCommon.Position3d ecef) {
            mNmeaRequestType = type;
            mNmeaPosition = ecef;
        }
    }

    public static class OutputStream {
        private SolutionOptions mSolutionOptions;
        private SolutionFormat mSolutionFormat;
        private TransportSettings mTransportSettings;

        public void setSolutionOptions(SolutionOptions options) { mSolutionOptions = options; }

        public void setSolutionFormat(SolutionFormat format) { mSolutionFormat = format; }

        public void setTransportSettings(TransportSettings settings) { mTransportSettings = settings; }
    }

    private ProcessingOptions mProcessingOptions;
    private InputStream mInputRover;
    private InputStream mInputBase;
    private OutputStream mOutputSolution1;

    public void setProcessingOptions(ProcessingOptions options) { mProcessingOptions = options; }

    public void setInputRover(InputStream input) { mInputRover = input; }

    public InputStream getInputRover() { return mInputRover; }

    public void setInputBase(InputStream input) { mInputBase = input; }

    public void setOutputSolution1(OutputStream output) { mOutputSolution1 = output; }
}
