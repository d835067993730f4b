/*
 * Searches a file tree for names that match a regex, including entries of archives ending in .zip,
 * .war, .jar or .ear in any case, and entries of archives nested inside them. find resets a shared
 * StringBuffer, walks depth-first from startFind and returns one line per match. Each line is an
 * absolute path, or, for an archive entry, the archive path, "::" and the entry name. find is
 * synchronized because that buffer is an instance field. Read errors go to OutputProgress, which
 * must be set before find.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PowerFileFinder
{

	private boolean recursive, verifyZipEntries;
	private String[] sufixZippedFiles;
	private StringBuffer result;
	private OutputProgress outputProgress;
	private Pattern pattern;
	private File startFind;

	public PowerFileFinder(File startFind, Pattern pattern)
	{
		this.startFind = startFind;
		this.pattern = pattern;
		recursive = true;
		verifyZipEntries = true;
		sufixZippedFiles = new String[] { ".zip", ".war", ".jar", ".ear" };
	}

	public static void main(String[] args)
	{
		Pattern pattern = Pattern.compile("W3CDomHandler\\.class");

		File dirLocalFind = new File("D:\\sk-java\\AS\\wildfly");

		PowerFileFinder ff = new PowerFileFinder(dirLocalFind, pattern);
		ff.setOuputProgress(new OutputProgress()
		{
			@Override
			public void append(String text)
			{
				System.out.println(text);
			}
		});
		System.out.println(ff.find());
	}

	public void setOuputProgress(OutputProgress outputProgress)
	{
		this.outputProgress = outputProgress;
	}

	public synchronized String find()
	{
		result = new StringBuffer();
		recursiveFind(startFind);
		return result.toString();
	}

	private void recursiveFind(File file)
	{

		// Uses find rather than matches, so the pattern may hit any part of the name; directories
		// and archive files are tested as well.
		if (match(file.getName()))
		{
			result.append(file.getAbsolutePath());
			result.append("\n");
		}

		if (recursive && file.isDirectory())
		{
			File[] children = file.listFiles();
			// listFiles gives null when a directory cannot be read, and such a directory is
			// skipped without a message.
			if (children != null)
				for (File child : children)
					recursiveFind(child);
		}

		if (verifyZipEntries && isZipFileNamed(file.getName()))
		{
			String prefix = file.getAbsolutePath();
			try
			{
				findZip(prefix, new ZipInputStream(new FileInputStream(file)));
			}
			catch (FileNotFoundException e1)
			{
				outputProgress.append("Erro ao acessar arquivo: " + file.getAbsolutePath());
			}
		}
	}

	private boolean match(String name)
	{
		Matcher m = pattern.matcher(name);
		return m.find();
	}

	private boolean isZipFileNamed(String name)
	{
		// Case-insensitive, so "LIB.JAR" counts as an archive.
		name = name.toUpperCase();
		for (String sufix : sufixZippedFiles)
			if (name.endsWith(sufix.toUpperCase()))
				return true;
		return false;
	}

	private void findZip(String parentPrefix, ZipInputStream zin)
	{
		try
		{
			ZipEntry entry = null;
			byte[] buff = new byte[4098];
			// For example, /x/a.war holding WEB-INF/lib/b.jar, which holds p/Y.class, is reported
			// as "/x/a.war::WEB-INF/lib/b.jar::p/Y.class".
			String currentPrefix = parentPrefix + "::";
			while ((entry = zin.getNextEntry()) != null)
			{
				// Entry names carry their path inside the archive, so main's pattern matches an
				// entry such as javax/xml/bind/W3CDomHandler.class.
				if (match(entry.getName()))
				{
					result.append(currentPrefix);
					result.append(entry.getName());
					result.append("\n");
				}

				if (isZipFileNamed(entry.getName()))
				{
					// nested archive: buffer it in memory and search it recursively
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					int read;
					// read stops at the end of the current entry, so only that entry's bytes are
					// buffered, all of them in memory.
					while ((read = zin.read(buff)) > 0)
						bos.write(buff, 0, read);
					bos.flush();
					ByteArrayInputStream entryBin = new ByteArrayInputStream(bos.toByteArray());
					ZipInputStream entryZin = new ZipInputStream(entryBin);
					findZip(currentPrefix + entry.getName(), entryZin);
				}

			}
		}
		catch (Exception e)
		{
			// Any error ends the scan of this archive only; lines already appended stay, and the
			// caller goes on walking.
			e.printStackTrace();
			outputProgress.append("Erro ao acessar o conteúdo de " + parentPrefix);
		}
		finally
		{
			try
			{
				zin.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static interface OutputProgress
	{
		public void append(String text);
	}

}
