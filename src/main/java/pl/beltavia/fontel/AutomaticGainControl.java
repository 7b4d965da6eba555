/*
 * Scales 16-bit samples one at a time toward a target loudness, using Q15 fixed point in which
 * 32768 means 1.0. configure must run first to size two ring buffers of windowSize/300 entries.
 * magnitudes holds recent input magnitudes for the peak, and squares holds recent output energy,
 * whose running total energySum gives the RMS without rescanning. Every 24th call, applyGain moves
 * gain toward the band between lowThreshold and highThreshold, capped by peak headroom and
 * maxGain.
 */
package pl.beltavia.fontel;

class AutomaticGainControl
{
	long energySum;
	int magnitudes[];
	int magnitudeIndex;
	int squares[];
	int squareIndex;
	int gain;
	int maxGain;
	int lowThreshold;
	int highThreshold;
	int stepSize;
	int sampleCounter;
	int sqrtUnit;
	
	int exchangeSquare(int newVal)
	{
		int val = squares[squareIndex];
		squares[squareIndex++] = newVal;
		if (squareIndex == squares.length)
			squareIndex = 0;
		return val;
	}
	
	int peak()
	{
		int peak = 0;
		
		for (int i = 0; i < magnitudes.length; ++i)
		{
			int value = magnitudes[i];
			if (peak < value)
				peak = value;
		}
		
		return peak;
	}
	
	int rms()
	{
		return (int)Math.sqrt(energySum / squares.length);
	}
	
	/**
	 * The thresholds come out at 18426 and 26028, maxGain is 65380 for maxLevel 6, stepSize is
	 * about 0.3 in Q15 and sqrtUnit is 181. A windowSize under 300 yields empty buffers, after
	 * which rms divides by zero.
	 */
	void configure(int windowSize, int maxLevel)
	{
		squares = new int[windowSize / 300];
		energySum = 0;
		gain = 32768;
		stepSize = 9830;
		sampleCounter = 0;
		sqrtUnit = (int)Math.sqrt(32768);
		lowThreshold = (int)(Math.pow(10, (double)-0.25) * 32768);
		highThreshold = (int)(Math.pow(10, (double)-0.1) * 32768);
		maxGain = (int)(Math.pow(10, (double)maxLevel / 20) * 32768);
		magnitudes = new int[windowSize / 300];
		for (int i = 0; i < magnitudes.length; ++i)
		{
			squares[i] = 0;
			magnitudes[i] = 0;
		}
		magnitudeIndex = 0;
		squareIndex = 0;
	}
	
	short applyGain(short sh)
	{
		int x = sh;
		
	    if (++sampleCounter == 24) // recompute the gain every 24 samples
	    {
	    	// Stored energies are x*x/32768, so multiplying their root by 181 brings the RMS back
	    	// to sample units. Example: rmsX 10000 is below 18426, so delta is 8426 and gain rises
	    	// by 9830*8426/32768 = 2527.
	    	int rmsX = rms() * sqrtUnit;
	    	int peak = peak();
	    	int delta = 0;
	    	if (rmsX < lowThreshold)
	    		delta = lowThreshold - rmsX;
	    	else if (rmsX > highThreshold)
	    		delta = highThreshold - rmsX;
	    	
	    	if (delta != 0)
	    		gain += stepSize * delta / 32768;
	    	
	    	// Limits gain so the window's largest input magnitude maps to at most full scale. A
	    	// zero peak never meets the test, so the division is never by zero.
	    	if ((long)peak * gain >= 32768L * 32768)
	    		gain = (32768 * 32768) / peak;
	    	
	    	if (gain > maxGain)
	    		gain = maxGain;
	    	
	    	sampleCounter = 0;
	    }
	    
		int absVal = Math.abs(x);
		pushMagnitude(absVal);
		
		if (gain != 32768)
		{
		    x = (int)((long)x * gain / 32768);
		    if (x > Short.MAX_VALUE)
		    	x = Short.MAX_VALUE;
		    else if (x < Short.MIN_VALUE)
		    	x = Short.MIN_VALUE;
		}
		
		int square = x * x / 32768;
		pushEnergy(square);
		
	    return (short)x;
	}
	
	void pushMagnitude(int absVal)
	{
		magnitudes[magnitudeIndex++] = absVal;
		if (magnitudeIndex == magnitudes.length)
			magnitudeIndex = 0;
	}
	
	void pushEnergy(int newVal)
	{
		int val = exchangeSquare(newVal);
		energySum += newVal - val;
	}
}
