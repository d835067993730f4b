package br.com.meldaria.skwextool;

import br.com.meldaria.skw.environment.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Test support for the Extension Tool: one Display (run under Xvfb), message dialogs answered with
 * their default button and their titles kept in DIALOGS, private widgets reached by name, and the
 * database stand-in (stubs/) as the developer database.
 */
public final class SwtTestSupport {

	public static final Display DISPLAY = Display.getDefault();
	public static final List<String> DIALOGS = new ArrayList<>();

	static {
		try {
			System.setProperty("stubs.db.dir", Files.createTempDirectory("exttool-db").toString());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		DISPLAY.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell s : DISPLAY.getShells()) {
					Object dialog = s.getData();
					if (s.isVisible() && s.getData("answered") == null
							&& (dialog instanceof MessageDialog || dialog instanceof Notificador)) {
						s.setData("answered", true);
						DIALOGS.add(s.getText());
						if (dialog instanceof Notificador) {
							((Throwable) field(dialog, "throwable")).printStackTrace();
						}
						click(s.getDefaultButton());
					}
				}
				DISPLAY.timerExec(50, this);
			}
		});
	}

	private SwtTestSupport() {
	}

	public static Shell shell() {
		Shell shell = new Shell(DISPLAY);
		shell.setSize(1000, 700);
		return shell;
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Presses a button as a user does and lets the queued UI work run. */
	public static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
		pump();
	}

	public static void pump() {
		while (DISPLAY.readAndDispatch()) {
		}
	}

	/** The developer database as a user types it: Oracle on localhost, served by the stand-in. */
	public static DataSource standIn(String user) {
		DataSource ds = new DataSource();
		ds.setHost("localhost");
		ds.setPort(1521);
		ds.setSidInstance("xxx");
		ds.setUser(user);
		ds.setPass("x");
		return ds;
	}

	public static void sql(DataSource ds, String sql, Object... params) throws Exception {
		try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	public static File tempDir() throws Exception {
		return Files.createTempDirectory("exttool").toFile();
	}
}
