package com.teltetec.aswear;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Java side of the native ASWearModule library: error codes, data records filled or read by native
 * code, and wrappers holding native instance handles.
 */
public class ProcessModule {
	static {
		// Runs once when the class loads; every native method below fails with
		// UnsatisfiedLinkError if the library cannot be loaded.
		System.loadLibrary("ASWearModule");
	}
	// Error Code List
	public final static int ErrorCode_Success = 0;
	public final static int ErrorCode_InitializationFailed = 1;
	public final static int ErrorCode_MemoryAllocationFailed = 2;
	public final static int ErrorCode_InvalidParameters = 3;
	public final static int ErrorCode_DataProcFailed = 4;
	public final static int ErrorCode_DataAnlysisFailed = 5;
	public final static int ErrorCode_DifferentialFailed = 6;
	public final static int ErrorCode_WriteRwDataToBufFailed = 7;
	public final static int ErrorCode_WriteDfDataToBufFailed = 8;
	public final static int ErrorCode_BreathAnalysingFailed = 9;

	// System Parameter List
	public final static int MMAXSENSORBYTENUM = 20;
	public final static int MMAXSENSORDATANUM = 10;
	public final static int MTIMELENGTH = 19;

	public final static int MMAXDATABUFFERLEN = 1000;
	public final static int MMAXSCDATAPACKETLEN = 20;
	public final static int MREALSCDATAPACKETLEN = 13;


	/**
	 * Wraps one native breath-processing instance. Call exit once when finished; the handle is not
	 * cleared, so any call after exit still passes the old value.
	 */
	public static class BreathModule {
	    private long inst;

	    public BreathModule(SmartBelt_TMdlInitInfo pSInitInfo) {
	        // The returned handle is opaque and only meaningful to the native side; it is stored
	        // as given with no check for failure.
	        inst = InitDataProcMdl(pSInitInfo);
	    }

	    public int push(
	            SmartBelt_Data pInRawBData, //input raw breath data from the foregoing demodulation module
	            SmartBelt_TSBreathWaveData pOutWaveData //output individual waveforms upon the successfully completion of each single breath
	    ) {
	        // Returns one of the ErrorCode_ values; pOutWaveData is filled by native code.
	        return SendBreathDataToDataProcMdl(inst, pInRawBData, pOutWaveData);
	    }

	    public int poll(
	            SmartBelt_TSBreathStats SBrthStats //output breath statics upon the successfully completion of each single breath
	    ) {
	        // Fills SBrthStats in place; the caller keeps ownership of the object and its arrays.
	        return RcvBreathStatsFrmDataProcMdl(inst, SBrthStats);
	    }

	    public void exit() {
	        ExitDataProcMdl(inst);
	    }
	}

	public static class SmartBelt_TMdlInitInfo {
		public int iBufferSize; //buffer size
	}

	public static class SmartBelt_Time {

		public int iYear;
		public int iMonth;			// January = 1
		public int iDay;
		public int iHour;
		public int iMinute;
		public int iSecond;
		public int iMilliSecond;

		public Date getDate()
		{
			GregorianCalendar calendar = new GregorianCalendar();
			// Calendar months are zero-based, so iMonth (January = 1) is shifted down by one.
			calendar.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);
			// Clears the leftover milliseconds of the current time so only iMilliSecond is added
			// below.
			calendar.set(Calendar.MILLISECOND, 0);
			// Milliseconds are added to the epoch value rather than set on the calendar, so values
			// of 1000 or more roll into the next second.
			return new Date(calendar.getTimeInMillis() + iMilliSecond);
		}

		public void setDate(Date date)
		{
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			iYear = calendar.get(Calendar.YEAR);
			iMonth = calendar.get(Calendar.MONTH) + 1;
			iDay = calendar.get(Calendar.DAY_OF_MONTH);
			iHour = calendar.get(Calendar.HOUR_OF_DAY);
			iMinute = calendar.get(Calendar.MINUTE);
			iSecond = calendar.get(Calendar.SECOND);
			iMilliSecond = calendar.get(Calendar.MILLISECOND);
		}
		
		/**
		 * Not a real epoch time: it serves only for ordering or rough differences. Example: 0
		 * years, month 1, day 1, 00:00:01.5 gives ((30+1)*86400+1)*1000+500 = 2678401500.
		 */
		public long getTotalMillSecond()    //total mill second, using 365-day years and 30-day months
		{
			long lTotal = 0;
			// Casting to long first stops int overflow; 2024*365*86400 alone exceeds the int
			// range.
			lTotal += ((long)iYear)*365*24*3600;
			lTotal += ((long)iMonth)*30*24*3600;
			lTotal += ((long)iDay)*24*3600;
			lTotal += ((long)iHour)*3600;
			lTotal += ((long)iMinute)*60;
			lTotal += ((long)iSecond);
			
			lTotal= lTotal*1000+iMilliSecond;
			return lTotal;
		}
	}


	public static class SmartBelt_Data {
		public SmartBelt_Time SPktTime = new SmartBelt_Time();
		// each element of this array is the integer based sampled raw data of
		// each fibre, or called ADC code
		public double[] daFbrSnsrData;
		public double[] daAccXData;
		public double[] daAccYData;
		public double[] daAccZData;

		/**
		 * These defaults are read by native code along with each packet; changing them changes how
		 * the native side processes the data.
		 */
		public int iDAQPrecision=14; /* bits of the DAQ hardware */
		public int iSmoothOrder=15;
		public int iAccRange=8; /* range of accelerometer measurement */
        public double dPostureThreshold=0.6;
	}

	public static class SmartBelt_TSBreathWaveData {

		// The sampling rate and resolution of the output breath waveforms will be
		// the same with the fibre sensor data; All the following arrays will have
		// the same number of elements
		public double[] daBrthWave;
		public double[] daAccXWave;
		public double[] daAccYWave;
		public double[] daAccZWave;
		public double[] daBrthSlopeVaryRto;
	}

	public static class SmartBelt_TSBreathStats {

		/**
		 * Starts at 1 so that an object the native side has not yet filled still holds a valid
		 * first sequence number.
		 */
		public long lBreathSN = 1; // sequence number of breath, starts from 1
		public long lPreTroughIndex; // starts from 0
		public long lPeakIndex;
		public long lPostTroughIndex;

		public double dInspiratoryTime; // as seconds
		public double dExspiratoryTime; // as seconds
		public double dRtoOfIns2Exs;

		public double dBrthTime; // as seconds, from one
		// peak to another

		public double dAmplitude; // in volts

		public double dInstantFreq;

		// determined by the start of the first A/D conversion data in packet #1,
		// seconds are rounded
		public SmartBelt_Time SStartTime = new SmartBelt_Time();

		// determined by the end of the last A/D conversion data in packet #1,
		// seconds are rounded
		public SmartBelt_Time SEndTime = new SmartBelt_Time();

		// span between SStartTime and SEndTime
		public SmartBelt_Time SSpanTime = new SmartBelt_Time();

		// User should define its own buffer for output
		// Output the filtered and smoothed sensor data
		public double[] daPerDataBuf;
		public int  [] eaPostureBuf;
		
		public double[] daAccX;
		public double[] daAccY;
		public double[] daAccZ;
		
		//Statistics

		// Total number of breaths (not necessarily to be a succeedingly computed
		// parameter) from the module starts
		public long lTotalBrthCnt;

		// In seconds, total and overall average breath
		// time from the module starts
		public double dTotalBrthTime;
		public double dAvgBrthTime;

		// Total and overall average inspiratory (2B) and exspiratory (2E) time
		public double dTotalInsTime;
		public double dAvgInsTime;
		public double dTotalExsTime;
		public double dAvgExsTime;
		public double dTotalRtoOfIns2Exs;
		public double dAvgRtoOfIns2Exs;

		// Average breath frequency from the module starts
		public double dAvgBrthFreq;

		// Total and overall average amplitude of breaths from the module starts
		public double dTotalBrthAmp;
		public double dAvgBrthAmp;
	}

	public static class SleepModule {
	    private long inst;

	    /**
	     * Each instance owns one native sleep analyzer; call exit once to release it.
	     */
	    public SleepModule() {
	        inst = InitSleepAnalyzer();
	    }

	    public int push(
	            double accx,
	            double accy,
	            double accz //input mx, my, mz data
	    ) {
	        return SendDataToSleepAnalyzer(inst, accx, accy, accz);
	    }

	    public int poll(
	            int hourStart,
	            SleepAnalyzerOut out
	    ) {
	        // Fills out in place and returns an error code.
	        return RcvDataFrmSleepAnalyzer(inst, hourStart, out);
	    }

	    public void exit() {
	        ExitSleepAnalyzer(inst);
	    }
	}

	public static class SleepAnalyzerOut {
		public double[] dSleepGraph;	//0 means deep sleep, 0.5 means light sleep 1 means awake
		/**
		 * Spacing of dSleepGraph points in seconds; defaults to 30 unless native code overwrites
		 * it.
		 */
		public long lIntervalOfPoints	= 30; //next sample is n seconds after previous point
		public long iSleepQualityScore;	//0 means the worst, 100 means the best
	}

	private native static long InitDataProcMdl(SmartBelt_TMdlInitInfo pSInitInfo);

	private native static int SendBreathDataToDataProcMdl(
			long inst,
			SmartBelt_Data pInRawBData, //input raw breath data from the foregoing demodulation module
			SmartBelt_TSBreathWaveData pOutWaveData //output individual waveforms upon the successfully completion of each single breath
	);

	private native static int RcvBreathStatsFrmDataProcMdl(
			long inst,
			SmartBelt_TSBreathStats SBrthStats //output breath statics upon the successfully completion of each single breath
	);

	private native static int ExitDataProcMdl(long inst);

	private native static long InitSleepAnalyzer();

	private native static int SendDataToSleepAnalyzer(
			long inst,
			double accx, double accy,double accz //input mx, my, mz data
	);

	private native static int RcvDataFrmSleepAnalyzer(
			long inst,
			int hourStart,
			SleepAnalyzerOut out
	);

	private native static int ExitSleepAnalyzer(long inst);

	public static class ESleepPosture {
		public static final int POSTURE_ILLEGAL		=-1;
		/**
		 * UNKONWN and UPSIDEDOWN share the value 0, so the two cannot be told apart by value.
		 */
		public static final int POSTURE_UNKONWN 	= 0;
		public static final int POSTURE_UPSIDEDOWN 	= 0;
		public static final int POSTURE_FACEUP 		= 1;
		public static final int POSTURE_FACERIGHT 	= 2;
		public static final int POSTURE_FACELEFT 	= 3;
		public static final int POSTURE_FACEDOWN 	= 4;
		public static final int POSTURE_UPWARD		= 5;
	}
	
	public final static double WALK_FACTOR = 0.45;
	public final static double RUN_FACTOR = 0.5;

	//'***************************************************************************
	//'    Function to calculate a user's moving distance in km
	//'    Parameters:
	//'    lSteps						:the step number of this exercise
	//'    dHeight						:the user's height in cm
	//'    dFactor						:the length of stride parameter
	//'***************************************************************************
	public static double CalculateDistance(long lSteps, double dHeight, double dFactor) {
		double dDistance;
		
		// A zero or negative input gives 0 rather than a negative distance.
		if ((0 >= lSteps) 
		|| (0 >= dHeight) 
		|| (0 >= dFactor))
			return 0;
		// Height goes from cm to metres. Example: 10000 steps, 170 cm, WALK_FACTOR gives
		// 10000*1.7*0.45/2 = 3825 m, returned as 3.825 km.
		dHeight /= 100;
		dDistance = (lSteps * dHeight * dFactor) / 2;
		return dDistance / 1000;
	}

	//'***************************************************************************
	//'    Function to calculate a user's calorie consumption
	//'    Parameters:
	//'    dDistance					:the user's move distance
	//'    dWeight						:the user's weight
	//'    dFactor						:the energy consumption parameter
	//'***************************************************************************
	public static double CalculateCalories(double dDistance, double dWeight, double dFactor) {
		double dCalories;
		
		// A zero or negative input gives 0.
		if ((0 >= dDistance) 
		|| (0 >= dWeight) 
		|| (0 >= dFactor))
			return 0;
		dCalories = dDistance * dWeight * dFactor;
		return dCalories;
	}

	public final static double CALORIE_FACOTOR = 1.036;
	public static class SmartUnderwear_TAnalysedDataRecord
	{
		public long lFlightIndex	= 1; //1, 2...
		
		public SmartBelt_Time SFlightStartTime = new SmartBelt_Time();
		public SmartBelt_Time SFlightEndTime = new SmartBelt_Time();
		public double dTakeOffDuration	= 0;
		public double dCruiseHeight	= 0;
		public double dCruiseDuration	= 0;
		public double dDesndDuration	= 0;
	}
	
	private static native long InitUnderwearDataProcFunction();
	private static native int SendUnderwearDataToDataProcMdl(long inst, ProcessModule.SmartBelt_Data pSRawData);
	private static native int RcvUnderwearAnalysedData(long inst, ProcessModule.SmartUnderwear_TAnalysedDataRecord pSAnalysedData);
    private static native int ExitUnderwearDataProcFunction(long inst);
    
    public static class UnderwearModule {
        private long inst;
        
        public UnderwearModule() {
            inst = InitUnderwearDataProcFunction();
        }
        
        public int push(SmartBelt_Data pSRawData) {
            return SendUnderwearDataToDataProcMdl(inst, pSRawData);
        }
        
        public int poll(SmartUnderwear_TAnalysedDataRecord pSAnalysedData) {
            return RcvUnderwearAnalysedData(inst, pSAnalysedData);        
        }
        
        public void exit() {
            ExitUnderwearDataProcFunction(inst);
        }
    }
    
    public static class SmartBelt_TSStepSectionStat
    {
    	public int section;//Index of the section in the day. 0 means 0:00 ~ 0:15. 95 means 23:45 ~ 24:00
    	public int walkSteps;
    	public int runSteps;
    }

    public static class SmartBelt_TSStepDayStat
    {
    	public int year;
    	public int month;		//January = 1
    	public int day;
    	public int walkSteps;
    	public int runSteps;
    	public int walkSeconds;
    	public int runSeconds;//for caculating calories
    	
    	/**
    	 * Holds 96 quarter-hour slots, one per 15 minutes of the day; the elements start as null
    	 * until they are filled.
    	 */
    	public SmartBelt_TSStepSectionStat sections[] = new SmartBelt_TSStepSectionStat[96];
    }
}
