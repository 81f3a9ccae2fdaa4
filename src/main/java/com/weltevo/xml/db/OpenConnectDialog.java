/*
 * Builds a fixed-size connection dialog with labelled driver, URL, user and masked password fields
 * over OK and Cancel buttons. Callers fill and read the public fields directly, as
 * DBManagerImpl.open does around show(). OK and the window's close box hide and dispose the
 * dialog, while Cancel ends the whole program. The dialog is packed and then centred on the
 * screen.
 */
package com.weltevo.xml.db;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public class OpenConnectDialog extends Dialog {
	
	/** Creates new form */
	public OpenConnectDialog(Frame parent, boolean modal) {
		// With modal true, showing the dialog blocks the caller until closeDialog hides it, which
		// is when open reads the fields back.
		super(parent, modal);
		initComponents();
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

	    setLayout(new BorderLayout());
	    setResizable(false);
	    setTitle("Connect");
	    
	    /* mainPanel */
	    Panel mainPanel = new Panel(new GridBagLayout());
	    GridBagConstraints gridbagconstraints;
	    /* driverlabel */
	    gridbagconstraints = new GridBagConstraints();
	    // Labels sit in column 0 anchored right; each text field spans columns 1 and 2 on the same
	    // row, rows 0 to 3 top to bottom.
	    gridbagconstraints.gridx = 0;
	    gridbagconstraints.gridy = 0;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 0);
	    gridbagconstraints.anchor = GridBagConstraints.EAST;
	    mainPanel.add(new Label("Driver:"), gridbagconstraints);
	    /* driver */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 1;
	    gridbagconstraints.gridy = 0;
	    gridbagconstraints.gridwidth = 2;
	    // Field insets give 12 pixels above and left and 11 on the right.
	    gridbagconstraints.insets = new Insets(12, 12, 0, 11);
	    mainPanel.add(driver = new TextField(30), gridbagconstraints);
	    /* urllabel */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 0;
	    gridbagconstraints.gridy = 1;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 0);
	    gridbagconstraints.anchor = GridBagConstraints.EAST;
	    mainPanel.add(new Label("Database URL:"), gridbagconstraints);
	    /* url */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 1;
	    gridbagconstraints.gridy = 1;
	    gridbagconstraints.gridwidth = 2;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 11);
	    mainPanel.add(url = new TextField(30), gridbagconstraints);
	    /* userlabel */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 0;
	    gridbagconstraints.gridy = 2;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 0);
	    gridbagconstraints.anchor = GridBagConstraints.EAST;
	    mainPanel.add(new Label("User:"), gridbagconstraints);
	    /* user */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 1;
	    gridbagconstraints.gridy = 2;
	    gridbagconstraints.gridwidth = 2;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 11);
	    mainPanel.add(user = new TextField(30), gridbagconstraints);
	    /* passwordlabel */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 0;
	    gridbagconstraints.gridy = 3;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 0);
	    gridbagconstraints.anchor = GridBagConstraints.EAST;
	    mainPanel.add(new Label("Password:"), gridbagconstraints);
	    /* password */
	    gridbagconstraints = new GridBagConstraints();
	    gridbagconstraints.gridx = 1;
	    gridbagconstraints.gridy = 3;
	    gridbagconstraints.gridwidth = 2;
	    gridbagconstraints.insets = new Insets(12, 12, 0, 11);
	    mainPanel.add(password = new TextField(30), gridbagconstraints);
	    // The echo character only masks the display; getText still returns the typed password.
	    password.setEchoChar('*');

	    add(mainPanel, BorderLayout.CENTER);
	    
	    /* controlPanel */
	    Panel controlPanel = new Panel();
	    /* ok */
	    controlPanel.add(ok = new Button("OK"));
	    /* cancel */
	    controlPanel.add(cancel = new Button("Cancel"));	    
	    add(controlPanel, BorderLayout.SOUTH);

	    ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The event argument goes unused, so null serves here.
				closeDialog(null);
			}
		});
	    cancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Exiting the JVM means open never returns after Cancel, so no connection is
				// attempted.
				System.exit(0);
			}
		});
		
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});
			    
	    // pack sizes the dialog first, because the centring below needs its real width and height.
	    pack();
	    
	    /* setting position by center */
	    Dimension screenSize = getToolkit().getScreenSize();
	    // Example: a 1280x1024 screen and a 400x200 dialog give location (440, 412).
	    setLocation((int) ((screenSize.getWidth() - getWidth()) / 2), (int) ((screenSize.getHeight() - getHeight()) / 2));

	    validate();
	    repaint();

	}
	
	/** Closes the dialog */
	final void closeDialog(java.awt.event.WindowEvent evt) {
	    // Hiding releases the blocked modal show() in the caller, which then reads the fields.
	    setVisible(false);
	    dispose();
	}
	
	/**
	 * Public so DBManagerImpl.open can prefill and read them without accessors.
	 */
	public TextField driver;
	public TextField url;
	public TextField user;
	public TextField password;

	public Button ok;
	public Button cancel;
}
