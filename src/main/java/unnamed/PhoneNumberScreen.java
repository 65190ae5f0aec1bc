/*
 * Collects a phone number in a form and, once it is accepted, saves it and sends a server request.
 * showPhoneForm stores the request type and shows the form, and commandAction handles the result.
 * The number is kept in GameCanvas.phoneNumber, and GameCanvas.phoneInputActive is cleared when
 * the form is left.
 */
package unnamed;

import Game.the_inc_machine;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class PhoneNumberScreen implements CommandListener {

	public PhoneNumberScreen(the_inc_machine m) {
		midlet = m;
	}

	public final void showPhoneForm(int request) {
		requestType = (byte) request;
		form = new Form("输入您的手机号码:");
		// Pre-fills the saved number unless it is still 0, so the first entry starts empty.
		phoneField = new TextField("", GameCanvas.phoneNumber == 0 ? "" : GameCanvas.phoneNumber + "", 20, TextField.PHONENUMBER);
		form.append(phoneField);
		form.addCommand(new Command("确定", Command.OK, 0));
		form.addCommand(new Command("返回", Command.EXIT, 0));
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	public final void commandAction(Command c, Displayable d) {
		// Commands are matched by their label text, so these strings must stay the same as the
		// labels added in showPhoneForm.
		if (c.getLabel().equals("确定") || c == List.SELECT_COMMAND) {
			String number = PhoneNumberScreen.phoneField.getString();
			// Only exactly 11 characters are accepted. Otherwise the label shows an error and the
			// method returns early, leaving the form up and phoneInputActive unchanged.
			if (number.length() != 11) {
				PhoneNumberScreen.phoneField.setLabel("不是合法的手机号码，请重新输入");
				return;
			}
			GameCanvas.phoneNumber = Long.parseLong(number);

			GameCanvas.saveRecord(3);

			isSaved = true;
			Display.getDisplay(midlet).setCurrent(the_inc_machine.game);
			// Sends the request type stored by showPhoneForm, after the number has been saved.
			ServerRequest.send(requestType);
		} else if (c.getLabel().equals("返回")) Display.getDisplay(midlet).setCurrent(the_inc_machine.game);

		GameCanvas.phoneInputActive = false;
	}

	private static Form form;

	public static TextField phoneField;

	public the_inc_machine midlet;

	public static byte requestType;

	public static boolean isSaved;

}
