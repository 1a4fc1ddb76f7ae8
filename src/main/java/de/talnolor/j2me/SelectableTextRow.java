/*
 * Builds and keeps up to date an Android view tree for one selectable list row. The row holds
 * labels, an optional hint caption, and icons placed to the left, between labels or on the right,
 * and it can carry nested sub rows or rows set side by side. Most setters store state and post a
 * Runnable through BaseMapActivity.activity.runOnUiThread to refresh the views. The update methods
 * check their layout fields for null, so they do nothing until buildLayout has created those
 * views. Icons live in two parallel arrays, icons and iconPositions. attachListener wires a
 * ContentPage for clicks, keys and focus, while onTouch and takeTouchTarget track whether a press
 * ended on the last right icon so the row's Command can be fetched.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.TextStyle;
import de.talnolor.android.app.BaseMapActivity;

import java.util.Vector;

public class SelectableTextRow implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
    /**
     * Stored font setting shared by all rows: 0 selects the small dimension, 2 the large one and
     * any other value the medium one. It is re-read each time a row is constructed.
     */
    private static int fontSize;
    /**
     * Chosen font dimension divided by screen density, so a 24px dimension at density 1.5 gives
     * 16.
     */
    private static float fontScale;

    public static TextStyle instance = TextStyle.createDefault();

    ProgressBar progressBar;
    
    /**
     * These defaults are read from resources during field initialisation, so
     * BaseMapActivity.activity must be set before any row is constructed.
     */
    private boolean          fillContent = BaseMapActivity.activity.getResources().getBoolean( de.talnolor.android.railteam .R. fillContent .DEFAULT);
    private boolean          gravityLeft = BaseMapActivity.activity.getResources().getBoolean( de.talnolor.android.railteam .R. gravityLeft .DEFAULT);

    private boolean          alignVertical = BaseMapActivity.activity.getResources().getBoolean( de.talnolor.android.railteam .R. alignVertical .DEFAULT);
    
    private int             textAlign = BaseMapActivity.activity.getResources().getInteger( de.talnolor.android.railteam .R. alignText .DEFAULT);
    
    private String[]         labels =null;
    protected Object          tag = null;

    public String          group = "default";
    
    /**
     * Drawable resource id; 0 means no background, and rebuildViews then sets none.
     */
    int     background = 0;
    
     boolean                bold = false;
    protected  LinearLayout        mainLayout = null;

    /**
     * Main constructor; the others wrap single values into one-element arrays and pass null for
     * what they lack. Icons given here land on the left, because setIcons gives them position 0.
     */
    public SelectableTextRow (
    MenuIcon[] iconsIn,
    
    MenuIcon[] altIconsIn,
    String[] labelsIn,
    String hintIn,
    String hintsIn[] ) {
        super();

        // A non-null but empty labels array throws ArrayIndexOutOfBoundsException here.
        defaultLabel = labelsIn !=null ? labelsIn[0]: null ;
         
        labels = labelsIn;
        hints = hintsIn;
        hint = hintIn;

        // setIcons also posts a view refresh; until buildLayout has run that refresh has no views
        // to fill.
        setIcons( iconsIn );
        altIcons = altIconsIn;
        
        updateFontSize();
        
        // Registers the row with RowGroupRegistry under "TA_DEF", then sets the group field to
        // "default", which is the value that getGroup and setSelectMode see.
        setGroup( "TA_DEF" );
        group = "default";

        textColor = BaseMapActivity.activity.getResources().getColor( colorRes );
    }

    public SelectableTextRow (
    String label ) {
        this( null , null , label !=null ? new String[] {label}: null , null , null );
    }

    public SelectableTextRow (
    MenuIcon icon,
    String label) {
        // The icon is wrapped even when null, which gives a one-element array holding null; the
        // icon loops skip null entries.
        this( new MenuIcon[] {icon} , null , label !=null ? new String[] {label}: null , null , null );
    }

    public SelectableTextRow (
    MenuIcon icon,
    MenuIcon altIcon,
    String label) {
        // Unlike the icon, a null altIcon leaves altIcons null, so the normal icons are used even
        // when alt icons are active.
        this( new MenuIcon[] {icon} , altIcon!=null? new MenuIcon[] {altIcon}: null , label !=null ? new String[] {label}: null , null , null );
    }

    public SelectableTextRow (
    String label,
    String hintIn ) {
        this( null , null , label !=null ? new String[] {label}: null , hintIn, null );
    }

    public SelectableTextRow (
    MenuIcon[] iconsIn,
    String[] labelsIn,
    String hintsIn[] ) {
        this( iconsIn , null , labelsIn, null , hintsIn );
    }

    public SelectableTextRow (
    MenuIcon icon,
    String label,
    String hintIn) {
        this( new MenuIcon[] {icon} , null , label !=null ? new String[] {label}: null , hintIn, null );
    }

/**
 * Reads "size" from the "Font" store. When it is absent, 1 is written back and kept, so the row
 * uses medium. A stored value that is not a number makes parseInt throw NumberFormatException.
 */
private void 	updateFontSize() {
    	float screenDensity = BaseMapActivity.activity.getResources().getDisplayMetrics().density; 

        fontSize = 1;

        String fontSizeRec = KeyValueStore. getInstance ( "Font" ).getString( "size" );
        if (fontSizeRec != null){
	            fontSize = Integer. parseInt ( fontSizeRec );
        }else{
        	// Persists the default so the next read finds it; fontSize is already 1 at this point.
        	setFontSize(1);
        }
        
        // Only 0 and 2 have their own cases, so a stored 5 or -1 also falls to medium.
        switch (fontSize) {
  	      case 0:
    	        fontScale = BaseMapActivity.activity.getResources().getDimension( de.talnolor.android.railteam .R. dimen .small) / screenDensity;
	  	        break;
	  	      case 2:
	            fontScale = BaseMapActivity.activity.getResources().getDimension( de.talnolor.android.railteam .R. dimen .large) / screenDensity;
		            break;
	  	      default:
	        	  fontScale = BaseMapActivity.activity.getResources().getDimension( de.talnolor.android.railteam .R. dimen .medium) / screenDensity;
		  	      break;
        }
}
    
    public void onEnabledChanged( boolean newEnabled ) {
    }

    public void onSpacingChanged( int spacing ) {
    }

    public void onSelectionChanged( int colour ) {
    }

    /**
     * Passing null removes all left icons and keeps the other icons.
     */
    public void setIcon(
    MenuIcon icon ) {
        if( icon == null )
            setIcons( (MenuIcon[]) null );
        else
            setIcons( new MenuIcon[] {icon} );
    }

    /**
     * Replaces only the left icons (position 0) and keeps the between-label and right icons.
     * Example: icons [A,B,C] at positions [0,2,MAX], then setIcons([X]) gives [X,B,C] at
     * [0,2,MAX].
     */
    public void setIcons(
    MenuIcon[] iconsIn ) {
        Vector<MenuIcon>  vicons = new Vector <MenuIcon>();
        Vector<Integer>  vpos = new Vector <Integer>();
        
        if( icons != null )
	        for( int i = 0; i < icons.length; i++ ) {
	            vicons.addElement( icons[i] );
	            vpos.addElement( new Integer ( iconPositions[i] ) );
	        }
        
        // The index advances only when nothing was removed, because a removal shifts the next
        // element into slot i.
        for( int i = 0; i < vicons.size(); )
            if( vpos.elementAt( i ).intValue() == 0 ) {
                vicons.removeElementAt( i );
                vpos.removeElementAt( i );
            } else
                i++;
        
        if( iconsIn != null )
	        for( int i = 0; i < iconsIn.length; i++ ) {
	            // Inserting at i puts the new icons at the front in their given order;
	            // updateLeftIcons depends on this, since it reads position-0 icons only from the
	            // array start.
	            vicons.insertElementAt( iconsIn[i], i );
	            vpos.insertElementAt( new Integer ( 0 ), i );
	        }

        // An empty result stores null arrays, and every icon loop treats null as no icons.
        if( vicons.size() == 0 ) {
            icons = null ;
            iconPositions = null ;
        } else {
            icons = new MenuIcon[vicons.size()];
            vicons.copyInto( icons );
            iconPositions = new int[vicons.size()];
            for( int i = 0; i < iconPositions.length; i++ ) {
                iconPositions[i] = vpos.elementAt( i ).intValue();
            }
        }
        
        // The refresh is posted because callers may not be on the UI thread.
        BaseMapActivity.activity.runOnUiThread(new ViewRefreshRunnable(this));
    }

    public void addIcon(
    MenuIcon icon ) {
        if( icon == null )
            addIcons( (MenuIcon[]) null );
        else
            addIcons( new MenuIcon[] {icon} );
    }


    /**
     * Mirror of setIcons for the right side: the old Integer.MAX_VALUE icons are dropped and the
     * new ones are appended. Example: [A(0),B(MAX)] plus [Y] gives [A(0),Y(MAX)]. Unlike setIcons,
     * the views are updated directly, so call this on the UI thread.
     */
    public void addIcons(
    MenuIcon[] iconsIn ) {
        Vector<MenuIcon>  vicons = new Vector <MenuIcon>();
        Vector<Integer>  vpos = new Vector <Integer>();

        if( icons != null )
	        for( int i = 0; i < icons.length; i++ ) {
	            vicons.addElement( icons[i] );
	            vpos.addElement( new Integer ( iconPositions[i] ) );
	        }
        
        for( int i = 0; i < vicons.size(); )
            if( vpos.elementAt( i ).intValue() == Integer. MAX_VALUE ) {
                vicons.removeElementAt( i );
                vpos.removeElementAt( i );
            } else
                i++;
        
        if( iconsIn != null )
	        for( int i = 0; i < iconsIn.length; i++ ) {
	            vicons.addElement( iconsIn[i] );
	            vpos.addElement( new Integer ( Integer. MAX_VALUE ) );
	        }

        if( vicons.size() == 0 ) {
            icons = null;
            iconPositions = null;
        } else {
            icons = new MenuIcon[vicons.size()];
            vicons.copyInto( icons );
            iconPositions = new int[vicons.size()];
            for( int i = 0; i < iconPositions.length; i++ ) {
                iconPositions[i] = vpos.elementAt( i ).intValue();
            }
        }
        
        updateLabels();
        updateRightIcons();
    }

    /**
     * Stores the arrays as given, without checks. positions must be as long as icons, because
     * every loop indexes icons with the indices of iconPositions.
     */
    public void setIconsAndPositions(
    MenuIcon[] icons,
    
    MenuIcon[] altIcons,
    int[] positions ) {
        this.icons = icons;
        this.altIcons = altIcons;
        this.iconPositions = positions;
        
        BaseMapActivity.activity.runOnUiThread(new LabelsRefreshRunnable(this));
    }
    

  
    public void setLabel(
    String s ) {
        setLabels( new String[] {s} );
    }

    

    /**
     * Stores and refreshes only when the current labels are null, or when the new value differs
     * from both the current first label and defaultLabel.
     */
    public void setLabels(
    String[] s) {
    	boolean update = false;
    	if(labels==null)
    		update = true;
    	else if (labels != null ){
    		if(labels.length>0)
    			if(!labels[0].equals(s) && !defaultLabel.equals(s))
    				update = true;
    	}
    	if (update) {
	        labels = s;
	        // defaultLabel is filled only while still null, so a label given at construction keeps
	        // precedence.
	        if( defaultLabel == null )
	            defaultLabel = s[0];
	        BaseMapActivity.activity.runOnUiThread(new LabelsUpdateRunnable(this));
    	}
    }

    public void setHint(
    String hintString ) {
    	// Updates when the current hint is null or empty, or differs from the new one; an equal
    	// non-empty hint skips the UI post.
    	if(hint==null || hint.length()==0?true:!hint.equals(hintString)){
	        this.hint = hintString;
	        BaseMapActivity.activity.runOnUiThread(new TextUpdateRunnable(this));
    	}
    }

    public String getHint() {
        return hint;
    }


    String  hint;


    public void setDefaultLabel(
    String d ) {
        defaultLabel = d;
    }

    private String  defaultLabel;

    
    public String getDefaultLabel(){
    	return defaultLabel;
    }

    
    private String  selectMode = null;
    
    public String getSelectMode () {
    	return selectMode;
    }
    
    /**
     * "no select" on a row still in the "default" group clears the background and arrow resource,
     * so later builds draw neither. A null s throws NullPointerException.
     */
    public void setSelectMode( String s ) {
        this.selectMode = s;
        if ( s.equals ( "no select" ) && group.equals ( "default" )) {
        	background = 0;
        	iconRes = 0;
        }
    }
    
    /**
     * Used by updateLabels as the fill flag for rows with more than one label; a single label
     * always fills.
     */
    private boolean  showAllText = false;
    
    public void setShowAllText( boolean s ) {
    	showAllText = s;
    }
    private String[]  hints;
    
    /**
     * Hints are per-label strings passed to ViewFactory.createTextView. Their letters "L" and "R"
     * also decide which label stretches in updateLabels.
     */
    public void setHints( String[] h ) {
        hints = h;
        BaseMapActivity.activity.runOnUiThread(new ViewFullRefreshRunnable(this));
    }

    public String[] getHints() {
        return hints;
    }
    
    
    public static void clearStaticState () {  }

    public void setFillContent( boolean f ) {
        fillContent = f;
    }

    /**
     * Only the field changes; layouts read it as MATCH_PARENT or WRAP_CONTENT at the next build or
     * rebuild.
     */
    public void setFillContentRes( int f_res ) {
        boolean f = BaseMapActivity.activity.getResources().getBoolean(f_res);
        if (f != fillContent){
        	fillContent = f;
        }
    }
    
    public boolean getFillContent() {
        return fillContent;
    }
    
    /**
     * Applied to rowLayout and mainLayout gravity only when buildLayout next runs.
     */
    public void setGravityLeftRes ( int g_res ) {
        boolean g = BaseMapActivity.activity.getResources().getBoolean(g_res);

        if (g != gravityLeft){
        	gravityLeft = g;
        }
        
    }
    
    public boolean isGravityLeft ( ) {
    	return gravityLeft;
	}
    
    /**
     * Decides at the next rebuild whether the labels and caption stack vertically or sit side by
     * side.
     */
    public void setAlignVerticalRes ( int g_res ) {
        boolean g = BaseMapActivity.activity.getResources().getBoolean(g_res);
        if (g != alignVertical){
        	alignVertical = g;
        }
    }

    public boolean isAlignVertical() {
		return alignVertical;
}

    public void setTextAlignRes ( int res ) {
        textAlign = BaseMapActivity.activity.getResources().getInteger(res);
    }

    public int getTextAlign() {
		return textAlign;
}
    /**
     * Only persists the value. The static fontSize and fontScale change when the next row is
     * constructed and runs updateFontSize.
     */
    static public void setFontSize ( int fontSize ){
    	KeyValueStore. getInstance ( "Font" ).putString( "size" , String .valueOf(fontSize) );
    }

    static public int getFontSize() {
		return fontSize;
	}
    public static float getFontScale() {
		return fontScale;
	}


    public void onRowChanged( int aRowIdx ) { }

    public void onColumnChanged( int aColumnIdx ) { }


    /**
     * Any value other than -1 counts as highlighted. The UI post, which toggles the flag icon,
     * happens only when the state changes.
     */
    public void setHighlighted( int value)
    {
    	boolean highlight=false;
    	if(value!=-1)highlight=true;

    	if(highlight!=highlighted){
    	    highlighted =  highlight;
    	    
    	    BaseMapActivity.activity.runOnUiThread(new VisibilityToggleRunnable(this));
    	}
    }


    public boolean isHighlighted() {
        return highlighted;
    }

    boolean highlighted=false;

    /**
     * Per-label text colours by label index. One extra entry after the last label colours the
     * caption in updateCaption.
     */
    private int[] labelColors = null;

    public void setLabelColors(int[] labelColors) {
        this.labelColors = labelColors;
    }

    public int[] getLabelColors() {
        return labelColors;
    }

    public void onLabelColorsChanged(int[] colorStates) {
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public String[] getLabels() {
        return labels;
    }
    
    /**
     * Fallback label and caption colour, used when labelColors has no entry.
     */
    private int textColor = 0;
    
    protected View captionView = null;
	public void      setCaptionView        ( final View ac )       {
		captionView = ac;
	}
	
	protected LinearLayout rowLayout = null;
	public void   setRowLayout ( final LinearLayout leiste )  {
		rowLayout = leiste; 
	}
	
	public LinearLayout   getRowLayout ( )  {
		return rowLayout; 
	}
	
	public void setMainLayout(LinearLayout layout){
		mainLayout = layout;
	}
	
	/**
	 * Builds the row as a top-level view, not as a sub row mirroring its parent's state.
	 */
	public LinearLayout createLayout(int id) {
		return buildLayout(id, false);
	}
	
	/**
	 * outerLayout holds left icons, labels and right icons. rowLayout is the same object unless
	 * sub rows exist; then it is a vertical stack with outerLayout on top and the sub rows below.
	 * rowsContainer adds the side rows around rowLayout.
	 */
	protected LinearLayout outerLayout = null;
	protected LinearLayout rowsContainer = null;
	
	protected LinearLayout labelsLayout = null;
	
	protected LinearLayout leftIconLayout = null;
	
	protected LinearLayout rightIconLayout = null;
	
	protected ImageView flagIcon = null;
	protected ImageView arrowIcon = null;
	
	protected int layoutId = 0;
	

	/**
	 * Creates fresh container views each call and fills them through rebuildViews. When child is
	 * true, the layouts copy their parent's pressed and selected state, so a sub row highlights
	 * together with its parent row.
	 */
	public LinearLayout buildLayout(int id, boolean child) {
		mainLayout = null;
		layoutId = id;
		
		if (subRows != null) {
			outerLayout = new LinearLayout(BaseMapActivity.activity);
			outerLayout.setGravity(Gravity.CENTER_VERTICAL);
			outerLayout.setId(id);
			
			rowLayout = new LinearLayout(BaseMapActivity.activity); 
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			rowLayout.setGravity(gravityLeft ? Gravity.LEFT : Gravity.RIGHT);
			rowLayout.setId(id);
		} 
		else {			
			outerLayout = new LinearLayout(BaseMapActivity.activity);
			outerLayout.setGravity(Gravity.CENTER_VERTICAL);
			outerLayout.setId(id);
			
			rowLayout = outerLayout; 
		}

		leftIconLayout = new LinearLayout(BaseMapActivity.activity); 
		leftIconLayout.setGravity(Gravity.CENTER);						
		
		rightIconLayout = new LinearLayout(BaseMapActivity.activity); 
		rightIconLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		rightIconLayout.setId(id);

		mainLayout = new LinearLayout(BaseMapActivity.activity); 
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(gravityLeft ? Gravity.LEFT : Gravity.RIGHT);
		mainLayout.setId(id);
		
		if (child) {
			rowLayout.setDuplicateParentStateEnabled(true);
			mainLayout.setDuplicateParentStateEnabled(true);
		}
		
		// The arrow uses iconRes as its background and is shown only when iconRes is non-zero.
		arrowIcon = new ImageView(BaseMapActivity.activity); 
		arrowIcon.setBackgroundResource(getIconRes());

		if(hasIcon() == true){
			arrowIcon.setVisibility(View.VISIBLE);
		}else{
			arrowIcon.setVisibility(View.GONE);
		}

		flagIcon = new ImageView(BaseMapActivity.activity); 
		flagIcon.setBackgroundResource( de.talnolor.android.railteam .R. drawable .linered);

		if(isHighlighted() == true){
			flagIcon.setVisibility(View.VISIBLE);
		}else{
			flagIcon.setVisibility(View.GONE);
		}
		
		rebuildViews();
		
		return mainLayout;
	}


	/**
	 * Does nothing until buildLayout has set mainLayout. Every container is emptied first so that
	 * each view is detached before it is re-added, because Android rejects adding a view that
	 * still has a parent.
	 */
	private void rebuildViews() {
		int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
		int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
		
		if (mainLayout != null) {
			mainLayout.removeAllViews();
			
			if (rowsContainer != null)
				rowsContainer.removeAllViews();
			
			rowLayout.removeAllViews();
			outerLayout.removeAllViews();
			
			// Left and right icons are refreshed before outerLayout gets them, keeping the order
			// left icons, content, right icons.
			updateLeftIcons();
			updateRightIcons();
			
			outerLayout.addView(leftIconLayout, new LinearLayout.LayoutParams(WRAP, MATCH));

			if (webMode) {
				// The web view is created once and reused on later rebuilds, so later label
				// changes are not passed to it here.
				if (webView == null) {
					webView = ViewFactory.createWebView(0+"", labels, textColor);
				}
				
				outerLayout.addView(webView);
			}
			else {			
				boolean hasLabels = false;
			
				LinearLayout labelsRow = new LinearLayout(BaseMapActivity.activity);
				labelsRow.setOrientation(alignVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
				labelsRow.setGravity(Gravity.CENTER_VERTICAL);

				// With labels, the caption follows the labels layout. Without labels, the caption
				// appears alone if a hint exists. With neither, no content area is added.
				if (labels != null) {
					hasLabels = true;
					labelsLayout = new LinearLayout(BaseMapActivity.activity);
					labelsLayout.setGravity(Gravity.CENTER_VERTICAL);

					updateLabels();
					labelsRow.addView(labelsLayout);
					updateCaption();
					labelsRow.addView(captionView);				
				}
				else if (hint != null) {
					hasLabels = true;

					updateCaption();
					labelsRow.addView(captionView);				
				}
					
				// Zero width with weight 1 makes the content take the space left between the two
				// icon columns.
				if (hasLabels)
					outerLayout.addView(labelsRow, new LinearLayout.LayoutParams(0, MATCH, 1.0f));
			}

			outerLayout.addView(rightIconLayout, new LinearLayout.LayoutParams(WRAP, MATCH));

			// Sub rows are built as children, each adding its own layout below outerLayout.
			if (subRows != null) {
				outerLayout.setDuplicateParentStateEnabled(true);
				rowLayout.addView(outerLayout, 0, new LinearLayout.LayoutParams(getFillContent() ? MATCH : WRAP, WRAP));
				
				boolean subRowsHaveBgNull = true;
				
				for (int i = 0; i < subRows.length; ++i) {
					LinearLayout layout = subRows[i].buildLayout(0, true);
					
					if (subRows[i].getBackgroundRes() != 0) 
						subRowsHaveBgNull = false;
					
					rowLayout.addView(layout, new LinearLayout.LayoutParams(getFillContent() ? MATCH : WRAP, WRAP));
				}
				
				// If any sub row has its own background, the parent's background covers only its
				// own line (outerLayout). Otherwise it covers the whole rowLayout, including the
				// sub rows.
				if (!subRowsHaveBgNull) {
					if (background != 0) {
						outerLayout.setBackgroundResource(background);
					}
				}
				else {
					if (background != 0) {
						rowLayout.setBackgroundResource(background);
					}
				}
			}
			else if (background != 0){
				outerLayout.setBackgroundResource(background);
			}

			rowsContainer = rowLayout;
			
			// With equalWidthRows every row gets weight 1. Otherwise the main row takes the width
			// left over and the side rows only wrap their content.
			if (sideRows != null)
			{
				rowsContainer = new LinearLayout(BaseMapActivity.activity);
				rowsContainer.setOrientation(LinearLayout.HORIZONTAL);
				rowsContainer.setBaselineAligned(false);

				if (equalWidthRows) {
					rowsContainer.addView(rowLayout, new LinearLayout.LayoutParams(MATCH, MATCH, 1.0f));
					
					for (int i = 0; i < sideRows.length; ++i) 
						rowsContainer.addView(sideRows[i].createLayout(0), new LinearLayout.LayoutParams(MATCH, MATCH, 1.0f));
				}
				else {
					rowsContainer.addView(rowLayout, new LinearLayout.LayoutParams(0, MATCH, 1.0f));
					for (int i = 0; i < sideRows.length; ++i) 
						rowsContainer.addView(sideRows[i].createLayout(0), new LinearLayout.LayoutParams(WRAP, MATCH, 0.0f));				
				}
			}

			// Flag line on top, rows in the middle, arrow below; -1 and -2 are MATCH_PARENT and
			// WRAP_CONTENT.
			mainLayout.addView(flagIcon, 0, new LinearLayout.LayoutParams(getFillContent() ? MATCH : WRAP, WRAP));
			mainLayout.addView(rowsContainer, new LinearLayout.LayoutParams(getFillContent() ? MATCH : WRAP, WRAP));
			mainLayout.addView(arrowIcon, new LinearLayout.LayoutParams(getFillContent() ? -1 : -2, -2));
		}
	}
	
	
	/**
	 * Set on ACTION_DOWN. Cleared when a release falls outside the last right icon, on a long
	 * click, or by takeTouchTarget(true).
	 */
	private boolean touching = false;
	
	/**
	 * Fills labelsLayout for each label in turn: first the icons whose position equals that label
	 * index (above 0), then its TextView. After the last label come the icons whose position is at
	 * least labels.length but not Integer.MAX_VALUE.
	 */
	protected void updateLabels() 
	{
		if(labelsLayout!=null){
			MenuIcon[] usedIcons = icons;
			
			if (altIconsActive == true && altIcons != null)
				usedIcons = altIcons;

			labelsLayout.removeAllViews();
			
			int[] labelColorStates = getLabelColors();

			// labels.length is read without a null check, so this path expects labels to be set
			// whenever labelsLayout exists.
			boolean fillWidth = labels.length == 1 ? true : showAllText;

			// index of the label that takes the remaining width
			int lastLabelIndex = hints != null ? hints.length : 0;
			
			// Walks the hints backwards and stops at the first one that contains "L" or lacks "R".
			// Example: hints ["", "R", "R"] stop at 0, so label 0 stretches. With no hints the
			// value stays 0.
			while (lastLabelIndex > 0) {
				-- lastLabelIndex;
				
				if (hints[lastLabelIndex].contains("L") || !hints[lastLabelIndex].contains("R"))
					break;
			}
	        
			// Forward-only cursor into iconPositions, so icons placed between labels must be
			// ordered by label index.
			int iconIndex = 0;
			for (int labelIndex = 0; labels != null && labelIndex < labels.length; ++labelIndex) {
	            boolean iconExists = false;
	            
	            // icons placed in front of a label carry the label index as position
	            for (int i = iconIndex; iconPositions != null && i < iconPositions.length; i++)				        	
		    		if (labelIndex > 0 && iconPositions[i] == labelIndex) {
						iconExists = true;
	        			iconIndex = i;
	        			break;
	        		}

        		if (usedIcons != null && iconExists) {        			
        			// Draws every consecutive icon that shares this position. Example: positions
        			// [0,1,1,MAX] at label 1 draw icons 1 and 2, and the cursor moves to 3.
        			do 
        			{
        				ImageView iconView = new ImageView(BaseMapActivity.activity); 
    	                iconView.setImageBitmap(usedIcons[iconIndex].getBitmap());
    	                iconView.setPadding(2, 0, 2, 0);
    	                labelsLayout.addView(iconView, new LinearLayout.LayoutParams(-2, -1, 0f));
	                	iconIndex ++;
        			}
	                while (iconIndex < iconPositions.length && iconPositions[iconIndex] == labelIndex) ;
        		}
        		
	            String label = labels[labelIndex];
	            String rowHint = "";
	            if (hints != null && hints[labelIndex] != null)
	            	rowHint = hints[labelIndex];
	            
	            int labelColor = textColor;
	                        
	            if (labelColorStates != null && labelIndex < labelColorStates.length)
	            	labelColor = labelColorStates[labelIndex]; 

	            TextView textView = ViewFactory.createTextView(label, rowHint, fillWidth, labelColor, bold, textAlign);
	            labelsLayout.addView(textView, labelIndex == lastLabelIndex ? 
	            		new LinearLayout.LayoutParams(-1, -1, 1) : new LinearLayout.LayoutParams(-2, -1, 0));
	            
	            boolean iconExistsAtEnd = false;
    	        
	            int i;
	    		// Looks for trailing icons only at the last label and stops at the first
	    		// right-side icon. Example: two labels with positions [0,2,MAX] draw icon 1 after
	    		// label 1.
	    		for (i = iconIndex; iconPositions != null && i < iconPositions.length; i++) {
	    			if (iconPositions[i] == Integer.MAX_VALUE)
	    				break;
	    			
	    			if (labelIndex + 1 == labels.length && iconPositions[i] >= labels.length) {
	    				iconExistsAtEnd = true;
	    				break;
	    			}
	    		}

	    		// With no trailing icon, the cursor falls back to where it was, so the next label
	    		// scans from the same point.
	    		if (!iconExistsAtEnd)
	    			i = iconIndex;

		        if (usedIcons != null && iconExistsAtEnd) {        			
        			do 
        			{
        				ImageView iconView = new ImageView(BaseMapActivity.activity); 
    	                iconView.setImageBitmap(usedIcons[i].getBitmap());
    	                iconView.setPadding(2, 0, 2, 0);
    	                labelsLayout.addView(iconView, new LinearLayout.LayoutParams(-2, -1, 0f));
	                	i ++;
        			}
	                while (i < iconPositions.length && iconPositions[i] >= labels.length && iconPositions[i] != Integer.MAX_VALUE) ;        
        		}
		        
		        iconIndex = i;
	        }   
            
			// An empty labels layout is hidden so it takes no space.
			if (labelsLayout.getChildCount() <= 0)
		    	labelsLayout.setVisibility(View.GONE);	
			else
				labelsLayout.setVisibility(View.VISIBLE);	
			
		}

	}
	
	
	
	/**
	 * Replaces captionView with a new TextView for the hint, passing "P" as its hint string.
	 * Example: with 2 labels and 3 colours the caption uses colours[2]. An empty or null hint
	 * hides it.
	 */
	protected void updateCaption() {
		int[] labelColorStates = getLabelColors();
		
		int labelColor = textColor;
		if (labelColorStates != null && labelColorStates.length > labels.length )
			labelColor = labelColorStates[labelColorStates.length-1];	
		
		captionView = ViewFactory.createTextView(getHint(), "P", true, labelColor, bold, textAlign);
		
		if (getHint() == null || getHint().length() == 0)
			captionView.setVisibility(View.GONE);
	}
	
	/**
	 * Draws the icons at position Integer.MAX_VALUE and skips null entries. Indices are bounded by
	 * usedIcons, so a shorter alt array leaves out the rest. With a touch target, rowLayout gets
	 * this as touch listener so that onTouch sees presses.
	 */
	protected void updateRightIcons() {
		if (rightIconLayout != null) {
			MenuIcon[] usedIcons = icons;  
			
			if (altIconsActive == true && altIcons != null)
				usedIcons = altIcons;

	        if (rightIconLayout.getChildCount() > 0)
	            	rightIconLayout.removeAllViews();

	        for( int i = 0; iconPositions != null && i < iconPositions.length; i++ ) {
	        	if (iconPositions[i] == Integer.MAX_VALUE && usedIcons != null && i < usedIcons.length ) {
	        		if (usedIcons[i] != null) {
		                ImageView iconView = new ImageView(BaseMapActivity.activity); 
		                
		                iconView.setImageBitmap(usedIcons[i].getBitmap());
	        			iconView.setPadding(2, 0, 2, 0);
		                rightIconLayout.addView(iconView, new LinearLayout.LayoutParams(-2, -1));
	        		}
	        	}
	        }
		
			if (rightIconLayout.getChildCount() <= 0)
				rightIconLayout.setVisibility(View.GONE);	
			else
				rightIconLayout.setVisibility(View.VISIBLE);	
			
			if (touchTarget != null)
				rowLayout.setOnTouchListener(this);
		}
	}


	/**
	 * The loop stops at the first non-zero position or null icon, so only icons at the front of
	 * the array are drawn. setIcons keeps them there. The onBeforeLeftIcons hook runs after
	 * clearing, so subclasses can add views before the icons.
	 */
	protected void updateLeftIcons() {
		if (leftIconLayout != null) {
			MenuIcon[] usedIcons = icons;  

			if (altIconsActive == true && altIcons != null)
				usedIcons = altIcons;
			
			if (leftIconLayout.getChildCount() > 0)
				leftIconLayout.removeAllViews();

			onBeforeLeftIcons();
	
	        for( int i = 0; iconPositions != null && i < iconPositions.length && iconPositions[i] == 0 && usedIcons != null && i < usedIcons.length && usedIcons[i] != null; i++ ) {
	                ImageView iconView = new ImageView(BaseMapActivity.activity); 
	                
	                iconView.setImageBitmap(usedIcons[i].getBitmap());
	    			iconView.setPadding(2, 0, 2, 0);

	                leftIconLayout.addView(iconView, new LinearLayout.LayoutParams(-2, -1));
	        }
		
			if (leftIconLayout.getChildCount() <= 0)
				leftIconLayout.setVisibility(View.GONE);	
			else
				leftIconLayout.setVisibility(View.VISIBLE);	
		}
	}

    private ContentPage  listener = null;

    private MenuIcon[]    icons = null;
    
    
    /**
     * Needs rowLayout, so buildLayout must run first. The row is disabled while the page
     * refreshes. With a touch target, touches and long clicks go through this object so onTouch
     * can track them; otherwise long clicks go straight to the listener.
     */
    public void attachListener(
 ContentPage aListener ) {
        listener = aListener;
        rowLayout.setOnKeyListener(aListener);
        rowLayout.setEnabled(!aListener.isRefreshing());

        if (isSelectable()) {
        	if (touchTarget != null) {
                rowLayout.setOnTouchListener(this);
                rowLayout.setOnLongClickListener(this);
        	}
        	else {
        		rowLayout.setOnTouchListener(null);
        		rowLayout.setOnLongClickListener(listener);
        	}
        	
        	rowLayout.setOnClickListener(listener);
        	rowLayout.setClickable(true);
        	rowLayout.setFocusable(true);
        	rowLayout.setLongClickable(true);
        	rowLayout.setOnFocusChangeListener(listener);
        }
    }

    
    
    /**
     * Rows in web mode are never selectable.
     */
    public boolean isSelectable() {
		return !webMode && (selectMode == null || selectMode != "no select");
	}

    /**
     * altIcons replace icons only when non-null, and they are read with the indices of
     * iconPositions, so both arrays should line up.
     */
    public void setAltIconsActive(boolean isActive) {
    	altIconsActive = isActive;
        BaseMapActivity.activity.runOnUiThread(new ViewRefreshAllRunnable(this));
	}


	private MenuIcon[] altIcons = null;
    

    // 0: left of the labels, Integer.MAX_VALUE: right side, otherwise in front of that label index
    private int[] iconPositions = null;
     
    private boolean altIconsActive = false;
    
    private boolean webMode = false;

    
    /**
     * Takes effect at the next rebuild.
     */
    public void setWebMode(boolean webModeKey) {
		webMode = webModeKey;
	}

	public void setEnabled( boolean newEnabled ) {
       	enabled = newEnabled;

        BaseMapActivity.activity.runOnUiThread(new MainLayoutVisibilityRunnable(this));
    }
    public boolean isEnabled() { return enabled; }
    boolean        enabled = true;


    public void setGroup( String group ) {
        registerGroup( group, false, true );
    }

    public void setGroupWithFlag( String group , boolean tooltip) {
        registerGroup( group, tooltip, true );
    }

    /**
     * Stores the group and registers the row with the RowGroupRegistry singleton, forwarding the
     * tooltip flag.
     */
    public void registerGroup( String group, boolean showTooltips, boolean clearSelection ) {
        this.group = group;
        RowGroupRegistry.getInstance().register(this, group, showTooltips );
    }

	public String getGroup () { return group; }

	/**
	 * The UI post happens only when the resource changes.
	 */
	public void setBackgroundRes(int res) {


        if (res != background) {
            background = res;
            
            BaseMapActivity.activity.runOnUiThread(new BackgroundResourceRunnable(this));
        }
        
	}
	public int       getBackgroundRes() { return background; }

	private int colorRes = 0;

	/**
	 * A resource of 0 gives colour 0, which is fully transparent. Labels are rebuilt directly and
	 * the caption is recoloured in place, so call this on the UI thread.
	 */
	public void setColorRes(int res) {


        if (res != colorRes) {
            colorRes = res;
            textColor = colorRes != 0 ? BaseMapActivity.activity.getResources().getColor(colorRes) : 0; 
            
            updateLabels();
            
            if (captionView != null && captionView instanceof TextView) {
            	((TextView)captionView).setTextColor(textColor);
            	captionView.requestLayout();
            }
        }
        
	}


	int iconRes = 0;
	/**
	 * The arrow's visibility update is posted only on change; hasIcon reads this value.
	 */
	public void setIconRes(int res) {

        if (res != iconRes) {
        	iconRes = res;
           
            BaseMapActivity.activity.runOnUiThread(new BackgroundVisibilityRunnable(this));
        }
	}
	
	public boolean hasIcon() {
		return iconRes != 0;
	}
	
	
	public int getIconRes() {
		return iconRes;
	}
	
	public void setArrowIcon(ImageView icon){
		arrowIcon=icon;
	}

	private int padding = 0;

	/**
	 * Only stored; no view code shown here reads it.
	 */
	public void setPadding(int pad) {


        if (pad != padding) {
        	padding = pad;
        }
	}

	public int getPadding() {
		return padding;
	}
	
	public int getMinWidth () {
		return 0;
	}
	
	public void onDetached() {
	}

	public boolean isCollapsed() {
		return false;
	}

	protected View getMainLayout() {
		return mainLayout;
	}
	
	protected void onBeforeLeftIcons() {
	}

	private Command touchTarget = null;
	
	/**
	 * Rebuilding lets updateRightIcons install the touch listener. Attaching again swaps the
	 * long-click routing for the new target.
	 */
	void setTouchTarget(Command command) {
		touchTarget = command;
		rebuildViews();
		
		if (listener != null)
			attachListener(listener);
	}


	public int getTextColor() {
		return textColor;
	}


	public static void onStaticChanged(boolean flag ) {

	
	}


	private WebView webView = null;

	/**
	 * Read only by buildLayout and rebuildViews, so set it before the row is built.
	 */
	private SelectableTextRow[] subRows = null;
	
	public void setSubRows(SelectableTextRow[] subs) {
		subRows = subs;
	}

	private SelectableTextRow[] sideRows = null;
	private Command[] sideTargets = null;
	private boolean equalWidthRows;
	private CommandListener rowClickListener;
	
	/**
	 * Rebuilding before wiring matters: createLayout inside rebuildViews gives each side row a
	 * fresh rowLayout, and the click listeners must go on those new views. Clicks map to
	 * sideTargets by index in onClick.
	 */
	public void setSideRows(SelectableTextRow[] subs, Command[] targets, boolean equalWidth, CommandListener l) {
		sideRows = subs;
		sideTargets = targets;
		rowClickListener = l;
		equalWidthRows = equalWidth;
		rebuildViews();
		
		if (sideRows != null) {
			for (int i = 0; i < sideRows.length; ++i) { 
				sideRows[i].getRowLayout().setOnClickListener(this);
				sideRows[i].getRowLayout().setClickable(true);		
				sideRows[i].getRowLayout().setFocusable(true);
			}
		}
	}


	/**
	 * Keeps touching only if the release lands on the last right icon. Example: the view at x 0 is
	 * 400 wide and the icon column at 300 is 80 wide, so the correction is 20. A 32px icon then
	 * gives a threshold of 344, and a release at x 350 inside the height keeps the target. Returns
	 * false so normal click handling continues.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		touching = true;
    	}
    	else if (touching == true && event.getAction() == MotionEvent.ACTION_UP) {
    		
    		int[] loc = new int[2];
    		v.getLocationOnScreen(loc);
    		
    		int x = (int) event.getX() + loc[0];
    		int y = (int) event.getY() + loc[1];
    		
    		int[] loc2 = new int[2];
    		rightIconLayout.getLocationOnScreen(loc2);
    		int rightSideCorrection = v.getWidth() + loc[0] - (loc2[0] + rightIconLayout.getWidth());
	    			
			// only a release on the last right icon keeps the touch target
			if (x < v.getWidth() + loc[0] - rightSideCorrection - 4 - icons[icons.length - 1].getBitmap().getWidth() || 
					y < loc[1] || y > loc[1] + v.getHeight() ) {
    			touching = false;
    		}
    	}

		return false;
	}


	/**
	 * Returns the touch target only while a tracked press is still valid; clear resets tracking
	 * for the next press.
	 */
	public Command takeTouchTarget(boolean clear) {
    	Command c = touching ? touchTarget : null;
		
		if (clear == true) {
			touching = false;
		}
		
		return c;
	}
	

	/**
	 * A long click cancels the pending touch target before the listener handles it.
	 */
	@Override
	public boolean onLongClick(View v) {
		touching = false;
		return listener.onLongClick(v);
	}


	public void setBold(boolean bold) {
		this.bold = bold;
	}


    /**
     * The refresh is posted only once the row has been built.
     */
    public void refreshLayout(boolean preventParentCall) {
        if (rightIconLayout != null) {
            BaseMapActivity.activity.runOnUiThread(new ViewToggleRunnable(this, preventParentCall));
        }
    }


	/**
	 * A click on the right icon column sends the touch target to the page's command listener. A
	 * click on a side row sends that row's target with a null source.
	 */
	@Override
	public void onClick(View v) {
		if (v == rightIconLayout)
			listener.getCommandListener().onCommand(touchTarget, listener);
		
		if (rowClickListener != null && sideRows != null) {
			for (int i = 0; i < sideRows.length; ++i) {
				if (v == sideRows[i].getRowLayout())
					rowClickListener.onCommand(sideTargets[i], null);
			}
		}

	}
}
