package de.talnolor.j2me;

class SetHintTask implements Runnable{

    final InputField owner;
    final String hint;

    SetHintTask(InputField owner, String hint)
    {
        this.owner = owner;
        this.hint = hint;
    }
    
    @Override
    public void run() {
        // Sets the hint captured at construction, not the current currentHint.
        owner.editText.setHint(hint);
    }
}
