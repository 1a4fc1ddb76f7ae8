/*
 * Builds a vertical layout with a label and a text input; when the input type has the 0x10000 bit,
 * a second hidden input created with type 0 is added below it. setInputFlags switches between the
 * masked input and the plain one, copying the text across, and getText reads whichever one is
 * visible.
 */
package de.talnolor.android.map;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;

/**
 * Form row with a label and a text input that can switch between masked and plain password entry
 */
public class PasswordInputRow extends FormItem{
    /**
     * Set only in the constructor; without it the plain input stays null.
     */
    private boolean passwordMode;
    private EditText input = null;
    private EditText plainInput = null;
    private LinearLayout layout = null;
    private TextView label2=null;

    /**
     * LinearLayout containing a textlabel and an EditText
     * @param label Text of the label
     * @param hint Text passed to the EditText
     * @param type unused
     * @param inputType EdittextConstraint for EdittextField; the 0x10000 bit enables password mode
     */
    public PasswordInputRow(String label,String hint, int type, int inputType) {
        layout = new LinearLayout(de.talnolor.android.app.BaseMapActivity.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        label2 = ViewFactory.createTextView(label, "B", true);
        layout.addView(label2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        input = ViewFactory.createEditText(hint, (String) null, inputType);
        layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT ));
        // password mode keeps a second, unmasked input for showing the text in plain
        if ((inputType & 0x10000) == 0x10000) {
            passwordMode = true;
            plainInput = ViewFactory.createEditText(hint, (String) null, 0);
            plainInput.setVisibility(View.GONE);
            layout.addView(plainInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT ));
        }
    }

    /**
     * Reads the plain input while it is showing, otherwise the masked one.
     */
    public String getText() {
        if (plainInput != null && plainInput.getVisibility() == View.VISIBLE) {
            return plainInput.getText().toString();
        }
        return input.getText().toString();
    }

    public void setInputFlags(int flags) {
        // The password bit is honoured only in password mode, otherwise nothing changes; this
        // check also ensures the plain input exists in the branch that handles the bit.
        if (!passwordMode && (flags & 0x10000) == 0x10000) {
            System.err.println("Please set PASSWORD constraints in constructor!");
        } else {
            int inputType = input.getInputType();
            if ((flags & 0) == 0) {
                inputType |= 0x10001;
            } else {
                inputType &= ~0x10001;
            }
            // Bit 2 of the flags is copied onto the type of both inputs.
            if ((flags & 2) == 2) {
                inputType |= 2;
            } else {
                inputType &= ~2;
            }
            input.setInputType(inputType);
            if (plainInput != null) {
                plainInput.setInputType(inputType);
            }

            // Text is copied only from the input that was visible, so what the user typed survives
            // the switch.
            if ((flags & 0x10000) == 0x10000) {
                if (plainInput.getVisibility() == View.VISIBLE) {
                    input.setText(plainInput.getText());
                }
                plainInput.setVisibility(View.GONE);
                input.setVisibility(View.VISIBLE);
                if (!(input.getTransformationMethod() == PasswordTransformationMethod.getInstance())) {
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            } else if (passwordMode) {
                if (input.getVisibility() == View.VISIBLE) {
                    plainInput.setText(input.getText());
                }
                input.setVisibility(View.GONE);
                plainInput.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected View getView() {
		return layout;
	}
    
    /**
     * Child 1 is the masked input; the label is child 0 and the plain input, if any, child 2.
     */
    protected void removeInput(){
    	layout.removeViewAt(1);
    }
}
