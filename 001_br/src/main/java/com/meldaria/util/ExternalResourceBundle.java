/*
 * Loads locale-specific properties from files under the user's home i18n directory, split by a
 * version string passed on every call. load and getBase64 read
 * <version>/<name>_<locale>.properties into bytes. getExternalBundle2 reads from
 * <version>/server_bundles and falls back to the two-letter language. getExternalBundle goes
 * through ResourceBundle.getBundle with one URLClassLoader per package folder, cached in a static
 * map that clearBundleCache empties. Missing files give null rather than an exception.
 */
package com.meldaria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ExternalResourceBundle
{
	public final static File I18N_RESOURCEBUNDLE_DIR;
	
	/**
	 * Keyed by folder URL string, so each package folder gets one loader that is reused across
	 * calls until clearBundleCache.
	 */
	private static Map<String,ClassLoader> loaderCache = new HashMap<String,ClassLoader>();
	
	static
	{
		// Every bundle path below starts at <user home>/meldaria-w_i18n/<skwVersion>.
		I18N_RESOURCEBUNDLE_DIR =  new File(System.getProperty("user.home"), "meldaria-w_i18n");
	}
	
	
	/**
	 * Returns null when the file is absent or on any read or parse error, including a null
	 * skwVersion; the error is printed, not thrown.
	 */
	public static ResourceBundle load(String className, String locale_str,  String skwVersion ) 
	{
		try 
		{	
			byte[] rsrcBundleStr = getBytes(className, locale_str, skwVersion);
			if (rsrcBundleStr == null)
				return null;
			return new PropertyResourceBundle(new ByteArrayInputStream(rsrcBundleStr));	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static void clearBundleCache(){
		loaderCache.clear();
	}
	
	private static byte[] getBytes(String classSimpleName, String locale, String skwVersion)
	{
		// Throws only when skwVersion is null; other null arguments become the text null inside
		// the file name.
		if (skwVersion == null || skwVersion == null)
			throw new IllegalStateException("ExternalResourceBundle não foi inicializado corretamente");
		
		// For class Pedido and locale pt_BR this is <i18n
		// dir>/<skwVersion>/Pedido_pt_BR.properties.
		File rscFile = new File(I18N_RESOURCEBUNDLE_DIR, skwVersion + "/" + classSimpleName + "_" + locale + ".properties");

		if (!rscFile.exists())
			return null;
		
		
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(rscFile); 
			byte[] buff = new byte[1024];
			int length;
			ByteArrayOutputStream bArray = new ByteArrayOutputStream();
			while ((length = in.read(buff)) > 0)
			{
				bArray.write(buff, 0, length);
			}
			bArray.flush();
			return bArray.toByteArray();

		}
		catch(Exception ignored)
		{
			ignored.printStackTrace();
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} 
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
			}
		}		
	}
	
	public static String getBase64(String classSimpleName, String locale, String skwVersion)
	{
		byte[]b = getBytes(classSimpleName, locale, skwVersion);
		if (b != null)
		{
			// Any whitespace in the encoded text, such as line breaks, is stripped so the result
			// is a single line.
			String s = Base64Impl.encode(b).replaceAll("\\s", "");
			return s;
		}
		return null;
	}

	public static File getI18nSwf(String locale, String skwVersion)
	{
		// Builds the path only; the file's existence is not checked.
		return new File(I18N_RESOURCEBUNDLE_DIR, skwVersion + "/SnkI18n_" + locale + ".swf");
	}
	
	public static ResourceBundle getExternalBundle2(String skwVersion,String locale, String fileName) throws Exception
	{
		// Turns a dotted name into a path: com.x.Msg becomes com/x/Msg.
		fileName = fileName.replace(".","/");
		File file 				= new File( 
				ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR, 
				skwVersion + "/server_bundles/" + fileName + "_" + locale + ".properties"
				);
		ResourceBundle bundle 	= processarArquivo(file, locale);
		if (bundle == null)
		{
			// The second try uses the first two characters, so pt_BR becomes pt; a locale shorter
			// than two characters throws StringIndexOutOfBoundsException.
			locale 	= locale.substring(0, 2); 
			file 	= new File( 
					ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR, 
					skwVersion + "/server_bundles/" + fileName + "_" + locale + ".properties"
					);
			bundle 	= processarArquivo(file, locale);
		}
		return bundle;
	}
	
	public static ResourceBundle getExternalBundle(String skwVersion,String locale,Class owner) throws Exception
	{
		String packageName = owner.getPackage().getName();
		packageName = packageName.replace(".","/");
		
		URL folder = new File(ExternalResourceBundle.I18N_RESOURCEBUNDLE_DIR, skwVersion + "/server_bundles/" + packageName).toURI().toURL();
		
		String cacheKey = folder.toString();
		ClassLoader loader = loaderCache.get(cacheKey);
		
		if(loader == null){
			URL[] urls = new URL[]{folder};
			// The loader is created before the locale check below, so it is cached even when that
			// locale is then rejected.
			loader = new URLClassLoader(urls);
			loaderCache.put(cacheKey, loader);
		}
		
		ResourceBundle bundle = null;
		try {
			if(locale == null || locale.length() < 5) throw new IllegalStateException("Locale inválido: " + locale);
			// Expects the form ll_CC: pt_BR gives Locale(pt, BR); the character at index 2 is
			// skipped and anything from index 5 on is ignored.
			bundle =  ResourceBundle.getBundle(owner.getSimpleName(), new Locale(locale.substring(0,2),locale.substring(3, 5)), loader);
		} catch (MissingResourceException e) {
			// A bundle not found under any candidate name returns null.
			return null;
		} 
		return bundle;
	}
	
	
	private static byte[] getBytes(File rscFile) throws Exception{
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(rscFile); 
			byte[] buff = new byte[1024];
			int length;
			ByteArrayOutputStream bArray = new ByteArrayOutputStream();
			while ((length = in.read(buff)) > 0)
			{
				bArray.write(buff, 0, length);
			}
			bArray.flush();
			return bArray.toByteArray();

		}
		catch(Exception e)
		{
			// Every failure, not only a missing file, yields null.
			if(e instanceof FileNotFoundException)
				return null;
			else
				return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} 
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
			}
		}		
	}
	
	private static ResourceBundle processarArquivo(File file, String locale) throws Exception{
		byte[] bytes = getBytes(file);
		ResourceBundle bundle = null;
		if(bytes != null){
			ByteArrayInputStream byteArrIn = new ByteArrayInputStream(bytes);
			bundle = new PropertyResourceBundle( byteArrIn );
		}
		return bundle;
	}
	
}
