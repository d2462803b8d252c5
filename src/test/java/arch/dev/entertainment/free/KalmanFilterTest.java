/*
 * Checks KalmanFilter on the ramp 0, 1, ..., 9: alternating prediction and measurement steps make
 * the result follow the ramp, and a further prediction moves ahead one step.
 */
package arch.dev.entertainment.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KalmanFilterTest {

	@Test
	public void tracksTheLevelAndSlopeOfARamp() {
		KalmanFilter filter = new KalmanFilter();
		filter.makeKALMAN_timing_update(0.1);
		for (int i = 0; i < 10; i++) {
			filter.makeKALMAN_prediction_step();
			// Each sample equals its index, so the ramp's slope is 1 per step.
			filter.makeKALMAN_measurement_update(i);
		}
		assertEquals(9, filter.getResult(), 0.01);

		// The prediction carries the learnt slope forward; only a measurement changes the result.
		filter.makeKALMAN_prediction_step();
		// One slope step past the last result of 9 gives a predicted level of 10.
		assertEquals(10, filter.x_t_t1[KalmanFilter.x_l], 0.05);
		assertEquals(9, filter.getResult(), 0.01);
		filter.makeKALMAN_measurement_update(10);
		assertEquals(10, filter.getResult(), 0.01);
	}
}
