package solvitix.util;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;

/** Reads or writes a file the user chooses (in the folder chosen last time). */
public class FileOperation {

    /**
     * The file is given too, e.g. for its name; the stream is closed by the caller after perform.
     */
    public interface FileLoadOperation {
        Object perform(InputStream in, File file) throws IOException;
    }

    public interface SaveFileOperation {
        Object perform(OutputStream out, File file) throws IOException;
    }

    /**
     * Shared by loads and saves. Null until a file is first approved, and JFileChooser then opens
     * in its default directory.
     */
    private static File directory;

    private static File chooseFile(Frame parent, boolean save) {
        JFileChooser chooser = new JFileChooser(directory);
        // Cancel and a dialog error both give null.
        if ((save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent)) != JFileChooser.APPROVE_OPTION)
            return null;
        // Remembered only when the user approves a file.
        directory = chooser.getCurrentDirectory();
        return chooser.getSelectedFile();
    }

    /** The operation's result on the chosen file; null when the user chose none. */
    public static Object performFileOperation(Frame parent, FileLoadOperation operation) throws IOException {
        File file = chooseFile(parent, false);
        if (file == null)
            return null;
        // Closed after perform returns or throws, so the operation must not keep the stream.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return operation.perform(in, file);
        }
    }

    /** The operation's result on the chosen file (written anew); null when the user chose none. */
    public static Object performFileOperation(Frame parent, SaveFileOperation operation) throws IOException {
        File file = chooseFile(parent, true);
        if (file == null)
            return null;
        // FileOutputStream empties an existing file. Buffered bytes are flushed on close, so a
        // write failure there still ends in IOException.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            return operation.perform(out, file);
        }
    }
}
