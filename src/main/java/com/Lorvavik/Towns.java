/*
 * Builds a list of labelled towns around a view point on the globe and draws their labels into
 * rows of an OpenGL texture. Compute sets the view point and its tangent axes. ForceRecompute
 * clears the tables and opens the town data file. Repeated ProgressiveCompute calls then parse it
 * in batches through GetNext, keep the strongest town per compass bin in PutInTable and rebuild
 * the bin-sorted list in FinishCompute. Each SetInfo call counts one render pass: it merges towns
 * closer than a minimum angle, scales their display size and recycles label rows that
 * AllocateForRender has not used for over 10 passes.
 */
package com.Lorvavik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Towns {
	Stab mContext = null;
	/**
	 * Number of compass bins; a power of two so that "& (AngleDISC-1)" wraps any bin index into
	 * 0..1023.
	 */
	static final int AngleDISC = 1024;

	/**
	 * Per-bin threshold: a town enters its bin only by beating this value, which PutInTable raises
	 * around each accepted town.
	 */
	float[] BlurTable   = new float[AngleDISC];
	TownClass [] TownTable = new TownClass [AngleDISC];
	
	/**
	 * FinishCompute's output, ordered by increasing bin; SetInfo fills CompressedTownTable with
	 * the merged subset, of which only the first CompressedTownTableNumber entries are valid.
	 */
	public TownClass [] CompressedTownTable_Precalc  = null;
	TownClass [] CompressedTownTable  = null;
	int CompressedTownTableNumber = 0;

	public final int TextHeight     = 12;
	int AllocatorM              = 0;
	int AllocatedPlaceStackNum   = 0;
	/**
	 * Stack of free label rows; GetAllocatedPlace pops, AddAllocatedPlace pushes.
	 */
	int [] AllocatedPlaceStack ;
	/**
	 * Number of label rows, each TextHeight pixels tall in the texture.
	 */
	int MaxAllocatedPlace  = 85;
	int RenderCounter  = 0;
	/**
	 * Budget of new label bitmaps per SetInfo pass, spent by AllocateForRender.
	 */
	int MaxRender  = 10;
	int AngleMin_1024 = 32;
	/**
	 * Distance bounds in the current units, reset by ProgressiveCompute from the context settings.
	 */
	int MaxTownDist = 1000000000;
	int MinTownDist = 0;
	
	InputStream dataStream = null;
	BufferedReader dataReader = null;
	
	/**
	 * Unit vector of the view point; LocalAzimuth is the unit north tangent there and
	 * LocalAzimuth90 the perpendicular tangent, which points west.
	 */
	float [] D3DPointView   = new float [3];
	float [] LocalAzimuth = new float [3];
	float [] LocalAzimuth90 = new float [3];
	boolean isAzimuted = false;
	public boolean isComputed = false;
	
	/**
	 * Next parsed town not yet placed; null once the file is exhausted.
	 */
	public TownClass C = null;
 
	
	Towns(Stab mContextF) {
		super();
		AllocatedPlaceStack = new int [AngleDISC];
		mContext = mContextF;
	}

	/**
	 * Refills the stack with rows 0..84 (the smaller of AngleDISC and MaxAllocatedPlace), so row
	 * 84 is handed out first, marks each stored town unallocated and clears the threshold of empty
	 * bins.
	 */
	void ResetAllocatedPlace()  {
		int Max = AngleDISC;
		if (Max > MaxAllocatedPlace) {
			Max = MaxAllocatedPlace;
		}
		AllocatedPlaceStackNum = 0;
		for (int i = 0 ; i < Max ; i++){
			AllocatedPlaceStack[AllocatedPlaceStackNum++] = i;	
		}
		for (int i = 0 ; i < AngleDISC ; i++) {
			if (TownTable[i] != null) {
				TownTable[i].AllocatedPlace = -1;				
			} else {
				BlurTable[i] = 0;
			}
		}
	}

	/**
	 * The -1 check and reset keep a row from being pushed twice.
	 */
	void AddAllocatedPlace(TownClass TTR) {
		if (TTR.AllocatedPlace != -1) {
			AllocatedPlaceStack[AllocatedPlaceStackNum++] = TTR.AllocatedPlace;	
			TTR.AllocatedPlace = -1;	
		}
	}

	/**
	 * Pops a free row, or -1 when all 85 are in use; the argument is unused.
	 */
	int GetAllocatedPlace(TownClass TTR)  {
		int i = -1;
		if (AllocatedPlaceStackNum != 0) {
			i = AllocatedPlaceStack[--AllocatedPlaceStackNum];
		}
		return i;
	}

	void SetInfo(float AngleMin_)
	{
		if (!isComputed) {
			ForceRecompute();
		}
		if ((isComputed)&&( mContext.T.CompressedTownTable_Precalc != null) ) {
			MaxRender = 10;
			RenderCounter++;
			// Each pass checks one sixteenth of the bins for stale labels: with RenderCounter 17,
			// Base is 64 and bins 64..127 are checked, so all 1024 bins are covered every 16
			// passes.
			int Base = (RenderCounter & 0xf) * AngleDISC/16;
			for (int i = Base ; i < Base + AngleDISC/16 ; i++) {
				if ((TownTable[i] != null) && (RenderCounter-TownTable [i].RenderedTime)>10) {
					AddAllocatedPlace(TownTable[i]);
				}
			}
			CompressedTownTableNumber = 0;
			int NumParse = CompressedTownTable_Precalc.length;
			if (NumParse != 0) {
				// Merging walks the bin-sorted list: a town starts a new entry only when more than
				// AngleMin_*8 bins past the last kept one, otherwise it replaces that entry if
				// more important. With AngleMin_ 2 the gap is 16, so towns at bins 10 and 20
				// collapse into the more important one. Index 0 compares with itself and changes
				// nothing.
				int DistMin = (int)(AngleMin_ * 8);
				CompressedTownTableNumber = 1;
				CompressedTownTable[0] = CompressedTownTable_Precalc[0];
				for (int i = 0 ; i < NumParse ; i++) {
					if (CompressedTownTable_Precalc[i].Angle-CompressedTownTable[CompressedTownTableNumber-1].Angle > DistMin) {
						CompressedTownTable[CompressedTownTableNumber++] = CompressedTownTable_Precalc[i];
					} else {
						if (CompressedTownTable_Precalc[i].Importance > CompressedTownTable[CompressedTownTableNumber-1].Importance) {
							CompressedTownTable[CompressedTownTableNumber-1] = CompressedTownTable_Precalc[i];	
						}
					}	
				}
			}
			// The range uses only towns already owning a label row; if none do, MinI stays above
			// MaxI, the range is negative and every entry falls back to 1.0.
			float MinI = 1e13F;
			float MaxI = -1e13F;
			for (int i = 0 ; i < CompressedTownTableNumber ; i++) {
				if (CompressedTownTable[i].AllocatedPlace != -1) {
					if (CompressedTownTable[i].Importance > MaxI) {
						MaxI = CompressedTownTable[i].Importance ;
					}
					if (CompressedTownTable[i].Importance < MinI) {
						MinI = CompressedTownTable[i].Importance ;
					}
				}
			}
			MaxI -= MinI;
			if (MaxI > 0) {
				MaxI = 1 / MaxI;
			} else {
				for (int i = 0 ; i < CompressedTownTableNumber ; i++) {
					CompressedTownTable[i].ImportanceDisplay = 1.0f;
				}
				return;
			}
			for (int i = 0 ; i < CompressedTownTableNumber ; i++) {
				// 0.5 plus the square root of the town's position in the range, clamped to
				// 0.78..1.4. With MinI 2 and MaxI 12, importance 4.5 gives 0.5+sqrt(2.6*0.1)=1.01,
				// and importance 2 gives 0.6, raised to 0.78.
				CompressedTownTable[i].ImportanceDisplay = 0.5f + (float)Math.sqrt(Math.max(0, (CompressedTownTable[i].Importance - MinI + 0.1f) * MaxI));
				if (CompressedTownTable[i].ImportanceDisplay < 0.78f) {
					CompressedTownTable[i].ImportanceDisplay =  0.78f;
				}
				if (CompressedTownTable[i].ImportanceDisplay > 1.4f) {
					CompressedTownTable[i].ImportanceDisplay =  1.4f;
				}
			}
		}
	}

	/**
	 * Marks the town rendered this pass so SetInfo keeps its row. Returns false when it has no
	 * row, either because this pass's budget of new labels is spent or because every row is taken;
	 * the budget is spent even when no row is free.
	 */
	boolean AllocateForRender(GL10 gl,int LabelTexture,TownClass TownToRender)
	{
		TownToRender.RenderedTime = RenderCounter;
		if (TownToRender.AllocatedPlace == -1) {
			if (MaxRender == 0) {
				return false;
			}
			MaxRender--;
			TownToRender.AllocatedPlace = GetAllocatedPlace(TownToRender);
			if (TownToRender.AllocatedPlace == -1 ) {
				return false;
			}
			// Each label is a 256 by TextHeight RGBA bitmap cleared to transparent.
			Bitmap bitmap = Bitmap.createBitmap (256, TextHeight , Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(0);
			
			Paint textPaint = new Paint();
			float XPos = 0;
			textPaint.setTextSize(TextHeight);
			textPaint.setAntiAlias(true);
			
			textPaint.setARGB(255,0,0,0);
			
			if (TownToRender.LocalName != "") {
				// Black text one pixel left, right, up and down, then white text at baseline
				// TextHeight-3, gives outlined lettering.
				canvas.drawText(TownToRender.LocalName+" - ", -1, TextHeight-3, textPaint);
				canvas.drawText(TownToRender.LocalName+" - ", 1, TextHeight-3, textPaint);
				canvas.drawText(TownToRender.LocalName+" - ", 0, TextHeight-4, textPaint);
				canvas.drawText(TownToRender.LocalName+" - ", 0, TextHeight-2, textPaint);
				textPaint.setARGB(255,255,255,255);
				canvas.drawText(TownToRender.LocalName+" - ", 0, TextHeight-3, textPaint);
				XPos += textPaint.measureText(TownToRender.LocalName+" - ");
				textPaint.setARGB(255,0,0,0);
			}

			
			// The suffix follows DistanceUnits, matching the scaling GetNext applied to Distance.
			String DistanceUnitsS = " Km";
			if ( mContext. DistanceUnits == 1) {
				DistanceUnitsS = " Mis";
			}
			if ( mContext. DistanceUnits == 2) {
				DistanceUnitsS = " Kts";
			}
				
			canvas.drawText(TownToRender.Name+" - "+String.valueOf((int)TownToRender.Distance)+DistanceUnitsS , XPos-1, TextHeight-3, textPaint);
			canvas.drawText(TownToRender.Name+" - "+String.valueOf((int)TownToRender.Distance)+DistanceUnitsS , XPos +1, TextHeight-3, textPaint);
			canvas.drawText(TownToRender.Name+" - "+String.valueOf((int)TownToRender.Distance)+DistanceUnitsS , XPos, TextHeight-4, textPaint);
			canvas.drawText(TownToRender.Name+" - "+String.valueOf((int)TownToRender.Distance)+DistanceUnitsS , XPos, TextHeight-2, textPaint);
			textPaint.setARGB(255,255,255,255);
			canvas.drawText(TownToRender.Name+" - "+String.valueOf((int)TownToRender.Distance)+DistanceUnitsS , XPos, TextHeight-3, textPaint);
			
			// The distance part is redrawn in light blue, starting right after the name's width.
			XPos += textPaint.measureText(TownToRender.Name);
			textPaint.setARGB(255,128,128,255);
			canvas.drawText(" - "+String.valueOf((int)TownToRender.Distance)+DistanceUnitsS , XPos, TextHeight-3, textPaint);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, LabelTexture);
			// 256*12*4 = 12288 bytes; the pixels go into the bound label texture at y =
			// AllocatedPlace*TextHeight, so row 3 lands at y 36.
			ByteBuffer BDirect4 = ByteBuffer.allocate(bitmap.getWidth()*bitmap.getHeight()*4);
			bitmap.copyPixelsToBuffer(BDirect4);
			BDirect4.position(0);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, TownToRender.AllocatedPlace*TextHeight, bitmap.getWidth(), bitmap.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, BDirect4);
			

			bitmap.recycle();
		}
		return true;
	}

	void PutInTable(TownClass C) {
		// A displaced town gives back its label row.
		if ( (C.Importance > BlurTable[C.Angle]) && (C.Distance <= MaxTownDist) && (C.Distance >= MinTownDist)) {
			if (TownTable[C.Angle] != null) {
				AddAllocatedPlace(TownTable[C.Angle]);
			}
			TownTable[C.Angle] = C;
			// Spreads a falling importance over the three bins on each side, wrapping round:
			// importance 8 at bin 1023 sets at least 8 there, 6 at 0 and 1022, 4 at 1 and 1021, 2
			// at 2 and 1020.
			int Radius = 4;
			for (int i = 0 ; i < Radius ; i++ )
			{
				float Li = C.Importance * (Radius-i) / Radius;
				if (BlurTable[(C.Angle+i) & (AngleDISC-1) ] < Li) {
					BlurTable[(C.Angle+i) & (AngleDISC-1) ] = Li;
				}
				if (BlurTable[(C.Angle-i) & (AngleDISC-1) ] < Li) {
					BlurTable[(C.Angle-i) & (AngleDISC-1) ] = Li;
				}
			}
		}
	}

	void SetMiniAngle()
	{
	}

	/**
	 * Drops towns whose bin threshold a stronger neighbour later raised more than 0.1% above their
	 * own importance. It then copies the survivors in bin order into fresh arrays; with no
	 * survivor both arrays are left as they were.
	 */
	void FinishCompute() {
		int RealNum = 0;
		for (int i = 0 ; i < AngleDISC ; i++) {
			if (TownTable[i] != null) {
				if (TownTable[i].Importance*1.001f < BlurTable[i]) {
					AddAllocatedPlace(TownTable[i]);
					TownTable[i] = null;
				} else {
					RealNum++;	
				}
			}
		}
		if (RealNum != 0)
		{
			CompressedTownTable_Precalc = new TownClass[RealNum];
			CompressedTownTable = new TownClass[RealNum];
			RealNum = 0;
			for (int i = 0 ; i < AngleDISC ; i++) {
				if (TownTable[i] != null) {
					CompressedTownTable_Precalc[RealNum++] = TownTable[i];	
				}
			}
		}
	}

	// look in data file
	TownClass GetFirst()
	{
		// Closes any reader left from an earlier pass, then opens the large or small raw file per
		// UseBigDataTown and skips its first line.
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (dataReader != null) {
			try {
				dataReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		dataStream = null;
		dataReader = null;
		
		if ( mContext.UseBigDataTown) {
			dataStream = mContext.getResources().openRawResource(R.raw.dataen);
		} else {
			dataStream = mContext.getResources().openRawResource(R.raw.dataensmall);
		}
		dataReader = new BufferedReader(new InputStreamReader(dataStream));
		try {
			dataReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return GetNext();
	}

	char GetSecurChar(String Line,int Index) {
		// An index past the line end throws StringIndexOutOfBoundsException, which GetNext does
		// not catch.
		return Line.charAt(Index);
	}

	TownClass GetNext()
	{
		TownClass Ret = new TownClass();
		char K;
		String Line;
		try {
			Line = dataReader.readLine();
			if (Line != null) {
				// Each line holds an optionally negative population, latitude and longitude, each
				// followed by one skipped separator character, then the name up to the next ','.
				// At end of data the file is closed and null returned; an IOException also yields
				// null.
				double Pop = 0,Lat = 0,Lgn = 0;
				int TownName = 0;
				int TownNameEnd;
				float Sign = 1.0f;
				if (GetSecurChar(Line,TownName) == '-') {
					Sign = -1.0f;
					TownName++;
				}
				while ( (GetSecurChar(Line,TownName) >= '0')  && (GetSecurChar(Line,TownName) <= '9') ) {
					Pop *= 10;
					Pop += GetSecurChar(Line,TownName) - '0';
					TownName++;
				}
				Pop *= Sign;
				TownName++;
				Sign = 1.0f;
				if (GetSecurChar(Line,TownName) == '-') {
					Sign = -1.0f;
					TownName++;
				}
				while( (GetSecurChar(Line,TownName) >= '0') && (GetSecurChar(Line,TownName) <= '9') ) {
					Lat *= 10.0;
					Lat += GetSecurChar(Line,TownName) - '0';
					TownName++;
				}
				Lat *= Sign;
				TownName++;
				Sign = 1.0f;
				if (GetSecurChar(Line,TownName) == '-') {
					Sign = -1.0f;
					TownName++;
				}
				while( (GetSecurChar(Line,TownName) >= '0')&& (GetSecurChar(Line,TownName) <= '9') ) {
					Lgn *= 10.0;
					Lgn += GetSecurChar(Line,TownName) - '0';
					TownName++;
				}
				Lgn *= Sign;
				TownName++;
				TownNameEnd = TownName;
				while( GetSecurChar(Line,TownNameEnd) != ',' ) {
					TownNameEnd++;
				}
				// hundredths of a degree to radians
				Lgn *= 0.00017453292519943294;
				Lat *= 0.00017453292519943294;
				float [] D3Point = new float[3];
				float [] CrossProd = new float [3];
				
				// Same axes as Compute, so the dot product with the view vector is the cosine of
				// the central angle.
				D3Point[0] = (float)(Math.sin(Lgn) * Math.cos(Lat));
				D3Point[1] = (float)(Math.cos(Lgn) * Math.cos(Lat));
				D3Point[2] = (float)(Math.sin(Lat));

				float CosA = DotProduct(D3DPointView,D3Point);
				CrossProduct(CrossProd,D3Point,D3DPointView);
				NormeVector(CrossProd, 0);
				double Angle = Math.acos(CosA);
				// Central angle times Earth's equatorial circumference in km over 2π: a quarter
				// turn gives about 10019 km.
				double Arc = Math.abs(40075.16119884055 * Angle / (2 * Math.PI));
				K = '\0';
				// If the character at TownNameEnd+2 is above 255, everything after the comma
				// becomes LocalName and that character's high byte becomes CountryCode; otherwise
				// they stay empty and 0.
				if ( (TownNameEnd + 2) < Line.length()) {
					K = GetSecurChar(Line,TownNameEnd + 2);
				}
				if (K > 255) {
					Ret.LocalName = Line.substring(TownNameEnd + 1);
				} else {
					Ret.LocalName = "";
				}
				Ret.Name = Line.substring(TownName, TownNameEnd);
				Ret.CountryCode = K >> 8;
				Ret.Distance = (float)Arc;
				// Converted here to miles (1) or nautical miles (2), so the MaxTownDist checks use
				// the chosen unit.
				if ( mContext. DistanceUnits == 1) {
					Ret.Distance *= 0.6213712f;
				}
				if ( mContext. DistanceUnits == 2) {
					Ret.Distance *= 0.5399568f;
				}
				// Population 10000 at 99 km gives (100+10000)/100 = 101.
				Ret.Importance = (float)((Math.sqrt(Pop)+Pop)/ (1 + Arc));
				Ret.ImportanceDisplay = 1.0f;
				Ret.People = Pop;
				// Projects the town onto the north and west tangent axes. acos gives 0..π, and a
				// positive west component maps it to 2π minus that, so the bearing runs clockwise
				// from north. 162.97... is 1024/2π, putting due east near bin 256 and due west
				// near 768.
				CosA = DotProduct(LocalAzimuth, D3Point);
				float SinA = DotProduct(LocalAzimuth90, D3Point);
				float Factor = (float)( 1 / Math.sqrt(CosA * CosA + SinA * SinA));
				Angle = Math.acos(CosA * Factor );
				if (SinA > 0) {
					Angle = 2 * Math.PI - Angle ;
				}
				Angle *= 162.97466172610083;
				Ret.Angle = (int)Angle & (AngleDISC-1);
				Ret.AllocatedPlace =-1;
				Ret.RenderedTime =-1000;
				return Ret;
			} else {
				dataStream.close();
				dataReader.close();
				dataStream = null;
				dataReader = null;
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes the view point in degrees. The north tangent comes from stepping 0.0001 rad north and
	 * subtracting the view point; its cross product with the view vector is the side axis, which
	 * at latitude 0, longitude 0 is (-1,0,0), pointing west.
	 */
	public void Compute(float ViewLgn,float ViewLat) {
		float Lgnf = ViewLgn * 0.017453292f;
		float Latf = ViewLat  * 0.017453292f;
		D3DPointView[0] = (float)(Math.sin(Lgnf) * Math.cos(Latf));
		D3DPointView[1] = (float)(Math.cos(Lgnf) * Math.cos(Latf));
		D3DPointView[2] = (float)(Math.sin(Latf));
		LocalAzimuth[0] = (float)(Math.sin(Lgnf) * Math.cos(Latf+0.0001f));
		LocalAzimuth[1] = (float)(Math.cos(Lgnf) * Math.cos(Latf+0.0001f));
		LocalAzimuth[2] = (float)(Math.sin(Latf+0.0001f));
		LocalAzimuth[0] -= D3DPointView[0];
		LocalAzimuth[1] -= D3DPointView[1];
		LocalAzimuth[2] -= D3DPointView[2];
		NormalizeVector(LocalAzimuth, 0);
		CrossProduct(LocalAzimuth90,LocalAzimuth,D3DPointView);
		NormalizeVector(LocalAzimuth, 0);
		isAzimuted = true;
	}
	
	/**
	 * Does nothing until Compute has set the view. Then it clears every table and label row and
	 * opens the data file, leaving C as the first town for ProgressiveCompute.
	 */
	void ForceRecompute() {
		isComputed = false;
		if (isAzimuted) {
			isComputed = true;
			BlurTable = new float[AngleDISC];
			for (int i = 0 ; i < AngleDISC ; i++) {
				BlurTable[i] = 0;
			}
			TownTable = new TownClass[AngleDISC];
			for (int i = 0 ; i < AngleDISC ; i++) {
				TownTable[i] = null;	
			}

			CompressedTownTable_Precalc = null;
			CompressedTownTable = null;
			CompressedTownTableNumber = 0;
			ResetAllocatedPlace();
			C = GetFirst();
		}
	}
	
	boolean ProgressiveCompute() {
		// DistanceMax 3 gives 10^2*5 = 500; DistanceMin 0 means no lower bound.
		MaxTownDist = (int)(Math.pow(10,mContext.DistanceMax-1) * 5);
		MinTownDist = (int)(Math.pow(10,mContext.DistanceMin-1) * 5);
		if ( mContext.DistanceMin == 0) {
			MinTownDist = 0;
		}
		if (C != null) {
			// Places at most 399 towns per call and rebuilds the list so partial results can show.
			// Returns false while towns remain or when there was nothing to do, and true on the
			// call that reaches the end of the file.
			int Prog = 400;
			while ( C != null) {
				if (--Prog == 0) {
					FinishCompute();
					return false;
				}
				PutInTable(C);
				C = GetNext();
			}
			FinishCompute();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the length of the 3-vector at Offset without changing it.
	 */
	public float NormeVector( float [] Vec, int Offset) {
		float GravNNorm =  Vec[Offset+0]* Vec[Offset+0] +  Vec[Offset+1]* Vec[Offset+1] +  Vec[Offset+2]* Vec[Offset+2];		
		if ( GravNNorm != 0) {
		GravNNorm = (float)Math.sqrt(GravNNorm);
		} else {
			GravNNorm = 0;
		}
		return GravNNorm;
	}
	
	public void CrossProduct(float [] Dest,float [] A,float [] B) {
		Dest[0] = A[1] * B[2] - A[2] * B[1];
		Dest[1] = A[2] * B[0] - A[0] * B[2];
		Dest[2] = A[0] * B[1] - A[1] * B[0];
	}

	public float DotProduct(float [] A, float [] B) {
		return A[0]* B[0]  +  A[1]* B[1]  +  A[2]* B[2];
	}

	/**
	 * Scales the 3-vector at Offset to unit length in place; a zero vector is left as is.
	 */
	public void NormalizeVector(float [] Vec, int Offset) {
		float GravNNorm =  Vec[Offset+0]* Vec[Offset+0] +  Vec[Offset+1]* Vec[Offset+1] +  Vec[Offset+2]* Vec[Offset+2];		
		if ( GravNNorm != 0) {
			GravNNorm = 1/(float)Math.sqrt(GravNNorm);
			for (int i = 0 ; i < 3 ; i++ ) {
				Vec[Offset+i] *= GravNNorm;
			}
		}
	}
	
	/**
	 * Angle is the compass bin 0..1023, AllocatedPlace the label row or -1, and RenderedTime the
	 * RenderCounter of the last AllocateForRender call; the -1000 start makes a never-shown town
	 * count as stale.
	 */
	class TownClass {
		String Name;
		String LocalName;
		double People;
		int Angle;
		int CountryCode;
		float Distance;
		float Importance;
		float ImportanceDisplay;
		int AllocatedPlace = -1;
		int RenderedTime =-1000;
	}
}
