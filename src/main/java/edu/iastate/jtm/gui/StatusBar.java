/*
 * Shows a message field beside a progress bar and follows at most one Monitorable task at a time.
 * Attaching a task starts a one-second Swing timer, and each tick copies the task's message and
 * progress into the bar. The task is dropped and the timer stopped by detachProcess, by
 * processFinished, or when progress reaches 100 with auto-detach on.
 */
package edu.iastate.jtm.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

public class StatusBar extends JPanel
implements ActionListener
{
	private static final int ONE_SECOND=1000;
	private JTextField textField;
	private JProgressBar progressBar=new JProgressBar();
	private Timer timer;
	/**
	 * Set by attach before the timer restarts, and cleared by detach as the timer stops.
	 */
	private Monitorable process;
	private boolean noMessage;
	private boolean autoDetach=true;

	public StatusBar(String initMsg) {
		textField=new JTextField(initMsg);
		textField.setEditable(false);
		setLayout(new BorderLayout());
		add(textField, BorderLayout.CENTER);
		add(progressBar, BorderLayout.EAST);

		timer=new Timer(ONE_SECOND, this);
	}

	public void setAutoDetach(boolean ad) {
		autoDetach=ad;
	}
	
	public boolean attachProcess(Monitorable pro) {
		return attachProcess(pro, false);
	}

	/**
	 * Returns false and keeps the current task if one is already attached. When noMsg is true, the
	 * task's messages stay out of the text field.
	 */
	public boolean attachProcess(Monitorable pro, boolean noMsg) {
		if(process==null) {
			noMessage=noMsg;
			process=pro;
			timer.restart();
			return true;
		}
		else return false;
	}

	public void detachProcess() {
		process=null;
		timer.stop();
	}

	public void showMessage(String m) {
		textField.setText(m);
	}

	public void showProgress(int progress) {
		// Any negative value switches the bar to indeterminate mode.
		if(progress<0)
			progressBar.setIndeterminate(true);
		else {
			progressBar.setIndeterminate(false);
			progressBar.setValue(progress);
		}
	}

	public void processFinished(String msg) {
		if(msg!=null) textField.setText(msg);

		//finished, revert the status bar		
		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		detachProcess();
	}

	public void actionPerformed(ActionEvent event) {
		if(!noMessage) textField.setText(process.getMessage());
		if(process.isDeterministic()) {
			progressBar.setIndeterminate(false);
			// Progress is a fraction scaled to a truncated percent, so 0.456 shows as 45, and only
			// 1.0 or more finishes the task.
			int progress=(int)(process.getProgress()*100);
			progressBar.setValue(progress);
			if(progress>=100 && autoDetach) {
				processFinished(null);
			}
		}
		else progressBar.setIndeterminate(true);
	}
}
