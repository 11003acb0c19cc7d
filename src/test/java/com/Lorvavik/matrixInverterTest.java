/*
 * Feeds a matrix learner samples of a fixed 3×3 linear map and checks that it reproduces the map
 * once valid and passes input through before that.
 */
package com.Lorvavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class matrixInverterTest {

	/**
	 * Row-major: output r is row r dotted with the input.
	 */
	static final double[] Map = {2, -1, 0.5, 0.3, 1, -2, -1, 0.2, 3};

	static void Learn(matrixInverter M, int Samples) {
		// A fixed seed keeps the samples, and so the results, the same on every run.
		Random Rand = new Random(7);
		for (int s = 0; s < Samples; s++) {
			double[] In = {Rand.nextGaussian(), Rand.nextGaussian(), Rand.nextGaussian()};
			double[] Out = new double[3];
			for (int r = 0; r < 3; r++) Out[r] = Map[r * 3] * In[0] + Map[r * 3 + 1] * In[1] + Map[r * 3 + 2] * In[2];
			M.ProgressiveSolve(In, Out, 1.0);
		}
	}

	@Test
	public void LearnsALinearMapFromSamples() {
		matrixInverter M = new matrixInverter(3, 3);
		Learn(M, 30);
		assertTrue(M.IsValid);
		float[] Out = new float[3];
		M.GetPrediction(new float[] {1, 2, 3}, Out);
		// Map times (1, 2, 3): 2−2+1.5, 0.3+2−6 and −1+0.4+9.
		assertArrayEquals(new float[] {1.5f, -3.7f, 8.4f}, Out, 1e-3f);
	}

	@Test
	public void PassesTheInputThroughUntilItHasEnoughSamples() {
		matrixInverter M = new matrixInverter(3, 3);
		// One sample short of the 30 that made the learner valid above.
		Learn(M, 29);
		assertFalse(M.IsValid);
		float[] Out = new float[3];
		M.GetPrediction(new float[] {1, 2, 3}, Out);
		assertArrayEquals(new float[] {1, 2, 3}, Out, 0);
	}
}
