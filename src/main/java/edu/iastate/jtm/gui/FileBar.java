package edu.iastate.jtm.gui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A JPanel containing a text field and push button, used to allow the user to 
 * read file names and to start a JFileChooser.
 */
public class FileBar extends JPanel
{
	
	private JButton browseButton;
	private JTextField fileField;
	private JFileChooser chooser;
	
	private boolean saveOption; //read or save
	private File selectedFile;
	
	/**
	 * Static and shared, so every FileBar built after setInsets uses the new margin.
	 */
	private static Insets buttonInsets = new Insets(1,1,1,1);
	
	/** Sets the insets used by FileBar browse buttons. */
	public static void setInsets(Insets ins) {
		// Buttons that already exist keep the margin they were created with.
		buttonInsets = ins;
	}
	
	/** Creates the FileBar with customized buttons. */
	public FileBar(int fieldLength, String buttonText, JFileChooser jfc, boolean forSave) {
		browseButton = new JButton(buttonText);
		browseButton.setMargin(buttonInsets);
		fileField = new JTextField(fieldLength);
		chooser = jfc;
		saveOption = forSave;
		
		// click the button and browse to a file
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int action;
				if (saveOption)
					action = chooser.showSaveDialog(null);
				else
					action = chooser.showOpenDialog(null);
				
				// Cancel or error leaves both the selected file and the field text unchanged.
				if (action == JFileChooser.APPROVE_OPTION) {
					selectedFile = chooser.getSelectedFile();
					fileField.setText(selectedFile.getPath());
				}
			}
		});
		
		// allow the user to type into the text field
		fileField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pressing Enter commits the typed name.
				checkFile();
			}
		});
		
		fileField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				// Leaving the field also commits it, so a name typed without pressing Enter is not
				// lost.
				checkFile();
			}
		});
		
		setLayout(new BorderLayout());
		add(fileField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
	}
	
	/** Creates the FileBar with default buttons. */
	public FileBar(JFileChooser jfc, boolean forSave) {
		this(8, "...", jfc, forSave);
	}
	
	/** Gets the file that has been read or saved with the FileBar. */
	public File getSelectedFile() { return selectedFile; }
	
	/** Sets the selected file. */
	public void setSelectedFile(File file) {
		// The file is set directly, without going through checkFile.
		selectedFile = file;
		if (file!=null)
			fileField.setText(file.getPath());
		else
			fileField.setText("");
	}
	
	/** 
	 * Takes the file name typed by the user as the selected file, or clears
	 * the selection if the field is empty or blank.
	 */
	private void checkFile() {
		String filename = fileField.getText();
		// matches() must cover the whole string, so "   " clears the selection while " a " becomes
		// a File with its spaces kept.
		if (filename.length()>0 && !filename.matches("\\s+"))
			selectedFile = new File(filename);
		else
			selectedFile = null;
	}	
	
}
