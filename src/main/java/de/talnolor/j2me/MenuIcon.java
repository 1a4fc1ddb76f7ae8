/*
 * Cuts one icon out of a horizontal strip image: getBitmap crops the cell at column iconIndex,
 * cellWidth wide and as tall as the image. Image-based constructors pick the cell width by screen
 * density. File-based ones load the strip, plus an alias table mapping names to indexes, and keep
 * both in static caches shared by every instance and never cleared.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.Hashtable;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Image;

public final class MenuIcon {
    static Hashtable iconCache = null;
    static Hashtable bitmapCache = null;
    private int cellWidth;
    private Image image;
    private int iconIndex;
    private int cellHeight;

    public MenuIcon(Image image, int index) {
        this(image, index, 0, 0, 0);
        // Square cells: the density-chosen width, 0 here, is replaced by the image height.
        cellWidth = image.getHeight();
    }

    public MenuIcon(Image image, int index, int defaultWidth, int smallWidth, int bigWidth) {
        if(iconCache == null) {
            iconCache = new Hashtable();
        }

        if ( bitmapCache == null ) {
            bitmapCache = new Hashtable();
        }

        this.image = image;
        this.iconIndex = index;

        // densityDpi is read by reflection, and any failure keeps DENSITY_DEFAULT, which selects
        // defaultWidth. Only LOW and HIGH have their own widths.
        int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
		try {
			Field field = DisplayMetrics.class.getField("densityDpi");
			densityDpi = field.getInt(BaseMapActivity.activity.getApplicationContext().getResources().getDisplayMetrics());
		}
		catch (Exception ex)
		{
		}

		switch(densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				cellWidth = smallWidth;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				cellWidth = bigWidth;
				break;
			default:
                cellWidth = defaultWidth;
		}
        cellHeight = image.getHeight();
    }
    
    // cache icons
    public MenuIcon(String fileName, String aliasName, int columns, boolean isSmall) {
    	String cacheName;
        // Small icons are loaded and cached under the name with "_small", while alias tables stay
        // keyed by the plain file name.
        if(isSmall) {
        	cacheName = fileName + "_small";
        } else {
        	cacheName = fileName;
        }

        if(iconCache == null) {
            iconCache = new Hashtable();
        }

        if ( bitmapCache == null ) {
            bitmapCache = new Hashtable();
        }

        image = (Image) bitmapCache.get(cacheName);
        if(image == null) {
            try {
                if(isSmall)
                    image = Image.load("/" + cacheName + ".png");
                else
                    image = Image.load("/" + fileName + ".png");

                bitmapCache.put(cacheName, image);
            } catch(Exception ex) {
            }
        }
        Hashtable alias = (Hashtable) iconCache.get(fileName);
        if(alias == null) {
        	
            alias = LocalizedTexts.loadPropertyTable(fileName);
            if(alias != null)
                iconCache.put(fileName, alias);
        }

        // An alias missing from the table gives parseInt a null, which throws
        // NumberFormatException.
        iconIndex = Integer.parseInt((String) alias.get(aliasName));

        cellWidth = columns;
        cellHeight = image.getHeight();
    }

    public MenuIcon(String fileName, String aliasName) {
        this(fileName, aliasName, 0, false);
        cellWidth = image.getHeight();
    }

    public MenuIcon(String fileName, String aliasName, boolean isSmall) {
        this(fileName, aliasName, 0, isSmall);
        cellWidth = image.getHeight();
    }

    public MenuIcon(Image image) {
        // Whole-image icon: the cell width is the image width at every density and the index is 0,
        // so the crop is the full image.
        this(image, 0, image.getWidth(), image.getWidth(), image.getWidth());
    }

    public Bitmap getBitmap() {
        // For example, iconIndex 3 with cellWidth 24 crops from x 72, 24 pixels wide.
        return image != null ? Bitmap.createBitmap(image.getBitmap(), iconIndex * cellWidth, 0, cellWidth, cellHeight) : null;
    }
}
