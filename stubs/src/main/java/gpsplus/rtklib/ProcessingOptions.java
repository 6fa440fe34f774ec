// Stand-in for the GNSS engine library's processing options (gpsplus.rtklib, a wrapper of a native
// engine that cannot be had here): holds the options the SDK sets.
package gpsplus.rtklib;

import gpsplus.rtklib.constants.EarthTideCorrectionType;
import gpsplus.rtklib.constants.EphemerisOption;
import gpsplus.rtklib.constants.IonosphereOption;
import gpsplus.rtklib.constants.NavigationSystem;
import gpsplus.rtklib.constants.PositioningMode;
import gpsplus.rtklib.constants.TroposphereOption;

import java.util.EnumSet;
import java.util.Set;

/**
 * Each setter here only stores its argument, no getter reads it back and nothing hands it on, so
 * options set on this stub change no positioning; in the library, these options configure the
 * native engine's processing.
 */
public class ProcessingOptions {
    private PositioningMode mPositioningMode;
    private int mNumberOfFrequencies;
    private Set<NavigationSystem> mNavigationSystem = EnumSet.noneOf(NavigationSystem.class);
    private double mElevationMask;
    private int mSnrMask;
    private boolean mRecDynamics;
    private EarthTideCorrectionType mEarthTidesCorrection;
    private IonosphereOption mIonosphereCorrection;
    private TroposphereOption mTroposphereCorrection;
    private EphemerisOption mSatEphemerisOption;
    private boolean mSatAntennaPcvEnabled;
    private boolean mReceiverAntennaPcvEnabled;
    private boolean mPhaseWindupCorrectionEnabled;
    private boolean mExcludeEclipsingSatMeasurements;
    private boolean mRaimFdeEnabled;
    private int mModeAR;
    private int mModeGAR;
    private double mValidThresoldAR;
    private double mMinElevationToFixAmbiguityRad;
    private int mMinLockToFixAmbiguity;
    private String mAntTypeRover;
    private String mAntTypeBase;

    public void setPositioningMode(PositioningMode mode) { mPositioningMode = mode; }
    public void setNumberOfFrequencies(int n) { mNumberOfFrequencies = n; }
    public void setNavigationSystem(Set<NavigationSystem> systems) { mNavigationSystem = EnumSet.copyOf(systems); }
    public void setElevationMask(double rad) { mElevationMask = rad; }
    public void setSnrMask(int snrMask) { mSnrMask = snrMask; }
    public void setRecDynamics(boolean enabled) { mRecDynamics = enabled; }
    public void setEarthTidesCorrection(EarthTideCorrectionType type) { mEarthTidesCorrection = type; }
    public void setIonosphereCorrection(IonosphereOption option) { mIonosphereCorrection = option; }
    public void setTroposphereCorrection(TroposphereOption option) { mTroposphereCorrection = option; }
    public void setSatEphemerisOption(EphemerisOption option) { mSatEphemerisOption = option; }
    public void setSatAntennaPcvEnabled(boolean enabled) { mSatAntennaPcvEnabled = enabled; }
    public void setReceiverAntennaPcvEnabled(boolean enabled) { mReceiverAntennaPcvEnabled = enabled; }
    public void setPhaseWindupCorrectionEnabled(boolean enabled) { mPhaseWindupCorrectionEnabled = enabled; }
    public void setExcludeEclipsingSatMeasurements(boolean enabled) { mExcludeEclipsingSatMeasurements = enabled; }
    public void setRaimFdeEnabled(boolean enabled) { mRaimFdeEnabled = enabled; }
    public void setModeAR(int mode) { mModeAR = mode; }
    public void setModeGAR(int mode) { mModeGAR = mode; }
    public void setValidThresoldAR(double threshold) { mValidThresoldAR = threshold; }
    public void setMinElevationToFixAmbiguityRad(double rad) { mMinElevationToFixAmbiguityRad = rad; }
    public void setMinLockToFixAmbiguity(int count) { mMinLockToFixAmbiguity = count; }
    public void setAntTypeRover(String type) { mAntTypeRover = type; }
    public void setAntTypeBase(String type) { mAntTypeBase = type; }
}
