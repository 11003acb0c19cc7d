/*
 * Uses the device camera as a buffered preview source for an OpenGL texture. onResume opens the
 * camera, picks the preview size whose width is nearest the requested quality, prefers NV21 over
 * RGB_565, and queues three reusable buffers. The camera thread's onPreviewFrame parks at most one
 * frame in curFrame, and UpdateTexture, run with the GL context, uploads that frame and hands its
 * buffer back. Each frame is paired with an IMU rotation matrix that moves through three slots.
 * onPause stops the camera and releases it.
 */
package com.Lorvavik;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class CameraH implements Camera.PreviewCallback{

	public CameraH(Stab _Upper)
	{
		Upper=_Upper;
	}
	
	
	
	//Camera Variables
	public Stab Upper=null;
    int NightVisionMode=0;
    Camera mCamera=null;
	ByteBuffer BPreviewBuffer=null;
    int CAMERA_WIDTH=320;
    int CAMERA_HEIGHT=144;
    Camera.Size Camerasize; 
    int IMAGEFORMAT=0;
    /**
     * Counts frames dropped because the previous one was not yet uploaded.
     */
    public volatile int CameraLostBuf=0;

    public float XAngle; // in Degres
    public float YAngle;
    
    /**
     * Shared between the camera and GL threads: non-null means a frame waits for upload, and its
     * buffer is not requeued until UpdateTexture clears it.
     */
    volatile byte[] curFrame=null;
    
    public GL10 gl=null;
    public int mCameraTextureID=-1;
    /**
     * Each step halves width and height; for example, a 640x480 preview at quality 320 gives shift
     * 1 and a 320x240 region.
     */
    public int mCameraDownShift=0;

    private void onCreateTexture() {
        // The texture has power-of-two sides, so 320x144 becomes 512x256, and later uploads fill
        // only a CAMERA_WIDTH x CAMERA_HEIGHT block at offset 0,0.
        if(gl!=null)
        {
            int []textures= new int[1];
            gl.glGenTextures(1, textures,0);
            mCameraTextureID=textures[0];

            gl.glBindTexture (GL10.GL_TEXTURE_2D, mCameraTextureID);

            // Set the texture parameters
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);

            ByteBuffer BDirect=ByteBuffer.allocate(GetUpperPowerOf2(CAMERA_WIDTH)*GetUpperPowerOf2(CAMERA_HEIGHT)*4);

            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, GetUpperPowerOf2(CAMERA_WIDTH), GetUpperPowerOf2(CAMERA_HEIGHT), 0, 
                    GL10.GL_RGB,GL10.GL_UNSIGNED_BYTE, BDirect);
        }
    }
    
    // Smallest power of two greater than or equal to Num
    int GetUpperPowerOf2(int Num)
    {
    	if(Num!=0)
    	{
    		// Works on Num-1 so exact powers map to themselves, and searches shifts 16, 8, 4, 2
    		// and 1 for the top set bit. For 320, i=319, only shift 8 fits (C=8, i=1), and the
    		// leftover bit gives C=9 and 512. For 256, shifts 4, 2 and 1 fit, which gives C=7 and
    		// i=1, then C=8 and 256.
    		int i=Num-1;
    		int C=0;
    		int BT=16;
    		while(BT!=0)
    		{
    			if(i>=(1<<BT))
    			{
    				C+=BT;
    				i>>=BT;
    			}
    			BT/=2;
    		}
    		
    		if(i!=0)
    			C++;
    		
    		return 1<<C;
    	}
    	else
    	{
    		return 1;
    	}
    }
    
    
    /**
     * Cam3 holds the IMU matrix read at the last camera callback, Cam2 the matrix of the frame
     * waiting in curFrame, and Cam1 the matrix of the last uploaded frame.
     */
    private float []mRotationMatrixSynchroCam3= new float[16];
    private volatile  float []mRotationMatrixSynchroCam2= new float[16];      //  à la fin de la frame
    public volatile  float []mRotationMatrixSynchroCam1= new float[16];      //   au buffer
    

    public boolean UpdateTexture(GL10 gl_)
    {
    	boolean Updated=false;
    	gl=gl_;
        
        // Creates the texture lazily, on the first call or after onPause resets the ID.
        if(mCameraTextureID==-1)
        {
            onCreateTexture();
        }


        if(curFrame!=null)  // Inutile d'update la texture si elle n'a pas changée
        {
        	if(IMAGEFORMAT==ImageFormat.RGB_565)
        	{
        		Updated=true;
        		BPreviewBuffer.position(0);
        		// Copy before returning the buffer, since the camera may overwrite it once it is
        		// queued. Every (1<<mCameraDownShift)th pixel of every such row is kept, two bytes each.
        		for(int y=0;y<CAMERA_HEIGHT;y++)
        			for(int x=0;x<CAMERA_WIDTH;x++)
        				BPreviewBuffer.put(curFrame, ((y<<mCameraDownShift)*Camerasize.width+(x<<mCameraDownShift))*2, 2);
        		byte [] CFS=curFrame;
            	// Cam1 is copied before curFrame is cleared, so the camera thread cannot overwrite
            	// Cam2 for a newer frame first.
            	for(int i=0;i<16;i++)
            	{
            		mRotationMatrixSynchroCam1[i]=mRotationMatrixSynchroCam2[i];
            	}
        		curFrame=null;
        		if(mCamera!=null)
        			mCamera.addCallbackBuffer(CFS);
                
        		BPreviewBuffer.position(0);

        		gl.glBindTexture(GL10.GL_TEXTURE_2D, mCameraTextureID);
        		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, 
        				CAMERA_WIDTH, CAMERA_HEIGHT, 
        				GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, 
        				BPreviewBuffer);
    		}
    		else
        	{
            	for(int i=0;i<16;i++)
            	{
            		mRotationMatrixSynchroCam1[i]=mRotationMatrixSynchroCam2[i];
            	}
        		BPreviewBuffer.position(0);
        		Updated=true;
        		
                // The returned value becomes NightVisionMode.
                NightVisionMode=Upper.image2TextureColor(curFrame,BPreviewBuffer.array(), CAMERA_WIDTH<<mCameraDownShift, CAMERA_HEIGHT<<mCameraDownShift, mCameraTextureID,256+mCameraDownShift);
            	byte [] CFS=curFrame;
            	curFrame=null;
                if(mCamera!=null)
                	mCamera.addCallbackBuffer(CFS);
                
    		}
    		
        }
        // True only when a waiting frame was consumed.
        return Updated;
    }

	public int FrameCounter=0;


    
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
    	if(data!=null)
		{
			// A frame is taken only when the slot is empty; otherwise its buffer goes straight
			// back to the camera so the pool is not drained.
			if(curFrame==null)
			{
				for(int i=0;i<16;i++)
				{
					mRotationMatrixSynchroCam2[i]=mRotationMatrixSynchroCam3[i];
				}
				FrameCounter++;
				curFrame=data;
			}
			else
			{
				CameraLostBuf++;
				mCamera.addCallbackBuffer(data);
			}
			
	    	// The IMU is sampled after the frame decision, so this reading goes with the next
	    	// accepted frame.
	    	if(Upper.mGLSurfaceView.Imu!=null)
	    	{
	    		for(int i=0;i<16;i++)
	    		{
	    			mRotationMatrixSynchroCam3[i]=Upper.mGLSurfaceView.Imu.mRotationMatrixFutur[i];
	    		}
	    	}
		}
		
	}		
	
	
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A failed focus is retried immediately, with no limit.
            if(!success)
            {
                camera.autoFocus(autoFocusCallback);
            }
            else 
            {
            	Camera.Parameters p=camera.getParameters();
            	List<String>FList=p.getSupportedFocusModes();
            	if (FList.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            	{
            		p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            		camera.setParameters(p);
            	}
            }

        }

    };
    
    
    void onResume() 
    {
    	curFrame=null;
    	CAMERA_WIDTH=Upper.CameraQuality;
    	mCamera = Camera.open();        

    	Camera.Parameters p=mCamera.getParameters(); 
    	Camerasize=p.getPreviewSize();
    	Camera.Size ClosestSize=Camerasize;
    	int ClosestLength=100000;
    	
    	List<Camera.Size> S=p.getSupportedPreviewSizes();
    	
    	
    	// Keeps the first size with the smallest width difference; height is not compared.
    	for (Camera.Size size : S) 
    	{
    		if(Math.abs(CAMERA_WIDTH-size.width)<ClosestLength)
    		{
    			ClosestLength=Math.abs(CAMERA_WIDTH-size.width);
    			ClosestSize=size;
    		}
    	}
    	// Copies the chosen size into the object returned by getPreviewSize.
    	Camerasize.height=ClosestSize.height;
    	Camerasize.width=ClosestSize.width;
        
    	// Four bytes per pixel plus 64, more than NV21 or RGB_565 frames need.
    	BPreviewBuffer=ByteBuffer.allocate(Camerasize.width*Camerasize.height*4+64);
        
    	p.setPreviewSize(Camerasize.width, Camerasize.height);
    	
    	Integer PreviewFormat=-1;
    	List<Integer> SPF=p.getSupportedPreviewFormats();
    	for (Integer integer : SPF) 
    	{
    		if(integer==ImageFormat.NV21)
    		{
    			PreviewFormat=ImageFormat.NV21;
    		}
    	}
    	
    	// RGB_565 is tried only when NV21 is missing; with neither, the camera keeps its default
    	// format.
    	if(PreviewFormat==-1)
    	{
			for (Integer integer : SPF) 
			{
				if(integer==ImageFormat.RGB_565)
				{
					PreviewFormat=ImageFormat.RGB_565;
				}
			}
		
    	}
    	
    	if(PreviewFormat!=-1)
    		p.setPreviewFormat(PreviewFormat);

		mCameraDownShift=0;
    	CAMERA_WIDTH=Camerasize.width>>mCameraDownShift;
		// For example, a width of 1280 at quality 320 goes to 640 and then 320, giving shift 2.
		while(CAMERA_WIDTH>Upper.CameraQuality)
		{
			CAMERA_WIDTH>>=1;
		    mCameraDownShift++;
		}
		
		CAMERA_HEIGHT=Camerasize.height>>mCameraDownShift;
		CAMERA_WIDTH=Camerasize.width>>mCameraDownShift;
		
    	List<String>FList=p.getSupportedFocusModes();
    	if (FList.contains(Camera.Parameters.FOCUS_MODE_AUTO))
    	{
    		p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    	}
    	

    	
    	mCamera.setParameters(p);
        
        // Three buffers let one frame wait for upload while the camera fills the others.
        mCamera.addCallbackBuffer(new byte[Camerasize.width*Camerasize.height*4+64]);
        mCamera.addCallbackBuffer(new byte[Camerasize.width*Camerasize.height*4+64]);
        mCamera.addCallbackBuffer(new byte[Camerasize.width*Camerasize.height*4+64]);
		mCamera.setPreviewCallbackWithBuffer(this);
		

		// The horizontal angle goes into YAngle and the vertical angle into XAngle.
		YAngle=mCamera.getParameters().getHorizontalViewAngle();
		XAngle=mCamera.getParameters().getVerticalViewAngle();


     	// Angles below 3.14 are taken to be in radians
     	if(YAngle<3.14f)
     	{
     			YAngle=YAngle * (float) (180 / Math.PI) ;
     			XAngle=XAngle * (float) (180 / Math.PI) ;
        }
        
        // Read back so that UpdateTexture follows the format actually applied.
        IMAGEFORMAT=mCamera.getParameters().getPreviewFormat();       
        
        // Image-plane width at unit distance, 2·tan(angle/2); for example, 60 degrees gives about
        // 1.155.
        CurrentFocalX= (float) (2*Math.tan(Math.PI / 180.0 * YAngle * 0.5));
        CurrentFocalY= (float) (2*Math.tan(Math.PI / 180.0 * XAngle * 0.5));

        
		onCreateTexture();
	    mCamera.startPreview();
	    if (FList.contains(Camera.Parameters.FOCUS_MODE_AUTO))
	    	mCamera.autoFocus(autoFocusCallback);
	}
    public float CurrentFocalX=1;
    public float CurrentFocalY=1;

	
    void onPause() 
    {
    	if(mCamera!=null)
    	{
	    	// Detaches the callback before stopping, so no frame arrives after the release.
	    	mCamera.setPreviewCallbackWithBuffer(null);
	        mCamera.stopPreview();
	        mCamera.release();
	        if(mCameraTextureID!=-1)
	        {
	            int []textures= new int[1];
	            textures[0]=mCameraTextureID;
	            if(gl!=null)
	            	gl.glDeleteTextures(1, textures , 0);
	            
	            mCameraTextureID=-1;
	        }
	        mCamera=null;
    	}
    }
    
    
        	
}
