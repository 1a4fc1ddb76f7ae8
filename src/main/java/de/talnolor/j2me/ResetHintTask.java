package de.talnolor.j2me;

class ResetHintTask implements Runnable{

    final InputField owner;

    ResetHintTask(InputField owner)
    {
        this.owner = owner;

    }
    
    @Override
    public void run() {
        // Reads owner.currentHint when run, not when created.
        owner.editText.setHint(owner.currentHint);
    }
}
