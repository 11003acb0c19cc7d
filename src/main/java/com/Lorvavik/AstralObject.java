/*
 * Computes where the Sun, the Moon and seven planets appear in the local sky for the current
 * moment and a given longitude and latitude. ComputeAll converts the observer position to radians
 * and derives a day count from the device clock. It then builds one OrbitalElement per body, and
 * each OE_ method fills that body's elements as linear functions of the day count and solves the
 * orbit. The Sun must be solved first: it sets the shared local sidereal time, and the planets add
 * its v, w and r to move from heliocentric to geocentric coordinates.
 */
package com.Lorvavik;

import android.text.format.Time;

class AstralObject
{

	final double M_PI = 3.14159265358979323846;
    
	/**
	 * Angles are in degrees until Compute1Object converts them; v and r are filled by Compute1,
	 * and the equatorial and horizontal results by the later steps.
	 */
	public class OrbitalElement
	{
	
	    double N, i, w, a, e, M, v, r;
		int ObjectNum;
		
		double RightAscension,RADeclinaison;
		double local_azimuth,local_altitude;

		void Compute1Object()
		{
			// Only the angles become radians; a and e are left as they are. Angles are not first
			// reduced to 0..360, because the trigonometric calls do not need it.
			N = M_PI / 180.0 * N;
			i = M_PI / 180.0 * i;
			w = M_PI / 180.0 * w;
			
			M = M_PI / 180.0 * M;
			
			Compute1();
		}
		void OE_Sun()
		{
		    ObjectNum=0;
			N = 0.0;
			i = 0.0;
			// Each element is a base value plus a daily rate times TIME_JD2000, so
			// ComputeTimeJD2000 must run before any OE_ method.
			w = 282.9404 + 4.70935e-5 * TIME_JD2000;
			a = 1.000000;                            //(AU)
			e = 0.016709 - 1.151e-9 * TIME_JD2000;
	        
	        M = 356.047 + 0.9856002585 * TIME_JD2000;
			Compute1Object();
		}
		
		void OE_Moon()
		{
            // The Moon's a is in Earth radii, so its position is already geocentric, and Compute1
            // skips the Sun offset for ObjectNum 1.
            ObjectNum=1;
			N = 125.1228 - 0.0529538083 * TIME_JD2000;
			i = 5.1454;
			w = 318.0634 + 0.1643573223 * TIME_JD2000;
			a = 60.2666;                            //(Earth radii)
			e = 0.0549;
			
			M = 115.3654 + 13.0649929509 * TIME_JD2000;
			Compute1Object();
		}
		void OE_Mercury()
		{
            ObjectNum=2;
		   	N = 48.3313 + 3.24587e-5 * TIME_JD2000;
			i = 7.0047 + 5.00e-8 * TIME_JD2000;                //(degrees)
			w = 29.1241 + 1.01444e-5 * TIME_JD2000;
			a = 0.387098;                                //(AU)
			e = 0.205635 + 5.59e-10 * TIME_JD2000;
			 
			M = 168.6562 + 4.0923344368 * TIME_JD2000;
			Compute1Object();
		}

		void OE_Venus()
		{
            ObjectNum=3;
		   	N = 76.6799 + 2.46590e-5 * TIME_JD2000;
		   	i = 3.3946 + 2.75e-8 * TIME_JD2000;
			 w = 54.8910 + 1.38374e-5 * TIME_JD2000;
			 a = 0.723330;								//(AU)
			 e = 0.006773 - 1.302e-9 * TIME_JD2000;
			 M = 48.0052 + 1.6021302244 * TIME_JD2000;
			 Compute1Object();
		}
		 
		void OE_Mars()
		{
			 ObjectNum=5;
		   	 N = 49.5574 + 2.11081e-5 * TIME_JD2000;
		   	 i = 1.8497 - 1.78e-8 * TIME_JD2000;
			 w = 286.5016 + 2.92961e-5 * TIME_JD2000;
			 a = 1.523688;								//(AU)
			 e = 0.093405 + 2.516e-9 * TIME_JD2000;
			 M = 18.6021 + 0.5240207766 * TIME_JD2000;
			 Compute1Object();
		}
		 
		void OE_Jupiter()
		{
			 ObjectNum=6;
		   	 N = 100.4542 + 2.76854e-5 * TIME_JD2000;
		   	 i = 1.303 - 1.557e-7 * TIME_JD2000;
			 w = 273.8777 + 1.64505e-5 * TIME_JD2000;
			 a = 5.20256;								//(AU)
			 e = 0.048498 + 4.469e-9 * TIME_JD2000;
			 M = 19.8950 + 0.0830853001 * TIME_JD2000;
			 Compute1Object();
		}
		 
		void OE_Saturn()
		{
		     ObjectNum=7;
		   	 N = 113.6634 + 2.38980e-5 * TIME_JD2000;
		   	 i = 2.4886 - 1.081e-7 * TIME_JD2000;
			 w = 339.3939 + 2.97661e-5 * TIME_JD2000;
			 a = 9.55475;								//(AU)
			 e = 0.055546 - 9.499e-9 * TIME_JD2000;
			 M = 316.9670 + 0.0334442282 * TIME_JD2000;
			 Compute1Object();
		}
		 
		void OE_Uranus()
		{
		     ObjectNum=8;
		   	 N = 74.0005 + 1.3978e-5 * TIME_JD2000;
		   	 i = 0.7733 + 1.9e-8 * TIME_JD2000;
			 w = 96.6612 + 3.0565e-5 * TIME_JD2000;
			 a = 19.18171 - 1.55e-8 * TIME_JD2000;		//(AU)
			 e = 0.047318 + 7.45e-9 * TIME_JD2000;
			 M = 142.5905 + 0.011725806 * TIME_JD2000;
			 Compute1Object();
		}
		 
		void OE_Neptune()
		{
		     ObjectNum=9;
		   	 N = 131.7806 + 3.0173e-5 * TIME_JD2000;
		   	 i = 1.7700 - 2.55e-7 * TIME_JD2000;
			 w = 272.8461 - 6.027e-6 * TIME_JD2000;
			 a = 30.05826 + 3.313e-8 * TIME_JD2000;		//(AU)
			 e = 0.008606 + 2.15e-9 * TIME_JD2000;
			 M = 260.2471 + 0.005995147 * TIME_JD2000;
			 Compute1Object();
		}

		
		void Compute1()
		{
			double x, y, ecl, xh, yh, zh, lonecl, latecl, xg, yg, zg;
			int Converg;
			// Obliquity of the ecliptic in radians, drifting slowly with the day count.
			ecl = (23.4393 - 3.563e-7 * TIME_JD2000) * M_PI / 180.0;
	
			    // Solve Kepler's equation for the eccentric anomaly
			    double E = M + e*sin(M) * (1.0 + e*cos(M));
		        // Starts from a second-order guess and applies Newton's step for E - e sin E = M a
		        // fixed 100 times, with no early exit.
		        for (Converg=0 ; Converg<100 ; Converg++)
		            E -= ( E - e*sin(E) - M) / (1.0 - e*cos(E));
		
		   
			// Position in the orbit plane with perihelion along x; v and r are its polar form.
			x = a * (cos(E) - e);
			y = a * (sqrt(1.0 - e*e) * sin(E));
		
		    v = atan2(y, x);
		    r = sqrt (x*x + y*y);
	    
			
			 // The Sun lies in the ecliptic with longitude v + w, so a single rotation by the
			 // obliquity gives its equatorial coordinates. This branch also sets the sidereal time
			 // that every later body reads.
			 if (ObjectNum==0)
			  {
			      double lonsun=v + w;
			      double xs = r * cos(lonsun);
			      double ys = r * sin(lonsun);
				  double xe = xs;
				  double ye = ys * cos(ecl);
				  double ze = ys * sin(ecl);
				  RightAscension=atan2(ye,xe);
				  RADeclinaison=atan2(ze,sqrt(xe*xe+ye*ye));
				  if(RightAscension>2*M_PI) RightAscension-=2*M_PI;
				  if(RADeclinaison>2*M_PI) RADeclinaison-=2*M_PI;
				  LocalSideralTime();
			  }
			else
			{
	    	     // Rotates the orbit-plane position by perihelion argument, inclination and node
	    	     // into ecliptic coordinates.
	    	     xh = r * (cos(N) * cos(v+w) - sin(N) * sin(v+w) * cos(i));
		    	 yh = r * (sin(N) * cos(v+w) + cos(N) * sin(v+w) * cos(i));
			     zh = r * (sin(v+w) * sin(i));

    	         lonecl = atan2(yh, xh);
	    	     latecl = atan2(zh, sqrt(xh*xh+yh*yh));
				 xh = r * cos(lonecl) * cos(latecl);
				 yh = r * sin(lonecl) * cos(latecl);
			     zh = r * sin(latecl);
			     if(ObjectNum==1) 
			   	{
	  				xg = xh;
				    yg = yh;
				    zg = zh;
			    }
				else
				{
	       	    	// Adding the Sun's geocentric position moves the origin to the Earth; the Sun
	       	    	// has no z, so zg keeps zh.
	       	    	double lonsun=OSun.v + OSun.w;
			        double xs = OSun.r * cos(lonsun);
			        double ys = OSun.r * sin(lonsun);
			
	    			xg = xh + xs;
	    			yg = yh + ys;
	    			zg = zh;
			  	}
	
				double xe = xg;
				double ye = yg * cos(ecl) - zg * sin(ecl);
				double ze = yg * sin(ecl) + zg * cos(ecl);
				RightAscension=atan2(ye,xe);
				RADeclinaison=atan2(ze,sqrt(xe*xe+ye*ye));
				if(RightAscension>2*M_PI) RightAscension-=2*M_PI;
				if(RADeclinaison>2*M_PI) RADeclinaison-=2*M_PI;
			}
			// atan2 returns -π..π, so this moves right ascension into 0..2π; for example, -0.5
			// becomes about 5.783.
			if(RightAscension<0) RightAscension+=2*M_PI;
			ComputeAzimuthElevation();

		}

		void ComputeAzimuthElevation()
		{
			// Hour angle in radians: sidereal time minus right ascension.
			double HA=LocalSideralTime-RightAscension;
			double x=cos(HA)*cos(RADeclinaison);
			double y=sin(HA)*cos(RADeclinaison);
			double z=sin(RADeclinaison);
			// Tilts the equatorial frame by the observer's latitude so that z points to the
			// zenith.
			double xhor=x*sin(LocalLatitude) - z*cos(LocalLatitude);
			double yhor=y;
			double zhor=x*cos(LocalLatitude) + z*sin(LocalLatitude);

			// Adding π maps the atan2 result onto 0..360 degrees; altitude comes out in -90..90
			// degrees.
			local_azimuth=180 / M_PI * (Math.PI + atan2(yhor, xhor));
			local_altitude=180 / M_PI * atan2(zhor, sqrt(xhor*xhor+yhor*yhor));
		}

		
	}
	
	double UT,LocalLongitude,LocalLatitude;
	double LocalSideralTime;

	void ComputeTimeJD2000()
	{

	    	Time now = new Time();
    		now.setToNow();

		    double H,GJD;
			// gmtoff is the local offset in seconds, so subtracting it turns clock time into UT
			// hours. The result may leave 0..24, which is harmless because it is later added as
			// UT/24.
			UT=now.hour+ (double) now.minute/ 60+ ((double) now.second-now.gmtoff)/ 3600;
    		year=now.year;
		    month=now.month+1;
    		Day=now.monthDay;


			// January and February count as months 13 and 14 of the previous year; for example,
			// month 2 becomes 14 and the year drops by one.
			if (month == 1 || month == 2) { year -= 1; month += 12; }
			H = Math.floor(year/100.0);
			GJD = 2 - H + Math.floor(H/4.0) ;
			// Julian Day at 0h of the local calendar date, including the Gregorian century
			// correction GJD.
			JulianDay=Math.floor(365.25*(year+4716))+Math.floor(30.6001*(month+1))+Day+GJD-1524.5;
			TIME_JD2000=JulianDay+UT/24;
			// The fixed offset makes TIME_JD2000 the day count that the element rates are based
			// on.
			TIME_JD2000= TIME_JD2000 -2451543.5;
    }

    double cos(double x) {return Math.cos(x);}
    double sin(double x) {return Math.sin(x);}
    double sqrt(double x) {return Math.sqrt(x);}
    double atan2(double x,double y) {return Math.atan2(x,y);}

    void LocalSideralTime()
    {
	    double JC=(JulianDay-2451545.0)/36525;

	    double GTSMH,SMH;
    	// Greenwich mean sidereal time at 0h, in seconds, as a cubic in Julian centuries.
    	SMH=24110.54841+8640184.812866d*JC+0.093104d*JC*JC-0.0000062d*JC*JC*JC;
    	GTSMH=SMH/24/60/60;
        // Adds the elapsed UT, scaled by the sidereal-to-solar rate, and keeps only the fraction
        // of a turn.
        GTSMH+=UT/24*1.00273790935d;
        GTSMH-=Math.floor(GTSMH);
        // For example, a fraction of 0.25 at longitude 0 gives π/2.
        LocalSideralTime=GTSMH*2*M_PI+LocalLongitude;
        if(LocalSideralTime>2*M_PI) LocalSideralTime-=2*M_PI;
  	}



 	
 	public OrbitalElement OSun,OMoon,OVenus,OMars,OJupiter,OSaturn,OMercury,OUranus,ONeptune;

 	
    double JulianDay;
	double TIME_JD2000;
	
	
	double Day,month,year;

	public void ComputeAll(double Longitude,double Latitude)
    {
        LocalLongitude=Longitude*M_PI/180.0;
        LocalLatitude=Latitude*M_PI/180.0;
        ComputeTimeJD2000();

 	
		    OSun=new OrbitalElement();
		    OMoon=new OrbitalElement();
		    OVenus=new OrbitalElement();
		    OMars=new OrbitalElement();
		    OJupiter=new OrbitalElement();
		    OSaturn=new OrbitalElement();
		    OMercury=new OrbitalElement();
		    OUranus=new OrbitalElement();
		    ONeptune=new OrbitalElement();



	        // The Sun goes first because the later bodies read OSun and the sidereal time it sets.
	        OSun.OE_Sun();
	        OMoon.OE_Moon();
	        OVenus.OE_Venus();
	        OMars.OE_Mars();
	        OJupiter.OE_Jupiter();
	        OSaturn.OE_Saturn();
	        OMercury.OE_Mercury();
	        OUranus.OE_Uranus();
	        ONeptune.OE_Neptune();



 }
}
