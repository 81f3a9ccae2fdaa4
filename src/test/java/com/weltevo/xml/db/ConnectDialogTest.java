/*
 * Checks that DBManagerImpl.open, when given a null password, shows an OpenConnectDialog filled in
 * with the driver, url and user it was passed, and then connects with the password typed there. A
 * helper thread plays the user: it waits for the dialog, records the three fields, types the
 * password and presses OK, while the test thread waits inside open.
 */
package com.weltevo.xml.db;

import static org.junit.Assert.assertArrayEquals;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/** Needs a display: run under xvfb-run where there is none. */
public class ConnectDialogTest {

	@Test(timeout = 60000)
	public void openAsksForMissingValuesAndConnectsWithThem() throws Exception {
		String url = "jdbc:h2:mem:dialog;DB_CLOSE_DELAY=-1";
		// Opening the database first as sa with password "secret" sets that password, so the later
		// open can succeed only with what is typed into the dialog.
		Connection owner = DriverManager.getConnection(url, "sa", "secret");
		String[] shown = new String[3];
		Thread user = new Thread(() -> {
			try {
				OpenConnectDialog dialog = null;
				// Polls every 50 ms until a showing dialog exists; if none ever appears, the
				// test's 60 second timeout ends the wait.
				while (dialog == null) {
					Thread.sleep(50);
					for (Window w : Window.getWindows()) {
						if (w instanceof OpenConnectDialog && w.isShowing()) { dialog = (OpenConnectDialog) w; }
					}
				}
				shown[0] = dialog.driver.getText();
				shown[1] = dialog.url.getText();
				shown[2] = dialog.user.getText();
				dialog.password.setText("secret");
				// The lambda below needs an effectively final variable, so the found dialog is
				// copied into one.
				OpenConnectDialog shownDialog = dialog;
				// The click is sent on the event dispatch thread, where the button's listeners
				// run.
				EventQueue.invokeLater(() -> shownDialog.ok.dispatchEvent(
					new ActionEvent(shownDialog.ok, ActionEvent.ACTION_PERFORMED, "OK")));
			}
			catch (InterruptedException e) {
			}
		});
		user.start();
		DBManagerImpl db = new DBManagerImpl();
		// only the dialog's password lets this connect
		db.open("org.h2.Driver", url, "sa", null);
		db.close();
		owner.close();
		// Joining makes sure the helper has finished writing shown before it is compared.
		user.join();
		assertArrayEquals(new String[] {"org.h2.Driver", url, "sa"}, shown);
	}
}
