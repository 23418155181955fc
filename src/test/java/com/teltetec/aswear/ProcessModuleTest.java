/*
 * Checks the Java-facing parts of ProcessModule with small hand-made inputs: the distance and
 * calorie formulas, converting SmartBelt_Time to and from Date, and the breath, sleep and
 * underwear modules. Each module test pushes data, polls the result into an output object, calls
 * exit, and compares the result with fixed expected values. FIRST and LAST are the packet times
 * that the summaries must report as start and end.
 */
package com.teltetec.aswear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric, as the native library may be loaded by one class loader only.
@RunWith(RobolectricTestRunner.class)
public class ProcessModuleTest {
	private static final Date FIRST = new Date(1700000000250L);
	private static final Date LAST = new Date(1700000060750L);

	@Test
	public void distanceAndCalories() {
		double km = ProcessModule.CalculateDistance(10000, 170, ProcessModule.WALK_FACTOR);
		// Ten thousand steps at a height of 170 give 3.825 km.
		assertEquals(3.825, km, 1e-9);
		// Calories are km times weight times the factor, so a weight of 0 below gives 0.
		assertEquals(3.825 * 60 * ProcessModule.CALORIE_FACOTOR, ProcessModule.CalculateCalories(km, 60, ProcessModule.CALORIE_FACOTOR), 1e-9);
		assertEquals(0, ProcessModule.CalculateDistance(0, 170, ProcessModule.WALK_FACTOR), 0);
		assertEquals(0, ProcessModule.CalculateCalories(km, 0, ProcessModule.CALORIE_FACOTOR), 0);
	}

	@Test
	public void beltTime() {
		ProcessModule.SmartBelt_Time time = new ProcessModule.SmartBelt_Time();
		time.setDate(FIRST);
		// Calling setDate and then getDate returns the same millisecond instant.
		assertEquals(FIRST, time.getDate());

		time = new ProcessModule.SmartBelt_Time();
		time.iMonth = 1;
		time.iDay = 1;
		time.iSecond = 1;
		time.iMilliSecond = 500;
		// 2678401500 ms is 31 days plus 1 s plus 500 ms.
		assertEquals(2678401500L, time.getTotalMillSecond());
	}

	private static ProcessModule.SmartBelt_Data packet(Date time, double... fibre) {
		ProcessModule.SmartBelt_Data data = new ProcessModule.SmartBelt_Data();
		data.SPktTime.setDate(time);
		data.daFbrSnsrData = fibre;
		data.iSmoothOrder = 1;
		return data;
	}

	@Test
	public void breathModule() {
		ProcessModule.BreathModule breath = new ProcessModule.BreathModule(new ProcessModule.SmartBelt_TMdlInitInfo());
		ProcessModule.SmartBelt_TSBreathWaveData wave = new ProcessModule.SmartBelt_TSBreathWaveData();
		// A packet with no fibre data is refused with ErrorCode_InvalidParameters.
		assertEquals(ProcessModule.ErrorCode_InvalidParameters, breath.push(packet(FIRST, null), wave));
		ProcessModule.SmartBelt_Data data = packet(FIRST, 0, 2, 1, 5, 0);
		data.daAccXData = new double[] {1, 2};
		assertEquals(ProcessModule.ErrorCode_Success, breath.push(data, wave));
		// The wave output repeats the pushed samples, and only axes that were given data get a
		// wave.
		assertArrayEquals(new double[] {0, 2, 1, 5, 0}, wave.daBrthWave, 0);
		assertArrayEquals(new double[] {1, 2}, wave.daAccXWave, 0);
		assertNull(wave.daAccYWave);
		assertEquals(ProcessModule.ErrorCode_Success, breath.push(packet(LAST, 1, 4, 3), wave));

		ProcessModule.SmartBelt_TSBreathStats stats = new ProcessModule.SmartBelt_TSBreathStats();
		assertEquals(ProcessModule.ErrorCode_Success, breath.poll(stats));
		breath.exit();
		// The stats span both pushes, with the start time taken from the first packet and the end
		// time from the last.
		assertEquals(3, stats.lTotalBrthCnt);
		assertEquals(4, stats.dAmplitude, 0);
		assertEquals(FIRST, stats.SStartTime.getDate());
		assertEquals(LAST, stats.SEndTime.getDate());
	}

	@Test
	public void sleepModule() {
		ProcessModule.SleepModule sleep = new ProcessModule.SleepModule();
		for (int i = 0; i < 20; i++) sleep.push(0, 0, i < 10 ? 1 : i % 2);
		ProcessModule.SleepAnalyzerOut out = new ProcessModule.SleepAnalyzerOut();
		assertEquals(ProcessModule.ErrorCode_Success, sleep.poll(22, out));
		sleep.exit();
		assertArrayEquals(new double[] {0, 1}, out.dSleepGraph, 0);
		assertEquals(50, out.iSleepQualityScore);
	}

	@Test
	public void underwearModule() {
		ProcessModule.UnderwearModule flight = new ProcessModule.UnderwearModule();
		assertEquals(ProcessModule.ErrorCode_InvalidParameters, flight.push(null));
		// Packets with no fibre samples are accepted here; only a null packet is refused.
		flight.push(packet(FIRST));
		flight.push(packet(LAST));
		ProcessModule.SmartUnderwear_TAnalysedDataRecord record = new ProcessModule.SmartUnderwear_TAnalysedDataRecord();
		assertEquals(ProcessModule.ErrorCode_Success, flight.poll(record));
		flight.exit();
		assertEquals(FIRST, record.SFlightStartTime.getDate());
		assertEquals(LAST, record.SFlightEndTime.getDate());
	}
}
