/*
 * Draws an icon with a rotating arrow on top. The arrow image is pre-rotated once into 40 frames
 * held in a static array that every instance shares. onDraw paints the icon fully opaque, then,
 * while spinning, the single frame matching the angle at the set alpha. setSpinning and setAngle
 * request a redraw through postInvalidate, which can be called from any thread.
 */
package de.talnolor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import de.talnolor.android.map.Image;
import de.talnolor.j2me.MenuIcon;

/**
 * View that contains a radar image and an arrow indicating a heading.
 */
public class RadarView extends View
{
    private Paint paint;
    /**
     * Volatile because it may be written off the UI thread and read in onDraw.
     */
    private volatile boolean spinning;
    private float angle;
    private int size;
    private Bitmap current;
    private int alpha;

    /**
     * Array of rotated arrows
     */
    private static Bitmap frames[] = null;

    public RadarView(Context context)
    {
        super(context);
        paint = new Paint();
        spinning = false;
        size = 0;
        angle = 0;
        current = null;
        
        if (frames == null)
        {
            try
            {
                // Any failure while loading or rotating leaves frames null and size 0, so the view
                // measures 0 by 0.
                Bitmap arrow = Image.load("/arrow_radar.png").getBitmap();
                Bitmap.Config config = arrow.getConfig();
                if (config == null)
                {
                    config = Bitmap.Config.ARGB_8888;
                }
                
                frames = new Bitmap[40];
                for (int i = 1; i <= 40; i++)
                {
                    Bitmap bmp = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), config);
                    Canvas canvas = new Canvas(bmp); 
                    Paint paint = new Paint();  
                    paint.setFilterBitmap(true); 
                    Matrix matrix = new Matrix(); 
                    // Frame i - 1 is rotated i * 9 degrees about the image centre: frame 0 at 9
                    // degrees, frame 39 at 360.
                    matrix.postRotate(i*360/40, (arrow.getWidth()/2), (arrow.getHeight()/2)); 
                    canvas.drawBitmap(arrow, matrix, paint);
                    frames[i-1] = Bitmap.createBitmap(bmp);
                }
            }
            catch(Throwable t)
            {
                frames = null;
            }
        }
        
        if (frames != null && frames.length > 0)
        {
            // The view is a square with the arrow's height as its side.
            size = frames[0].getHeight();
        }
        
        paint.setFilterBitmap(true);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the measure specs and always asks for size by size.
        setMeasuredDimension(size, size);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (current != null)
        {
            paint.setAlpha(255);
            canvas.drawBitmap(current, 0, 0, paint);
        }
        
        if (spinning)
        {
            // alpha starts at 0, so the arrow is drawn fully transparent until setAlpha is called.
            paint.setAlpha(alpha);
            int in = (int) angle;
            
            for (int i = 1; i <= 40; i++)
            {
                // Takes the first frame whose angle is at least the truncated input: 0 to 9 picks
                // frame 0, 10 to 18 picks frame 1, and 100 picks frame 11 (108 degrees). Negative
                // angles give frame 0, and angles above 360 draw no arrow.
                if (in <= (i*9))
                {
                    canvas.drawBitmap(frames[i - 1], 0, 0, paint);
                    return;
                }
            }
        }

    }
    
    public void setImage(MenuIcon icon)
    {
        try
        {
            current = icon.getBitmap();
        }
        catch (Exception e)
        {
            // Any failure while getting the bitmap leaves the view without an icon.
            current = null;
        }
    }
    
    public void setSpinning(boolean spinning)
    {
        this.spinning = spinning;
        postInvalidate();
    }
    
    public void setAngle(float angle)
    {
        this.angle = angle;
        postInvalidate();
    }
    
    public void setAlpha(int alpha)
    {
        // Unlike the other setters, this does not request a redraw, so the new value takes effect
        // on the next draw.
        this.alpha = alpha;
    }
}
