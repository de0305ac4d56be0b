/*
 * Builds a small always-on-top window that renames files dropped onto it by adding, shifting or
 * removing a zero-padded numeric prefix. A radio group in the menu picks the mode, and two
 * checkboxes pick four-digit padding and whether the old name is dropped. ActionEventHandler
 * relabels the number field and enables or disables it to match the mode. DropEventHandler parses
 * the field on each drop and hands the drop to addNumber, shiftNum or delNum. The frame's
 * always-on-top flag is lowered around every dialog and raised again afterwards.
 */
package cylara;

import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

class MainFrame extends JFrame {

    /**
     * Inner handler classes reach the frame through this field, because inside them this refers to
     * the handler itself.
     */
    JFrame thisFrame = this; // JOptionPaneをJFrameの最前面設定を解除して使う為、それにJFrameを使用しているので
    JMenuBar menuBar;
    JMenu menuFile;
    JMenuItem miExit;
    JMenu menuFunction;
    ButtonGroup menuFunctionGroup;
    JRadioButtonMenuItem rbmiAddNum;
    JRadioButtonMenuItem rbmiShiftNum;
    JRadioButtonMenuItem rbmiDelNum;
    JMenu menuOtherFunction;
    JCheckBoxMenuItem cbmiFourfigures;
    JCheckBoxMenuItem cbmiNotLeaveName;
    JMenu menuHelp;
    JMenuItem miInfo;
    JLabel label;
    JTextField nextNumText;
    JButton resetButton;

    MainFrame() {
	setTitle("001_filename");
	// With no layout manager, every component below gets an explicit location and size, and the
	// frame size set at the end must leave room for them.
	getContentPane().setLayout(null);

	// システムのLook&Feelに
	try {
	    // A failure is only printed, and Swing keeps its default look.
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	catch (Exception e) {
	    e.printStackTrace();
	}

	getContentPane().setBackground(SystemColor.control);

	// One handler serves every button and menu item and tells them apart by event source, so a new
	// control needs both this listener and its own branch there.
	ActionEventHandler actionEventHandler = new ActionEventHandler();

	// メニューバー作成
	menuBar = new JMenuBar();
	menuFile = new JMenu("ファイル(F)");
	menuFile.setMnemonic(KeyEvent.VK_F);

	miExit = new JMenuItem("終了(x)", KeyEvent.VK_X);
	miExit.addActionListener(actionEventHandler);
	menuFile.add(miExit);

	menuBar.add(menuFile);

	menuFunction = new JMenu("機能選択(C)");
	menuFunction.setMnemonic(KeyEvent.VK_C);

	menuFunctionGroup = new ButtonGroup();
	// Add mode starts selected, which matches the initial label text and the field value of 1.
	rbmiAddNum = new JRadioButtonMenuItem("番号をつける", true);
	rbmiAddNum.addActionListener(actionEventHandler);
	menuFunctionGroup.add(rbmiAddNum);
	menuFunction.add(rbmiAddNum);
	rbmiShiftNum = new JRadioButtonMenuItem("番号をずらす");
	rbmiShiftNum.addActionListener(actionEventHandler);
	menuFunctionGroup.add(rbmiShiftNum);
	menuFunction.add(rbmiShiftNum);
	rbmiDelNum = new JRadioButtonMenuItem("番号を削除する");
	rbmiDelNum.addActionListener(actionEventHandler);
	menuFunctionGroup.add(rbmiDelNum);
	menuFunction.add(rbmiDelNum);

	menuFunction.addSeparator();
	menuOtherFunction = new JMenu("その他の機能");
	menuFunction.add(menuOtherFunction);
	// Neither checkbox has a listener; their states are read only when files are dropped.
	cbmiFourfigures = new JCheckBoxMenuItem("4桁にする");
	menuOtherFunction.add(cbmiFourfigures);
	menuOtherFunction.addSeparator();
	cbmiNotLeaveName = new JCheckBoxMenuItem("元の名前を残さない");
	menuOtherFunction.add(cbmiNotLeaveName);

	menuBar.add(menuFunction);

	menuHelp = new JMenu("ヘルプ(H)");
	menuHelp.setMnemonic(KeyEvent.VK_H);

	miInfo = new JMenuItem("001_filenameについて");
	miInfo.addActionListener(actionEventHandler);
	menuHelp.add(miInfo);

	menuBar.add(menuHelp);

	setJMenuBar(menuBar);

	// ラベルテキスト作成
	label = new JLabel("次の番号:");
	label.setLocation(4, 4);
	label.setSize(80, 24);
	label.setHorizontalAlignment(SwingConstants.RIGHT);
	getContentPane().add(label);

	// テキストフィールド生成
	nextNumText = new JTextField("1");
	nextNumText.setLocation(88, 4);
	nextNumText.setSize(48, 24);
	nextNumText.setHorizontalAlignment(SwingConstants.RIGHT);
	getContentPane().add(nextNumText);

	// リセットボタン生成
	resetButton = new JButton("リセット");

	resetButton.addActionListener(actionEventHandler);
	resetButton.setLocation(140, 4);
	resetButton.setSize(96, 24);
	getContentPane().add(resetButton);

	// DropTargetをコンテントペインに割り当てる
	DropTarget dropTarget = new DropTarget();
	try {// リスナーが既に登録されているとTooManyListenersExceptionが発生する
	    dropTarget.addDropTargetListener(new DropEventHandler());
	}
	catch (TooManyListenersException e) {
	    e.printStackTrace();
	}
	// Only the content pane accepts drops, not the menu bar.
	getContentPane().setDropTarget(dropTarget);

	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	setSize(252, 150);
	setLocationByPlatform(true);
	setVisible(true);
	setAlwaysOnTop(true);
    }

    class ActionEventHandler implements ActionListener {
	public void actionPerformed(ActionEvent ae) {
	    // Checkboxes never reach this method because no listener is attached to them.
	    if (ae.getSource().equals(resetButton)) {
		nextNumText.setText("1");
	    }
	    else if (ae.getSource().equals(rbmiAddNum)) {
		label.setText("次の番号:");
		nextNumText.setEnabled(true);
		resetButton.setEnabled(true);
	    }
	    else if (ae.getSource().equals(rbmiShiftNum)) {
		label.setText("どれだけ?");
		nextNumText.setEnabled(true);
		resetButton.setEnabled(true);
	    }
	    else if (ae.getSource().equals(rbmiDelNum)) {
		// The field and button are disabled because delNum takes no number, but drop still parses
		// the field before dispatching, even in this mode.
		label.setText("削除モード");
		nextNumText.setEnabled(false);
		resetButton.setEnabled(false);
	    }
	    else if (ae.getSource().equals(miInfo)) {
		// Top-most is turned off while the modal dialog is open and restored once it closes.
		thisFrame.setAlwaysOnTop(false);
		JOptionPane.showMessageDialog(null, "名称 : 001_filename" + "\n"
			+ "Copyright(C) Hanako 2005" + "\n"
			+ "Special thanks : jiro.b" + "\n"
			+ "Ver. 1.0.0.20060115" + "\n"
			+ "このアプリケーションを使用して起こった問題には作者は一切責任を持ちません。" + "\n",
			"001_filename について", JOptionPane.INFORMATION_MESSAGE);
		thisFrame.setAlwaysOnTop(true);
	    }
	    else if (ae.getSource().equals(miExit)) {
		System.exit(0);
	    }
	}
    }

    class DropEventHandler extends DropTargetAdapter {
	public void drop(DropTargetDropEvent dtde) {
	    int num = -1;
	    boolean errorFlag = false;
	    // Turned off for the whole drop because every mode can show dialogs; it is raised again at
	    // the end.
	    thisFrame.setAlwaysOnTop(false);
	    try {
		// Parsed on every drop, so the value typed most recently is used without pressing Enter.
		num = Integer.parseInt(nextNumText.getText());
	    }
	    catch (NumberFormatException nfe) {
		JOptionPane.showMessageDialog(null, "入力されている値が数字として認識できませんでした。" + "\n"
			+ "半角数字以外が入力されていないかお確かめください。", "エラー - 001_filename",
			JOptionPane.ERROR_MESSAGE);
		errorFlag = true;
	    }

	    // After a parse error no mode runs and no file is touched.
	    if (!errorFlag) {
		if (rbmiAddNum.isSelected()) {
		    addNumber(dtde, num);
		}
		else if (rbmiShiftNum.isSelected()) {
		    shiftNum(dtde, num);
		}
		else if (rbmiDelNum.isSelected()) {
		    delNum(dtde);
		}
	    }
	    thisFrame.setAlwaysOnTop(true);
	}

	/**
	 * Tells the user that the dropped file list could not be read, so nothing was renamed.
	 */
	private void showReadError() {
	    JOptionPane.showMessageDialog(null, "ドロップされたファイルを読み込めませんでした。",
		    "エラー - 001_filename", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Renames file to dest unless another file already holds that name, which renameTo alone
	 * would replace on some systems.
	 */
	private boolean renameTo(File file, File dest) {
	    // Equal paths skip the existence check, so a rename onto a file's own name is attempted
	    // rather than refused; for example, with the field at 1, add mode turns 001_a.txt into
	    // 001_a.txt again.
	    return (dest.equals(file) || !dest.exists()) && file.renameTo(dest);
	}

	/**
	 * Renames only list.get(0), so any other dropped files are ignored and the number advances
	 * once per drop; the boolean result is true on success and drop ignores it.
	 */
	private boolean addNumber(DropTargetDropEvent dtde, int num) {
	    boolean errorFlag = false;
	    // DnD開始
	    dtde.acceptDrop(dtde.getDropAction());
	    Transferable trans = dtde.getTransferable();
	    // A drop that is not a file list, such as plain text, skips the work and completes with no
	    // message.
	    if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		try {
		    // This is a minimum width only: with three digits, 1234 stays 1234.
		    int digit = 3;
		    if(cbmiFourfigures.getState()) digit=4;
		    List list = (List) trans.getTransferData(DataFlavor.javaFileListFlavor);
		    
		    File file = (File) list.get(0);
		    String name = file.getName();
		    String parent = file.getParent();
		    
		    // Padding example: num 7 with three digits goes 7, 07, 007.
		    String numOfString=Integer.toString(num);
		    while(numOfString.length()<digit)
		    	numOfString="0"+numOfString;
		    
		    boolean notrenameErr = false;
		    // Keeps only the text from the last dot onward, so photo.jpg numbered 12 becomes
		    // 012.jpg, and a name without a dot becomes just 012.
		    if (cbmiNotLeaveName.getState()) {
			// 名前に"."があればそれにかかる部分のみを取り出し
			int dotIndex = name.lastIndexOf(".");
			if (dotIndex != -1) {
			  name = name.substring(name.lastIndexOf("."));
			  notrenameErr = renameTo(file, new File(parent, numOfString+ name));
			}
			else
			  notrenameErr = renameTo(file, new File(parent, numOfString));
		    }
		    else
		    {
			// 名前に番号があるものを飛ばす
			if(name.matches("[0-9]{3}_.*"))
			  name = name.substring(4);
			// This is not an else: after a three-digit prefix is stripped, a following four-digit
			// one is stripped too, so 001_0002_a.txt becomes a.txt before renumbering.
			if(name.matches("[0-9]{4}_.*"))
			  name = name.substring(5);
			// Example: 045_memo.txt with the field at 9 becomes 009_memo.txt.
			notrenameErr=renameTo(file, new File(parent, numOfString+ "_" + name));
		    }
		    // notrenameErr holds renameTo's success, so false here means the target existed or the
		    // rename failed.
		    if(!notrenameErr){
			JOptionPane.showMessageDialog(null, "以下のファイルの名称変更に"+"\n"+"失敗しました。" + "\n"+file.getName(),
				"情報 - 001_filename", JOptionPane.INFORMATION_MESSAGE);
			errorFlag=true;
		    }
		    // Reached even when the rename failed, so the next number advances by one; not when
		    // the dropped files could not be read.
		    nextNumText.setText(Integer.toString((num + 1)));
		}
		catch (IOException ioe) {
		    // On a read failure the field is not advanced.
		    ioe.printStackTrace();
		    showReadError();
		    errorFlag = true;
		}
		catch (UnsupportedFlavorException ufe) {
		    ufe.printStackTrace();
		    showReadError();
		    errorFlag = true;
		}
	    }
	    // DnD終了
	    dtde.dropComplete(true);
	    // false if the rename or the read failed.
	    return !errorFlag;
	}

	/**
	 * Adds num to the existing prefix of every dropped file; a negative num shifts down, so 010_a
	 * with -3 becomes 007_a.
	 */
	private boolean shiftNum(DropTargetDropEvent dtde, int num) {
	    boolean errorFlag = false;
	    // DnD開始
	    dtde.acceptDrop(dtde.getDropAction());
	    Transferable trans = dtde.getTransferable();
	    if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		    try {
			// ここから処理
			int digit = 3;
			if(cbmiFourfigures.getState()) digit=4;
			List list = (List) trans.getTransferData(DataFlavor.javaFileListFlavor);
				
			// Declared once for the loop, but every path that reaches the check below assigns it
			// first, because unnumbered files continue before it.
			boolean notrenameErr = false;
			// ファイル分ループ
			for(int i=0;i<list.size();i++){
			    File file = (File) list.get(i);
			    String name = file.getName();
			    String parent = file.getParent();
			    //元の名前を残さない場合に名前から番号を取得する処理
			    if (cbmiNotLeaveName.getState()) { 
				// This is the last dot, so 012.tar.gz fails the tests below and is ignored; only a
				// bare number, or a number directly followed by the single extension, is accepted.
				int dotIndex = name.lastIndexOf(".");
				int namelen=name.length();
				// Example: 0012.png shifted by 5 with three-digit padding gives 17, padded to 017,
				// so 017.png.
				if(name.matches("[0-9]{4}.*") && (dotIndex==4 || (dotIndex==-1 && namelen==4))){
				    int addedNum=Integer.parseInt(name.substring(0,4))+num;
				    name = name.substring(4);
				    
				    String numOfString=Integer.toString(addedNum);
				    while(numOfString.length()<digit)
					numOfString="0"+numOfString;
				    notrenameErr = renameTo(file, new File(parent, numOfString+ name));
				}
				else if (name.matches("[0-9]{3}.*") && (dotIndex==3 || (dotIndex==-1 && namelen==3))){
				    int addedNum=Integer.parseInt(name.substring(0,3))+num;
				    name = name.substring(3);
				    
				    String numOfString=Integer.toString(addedNum);
				    while(numOfString.length()<digit)
					numOfString="0"+numOfString;
				    notrenameErr = renameTo(file, new File(parent, numOfString+ name));
				}
				else
				{
				    // Ignored files still set errorFlag, and continue skips the rename-failure
				    // message.
				    JOptionPane.showMessageDialog(null, "以下のファイルは番号がついていないので、"+"\n"+"無視します。" + "\n"+file.getName(),
					    "情報 - 001_filename", JOptionPane.INFORMATION_MESSAGE);
				    errorFlag=true;
				    continue;
				}
				
			    }
			    else
			    {
				// 名前に番号があるものを飛ばす
				if(name.matches("[0-9]{3}_.*")){
				    // Example: 009_a.txt shifted by 2 gives 011_a.txt; 0123_x cannot match here
				    // because its fourth character is a digit, not an underscore.
				    int addedNum=Integer.parseInt(name.substring(0,3))+num;
				    name = name.substring(4);
				    
				    String numOfString=Integer.toString(addedNum);
				    while(numOfString.length()<digit)
					numOfString="0"+numOfString;
				    notrenameErr = renameTo(file, new File(parent, numOfString+ "_" + name));
				}
				else if (name.matches("[0-9]{4}_.*")){
				    int addedNum=Integer.parseInt(name.substring(0,4))+num;
				    name = name.substring(5);
				    
				    String numOfString=Integer.toString(addedNum);
				    while(numOfString.length()<digit)
					numOfString="0"+numOfString;
				    notrenameErr = renameTo(file, new File(parent, numOfString+ "_" + name));
				}
				else
				{
				    JOptionPane.showMessageDialog(null, "以下のファイルは番号がついていないので、"+"\n"+"無視します。" + "\n"+file.getName(),
					    "情報 - 001_filename", JOptionPane.INFORMATION_MESSAGE);
				    errorFlag=true;
				    continue;
				}
			    }
			    // Failures include an occupied target: if 001_x is handled before 002_x and both
			    // are shifted by +1, 002_x still exists at that moment, so that rename is refused.
			    if(!notrenameErr){
				JOptionPane.showMessageDialog(null, "以下のファイルの名称変更に"+"\n"+"失敗しました。" + "\n"+file.getName(),
					"情報 - 001_filename", JOptionPane.INFORMATION_MESSAGE);
				errorFlag=true;
			    }
			}
			// ここまで処理
		    }
		    catch (IOException ioe) {
			ioe.printStackTrace();
			showReadError();
			errorFlag = true;
		    }catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			showReadError();
			errorFlag = true;
		    }
	    }
	    // DnD終了
	    dtde.dropComplete(true);
	    return !errorFlag;
	}

	/**
	 * Strips the prefix and its underscore from every dropped file and ignores the field;
	 * 0007_b.txt becomes b.txt, while 012.jpg lacks the underscore and is reported as unnumbered.
	 */
	private boolean delNum(DropTargetDropEvent dtde) {
	    boolean errorFlag = false;
	    // DnD開始
	    dtde.acceptDrop(dtde.getDropAction());
	    Transferable trans = dtde.getTransferable();
	    if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		    try {
			// ここから処理
			List list = (List) trans.getTransferData(DataFlavor.javaFileListFlavor);
				
			// ファイル分ループ
			for(int i=0;i<list.size();i++){
			    File file = (File) list.get(i);
			    String name = file.getName();
			    String parent = file.getParent();
			    // Declared fresh for each file, unlike in shiftNum.
			    boolean notrenameErr = false;
			    // 名前に番号があるものを飛ばす
			    if (name.matches("[0-9]{3}_.*")){
				name = name.substring(4);
				notrenameErr = renameTo(file, new File(parent, name));
			    }
			    else if(name.matches("[0-9]{4}_.*")){
				name = name.substring(5);
				notrenameErr = renameTo(file, new File(parent, name));
			    }
			    else
			    {
				JOptionPane.showMessageDialog(null, "以下のファイルは番号がついていないので、"+"\n"+"無視します。" + "\n"+file.getName(),
					"情報 - 001_filename", JOptionPane.INFORMATION_MESSAGE);
				errorFlag=true;
				continue;
			    }
			    // Reports a refused target as well, for example when b.txt already sits beside
			    // 007_b.txt.
			    if(!notrenameErr){
				JOptionPane.showMessageDialog(null, "以下のファイルの名称変更に"+"\n"+"失敗しました。" + "\n"+file.getName(),
					"情報 - 001_filename", JOptionPane.INFORMATION_MESSAGE);
				errorFlag=true;
			    }
			}
			// ここまで処理
		    }
		    catch (IOException ioe) {
			ioe.printStackTrace();
			showReadError();
			errorFlag = true;
		    }catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			showReadError();
			errorFlag = true;
		    }
	    }
	    // DnD終了
	    dtde.dropComplete(true);
	    return !errorFlag;
	}

    }
}
