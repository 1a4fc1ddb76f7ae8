/*
 * Shows a category picker for points of interest near a location, then opens a LocationListScreen
 * filtered by the chosen categories. The constructor builds the rows: a continue row, a station
 * checkbox that starts checked, and one unchecked checkbox per configured category. onCommand
 * reads the checkboxes back when the user continues. requestMap and setSortByName only store flags
 * that are handed to the list screen at that moment, so they take effect only if called before
 * continuing.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import java.util.Vector;

public class PoiSelectionForm extends ContentPage implements CommandListener
{
  
  private ItemListener request = null;
  private LocationItem context;
  private Screen parent;
  private Command continueCommand = new Command( LocalizedTexts.translate("CMD_CONTINUE"), Command.TYPE_DEFAULT, 1 );
  private int requestType;
  private boolean mapRequested = false;
  private boolean sortByName = false;

  public PoiSelectionForm( Screen parent, ItemListener request, int requestType, LocationItem context, boolean debit )
  {
    this.context = context;
    this.parent = parent;
    this.request = request;
    this.requestType = requestType;
    addCommand( okCommand );
    addCommand( backCommand );
    addCommand( continueCommand );
    setCommandListener( this );
    
    Vector tabsBuffer = new Vector();
    
    SelectableTextRow listItem = new SelectableTextRow( LocalizedTexts.translate("CMD_CONTINUE") );
    listItem.setGroup( "TA_NEXT" );
    listItem.setSelectMode( "ok" );
    tabsBuffer.addElement( listItem );
    
    CheckBoxItem item = new CheckBoxItem( LocalizedTexts.translate("LOC_STATION"), "poi", "0");
    item.setChecked( true );
    tabsBuffer.addElement( item );
    
    // Config keys POI1, POI2 and so on are read in order, and the loop stops at the first missing
    // number; a debit form skips them all. Only entries that split on ':' into at least three
    // parts with 'V' first become rows, with the second part passed to the checkbox and the third
    // used as the text key.
    for ( int i = 1; !debit && Talnolor.config.containsKey( "POI" + i ); i++ )
    {
      String poiInfo = ( String ) Talnolor.config.get( "POI" + i );
      String [] poiAttr = TextCodec.split( poiInfo, ":" );
      if ( poiAttr.length >= 3 && poiAttr[0].equals( "V" ) )
      {
        item = new CheckBoxItem( LocalizedTexts.translate( poiAttr[2] ), "poi", poiAttr[1]);
        item.setChecked( false );
        tabsBuffer.addElement( item );
      }
    }
    
    SelectableTextRow [] tabs = new SelectableTextRow[tabsBuffer.size()];
    tabsBuffer.copyInto( tabs );
    setTabs( tabs );
    setSingleItem( new SelectableTextRow( new MenuIcon( Talnolor.logoImage ), LocalizedTexts.translate("POI_FORM_TITLE") ) );
  }

  public PoiSelectionForm( Screen parent, ItemListener request, int requestType, LocationItem context )
  {
	  this( parent, request, requestType, context, false );
  }
  
  public void requestMap()
  {
    mapRequested = true;
  }
  
  @Override
  public void onCommand( Command command, Screen source )
  {
    SelectableTextRow selectedCategory = getSelectedItem();
    if ( command == backCommand )
    {
      // zurueck zum aufrufenden Fenster
      Talnolor.showScreen( parent );
    }
    else if ( command == continueCommand || ( command == okCommand && selectedCategory.getSelectMode().equals( "ok" ) ) )
    {
      // Spezialbehandlung fuer 'Weiter' Tab
      String poiCatList = "";
      
      // Haltestellen: 2, Kategorien: 4
      int categoryFlag = 0;
      int stationFlag = 0;
      
      // Row 1 is taken as the station checkbox and sets flag 2. Any later checked row sets flag 4
      // and adds its tag's first element to a '|'-separated list. A row counts as checked when its
      // tag is a String[] whose second element is "1". For example, the station plus two
      // categories tagged 12 and 30 give flag 6 and list "12|30".
      for ( int i = 1; i < getItemCount(); i++ )
      {
        if ( getItemAt( i ).getTag() != null
             && ( ( String[] ) getItemAt( i ).getTag() ) [1].equals( "1" ) )
        {
          if ( i == 1 )
            stationFlag = 2;
          else
          {
            if ( !poiCatList.equals( "" ) )
              poiCatList += "|";
            poiCatList += ( ( String[] ) getItemAt( i ).getTag() ) [ 0 ];
            categoryFlag = 4;
          }
        }
      }
      
      // With nothing checked, a warning dialog that returns to this form is shown and no list is
      // opened.
      if ( stationFlag == 0 && categoryFlag == 0 )
      {
        Talnolor.showScreen( new MessageDialog( LocalizedTexts.translate("CAP_WARN"), LocalizedTexts.translate("POI_FORM_WARN"), this ) );
      }
      else
      {
        // Fenster fuer naehere Ziele zeigen
        LocationListScreen poiList = new LocationListScreen( context, request, requestType, parent, categoryFlag + stationFlag, poiCatList );
        
    	poiList.setShowDetails( sortByName );
      
        // Set by requestMap and passed on to the list.
        if ( mapRequested )
        	poiList.requestMap();
        Talnolor.showScreen( poiList );
      }
    }
  }

  /**
   * sets the value passed on to the location list
   * @param value the value to pass on
   */
  public void setSortByName(boolean value) {
	  sortByName = value;
  }

}
