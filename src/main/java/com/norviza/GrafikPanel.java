/*
 * Draws a spirit level on a SurfaceView with three bubbles: a horizontal bar driven by z, a
 * vertical bar driven by y, and a round disk driven by both. Outside code sets the tilt fields x,
 * y and z, and each reading has its calibration value subtracted and is multiplied by sensetivity.
 * The inner Loop thread repeats one cycle per frame: DiskBubblePos computes the disk target,
 * updatePos eases the drawn positions toward their targets unless gehalten is set, and onDraw
 * paints onto a locked canvas. surfaceCreated starts the thread, or replaces it once it has ended,
 * and surfaceDestroyed stops it and waits for it to finish.
 */
package com.norviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GrafikPanel extends SurfaceView implements SurfaceHolder.Callback 
{
    /**
     * y moves the vertical bar and z the horizontal bar, and both move the disk; onDraw shows them
     * as whole degrees.
     */
    public float x ,y ,z;
    /**
     * A reading equal to its calibration value puts the bubble at the centre and shows 0°.
     */
    public double calibrationY = 0;
    public double calibrationZ = 0;
    /**
     * The constructor overwrites this with 5; it multiplies the pixel offset per degree.
     */
    public float sensetivity = 3;
    
	private int horizontalBarWidth;
	private int horizontalBarHeight;
	private int horizontalBubbleWidth;

	private int verticalBarWidth;
	private int verticalBarHeight;
	private int verticalBubbleHeight;
	
	private int diskHeight;
	private int diskWidth;
	private int diskBubbleHeight;
	private int diskBubbleWidth;
	
    private float diskBubbleX;
    private float diskBubbleY;
    
	/**
	 * Drawn bubble positions in pixels, which updatePos moves a fraction of the way toward the
	 * computed targets each frame.
	 */
	public float horiBubbleX, vertBubbleY, diskBubble_x, diskBubble_y;


	/**
	 * These offsets are in dp and are multiplied by scale wherever they are used.
	 */
	private final int LEFT_OFFSET = 18;
	private final int TOP_OFFSET_VERTICAL_BAR = 100;
	private final int TOP_OFFSET_HORIZONTAL_BAR = 20;
	private final int TOP_OFFSET_DISK = 120;
	private final int LEFT_OFFSET_DISK = 85;
	    
	/**
	 * While true, the loop skips updatePos, so the drawn bubbles freeze even though DiskBubblePos
	 * still recomputes the disk target.
	 */
	boolean gehalten = false;
	
	private Bitmap horizontalBar; // The backgrounded water, tile and disk images
	private Bitmap disk;
	private Bitmap verticalBar;
	private Bitmap diskBubble;
	
	private Bitmap horizontal_overlay,  disk_overlay,vertical_bar_overlay; //Overlays
	private Bitmap horizontal_row,vertical_row;
	private int horizontal_tile_width,horizontal_tile_height;
	private float vertical_tile_width,vertical_tile_height;
	
	private Rect horizontal_source,horizontal_dest,  vertical_source, vertical_dest;


	private Paint bars;
	private Paint font;
	private Paint lines;
	private Paint circle;
    
    private final float scale;
    
    
    /** DATA MEMBERS **/
    
    public Loop loop; // The thread
    
    
    public GrafikPanel(Context context, AttributeSet attrs) 
    {
    	super(context,attrs);
    	getHolder().addCallback(this);
    
    	// Get The Density Of The Display: 
		scale = getContext().getResources().getDisplayMetrics().density;
		
		// Initialization
    	horizontalBar = BitmapFactory.decodeResource(getResources(), R.drawable.bar_horizontal);
    	disk = BitmapFactory.decodeResource(getResources(), R.drawable.disk);
    	verticalBar = BitmapFactory.decodeResource(getResources(), R.drawable.bar_vertical);
    	diskBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_disk);
    	
    	// Overlays:
    	horizontal_overlay = BitmapFactory.decodeResource(getResources(), R.drawable.horizontal_bar_overlay);
    	disk_overlay = BitmapFactory.decodeResource(getResources(), R.drawable.disk_overlay);
    	vertical_bar_overlay = BitmapFactory.decodeResource(getResources(), R.drawable.bar_vertical_overlay);
    	
    	// The horizontal and vertical bars are separated into rows:
    	horizontal_row =  BitmapFactory.decodeResource(getResources(), R.drawable.horizontal_row);
    	// Each tile cell is the picture divided by the row count
    	horizontal_tile_width  = horizontal_row.getWidth() / 30;
    	horizontal_tile_height = horizontal_row.getHeight() / 2;
    	// The vertical one:
    	vertical_row =  BitmapFactory.decodeResource(getResources(), R.drawable.vertical_row);	
    	// The vertical grid is 2 columns by 30 rows; negative z uses the right column and
    	// non-negative z the left.
    	vertical_tile_width  = vertical_row.getWidth() / 2;
    	vertical_tile_height = vertical_row.getHeight() / 30;
    	
    	// Create source and destination Rect:
    	horizontal_source = new Rect( 0                  , 0 // start
    								, horizontal_tile_width , horizontal_tile_height // end
    								);
    	// left and right start at zero; onDraw sets them from horiBubbleX each frame, and the
    	// height stays one tile, placed 23dp down.
    	horizontal_dest = new Rect( 0               , (int) (23*scale) // start
    			                  , 0,(int) (23*scale+horizontal_tile_height) // end
                                  );
    	
    	vertical_source = new Rect(0  // start
						          , 0
						          , (int) vertical_tile_width // end
						          , (int) vertical_tile_height
						          );
    	// top and bottom start at zero; onDraw sets them from vertBubbleY, and x stays fixed at
    	// 21dp for one tile width.
    	vertical_dest = new Rect( (int) (21*scale), 0   // start
        						, (int) (21*scale) + vertical_source.width(),0 // end
        						);
    	
    	
		// Must run after the tile sizes are known and before initPos, which centres the bubbles
		// using the sizes stored here.
		getBitmapSize();
    	// The thread is created here; surfaceCreated starts it, and makes a new one once it has ended.
    	loop = new Loop(getHolder(), this);
    	
    	// The starting position of the bubbles:
    	initPos();
    	    	
    	// Default sensetivity:
    	sensetivity = 5;
    		    	
    	// Drawing
		bars = new Paint();
		bars.setAntiAlias(true);
		// Font
		font = new Paint();
		font.setTextSize(20*scale);
		font.setAntiAlias(true);
		// Scale-Lines
		lines = new Paint();
		lines.setStrokeWidth(scale*1);
		
		circle = new Paint();
		circle.setStyle(Paint.Style.STROKE);
		circle.setAntiAlias(true);
		circle.setStrokeWidth(scale*2);

    }

    /**
     * Paints back to front, so each overlay covers its bubble; the Loop thread calls this with the
     * canvas it locked.
     */
    @Override
    public void onDraw(Canvas canvas)
    {   	
    	canvas.drawColor(Color.WHITE);
    	
    	// 1. Horizontal Bar
    	canvas.drawBitmap(horizontalBar,LEFT_OFFSET*scale, TOP_OFFSET_HORIZONTAL_BAR*scale, null);	
    	  	    	
    	// 1.1 Draw The Horizontal Bubble: //
    	
    	horizontal_dest.left = (int)horiBubbleX;
    	horizontal_dest.right= (int)(horiBubbleX + horizontal_tile_width );    	
    	canvas.drawBitmap(horizontal_row,horizontal_source,horizontal_dest, null);
    	
    	// 1.2 SCALE
       	canvas.drawLine((LEFT_OFFSET-2)*scale + horizontalBarWidth/2 - horizontal_tile_width/2,    23*scale ,     (LEFT_OFFSET-2)*scale + horizontalBarWidth/2 - horizontal_tile_width/2,  horizontalBarHeight + 17*scale, lines);
       	canvas.drawLine((LEFT_OFFSET+2)*scale + horizontalBarWidth/2 + horizontal_tile_width/2, 23*scale , (LEFT_OFFSET+2)*scale + horizontalBarWidth/2 + horizontal_tile_width/2, horizontalBarHeight + 17*scale, lines);
       	
    	canvas.drawBitmap(horizontal_overlay,LEFT_OFFSET*scale, TOP_OFFSET_HORIZONTAL_BAR*scale, null);	// should be forground optimally
    	
    	// ...after drawing the overlay:
    	canvas.drawText( String.valueOf( (int)(z - calibrationZ) ) + "°"
    			, (LEFT_OFFSET*scale) +horizontalBarWidth  - 50*scale
    			, (TOP_OFFSET_HORIZONTAL_BAR*scale) + horizontalBarHeight + 30*scale
    			, font // Paint
    			);
    	
    	
    	// 2. Vertical Bar
    	canvas.drawBitmap(verticalBar, LEFT_OFFSET*scale, TOP_OFFSET_VERTICAL_BAR * scale, null);
    	
    	// 2.1 Draw The Vertical Bubble: //
    	
    	vertical_dest.top   = (int)vertBubbleY;
    	vertical_dest.bottom= (int) (vertBubbleY + vertical_tile_height );    	
    	canvas.drawBitmap(vertical_row,vertical_source,vertical_dest, null);
    	
    	// 2.4 Overlay for skale
    	canvas.drawBitmap(vertical_bar_overlay, LEFT_OFFSET*scale, TOP_OFFSET_VERTICAL_BAR * scale, null);
    	
    	// 2.3 SCALE
       	canvas.drawLine(   21*scale  ,    (TOP_OFFSET_VERTICAL_BAR-2)*scale + verticalBarHeight/2 - vertical_tile_height/2,    (LEFT_OFFSET-3)*scale + verticalBarWidth, (TOP_OFFSET_VERTICAL_BAR-2)*scale + verticalBarHeight/2 - vertical_tile_height/2, lines);
       	canvas.drawLine(   21*scale  , (TOP_OFFSET_VERTICAL_BAR+2)*scale + verticalBarHeight/2 + vertical_tile_height/2,    (LEFT_OFFSET-3)*scale + verticalBarWidth, (TOP_OFFSET_VERTICAL_BAR+2)*scale + verticalBarHeight/2 + vertical_tile_height/2, lines);
    	
       // YWinkel-Anzeige
        canvas.drawText( String.valueOf( (int)(y-calibrationY) ) + "°"
    			                         , 70*scale
    			                         , 370*scale
    			                         , font
    			                         );
    	
        // 3. Draw the Disk
    	canvas.drawBitmap(disk, LEFT_OFFSET_DISK*scale, TOP_OFFSET_DISK*scale, null);  	
    	
    	// 3.3 The Disk Bubble
    	canvas.drawBitmap(diskBubble, diskBubble_x, diskBubble_y, null); 
    	
    	// 3.1 Disk Overlay
    	canvas.drawBitmap(disk_overlay,LEFT_OFFSET_DISK*scale, TOP_OFFSET_DISK*scale, null);
    	

    	// 3.2 Draw a scale:
    	canvas.drawCircle(LEFT_OFFSET_DISK*scale + diskWidth/2, TOP_OFFSET_DISK*scale+diskHeight/2, 20*scale, circle);
    	
    				
    }




	/** METHODS **/
    
    private void getBitmapSize()
    {
    	// Caches the sizes of the decoded bitmaps in pixels, for the position maths.
    	horizontalBarWidth = horizontalBar.getWidth();
    	horizontalBarHeight = horizontalBar.getHeight();
    	
    	verticalBarWidth = verticalBar.getWidth();
    	verticalBarHeight = verticalBar.getHeight();
    	
    	diskWidth = disk.getWidth();
    	diskHeight = disk.getHeight();
    	
    	diskBubbleWidth = diskBubble.getWidth();
    	diskBubbleHeight = diskBubble.getHeight();
    	
    	// The bar bubbles are the tiles:
    	horizontalBubbleWidth = horizontal_tile_width;
    	verticalBubbleHeight = (int) vertical_tile_height;
    }
    
    // Horizontal Bubble (also selects the water level tiles)
    private float XPositionHorizontalBubble(float _z)
    {
    	float hbp; // hbp = position of Horizontal Bubble
    	// Offset = -(z - calibrationZ)*scale*sensetivity, so positive tilt moves left; with scale
    	// 2, sensetivity 5, z=3 and calibration 0 it is -30px from the centre position.
    	hbp  = (_z * scale * sensetivity * -1);
    	hbp += (calibrationZ * scale * sensetivity);
    	
    	
    	hbp += LEFT_OFFSET*scale  + horizontalBarWidth / 2 - horizontal_tile_width/2;   	
    	
    	// Clamps the bubble to a range from 10dp inside the left edge to 50dp before the right
    	// edge.
    	if(hbp < LEFT_OFFSET*scale + 10*scale) hbp = LEFT_OFFSET*scale + 10*scale;
    	if(hbp > LEFT_OFFSET*scale + horizontalBarWidth - 50*scale) hbp = LEFT_OFFSET*scale + horizontalBarWidth - 50*scale;
    	
    	// WASSERSTAND TILES:
    	if(y < 0 )  
			horizontal_source.set((int)(-y/3f)*horizontal_tile_width
								 , 0
								 , (int)(-y/3f)*horizontal_tile_width + horizontal_tile_width
								 , horizontal_tile_height
								 );
		else if(y >= 0 )
			 	{
				// Non-negative y uses the second tile row; the column is y/3 truncated, so each 3°
				// moves one cell.
				horizontal_source.top    = horizontal_tile_height;
	            horizontal_source.bottom = horizontal_tile_height * 2;
				horizontal_source.left   = (int)(y/3)*horizontal_tile_width;
			 	horizontal_source.right  = (int)(y/3)*horizontal_tile_width + horizontal_tile_width;
			 	}
		// VERTICAL TILES:
		if(z < 0 ) 
				vertical_source.set( vertical_row.getWidth()/2 												// LEFT
					               , (int)((-z/3f))*vertical_row.getHeight()/30 									// TOP
                 	               , vertical_row.getWidth()  													// RIGHT
                 	               , (int)((-z/3f))*vertical_row.getHeight()/30 + vertical_row.getHeight()/30 	// BOTTOM	
                 	               );
		else if(z >= 0 )
			  vertical_source.set( 0  													// LEFT
								 , (int)((z/3f))*vertical_row.getHeight()/30  			// TOP
								 , vertical_row.getWidth()/2  							// RIGHT
					             , (int)((z/3f))*vertical_row.getHeight()/30 + vertical_row.getHeight()/30  // BOTTOM	
								 );
		// Besides returning the position, this call has updated both source rectangles, which
		// onDraw uses next.
		return hbp;
    }

    // Vertical Bubble
    private float YPositionVerticalBubble(float _y)
    {
    	float vbp; // vbp = position of Vertical Bubble
    	// The offset here is y*sensetivity pixels without the scale factor; positive y moves the
    	// bubble down, e.g. y=4, calibration 1, sensetivity 5 gives 15px.
    	vbp = _y * sensetivity;
    	
    	vbp -= (calibrationY * sensetivity);
    	vbp += TOP_OFFSET_VERTICAL_BAR*scale + (verticalBarHeight/2);
    	
    	vbp -= vertical_tile_height / 2;

    	// Setzt maximale/minimale Position der Bubble
    	if (vbp < (TOP_OFFSET_VERTICAL_BAR + 10)*scale) vbp = (TOP_OFFSET_VERTICAL_BAR + 10)*scale;
    	// Clamps between 10dp below the bar top and 50dp above its bottom.
    	if (vbp > (TOP_OFFSET_VERTICAL_BAR - 50)*scale + verticalBarHeight) vbp = (TOP_OFFSET_VERTICAL_BAR - 50)*scale + verticalBarHeight;
    	return vbp;
    }
    
    // DISK-Bubble
    private void DiskBubblePos()
    {
    	double Force;
    	
    	// Pixel offsets with the same signs as the bars: positive z pushes left and positive y
    	// pushes down.
    	Force = (z * scale * sensetivity * -1) + (calibrationZ * scale * sensetivity);
    	double ForceY = (calibrationY * scale * sensetivity) - (y * scale * sensetivity);

    	// Longer offsets are scaled down to length 75 and keep their direction, e.g. (90,120) has
    	// length 150 and becomes (45,60).
    	double entfernung = Math.sqrt(Force*Force + ForceY*ForceY);
    	if(entfernung > 75)
    	{
    		Force = Force / entfernung * 75;
    		ForceY = ForceY / entfernung * 75;
    	}

    	
		// The offset is multiplied by scale again, centred on the disk; Y subtracts ForceY, so
		// negative ForceY moves the bubble down.
		diskBubbleX =(float) (LEFT_OFFSET_DISK*scale + diskWidth / 2 - (diskBubbleWidth / 2) + (scale * Force));
		diskBubbleY =(float) (TOP_OFFSET_DISK*scale + diskHeight / 2- (diskBubbleHeight / 2) - (scale*ForceY));    	
    }
    
    // Bubble Animation
    private void updatePos()
    {
    	// Horizontal Bubble:
    	if (horiBubbleX > XPositionHorizontalBubble(z)) horiBubbleX  -= (( horiBubbleX  - XPositionHorizontalBubble(z)) / 5)*scale;
       	// Each frame moves the bubble a fifth of the gap times scale, e.g. a 50px gap at scale 2
       	// moves 20px; every call recomputes the same target.
       	if (horiBubbleX < XPositionHorizontalBubble(z)) horiBubbleX  += ((Math.abs(horiBubbleX-XPositionHorizontalBubble(z))) / 5)*scale;
    	
       	// Vertical Bubble
       	if (vertBubbleY > YPositionVerticalBubble(y)) vertBubbleY  -=    ((vertBubbleY  - YPositionVerticalBubble(y)) / 5)*scale;
    	if (vertBubbleY < YPositionVerticalBubble(y)) vertBubbleY  +=  (  (Math.abs(vertBubbleY -YPositionVerticalBubble(y)))  /5)*scale;
    	
    	// Diskbubble
    	if (diskBubble_x >  diskBubbleX) diskBubble_x  -= (Math.abs(diskBubble_x - diskBubbleX)/5)*scale ;
    	// The disk eases toward the target DiskBubblePos stored this frame, on each axis
    	// separately.
    	if (diskBubble_x <  diskBubbleX) diskBubble_x  += (Math.abs(diskBubble_x - diskBubbleX)/5)*scale ;
    	if (diskBubble_y <  diskBubbleY) diskBubble_y  += (Math.abs(diskBubble_y - diskBubbleY)/5)*scale ;
    	if (diskBubble_y >  diskBubbleY) diskBubble_y  -= (Math.abs(diskBubble_y - diskBubbleY)/5)*scale;
    }
        
    public void initPos()
    {    
    	// Centres all bubbles, using the sizes from getBitmapSize.
    	horiBubbleX  = LEFT_OFFSET*scale + horizontalBarWidth/2 - horizontalBubbleWidth/2;
    	vertBubbleY  = TOP_OFFSET_VERTICAL_BAR*scale + verticalBarHeight/2 - verticalBubbleHeight/2;
    	diskBubble_y = TOP_OFFSET_DISK*scale + diskHeight/2 - diskBubbleHeight/2;
    	diskBubble_x = LEFT_OFFSET_DISK*scale + diskWidth/2 - diskBubbleWidth/2;
    }

    
    /** SURFACE-METHODS **/
    
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread may be started only once, and a second start throws, hence the state check.
		// A loop that ended with an earlier surface is replaced by a new one.
		if (loop.getState() == Thread.State.TERMINATED) loop = new Loop(holder, this);
		if (loop.getState() == Thread.State.NEW) { //Falls der Thread nicht läuft...
			loop._run = true;
			loop.start(); // ...wird er gestartet.
		}
		// A thread that is still running keeps looping.
		loop._run = true;
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Um den Thread anzuhalten wird die Methode join von loop benutzt.
		boolean retry = true;
		// Clearing the flag lets run leave its loop after the current frame; join then waits until
		// it has ended, and an interrupt only causes a retry.
		loop._run = false;
		while (retry) {
			try {
				loop.join();
				retry = false;
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** LOOP **/
	
	class Loop extends Thread
	{
		/**
		 * The surface callbacks write this and the loop thread reads it before each frame.
		 */
		boolean _run = true;
		public GrafikPanel _gra; // GraphicPanel
		SurfaceHolder _surfaceHolder;
		
		public Loop(SurfaceHolder holder, GrafikPanel g) {
			_gra = g;
			_surfaceHolder = holder;
		}

		@Override
		public void run()
		{
			while (_run) { //Schleife die die Zeichenmethode bestimmt
				Canvas c = null;
				try {
					 // The canvas is posted in finally, so a lock is released even if drawing
					 // throws.
					 c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						_gra.DiskBubblePos();
						// gehalten is read from the enclosing panel.
						if(!gehalten)
							_gra.updatePos();
						_gra.onDraw(c);
					}
				} finally {
					if (c != null) {
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}	
	}
	

	

}
