/*
 * Loads bundled icons from the img folder next to this class on the classpath, as a Swing
 * ImageIcon, a JFace ImageDescriptor or an SWT Image; the constants are the file names to pass in.
 */
package br.com.meldaria.skwextool;

import javax.swing.ImageIcon;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImgMgr
{
	public static final String ICO_SENDTRUNK = "sendTrunk.gif";
	public static final String ICO_SENDTAG = "sendTag.gif";
	public static final String ICO_SETTINGS = "settings.gif";
	public static final String ICO_DBEDIT = "dbassistant.gif";
	public static final String ICO_SCRIPTEDIT = "editScript.gif";
	public static final String ICO_SCRIPTSAVE = "scriptSave.png";
	public static final String ICO_SCRIPTDEL = "scriptDelete.png";
	public static final String ICO_SCRIPTADD = "scriptAdd.png";
	public static final String ICO_EXPORTAPP = "exportExt.png";
	public static final String ICO_ADD = "add.gif";
	public static final String ICO_REMOVE = "remove.gif";
	public static final String ICO_CANCEL = "cancel.gif";
	public static final String ICO_FORM = "form.gif";
	public static final String ICO_GRID = "grid.gif";
	public static final String ICO_FILTER = "filter.gif";
	public static final String ICO_SAVE = "floppyDisc.gif";
	public static final String ICO_BINARYSEARCH = "binarySearch.gif";
	public static final String ICO_SCRIPTSEARCH = "scriptSearch.gif";
	public static final String ICO_REFRESH = "refresh.gif";
	public static final String ICO_STOP = "stop.gif";
	public static final String ICO_DBTEST = "dbtest.gif";
	public static final String ICO_XMLTAG = "xmltag.gif";
	public static final String ICO_XMLTRUNK = "xmltrunk.gif";
	public static final String ICO_EXPORTDD = "tableArrow.gif";
	public static final String ICO_HELP = "help.gif";
	public static final String ICO_OPENDIR = "openFolder.gif";
	public static final String ICO_BINARY = "binary.gif";
	public static final String ICO_ARROW_UP = "arrow_up.png";
	public static final String ICO_ARROW_DOWN = "arrow_down.png";
	public static final String ICO_ARROW_LEFT = "arrow_left.png";
	public static final String ICO_ARROW_RIGHT = "arrow_right.png";
	public static final String ICO_STAR = "star.png";
	public static final String ICO_PUZZLE = "puzzle.png";

	/**
	 * Each call builds a new icon and reads the image again.
	 */
	public static ImageIcon getImageIcon(String imgName)
	{
		// getResource resolves "img/" relative to this class's package, so the icons must sit in
		// that package's img folder among the resources.
		return new ImageIcon(ImgMgr.class.getResource("img/" + imgName));
	}
	/**
	 * getImage uses this, and JFace widgets that take descriptors can use it directly.
	 */
	public static ImageDescriptor getImageDescriptor(String imgName) {
		return ImageDescriptor.createFromURL(ImgMgr.class.getResource("img/" + imgName));
	}
	public static Image getImage(String imgName) {
		// Each call makes a new SWT Image that holds an OS resource; the caller owns it and must
		// dispose it.
		return getImageDescriptor(imgName).createImage();
	}

}
