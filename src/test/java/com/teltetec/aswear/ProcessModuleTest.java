package com.teltetec.aswear;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessModuleTest {
	@Test
	public void distanceAndCalories() {
		double km = ProcessModule.CalculateDistance(10000, 170, ProcessModule.WALK_FACTOR);
		assertEquals(3.825, km, 1e-9);
		assertEquals(3.825 * 60 * ProcessModule.CALORIE_FACOTOR, ProcessModule.CalculateCalories(km, 60, ProcessModule.CALORIE_FACOTOR), 1e-9);
		assertEquals(0, ProcessModule.CalculateDistance(0, 170, ProcessModule.WALK_FACTOR), 0);
		assertEquals(0, ProcessModule.CalculateCalories(km, 0, ProcessModule.CALORIE_FACOTOR), 0);
	}
}
