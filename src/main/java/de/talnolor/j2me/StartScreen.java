/*
 * Shows a start or loading screen and, once shown, runs the app's startup or a pending journey
 * request off the UI thread. The first onShow queues this screen as a pending task with the
 * navigator. That run starts a new thread, which runs the same run method again, and this second
 * pass does the actual startup. onChanged handles the answer to a two-choice prompt, choosing
 * between an update, a retry, a return to the start screen and a new connection request.
 */
package de.talnolor.j2me;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.error.AppException;
import de.talnolor.android.map.Image;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.TextStyle;
import de.talnolor.android.map.ViewScreen;

public final class StartScreen extends ViewScreen implements ChangeListener, Runnable
{
  private Screen next;
  private Image task = null;
  private Image loadTask = null;
  private boolean started = false;
  int counter = 0;
  int state = 0;
  private int progress;
  private final int width = 86;
  private final int height = 275 ;
  private final boolean dismissed = false;

  private View view = null;
  private ProgressBar progressBar = null;
  private volatile boolean scheduled = false;
  private boolean launchDirect = false;

  private int timestamp;
  private JourneyRequest source;

  /**
   * Leaves view and progress bar null, so getView returns null and setProgress only stores the
   * value; run goes straight to startFromLoader.
   */
  public StartScreen(JourneyRequest source, Screen next, boolean launchDirect)
  {
    super();
    this.source = source;
    this.next = next;
    this.launchDirect = launchDirect;
  }

  public StartScreen()
  {
    this(null, null);
  }

  /**
   * With no source the start layout is inflated; otherwise the loading layout is inflated and its
   * text is set to the translated message.
   */
  public StartScreen(JourneyRequest source, Screen next)
  {
    super();
    timestamp = TextStyle.create(TextStyle.createDefault().getFamily(), 0, 0).getTextSize() + 1;
    this.source = source;
    this.next = next;

    LayoutInflater inflater = BaseMapActivity.activity.getLayoutInflater();

    if (source == null)
    {
      view = inflater.inflate(de.talnolor.android.railteam.R.layout.talnolor_start, null);
      progressBar = (ProgressBar)view.findViewById(de.talnolor.android.railteam.R.id.progress_start);
    }
    else
    {
      view = inflater.inflate(de.talnolor.android.railteam.R.layout.talnolor_load, null);
      progressBar = (ProgressBar)view.findViewById(de.talnolor.android.railteam.R.id.progress_load);
      TextView textView = (TextView)view.findViewById(de.talnolor.android.railteam.R.id.text_load);
      textView.setText(LocalizedTexts.translate("AW_MOMENT"));
    }
  }

  @Override
  public void onShow()
  {
    progress = 0;
    super.onShow();
    // The lock and the flag make sure the task is queued once per screen, however often the screen
    // is shown.
    synchronized(StartScreen.this)
    {
      if (!scheduled)
      {
        scheduled = true;
        Navigator.getInstance(Talnolor.instance).setPendingTask((Runnable) this);
      }
    }
  }

  /**
   * True when the offline timetable data is in use.
   */
  boolean hasOfflineOption()
  {
    return Talnolor.useOfflineData();
  }

  void setProgress(int value)
  {
    progress = value;
    if (progressBar != null)
    {
      progressBar.setProgress(value);
    }
  }

  @Override
  public void run()
  {
    // With launchDirect the load starts on the calling thread, with no extra thread.
    if (launchDirect)
      Talnolor.startFromLoader(this, source, next);
    else if (started)
    {
      // Second pass, on the thread started below: resets the flag, then loads the given request
      // with its next screen, or runs the normal startup when either is missing.
      started = false;
      Talnolor.releaseRequest();
      if (source != null && next != null)
      {
        Talnolor.startFromLoader(this, source, next);
      }
      else
      {
        Talnolor.startup(this);
      }
    }
    else
    {
      // First pass: the flag is set before the thread starts, so that thread takes the branch
      // above.
      started = true;
      new Thread(this).start();
    }
  }

  @Override
  public View getView()
  {
    return view;
  }

  @Override
  public void onChanged(boolean accepted, int index)
  {
    if (accepted)
    {
      // Accepted first choice: checks the update address (errors are ignored), clears the noted
      // update and restarts; accepted second choice shows a fresh loading screen for the same
      // request.
      if (index == 0)
      {
        try
        {
          Talnolor.isSupported(LocalizedTexts.replaceLangPlaceholders((String)Talnolor.config.get("UPDATE_URL")));
        }
        catch (AppException e)
        {
        }
        Talnolor.noteUpdate("");
        Talnolor.releaseRequest();
        Talnolor.instance.restart();
      }
      else if (index == 1)
      {
        Talnolor.showScreen(new StartScreen(source, next));
      }
    }
    else
    {
      // Declined first choice clears the noted update and returns to a plain start screen;
      // declined second choice sends the request again as a new connection request.
      if (index == 0)
      {
        Talnolor.noteUpdate("");
        Talnolor.showScreen(new StartScreen());
      }
      else if (index == 1)
      {
        new ConnectionRequest(source, next, 20);
      }
    }
  }
}
