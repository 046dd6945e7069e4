/*
 * Edits up to 500 characters of text for a Label. Ok writes the text into the label with setValue,
 * while any other command discards it; both return to the chat canvas.
 */
package gui;

import app.ChatController;
import app.Mabber20;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen extends TextBox implements CommandListener {

	public Command okCommand;
	public Command backCommand;
	Label listener;
	
	public TextInputScreen(Label label, int constraints) {
		super("Text", "", 500, constraints);
		listener = label;
		okCommand = new Command("Ok", Command.OK, 1);
		backCommand = new Command("Zur\u00fcck", Command.CANCEL, 1);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Commands are matched by their label, so only a command labelled "Ok" stores the text.
		if (c.getLabel().equals("Ok"))
			listener.setValue(this.getString());
		Mabber20.setScreen(ChatController.getCanvas());
	}

}
