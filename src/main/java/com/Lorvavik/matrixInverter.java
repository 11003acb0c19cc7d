/*
 * Fits a linear map from DIM_IN inputs to DIM_OUT outputs by accumulating weighted input products
 * and input-output products, then solving the normal equations. ProgressiveSolve adds one sample
 * and re-solves, ProgressiveForget scales the sums so older samples fade, and GetPrediction
 * applies the fitted map once solve has set IsValid. Every matrix is a flat row-major array sized
 * in the constructor and cleared by Reset.
 */
package com.Lorvavik;

class matrixInverter
{
	int DIM_IN = 0;
	int DIM_OUT = 0;
	int ulNumberOfSamples = 0;
	
	/**
	 * The fitted coefficients for output Y occupy DIM_IN*Y through DIM_IN*Y+DIM_IN-1.
	 */
	double[] ResultMat = null;
	double[] Cov = null;
	double[] ICov = null;
	double[] ColinearMat = null;  //s(x) ^ s(y)
	
	boolean IsValid = false; //indication that the model is valid.

	
	matrixInverter(int _DIM_IN, int _DIM_OUT)
	{
		DIM_IN = _DIM_IN;
		DIM_OUT = _DIM_OUT;
		Cov = new double[DIM_IN * DIM_IN];
		ColinearMat = new double[DIM_IN * DIM_OUT];
		ResultMat = new double[DIM_IN * DIM_OUT];
		ICov = new double[DIM_IN * DIM_IN];
		Reset();
	}
	
	void Reset()
	{
		IsValid = false;
		ulNumberOfSamples = 0;
		int X;
		for(X=0; X < Cov.length; X++)
			Cov[X] = 0;
		for(X=0;X<ColinearMat.length; X++)
			ColinearMat[X] = 0;
		for(X=0;X<ICov.length;X++)
			ICov[X] = 0;
		for(X=0;X<ResultMat.length;X++)
			ResultMat[X] = 0;		
	}
	
	void solve()
	{
		IsValid = false;
		// At least ten samples per input are needed: with DIM_IN 3, nothing is solved before the
		// 30th sample.
		if( ulNumberOfSamples < DIM_IN * 10)
			return;
		int X;
		
		// The copy is inverted so that Cov can keep accumulating.
		for(X=0 ; X < DIM_IN * DIM_IN ; X++)
			ICov[X] = Cov[X];
		invert(ICov,DIM_IN);
		
		// ResultMat is ColinearMat times the inverse of Cov, which is the least-squares fit of
		// output against input.
		for(X=0;X<DIM_IN;X++)
		{
			for(int Y=0;Y<DIM_OUT; Y++)
			{
				ResultMat[DIM_IN * Y + X] = 0;
				for(int S=0; S<DIM_IN; S++)
					ResultMat[DIM_IN * Y + X] += ColinearMat[DIM_IN * Y + S] * ICov[DIM_IN * S + X];
			}
		}
		IsValid = true;
	}
	
	/**
	 * The sample count is not changed. A Factor of 0.9 per call leaves a sample with weight 0.9^n
	 * after n calls.
	 */
	void ProgressiveForget(double Factor)
	{
		int X;
		for(X=0;X<DIM_IN * DIM_IN;X++)
			Cov[X] *= Factor;
		for(X=0;X<DIM_IN*DIM_OUT;X++)
			ColinearMat[X] *= Factor;
	}
	
	void ProgressiveSolve(double[] VECTOR_IN, double[] VECTOR_OUT, double Factor)
	{
		int X,Y;
		double Nprm=0;
		for(X=0;X<DIM_IN; X++)
			Nprm += VECTOR_IN[X] * VECTOR_IN[X];
		for(X=0; X   < DIM_OUT ;  X++)
			Nprm += VECTOR_OUT[X] * VECTOR_OUT[X];
		// An all-zero sample is neither added nor counted.
		if(Nprm==0)
			return;

		Nprm = 1.0d / Math.sqrt(Nprm);
		Nprm = Factor;
		ulNumberOfSamples ++;
		
		for(X = 0; X < DIM_IN; X++)
			for(Y=0; Y < DIM_IN; Y++)		
				Cov[DIM_IN * Y + X] += VECTOR_IN[Y] * VECTOR_IN[X] * Nprm;

		for(X = 0; X < DIM_IN; X++)
			for(Y=0; Y < DIM_OUT; Y++)					
				ColinearMat[DIM_IN * Y + X] += VECTOR_OUT[Y] * VECTOR_IN[X] * Nprm;
		
		solve();
	}
	
	void GetPrediction(float[] VECTOR_IN,float[] VECTOR_OUT)
	{
		// Before a valid solve, the first DIM_OUT input values pass through unchanged.
		if(!IsValid)
		{
			for(int X=0;X<DIM_OUT;X++)
				VECTOR_OUT[X] = VECTOR_IN[X];
			return;
		}
		for(int Y=0;Y<DIM_OUT; Y++)
		{
			VECTOR_OUT[Y]=0;
			for(int X = 0; X < DIM_IN; X++)
				VECTOR_OUT[Y] += VECTOR_IN[X] * ResultMat[DIM_IN * Y + X];
		}
	}
	

	/**
	 * Inverts the matrix in place without pivoting. It does an LU decomposition with a unit upper
	 * factor, inverts each triangle, and then multiplies them. Every pivot, data[0] first, must be
	 * nonzero.
	 */
	void invert(double[] data, int actualsize)
	{
		int i;
		int j;
		int k;
		for(i=1;i<actualsize;i++)
		{
			data[i] = data[i]/data[0];
		}
		for(i=1;i<actualsize;i++) {
			for(j=i;j<actualsize;j++)
			{
				double sum=0;
				for(k=0;k<i;k++)
					sum += data[j*actualsize+k]*data[k*actualsize+i];
				data[j*actualsize+i] = data[j*actualsize+i]-sum;
			}
			if(i!=actualsize-1)
			{
				for(j=i+1;j<actualsize;j++)
				{
					double sum=0;
					for(k=0;k<i;k++)
						sum += data[i*actualsize+k]*data[k*actualsize+j];
					data[i*actualsize+j] =
						(data[i*actualsize+j]-sum)/data[i*actualsize+i];
				}
			}
		}
		// Inverts the lower factor in place.
		for(int p=0;p<actualsize;p++)
		{
			for(j=p;j<actualsize;j++)
			{
				double sum;
				if(p==j)
					sum=1;
				else
					sum=0;
				for(k=p;k<j;k++)
					sum -= data[j*actualsize+k]*data[k*actualsize+p];
				data[j*actualsize+p] = sum/data[j*actualsize+j];
			}
		}
		// Inverts the unit upper factor, whose diagonal ones are implied rather than stored.
		for(int p=0;p<actualsize;p++)
		{
			for(j=p;j<actualsize;j++)
			{
				if(p != j)
				{
					double sum=0;
					for(k=p;k<j;k++)
					{
						if(p==k)
							sum += data[k*actualsize+j];
						else
							sum += data[k*actualsize+j]*data[p*actualsize+k];
					}
					data[p*actualsize+j] = -sum;
				}
			}
		}

		// Multiplies the inverted upper factor by the inverted lower factor to give the full
		// inverse.
		for(i=0;i<actualsize;i++)
		{
			for(j=0;j<actualsize;j++)
			{
				double sum=0;
				for(k=(i>j)?i:j;k<actualsize;k++)
				{
					if(j==k)
						sum += data[k*actualsize+i];
					else
						sum+=data[j*actualsize+k]*data[k*actualsize+i];
				}
				data[j*actualsize+i] = sum;
			}
		}
	}
}
