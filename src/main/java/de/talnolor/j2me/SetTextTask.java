package de.talnolor.j2me;

/** {@link Runnable} declared here to be able to run method on UI thread */
class SetTextTask implements Runnable{

    final InputField owner;
    final String text;

    SetTextTask(InputField owner, String text)
    {
        this.owner = owner;
        this.text = text;
    }
    
    @Override
    public void run() {
        // Runs on the UI thread; owner.editText must already exist.
        owner.editText.setText(text);
    }
}
