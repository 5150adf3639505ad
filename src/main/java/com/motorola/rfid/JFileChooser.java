package com.motorola.rfid;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * File chooser that can ask before a save dialog replaces a file that exists.
 */
public class JFileChooser extends javax.swing.JFileChooser {

    private boolean warnOnWriteOver = false;

    public JFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    public void setWarnOnWriteOver(boolean warn) {
        warnOnWriteOver = warn;
    }

    // Answering No keeps the save dialog open, so another name can be chosen.
    @Override
    public void approveSelection() {
        File selected = getSelectedFile();
        if (warnOnWriteOver && getDialogType() == SAVE_DIALOG && selected != null && selected.exists()) {
            int reply = JOptionPane.showConfirmDialog(this, selected.getName() + " already exists. Do you want to replace it?",
                    "Replace?", JOptionPane.YES_NO_OPTION);
            if (reply != JOptionPane.YES_OPTION) {
                return;
            }
        }
        super.approveSelection();
    }
}
