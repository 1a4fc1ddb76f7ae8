/*
 * Edits a ticket profile and stores it in a key-value store. The profile holds a class, up to five
 * travellers each with a type and a reduction, a login name and a password. On leaving, the
 * profile can be sent to a ticket service whose reply names a URL to open. The state field drives
 * both rendering and command handling: showState rebuilds this page, or a separate input form, for
 * the new state, and onCommand interprets ok and back by the current state, always returning to
 * the main state. Back on the main state saves the profile, then either returns to the parent
 * screen or shows a WaitDialog given this object; run builds the request, downloads the reply and
 * evaluates it.
 */
package de.talnolor.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TicketProfileForm extends ContentPage implements de.talnolor.android.map.CommandListener, de.talnolor.android.map.FormItemListener, Runnable
{
    /**
     * Holds one of the STATE_ constants; onCommand reads it to decide what ok and back mean.
     */
    private int state;
    /**
     * Index into travellerTypes and reductions of the traveller being edited in STATE_TRAVELLER.
     */
    private int travellerIndex;
    private WaitDialog wapForm;
    private String username;
    private String password;
    private String classCode;
    /**
     * Per-slot type code as a string: "0" marks an empty slot, and buildUrl sends "1", "2" and "3"
     * as E, K and B.
     */
    private String[] travellerTypes;
    /**
     * Reduction code "0" to "4" per slot, parallel to travellerTypes.
     */
    private String[] reductions;
    private SelectableTextRow classItem;
    private SelectableTextRow usernameItem;
    private SelectableTextRow passwordItem;
    private SelectableTextRow[] travellerItems;
    private de.talnolor.android.map.PasswordInputRow usernameField;
    private de.talnolor.android.map.ChoiceList passwordChoice;
    private de.talnolor.android.map.PasswordInputRow passwordField;
    /**
     * Filled with the radio rows of the traveller page; onCommand takes the first row with a
     * non-null tag as the chosen value.
     */
    private Vector travellerTypeChoices;
    private Vector reductionChoices;
    private final String ACCEPT_KEY = "ACCEPT";
    private final String RESET_KEY = "RESET";
    private final String STORE_NAME = "rmstickprof";
    private final int TRAVELLER_COUNT = 5;
    private final int STATE_MAIN = 0;
    private final int STATE_USERNAME = 1;
    private final int STATE_PASSWORD = 2;
    private final int STATE_CLASS = 3;
    private final int STATE_TRAVELLER = 4;
    /**
     * Main-page focus index saved when the main state is left, so the next rebuild restores it; -1
     * until the main page has been left once.
     */
    private int selectedIndex = -1;
    /**
     * Base address of the ticket service; null or empty makes back return straight to the parent
     * screen.
     */
    private String url;
    private de.talnolor.android.map.Screen parentScreen;
    
    // Reads the stored profile; falls back to the defaults when first is set or nothing could be read.
    private void loadProfile(boolean first)
    {
        byte[] data = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        
        travellerTypes = new String[TRAVELLER_COUNT];
        reductions = new String[TRAVELLER_COUNT];
        
        if (!first)
        {
            try
            {
                // Record layout, in the order saveProfile writes it: class code, five
                // type/reduction pairs, username, then an int count followed by that many longs
                // holding the password.
                data = KeyValueStore.getInstance(STORE_NAME).getBytes(STORE_NAME);
                if (data != null)
                {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    classCode = dis.readUTF();
                    for (int i=0; i<TRAVELLER_COUNT; i++)
                    {
                        travellerTypes[i] = dis.readUTF();
                        reductions[i] = dis.readUTF();
                    }
                    username = dis.readUTF();
                    long[] arr = new long[dis.readInt()];
                    for (int i=0; i<arr.length; i++)
                    {
                        arr[i] = dis.readLong();
                    }
                    password = decodeSecret(arr);
                    // Returning here skips the defaults. Any exception, such as a short record,
                    // falls through to them, and the defaults overwrite every field, so a
                    // half-read record is discarded completely.
                    return;
                }
            }
            catch (Exception e) { }
            finally
            {
                if (dis != null) try { dis.close(); } catch (Exception e_ ) {  } 
                if (bais != null) try { bais.close(); } catch (Exception e_ ) {  } 
            }
        }
        
        // Defaults: class "2", one traveller of type "1" with reduction "0", four empty slots and
        // empty credentials.
        classCode = "2";
        travellerTypes[0] = "1";
        reductions[0] = "0";
        
        for (int i=1; i<TRAVELLER_COUNT; i++)
        {
            travellerTypes[i] = "0";
            reductions[i] = "0";
        }
        
        username = "";
        password = "";
    }
    
    /**
     * Switches to state_ and rebuilds its content; show false only builds, as the constructor
     * does. Main, class and traveller reuse this page, while username and password build a new
     * Form each time.
     */
    private void showState(int state_, boolean show)
    {
        // The old state is tested before it is overwritten, so only leaving the main page records
        // its focus index.
        if (state == STATE_MAIN)
        {
            selectedIndex = getSelectedIndex();
        }
        state = state_;
        
        if (state == STATE_MAIN)
        {
            focusable = true;
            SelectableTextRow center = new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("TICKET_ENTER_PROFILE"));
            setSingleItem(center);
            center.setHighlighted(-1);
            
            Vector items = new Vector();
            
            SelectableTextRow headerText = new SelectableTextRow(LocalizedTexts.translate("TICKET_PROFILE_DECSR")); 
            headerText.setShowAllText(true);
            headerText.setSelectMode("no select");
            items.addElement(headerText);
            
            // The rows are recreated on each rebuild, and onCommand identifies them by reference,
            // so these fields must be reassigned every time.
            usernameItem = new SelectableTextRow(LocalizedTexts.translate("TICKET_USERNAME"), wrapValue(username)); 
            usernameItem.setHighlighted(0x00ff0000);
            items.addElement(usernameItem);
            
            // The stored password is never displayed; any non-empty value shows as a fixed mask.
            String temp = (password.length() > 0) ? "********" : "";
            passwordItem = new SelectableTextRow(LocalizedTexts.translate("TICKET_PASSWORD"), wrapValue(temp)); 
            items.addElement(passwordItem);
            
            classItem = new SelectableTextRow(LocalizedTexts.translate("TICKET_CLASS"), wrapValue(LocalizedTexts.translate("TICKET_CLASS_"+classCode))); 
            items.addElement(classItem);
            
            travellerItems = new SelectableTextRow[TRAVELLER_COUNT];
            for (int i=0; i<TRAVELLER_COUNT; i++)
            {
                // An empty slot shows blank. The default first traveller shows "1 " plus the texts
                // for keys TICKET_TRAVELLER_TYPE_1 and TICKET_REDUCTION_0.
                temp = (travellerTypes[i].equals("0")) ? "" : "1 "+LocalizedTexts.translate("TICKET_TRAVELLER_TYPE_"+travellerTypes[i])+", "+LocalizedTexts.translate("TICKET_REDUCTION_"+reductions[i]);
                travellerItems[i] = new SelectableTextRow((i+1)+". "+LocalizedTexts.translate("TICKET_TRAVELLER"), wrapValue(temp)); 
                items.addElement(travellerItems[i]);
            }            
            
            SelectableTextRow resetItem = new SelectableTextRow(LocalizedTexts.translate(RESET_KEY));
            resetItem.setGroupWithFlag("TA_BUTTON_TYPE1", false);
            resetItem.setSelectMode(RESET_KEY);
            items.addElement(resetItem);
            
            SelectableTextRow[] arr = new SelectableTextRow[items.size()];
            items.copyInto(arr);
            // Restores the focus saved when the main page was last left, so returning from a
            // sub-page keeps the cursor on the row that was edited.
            if (selectedIndex >= 0) 
            {
                setTabsAt(arr, selectedIndex);
            }
            else
            {
                setTabs(arr);
            }
            
            if (show) Talnolor.showScreen((de.talnolor.android.map.Screen) this);
        }
        else if (state == STATE_USERNAME)
        {
            de.talnolor.android.map.Form form = new de.talnolor.android.map.Form(LocalizedTexts.translate("TICKET_USERNAME"));
            form.addTextItem(LocalizedTexts.translate("TICKET_LOGIN_HINT")+" "+LocalizedTexts.translate("TICKET_USERNAME_HINT"));
            // Prefilled with the current username, at most 40 characters.
            usernameField = new de.talnolor.android.map.PasswordInputRow("", username, 40, 0);
            form.addItem(usernameField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            
            if (show) Talnolor.showScreen(form);
        }
        else if (state == STATE_PASSWORD)
        {
            de.talnolor.android.map.Form form = new de.talnolor.android.map.Form(LocalizedTexts.translate("TICKET_PASSWORD"));
            form.addTextItem(LocalizedTexts.translate("TICKET_LOGIN_HINT"));
            passwordChoice = new de.talnolor.android.map.ChoiceList("", 2, new String[] { LocalizedTexts.translate("TICKET_PASSWD_CLEARTXT") }, null);
            form.addItem(passwordChoice);
            // Starts empty rather than with the stored password, so ok replaces the password with
            // whatever was typed, while back keeps the old one. Flag 65536 is the setting used
            // while the clear-text box is unchecked.
            passwordField = new de.talnolor.android.map.PasswordInputRow("", "", 40, 65536);
            form.addItem(passwordField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            form.setListener(this);
            
            if (show) Talnolor.showScreen(form);
        }
        else if (state == STATE_CLASS)
        {
            focusable = true;
            setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("TICKET_CLASS")));
            // Tab index 0 and 1 become class codes "1" and "2" in onCommand.
            setTabs(new SelectableTextRow[] { new SelectableTextRow(LocalizedTexts.translate("TICKET_CLASS_1")),
                                              new SelectableTextRow(LocalizedTexts.translate("TICKET_CLASS_2")) });            

            if (show) Talnolor.showScreen((de.talnolor.android.map.Screen) this);
        }
        else if (state == STATE_TRAVELLER)
        {
            focusable = false;
            setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), (travellerIndex+1)+". "+LocalizedTexts.translate("Reisender")));
            
            Vector items = new Vector();
            
            RadioChoiceItem choiceItem;
            travellerTypeChoices = new Vector();
            // The first traveller is offered only type "1", so slot 0 is never emptied from this
            // page; other slots may pick 0 to 3, where 0 clears the slot.
            if (travellerIndex == 0)
            {
                choiceItem = new RadioChoiceItem(LocalizedTexts.translate("TICKET_TRAVELLER_TYPE_1"), "", "1", "1", travellerTypeChoices);
                choiceItem.setGroupWithFlag("TA_DEF", false);
                items.addElement(choiceItem);
            }
            else
            {
                for (int i=0; i<4; i++)
                {
                    // Each choice gets its own code and the traveller's current code, and joins
                    // travellerTypeChoices, which onCommand later scans.
                    choiceItem = new RadioChoiceItem(LocalizedTexts.translate("TICKET_TRAVELLER_TYPE_"+i), "", ""+i, travellerTypes[travellerIndex], travellerTypeChoices);
                    choiceItem.setGroupWithFlag("TA_DEF", false);
                    items.addElement(choiceItem);
                }                
            }
            SelectableTextRow separator = new SelectableTextRow("");
            separator.setSelectMode("no select");
            separator.setGroup("TA_SEPARATOR");
            items.addElement(separator);
            
            reductionChoices = new Vector();
            for (int i=0; i<5; i++)
            {
                // Five reductions, codes "0" to "4", all sharing reductionChoices.
                choiceItem = new RadioChoiceItem(LocalizedTexts.translate("TICKET_REDUCTION_"+i), "", ""+i, reductions[travellerIndex], reductionChoices);
                choiceItem.setGroupWithFlag("TA_DEF", true);
                items.addElement(choiceItem);
            }
            
            SelectableTextRow accept = new SelectableTextRow(LocalizedTexts.translate(ACCEPT_KEY));
            accept.setGroupWithFlag("TA_BUTTON_TYPE1", false);
            accept.setSelectMode(ACCEPT_KEY);
            items.addElement(accept);
            
            SelectableTextRow[] arr = new SelectableTextRow[items.size()];
            items.copyInto(arr);
            scrollToTop();
            setTabs(arr);
            
            if (show) Talnolor.showScreen((de.talnolor.android.map.Screen) this);
        }
    }

    @Override
    public void onItemChanged(de.talnolor.android.map.FormItem item)
    {
        if (item == passwordChoice)
        {
            // Show the password in clear text while the checkbox is checked
            boolean[] arr = new boolean[passwordChoice.getItemCount()];
            passwordField.setInputFlags((passwordChoice.getCheckedItems(arr) > 0) ? 0 : 65536);
        }
    }
    
    @Override
    public void onCommand(de.talnolor.android.map.Command command, de.talnolor.android.map.Screen src)
    {
        SelectableTextRow item = getSelectedItem();
        
        if (state == STATE_MAIN)
        {
            if (item != null)
            {
                if (command == okCommand)
                {
                    // Reset is recognised by select mode. loadProfile(true) restores the defaults
                    // without reading the store; the defaults are written only when back later
                    // calls saveProfile.
                    if (RESET_KEY.equals(item.getSelectMode()))
                    {
                        loadProfile(true);
                        showState(STATE_MAIN, true);
                    }
                    else if (item == usernameItem)
                    {
                        showState(STATE_USERNAME, true);
                    }
                    else if (item == passwordItem)
                    {
                        showState(STATE_PASSWORD, true);
                    }
                    else if (item == classItem)
                    {
                        showState(STATE_CLASS, true);
                    }
                    else
                    {
                        // Finds which traveller row was chosen by reference and remembers its
                        // index for the traveller page.
                        for (int i=0; i<travellerItems.length; i++)
                        {
                            if (item == travellerItems[i])
                            {
                                travellerIndex = i;
                                showState(STATE_TRAVELLER, true);
                            }
                        }
                    }
                }
                else if (command == backCommand)
                {
                    // Saved on every back from the main page, whether or not a request follows.
                    saveProfile();
                    if ((url == null) || (url.length() == 0))
                    {
                        Talnolor.showScreen(parentScreen);
                    }
                    else
                    {
                        openWap();
                    }
                }
            }
        }
        else if (state == STATE_USERNAME)
        {
            if (command == okCommand)
            {
                username = usernameField.getText();
                showState(STATE_MAIN, true);
            }
            else if (command == backCommand)
            {
                showState(STATE_MAIN, true);
            }
        }
        else if (state == STATE_PASSWORD)
        {
            if (command == okCommand)
            {
                password = passwordField.getText();
                showState(STATE_MAIN, true);
            }
            else if (command == backCommand)
            {
                showState(STATE_MAIN, true);
            }
        }
        else if (state == STATE_CLASS)
        {
            if (command == okCommand)
            {
                // A negative index means no row is selected, and the class code stays unchanged.
                if (getSelectedIndex() >= 0)
                {
                    classCode = "" + (getSelectedIndex() + 1);
                }
                showState(STATE_MAIN, true);
            }
            else if (command == backCommand)
            {
                showState(STATE_MAIN, true);
            }
        }
        else if (state == STATE_TRAVELLER)
        {
            // On the traveller page, both accept and back commit the radio choices; ok on any
            // other row does nothing.
            if ((command == okCommand && item != null && ACCEPT_KEY.equals(item.getSelectMode())) ||
                (command == backCommand))
            {
                // The first choice with a non-null tag wins; if none has one, the stored code
                // stays as it was.
                for (int i=0; i<travellerTypeChoices.size(); i++)
                {
                    if (((SelectableTextRow)travellerTypeChoices.elementAt(i)).getTag() != null)
                    {
                        travellerTypes[travellerIndex] = ((SelectableTextRow)travellerTypeChoices.elementAt(i)).getTag().toString();
                        break;
                    }                    
                }          
                for (int i=0; i<reductionChoices.size(); i++)
                {
                    if (((SelectableTextRow)reductionChoices.elementAt(i)).getTag() != null)
                    {
                        reductions[travellerIndex] = ((SelectableTextRow)reductionChoices.elementAt(i)).getTag().toString();
                        break;
                    }                    
                }
                
                // Move empty traveller slots behind the used ones
                for (int i=1; i<TRAVELLER_COUNT; i++)
                {
                    // Slot 0 is never moved, and used slots keep their order. Example: types
                    // 1,0,2,0,3 become 1,2,0,0,3 when i is 1, then 1,2,3,0,0 when i is 2.
                    for (int j=i+1; j<TRAVELLER_COUNT; j++)
                    {
                        if (travellerTypes[i].equals("0") && !travellerTypes[j].equals("0"))
                        {
                            travellerTypes[i] = travellerTypes[j];
                            reductions[i] = reductions[j];
                            travellerTypes[j] = "0";
                            reductions[j] = "0";
                        }
                    }
                }
                
                showState(STATE_MAIN, true);
            }
        }
    }
    
    /**
     * Writes the same layout that loadProfile reads. Every exception is swallowed, so the caller
     * cannot tell whether the profile was stored.
     */
    private void saveProfile()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            dos.writeUTF(classCode);
            for (int i=0; i<TRAVELLER_COUNT; i++)
            {
                dos.writeUTF(travellerTypes[i]);
                dos.writeUTF(reductions[i]);
            }
            dos.writeUTF(username);
            // The password is stored as one long per character, preceded by the count so that
            // loadProfile knows how many longs to read.
            long[] arr = encodeSecret(password);
            dos.writeInt(arr.length);
            for (int i=0; i<arr.length; i++)
            {
                dos.writeLong(arr[i]);
            }
            
            byte[] data = baos.toByteArray();
            KeyValueStore.getInstance(STORE_NAME).put(STORE_NAME, data);
        }
        catch (Exception e) { }
        finally
        {
            if (dos != null) try { dos.close(); } catch (Exception e_) { }
            if (baos != null) try { baos.close(); } catch (Exception e_) { }
        }
    }
    
    public void openWap()
    {
        // This object is passed as both arguments, as the command listener and as the Runnable.
        wapForm = new WaitDialog(LocalizedTexts.translate("CMD_WAP"), this, this);
        Talnolor.showScreen((de.talnolor.android.map.Screen) wapForm);
    }
    
    /**
     * Parameters are appended straight onto url with no separator, so the base address must
     * already end where a first parameter can follow. Example: class "2" and one traveller of type
     * "1" with reduction "0" append KL=2&ENTRYPOINT=entry&ERM.1=0&RTYPE.1=E&, with the parameter
     * names taken from Talnolor.config.
     */
    private String buildUrl(boolean withPassword)
    {
        String url_ = url;
        StringBuffer buffer = new StringBuffer();
        
        buffer.append((String)Talnolor.config.get("URL_TICKET_KL")+"="+classCode+"&");
        
        buffer.append(Talnolor.config.get("URL_TICKET_ENTRYPOINT")+"=");
        
        // The entry-point value depends on which kind of screen opened this form.
        if (parentScreen instanceof ConnectionOverview)
        {
            buffer.append(Talnolor.config.get("URL_TICKET_ENTRY_OVERVIEW"));
        }
        else
        {
            buffer.append(Talnolor.config.get("URL_TICKET_ENTRY_DETAILS"));
        }
        buffer.append('&');
        
        // Counts only non-empty slots, so the numbered parameters stay 1-based and without gaps
        // even if a slot is empty.
        int count = 0;
        for (int i=0; i<TRAVELLER_COUNT; i++)
        {
            if (!travellerTypes[i].equals("0"))
            {
                count++;
                buffer.append(Talnolor.config.get("URL_TICKET_ERM")+"."+count+"="+reductions[i]+"&");
                buffer.append(Talnolor.config.get("URL_TICKET_RTYPE")+"."+count+"=");
                // A code outside 1 to 3 leaves the type value empty.
                if (travellerTypes[i].equals("1")) buffer.append('E');
                else if (travellerTypes[i].equals("2")) buffer.append('K');
                else if (travellerTypes[i].equals("3")) buffer.append('B');
                buffer.append('&');
            }
        }
        
        if (username.length() > 0)
        {
            buffer.append(Talnolor.config.get("URL_TICKET_USERNAME")+"="+UrlBuilder.urlEncode(username)+"&");
        }
        if (withPassword && password.length() > 0)
        {
            buffer.append(Talnolor.config.get("URL_TICKET_PASSWORD")+"="+UrlBuilder.urlEncode(password)+"&");
            
            // When a password is sent, an http base address is switched to https; without a
            // password the scheme is kept.
            if (url_.startsWith("http://"))
            {
                url_ = "https://"+url_.substring("http://".length());
            }
        }
        
        url_ += buffer.toString();
        return url_;
    }
    
    @Override
    public void run()
    {        
        // Repeats the download until bytes arrive. A cancelled dialog, or any error code other
        // than 17, ends the thread.
        String urlString = buildUrl(true);
        byte[] data = null;
        
        while (data == null)
        {
            try
            {
                data = InternetControl.downloadBytes(urlString, wapForm);
            }
            catch (ConnectionException e)
            {
                if (!wapForm.isCancelled())
                {
                    // Error 17: retry without the password
                    if (e.getErrorCode() == 17)
                    {
                        urlString = buildUrl(false);
                        wapForm.setText(LocalizedTexts.translate("INET_ERR_17"));
                    }
                    else
                    {
                        Talnolor.showScreen(e.createErrorDialog(parentScreen));
                        return;
                    }
                }
                else
                {
                    return;
                }
            }
        }
        
        // The reply is parsed as key/value properties, and the key "url" names the page to open.
        Hashtable params = TextCodec.parseProperties(data);
        String wapUrl = null;
        
        if (params != null) wapUrl = (String)params.get("url");
        
        if (wapUrl == null)
        {
            String captext = LocalizedTexts.translate("CP2W_CAP_ERR_HTTP");
            String msgtext = LocalizedTexts.translate("CP2W_ERR_SRV");
            if ((params != null) && params.containsKey("error"))
            {
                // A non-zero code selects a localized server message by its number; zero keeps the
                // generic message.
                int error = Integer.parseInt((String)params.get("error"));
                if (error != 0)
                {
                    msgtext = LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_"+String.valueOf(error));
                }
            }
            else
            {
	            // With no error key, the message comes from the HTML title, or else from the
	            // DOCTYPE text up to PUBLIC. The positions are found in an upper-case copy, so the
	            // search ignores case, but the text is cut from the original reply.
	            if (data != null)
	            {
	                String resp = TextCodec.decodeText(data);
	                String upper = resp.toUpperCase();
	                int start = upper.indexOf("<TITLE>");
	                int end = upper.indexOf("</TITLE>");
	                if ((start >= 0) && (end >= start))
	                {
	                    msgtext = LocalizedTexts.translate("CP2W_ERR_HTTP")+" "+resp.substring(start + "<TITLE>".length(), end);
	                }
	                else
	                {
	                    start = upper.indexOf("<!DOCTYPE ");
	                    end = upper.indexOf("PUBLIC", start);
	                    if ((start >= 0) && (end >= start))
	                    {
	                        msgtext = LocalizedTexts.translate("CP2W_ERR_HTTP")+" "+resp.substring(start + "<!DOCTYPE ".length(), end);
	                    }
	                }
	            }
            }
            
            // Any errortext from the reply is appended on a new line, whichever message was chosen
            // above.
            if ((params != null) && params.containsKey("errortext"))
            {
                msgtext += "\n"+(String)params.get("errortext");
            }
            
            Talnolor.showScreen(new MessageDialog(captext, msgtext, parentScreen));
        }
        else
        {
            // The parent screen is shown before the URL is opened. A restart follows only when
            // openUrl returns true, and an AppException leaves deeplink false.
            Talnolor.showScreen(parentScreen);
            boolean deeplink = false;
            try
            {
                deeplink = Talnolor.instance.openUrl(wapUrl);
            }
            catch (de.talnolor.android.error.AppException e) { }
            if (deeplink) Talnolor.instance.restart();
        }        
    }   
    
    // Reversible obfuscation of the stored password: each character is shifted by its index
    private long[] encodeSecret(String secret)
    {
        long[] arr = null;
        char[] data = secret.toCharArray();
        
        arr = new long[data.length];
        for (int i=0; i<data.length; i++)
        {
            arr[i] = data[i] + i;
        }
        return arr;
    }
    
    /**
     * Inverse of encodeSecret: subtracts each index again, so 97 and 99 give back "ab". It relies
     * on the longs being in the order they were written.
     */
    private String decodeSecret(long[] data)
    {
        char[] arr = new char[data.length];
        for (int i=0; i<arr.length; i++)
        {
            arr[i] = (char)(data[i] - i);
        }
        return new String(arr);
    }
    
    /**
     * loadProfile must run before showState, because the main page reads username, password and
     * travellerTypes. Show false only builds the page; the caller decides when to display it.
     */
    public TicketProfileForm(String url, de.talnolor.android.map.Screen parentScreen)
    {        
        this.url = url;
        this.parentScreen = parentScreen;
        setCommandListener(this);
        loadProfile(false);
        addCommand(okCommand);
        addCommand(backCommand);
        showState(STATE_MAIN, false);
    }
    /**
     * Puts a value in angle brackets for the main-page rows; null or empty gives "< >".
     */
    private String wrapValue(String value)
    {
        if (value == null || value.length() == 0)
        {
            return "< >";
        }
        else
        {
            return "< "+value+" >";
        }
    }
}
