/*
 * Tests the renaming window by starting the program in the same JVM, taking the newest Frame as
 * the MainFrame, and driving its menu items, number field and reset button directly. Each test
 * makes files in its own temporary folder. drop hands a synthetic drop of those files straight to
 * the content pane's DropTarget. closingDialogs runs an action while a background thread records
 * and closes every modal dialog, so no test blocks on a message box. Assertions compare the sorted
 * folder listing, the field text and the recorded messages. The exit test runs main in a child
 * JVM, because the exit item is expected to end the whole process.
 */
package cylara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each job of ../shared/JOBS.md, through the MainFrame that Main builds, then the
 * prefix rules each mode rests on.
 */
public class MainFrameTest {

    /**
     * A fresh, empty folder per test, so names() lists only the files that test created.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainFrame frame;

    @Before
    public void start() {
	// Each test starts its own program instance, and the frame is disposed after the test.
	frame = startProgram();
    }

    @After
    public void dispose() {
	frame.dispose();
    }

    /** Child JVM of the exit test: starts the program and clicks 終了; status 1 if that returns. */
    public static void main(String[] args) {
	// If doClick returns, the exit action did not end the JVM, so status 1 makes the parent's
	// check fail; status 0 can come only from the exit action.
	startProgram().miExit.doClick();
	System.exit(1);
    }

    /**
     * Relies on Main.main having created the frame by the time it returns, and on the newest frame
     * being last in the array.
     */
    static MainFrame startProgram() {
	Main.main(new String[0]);
	Frame[] frames = Frame.getFrames();
	return (MainFrame) frames[frames.length - 1];
    }

    File file(String name) throws Exception {
	return tmp.newFile(name);
    }

    List<String> names() {
	// File.list has no fixed order, so sorting lets the result be compared with fixed lists, e.g.
	// [b.txt, 001_a.txt] becomes [001_a.txt, b.txt].
	String[] names = tmp.getRoot().list();
	Arrays.sort(names);
	return Arrays.asList(names);
    }

    /** Drops the files as an X11 file manager hands them over: text/uri-list before the file list. */
    List<String> drop(File... files) throws Exception {
	DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
	Transferable trans = new Transferable() {
	    public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { uriList, DataFlavor.javaFileListFlavor };
	    }

	    public boolean isDataFlavorSupported(DataFlavor flavor) {
		return Arrays.asList(getTransferDataFlavors()).contains(flavor);
	    }

	    public Object getTransferData(DataFlavor flavor) {
		// The uri-list flavor carries only the first file's URI, while the file-list flavor
		// carries all of them; the add test renames only a.txt of two files, while shift and
		// delete rename every numbered file.
		return flavor.equals(uriList) ? files[0].toURI().toString() : Arrays.asList(files);
	    }
	};
	DropTarget target = frame.getContentPane().getDropTarget();
	// No native drag session lies behind this event, so the transferable is supplied directly and
	// acceptDrop and dropComplete do nothing.
	DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
		DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
	    public Transferable getTransferable() {
		return trans;
	    }

	    public void acceptDrop(int dropAction) {
	    }

	    public void dropComplete(boolean success) {
	    }
	};
	// target.drop runs the drop handler on the test thread, so any dialog it opens waits until the
	// closer thread disposes it.
	return closingDialogs(() -> target.drop(event));
    }

    /** Runs the action while another thread closes each modal dialog it shows; returns their messages. */
    static List<String> closingDialogs(Runnable action) throws Exception {
	// Written by the closer thread while the action runs.
	List<String> messages = Collections.synchronizedList(new ArrayList<>());
	Thread closer = new Thread(() -> {
	    // Polls every 50 ms until interrupted; an interrupt during sleep also ends the loop
	    // through the return.
	    while (!Thread.interrupted()) {
		for (Window window : Window.getWindows()) {
		    if (window instanceof JDialog && window.isShowing()) {
			// Assumes the dialog's first content component is a JOptionPane, as in dialogs
			// JOptionPane builds; the message is read before the window is disposed.
			messages.add(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0))
				.getMessage().toString());
			window.dispose();
		    }
		}
		try {
		    Thread.sleep(50);
		}
		catch (InterruptedException e) {
		    return;
		}
	    }
	});
	closer.start();
	try {
	    action.run();
	}
	finally {
	    // Done in finally so the closer stops even if the action throws, and join makes sure every
	    // message is recorded before the list is returned.
	    closer.interrupt();
	    closer.join();
	}
	return messages;
    }

    @Test
    public void startShowsTheWindow() {
	assertTrue(frame.isShowing());
	assertEquals("001_filename", frame.getTitle());
	assertEquals("ファイル(F)", frame.getJMenuBar().getMenu(0).getText());
	assertEquals("機能選択(C)", frame.getJMenuBar().getMenu(1).getText());
	assertEquals("ヘルプ(H)", frame.getJMenuBar().getMenu(2).getText());
	assertEquals("次の番号:", frame.label.getText());
	assertEquals("1", frame.nextNumText.getText());
	assertEquals("リセット", frame.resetButton.getText());
    }

    @Test
    public void addNumberRenamesTheFirstDroppedFile() throws Exception {
	// An empty list means a successful add shows no dialog; the field then moves from 1 to 2.
	assertEquals(List.of(), drop(file("a.txt"), file("b.txt")));
	assertEquals(List.of("001_a.txt", "b.txt"), names());
	assertEquals("2", frame.nextNumText.getText());
    }

    @Test
    public void fourDigitsPadsEveryWrittenNumber() throws Exception {
	// 7 with four digits gives 0007_a.txt; shifting that by 1 keeps the four-digit width and gives
	// 0008_a.txt.
	frame.cbmiFourfigures.doClick();
	frame.nextNumText.setText("7");
	drop(file("a.txt"));
	frame.rbmiShiftNum.doClick();
	frame.nextNumText.setText("1");
	drop(new File(tmp.getRoot(), "0007_a.txt"));
	assertEquals(List.of("0008_a.txt"), names());
    }

    @Test
    public void notLeaveNameKeepsOnlyTheNumberAndExtension() throws Exception {
	frame.cbmiNotLeaveName.doClick();
	drop(file("a.txt"));
	frame.rbmiShiftNum.doClick();
	frame.nextNumText.setText("3");
	// 001.txt comes from a.txt with the name dropped; 012 shifted by 3 gives 015, and .txt is
	// kept.
	drop(file("012.txt"));
	assertEquals(List.of("001.txt", "015.txt"), names());
    }

    @Test
    public void shiftNumRaisesEveryPrefixAndSkipsUnnumbered() throws Exception {
	frame.rbmiShiftNum.doClick();
	frame.nextNumText.setText("3");
	// 0020_b.txt shifted by 3 comes back as 023_b.txt, with three digits because the four-digit
	// option is off; c.txt has no prefix and gets one message.
	List<String> messages = drop(file("012_a.txt"), file("0020_b.txt"), file("c.txt"));
	assertEquals(List.of("015_a.txt", "023_b.txt", "c.txt"), names());
	assertEquals(1, messages.size());
	assertTrue(messages.get(0).contains("無視します") && messages.get(0).endsWith("c.txt"));
    }

    @Test
    public void delNumStripsEveryPrefixAndSkipsUnnumbered() throws Exception {
	frame.rbmiDelNum.doClick();
	List<String> messages = drop(file("012_a.txt"), file("0034_b.txt"), file("c.txt"));
	assertEquals(List.of("a.txt", "b.txt", "c.txt"), names());
	assertEquals(1, messages.size());
	assertTrue(messages.get(0).contains("無視します") && messages.get(0).endsWith("c.txt"));
    }

    @Test
    public void modeSwitchSetsLabelAndEnablesField() {
	frame.rbmiShiftNum.doClick();
	assertEquals("どれだけ?", frame.label.getText());
	assertTrue(frame.nextNumText.isEnabled() && frame.resetButton.isEnabled());
	frame.rbmiDelNum.doClick();
	assertEquals("削除モード", frame.label.getText());
	assertFalse(frame.nextNumText.isEnabled() || frame.resetButton.isEnabled());
	frame.rbmiAddNum.doClick();
	assertEquals("次の番号:", frame.label.getText());
	assertTrue(frame.nextNumText.isEnabled() && frame.resetButton.isEnabled());
    }

    @Test
    public void resetSetsTheFieldToOne() {
	frame.nextNumText.setText("5");
	frame.resetButton.doClick();
	assertEquals("1", frame.nextNumText.getText());
    }

    @Test
    public void badNumberShowsErrorAndRenamesNothing() throws Exception {
	frame.nextNumText.setText("abc");
	List<String> messages = drop(file("a.txt"));
	assertEquals(1, messages.size());
	assertTrue(messages.get(0).contains("数字として認識できませんでした"));
	assertEquals(List.of("a.txt"), names());
    }

    @Test
    public void failedRenameIsReportedAndTheNumberStillAdvances() throws Exception {
	// ghost.txt is never created, so the rename fails, yet the field still moves to 2; then a.txt
	// would become 002_a.txt, which already exists, so that rename fails too and the folder stays
	// unchanged.
	List<String> messages = drop(new File(tmp.getRoot(), "ghost.txt"));
	assertEquals(1, messages.size());
	assertTrue(messages.get(0).contains("失敗しました") && messages.get(0).endsWith("ghost.txt"));
	assertEquals("2", frame.nextNumText.getText());
	file("002_a.txt");
	messages = drop(file("a.txt"));
	assertEquals(1, messages.size());
	assertEquals(List.of("002_a.txt", "a.txt"), names());
    }

    @Test
    public void aboutShowsNameCopyrightAndVersion() throws Exception {
	List<String> messages = closingDialogs(frame.miInfo::doClick);
	assertEquals(1, messages.size());
	assertTrue(messages.get(0).contains("名称 : 001_filename"));
	assertTrue(messages.get(0).contains("Copyright(C)"));
	assertTrue(messages.get(0).contains("Ver. "));
    }

    @Test
    public void exitEndsTheProgramWithStatusZero() throws Exception {
	Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
		System.getProperty("java.class.path"), MainFrameTest.class.getName()).inheritIO().start();
	// The 60-second limit keeps a hanging child from stalling the run.
	assertTrue(child.waitFor(60, TimeUnit.SECONDS));
	assertEquals(0, child.exitValue());
    }

    // The prefix rules each mode rests on.

    @Test
    public void addNumberReplacesThreeOrFourDigitPrefix() throws Exception {
	// 012_a.txt becomes 001_a.txt and 0012_b.txt becomes 002_b.txt, so either prefix width is
	// replaced; readme has no extension, so with the name dropped it becomes just 003.
	drop(file("012_a.txt"));
	drop(file("0012_b.txt"));
	frame.cbmiNotLeaveName.doClick();
	drop(file("readme"));
	assertEquals(List.of("001_a.txt", "002_b.txt", "003"), names());
    }

    @Test
    public void shiftWithoutNameTakesOnlyNamesThatAreJustANumber() throws Exception {
	frame.cbmiNotLeaveName.doClick();
	frame.rbmiShiftNum.doClick();
	frame.nextNumText.setText("-2");
	// 0020 shifted by -2 gives 018; 0012a.txt is not only a number, so it is skipped with one
	// message that names it.
	List<String> messages = drop(file("0020"), file("0012a.txt"));
	assertEquals(List.of("0012a.txt", "018"), names());
	assertEquals(1, messages.size());
	assertTrue(messages.get(0).endsWith("0012a.txt"));
    }
}
